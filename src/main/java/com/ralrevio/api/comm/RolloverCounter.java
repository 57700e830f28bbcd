package com.ralrevio.api.comm;

/**
 * A rollover counter keeps track of a sensor's internal timestamps (which are 
 * updated as values are recieved) to ensure that values don't overflow.  
 * This creates a sensor relative timestamp. If the time since the last 
 * timestamp exceeds the window size, the counter rebases on the current time 
 * and reports an overflow.  Internally, actual tick values are accumulated until 
 * the time window expires at which point it rebases.
 */
final class RolloverCounter
{
    /**
     * Gap in ms since the last timestamp after which the counter rebases instead of accumulating.
     */
    private int windowMillis;
    private double ticksPerUnit;
    private boolean overflow;
    private short lastRaw;
    private int accumulatedTicks;
    private long timestamp;
    private long rolloverBase;

	RolloverCounter()
	{
		timestamp = 0;
		rolloverBase = 0;
		windowMillis = 64000;
		ticksPerUnit = 1024.0;
		// Starts true so data read before the first update is reported as not continuous.
		overflow = true;
		lastRaw = 0;
		accumulatedTicks = 0;
	}

    final long getTimestamp()
    {
    	return timestamp;
    }

    /**
     * The argument is ignored; the timestamp is always set to 0.
     */
    final void resetTimestamp(long time)
    {
        this.timestamp = 0;
    }

    final void setWindowSeconds(int seconds)
    {
        this.windowMillis = seconds*1000;
    }

    final boolean isOverflow()
    {
    	return overflow;
    }

    final void setTicksPerUnit(double ticksPerUnit)
    {
    	this.ticksPerUnit = ticksPerUnit;
    }

    final void updateRaw16(short raw)
    {
        long now = System.currentTimeMillis();

        // This compares wall-clock now with the sensor-derived timestamp, so a long silence or
        // drift forces a rebase.
        if( ((now - timestamp) < windowMillis) )
        {
        	// Unsigned 16-bit difference, so a wrap is counted right, e.g. 0x0010 after 0xFFF0
        	// gives 0x20 ticks.
        	short deltaInUnsigned = (short)(((raw & 0xFFFF) - (lastRaw & 0xFFFF)) & 0xFFFF);
            accumulatedTicks += deltaInUnsigned & 0xFFFF;
        	double fltTimestamp = accumulatedTicks/ticksPerUnit;
            // The timestamp is the rebase wall time plus accumulated sensor time, e.g. 2048 ticks
            // at 1024 per second adds 2000 ms.
            timestamp = rolloverBase + (int)(fltTimestamp*1000);
            overflow = false;
        }
        else
        {
        	rolloverBase = now;
            timestamp = now;
            accumulatedTicks = 0;
            lastRaw = 0;
            overflow = true;
        }
        
        // Set after both branches, so after a rebase the next delta is taken from this raw value.
        lastRaw = raw;
    }

    final void updateFromBytes(byte coarse, byte fine)
    {
        // Time is coarse seconds times ticksPerUnit plus fine ticks, e.g. 3 s and 50 ticks at 200
        // per second give 650.
        short rawInUnsigned = 
        	(short)((coarse & 0xFF) * (short)ticksPerUnit);
        rawInUnsigned += (fine & 0xFF);
        short deltaInUnsigned = 0;
        if( (rawInUnsigned & 0xFFFF) >= (lastRaw & 0xFFFF) )
        {
        	deltaInUnsigned = (short)((rawInUnsigned & 0xFFFF) - (lastRaw & 0xFFFF));
        }
        else
        {
        	// Wrap for a seconds byte of 0 to 255: the span is 255*ticksPerUnit + ticksPerUnit - 1
        	// + 1 ticks, e.g. 255*200 + 199 + 1 at 200 per second.
        	deltaInUnsigned = (short)(
        		((short)ticksPerUnit * 255) + 
        		((short)ticksPerUnit - 1) - 
        		(lastRaw & 0xFFFF) + 
        		(rawInUnsigned & 0xFFFF) + 1);
        }

        long now = System.currentTimeMillis();

        if( (now - timestamp) < windowMillis )
        {        
        	accumulatedTicks += (deltaInUnsigned & 0xFFFF);
            timestamp = rolloverBase + (int)((accumulatedTicks/ticksPerUnit)*1000);
            overflow = false;
        }
        else
        {
        	rolloverBase = now;
            timestamp = now;
            accumulatedTicks = 0;
            lastRaw = 0;
            overflow = true;
        }

        lastRaw = rawInUnsigned;
    }

}
