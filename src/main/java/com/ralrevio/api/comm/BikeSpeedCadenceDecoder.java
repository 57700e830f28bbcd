/*
 * Turns each received speed-and-cadence page into wheel and crank totals. decodePage reads four
 * 16-bit little-endian fields from bytes 3 to 10 and feeds both event times to their own
 * RolloverCounter. Once a first page has been seen, it adds the step since the previous page to
 * the accumulated totals. createSensorData converts those totals to seconds and clears dataValid,
 * while createRawData hands back only the latest page fields. reset must run before the first page
 * because it builds both rollover counters, so the constructor calls it.
 */
package com.ralrevio.api.comm;

import com.ralrevio.api.data.WFBikeSpeedCadenceData;
import com.ralrevio.api.data.WFBikeSpeedCadenceRawData;
import com.ralrevio.api.data.WFSensorData;

/**
 * Implements a decoder used by Bike Speed and Cadence sensors.
 * This is an internal class, so you should not access this directly.
 */
public final class BikeSpeedCadenceDecoder
extends SensorDecoder
{
    /**
     * Fields of one page, held as signed 16-bit copies; readers mask with 0xFFFF to get the 0 to
     * 65535 counter value.
     */
    final class RawSample
    {
        public short lastCadenceTime;
        public short totalCrankRevolutions;
        public short lastSpeedTime;
        public short totalWheelRevolutions;
    }

    /**
     * Running totals since the first page after reset. The times are in 1/1024 s ticks, and each
     * RPM field holds the value from the last accepted step.
     */
    final class AccumulatedTotals {
        public long accumWheelRevolutions;
        float accumSpeedTime;
        public short instantWheelRPM;
        public long accumCrankRevolutions;
        float accumCadenceTime;
        /**
         * Held in a byte, so createSensorData masks it with 0xFF and reports 0 to 255.
         */
        public byte instantCrankRPM;
    }

    /**
     * False until the first page after reset, which only sets a starting sample because there is
     * no earlier one to subtract.
     */
    private boolean started;
    private RawSample currentSample = new RawSample();
    private RawSample previousSample = new RawSample();
    private AccumulatedTotals accumulated = new AccumulatedTotals();
    /**
     * Wall-clock milliseconds of the last page whose speed or cadence event time changed; both
     * stay 0 until such a page arrives.
     */
    private long speedEventTime;
    private long cadenceEventTime;
    private RolloverCounter speedRollover;
    private RolloverCounter cadenceRollover;

    BikeSpeedCadenceDecoder()
    {
        reset();
    }

    @Override
    final void reset()
    {
        super.reset();
        started = false;

        currentSample.lastSpeedTime = 0;
        currentSample.totalWheelRevolutions = 0;
        currentSample.lastCadenceTime = 0;
        currentSample.totalCrankRevolutions = 0;
        // Both references now point at one zeroed sample. decodePage replaces currentSample with a
        // new object, so the two split again on the first page.
        previousSample = currentSample;

        accumulated.accumWheelRevolutions = 0;
        accumulated.accumSpeedTime = 0;
        accumulated.instantWheelRPM = 0;
        accumulated.accumCrankRevolutions = 0;
        accumulated.accumCadenceTime = 0;
        accumulated.instantCrankRPM = 0;

        speedEventTime = 0;
        cadenceEventTime = 0;

        // New counters restart the sensor-relative timestamps. A 64 s window at 1024 ticks per
        // second matches the 16-bit event times, which span 65536/1024 = 64 s before they wrap.
        speedRollover = new RolloverCounter();
        speedRollover.resetTimestamp(0);
        speedRollover.setWindowSeconds(64);
        speedRollover.setTicksPerUnit(1024.0);

        cadenceRollover = new RolloverCounter();
        cadenceRollover.resetTimestamp(0);
        cadenceRollover.setWindowSeconds(64);
        cadenceRollover.setTicksPerUnit(1024.0);
    }

    @Override
    final boolean decodePage(byte[] page)
    {
        boolean result = true;

        // A null page leaves all state as it was and returns false. A non-null page must hold at
        // least 11 bytes, since bytes 3 to 10 are read.
        if( page != null )
        {
            // The old current sample becomes the baseline even when a step below is rejected, so a
            // rejected step's revolutions are dropped, not carried into the next step.
            previousSample = currentSample;

            currentSample = new RawSample();
            currentSample.lastCadenceTime =  (short) (page[3] & 0xFF);
            currentSample.lastCadenceTime |= (short)((page[4] << 8) & 0xFF00);
            currentSample.totalCrankRevolutions =  (short) (page[5] & 0xFF);
            currentSample.totalCrankRevolutions |= (short) ((page[6] << 8) & 0xFF00);
            currentSample.lastSpeedTime =  (short) (page[7] & 0xFF);
            currentSample.lastSpeedTime |= (short) ((page[8] << 8) & 0xFF00);
            currentSample.totalWheelRevolutions =  (short) (page[9] & 0xFF);
            currentSample.totalWheelRevolutions |= (short) ((page[10] << 8) & 0xFF00);

            //Update timestamps
            speedRollover.updateRaw16(currentSample.lastSpeedTime);
            cadenceRollover.updateRaw16(currentSample.lastCadenceTime);

            if( started )
            {
                short revDelta;
                int timeDelta;
                float revsPerSecond;

                // A page with an unchanged event time repeats the last event, so it adds nothing
                // and keeps the RPM from the last accepted step.
                if( currentSample.lastSpeedTime != previousSample.lastSpeedTime )
                {
                    //record current event time
                    lastEventTime = System.currentTimeMillis();
                    speedEventTime = lastEventTime;

                    // The subtraction is cast to short so a counter wrap still gives the right
                    // step, e.g. 0x0002 - 0xFFFE = 4; the time delta is masked unsigned, so a stop
                    // of more than 32 s stays positive.
                    revDelta =  (short) 
                        (currentSample.totalWheelRevolutions - previousSample.totalWheelRevolutions);
                    // timeDelta is never 0 here, because the two times differ in their low 16
                    // bits.
                    timeDelta = 
                        (currentSample.lastSpeedTime - previousSample.lastSpeedTime) & 0xFFFF;
                    // A step of 10 revolutions per second or more is not added. For example, 2
                    // wheel revolutions over 1024 ticks is 2 rev/s, so that step is kept and gives
                    // 2*60*1024/1024 = 120 RPM.
                    revsPerSecond = revDelta/(timeDelta/1024.0f);
                    if( revsPerSecond < 10.0f )
                    {
                        accumulated.accumWheelRevolutions += revDelta;
                        accumulated.accumSpeedTime += timeDelta;
                        accumulated.instantWheelRPM = (short) ((revDelta*60*1024) / timeDelta);
                    }
                }

                // Cadence follows the same steps with the crank counters, so lastEventTime ends up
                // as whichever of the two events was handled last.
                if( currentSample.lastCadenceTime != previousSample.lastCadenceTime )
                {
                    //record current event time
                    lastEventTime = System.currentTimeMillis();
                    cadenceEventTime = lastEventTime;

                    revDelta =  (short) 
                        (currentSample.totalCrankRevolutions - previousSample.totalCrankRevolutions);
                    timeDelta = 
                        (currentSample.lastCadenceTime - previousSample.lastCadenceTime) & 0xFFFF;
                    revsPerSecond = revDelta/(timeDelta/1024.0f);
                    if( revsPerSecond < 10.0f )
                    {
                        accumulated.accumCrankRevolutions += revDelta;
                        accumulated.accumCadenceTime += timeDelta;
                        // The byte cast keeps the low 8 bits. For example, 3 revolutions over 2048
                        // ticks gives 3*60*1024/2048 = 90 RPM.
                        accumulated.instantCrankRPM = (byte) ((revDelta*60*1024) / timeDelta);
                    }
                }
            }
            else
            {
                // First page after reset: the totals restart from zero and no step is taken.
                accumulated.accumWheelRevolutions = 0;
                accumulated.accumSpeedTime = 0;
                accumulated.instantWheelRPM = 0;
                accumulated.accumCrankRevolutions = 0;
                accumulated.accumCadenceTime = 0;
                accumulated.instantCrankRPM = 0;
            }

            // Set after the branch, so every later page is measured against this one.
            started = true;
            dataValid = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    final boolean decodeExtendedPage(byte[] page)
    {
        //extended pages are currently not implemented
        return false;
    }

    /**
     * Populate a Bike Speed and Cadence data struct from the recently 
     * accumulated data.  This method converts the intermediate data format
     * as needed.
     * 
     * @return  A bike speed and cadence data struct.
     */
    @Override
    final WFSensorData createSensorData()
    {		   
        // Clearing dataValid marks the values as consumed; the next decoded page sets it again.
        dataValid = false;

        WFBikeSpeedCadenceData data = new 
            WFBikeSpeedCadenceData(lastEventTime, speedEventTime, cadenceEventTime);

        data.accumCrankRevolutions = accumulated.accumCrankRevolutions;
        // Dividing by 1024 turns ticks into seconds, e.g. 3072 ticks gives 3.0 s.
        data.accumCadenceTime = accumulated.accumCadenceTime/1024.0f;
        data.instantCrankRPM = (short) (accumulated.instantCrankRPM & 0xFF);
        data.cadenceTimestamp = cadenceRollover.getTimestamp();
        data.cadenceTimestampOverflow = cadenceRollover.isOverflow();

        data.accumWheelRevolutions = accumulated.accumWheelRevolutions;
        data.accumSpeedTime = accumulated.accumSpeedTime/1024.0f;
        data.instantWheelRPM = accumulated.instantWheelRPM & 0xFFFF;
        data.speedTimestamp = speedRollover.getTimestamp();
        data.speedTimestampOverflow = speedRollover.isOverflow();

        return data;

    }

    /**
     * Populate a Bike Speed and Cadence data struct from the last recieved sample.
     * This method has the only the received sample, none of the accumulated totals
     * are included.
     * 
     * @return A bike speed and cadence raw data struct.
     */
    @Override
    final WFSensorData createRawData()
    {
		WFBikeSpeedCadenceRawData data = 
            new WFBikeSpeedCadenceRawData(lastEventTime);
		// The masks give the unsigned counter values, e.g. a stored short of -1 becomes 65535.
		data.lastCadenceTime = currentSample.lastCadenceTime & 0xFFFF;
		data.totalCrankRevolutions = currentSample.totalCrankRevolutions & 0xFFFF;
		data.lastSpeedTime = currentSample.lastSpeedTime & 0xFFFF;
		data.totalWheelRevolutions = currentSample.totalWheelRevolutions & 0xFFFF;
		return data;
    }

}
