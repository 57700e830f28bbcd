/*
 * Decodes foot pod pages into distance, stride, speed, cadence and status values. decodePage first
 * offers each page to the superclass and handles it here only when the superclass does not. Page
 * number 1 updates the time, distance and stride fields and the running totals, and page numbers 2
 * to 13 update cadence, alternate speed and the packed status bits. createSensorData reports the
 * totals and last values, using the alternate speed when the page-1 speed is zero, and clears
 * dataValid; createRawData reports the last page fields plus status and battery. reset, which the
 * constructor calls, rebuilds the RolloverCounter with a 256 s window at 200 ticks per second.
 */
package com.ralrevio.api.comm;

import com.ralrevio.api.data.WFCommonData;
import com.ralrevio.api.data.WFFootpodData;
import com.ralrevio.api.data.WFFootpodRawData;
import com.ralrevio.api.data.WFSensorData;

/**
 * Implements a decoder used by foot pods.
 * This is an internal class, so you should not access this directly.
 */
public final class FootpodDecoder
    extends SensorDecoder
{
    /**
     * Running totals since the first page 1: distance in 1/16 units and strides as a plain count.
     */
    final class FootpodAccumulator
    {
        public int accumDistance;
        public int accumStrideCount;
    }

    /**
     * Fields of page 1; distanceFraction is 4 bits and speedWhole is the low 4 bits of byte 7.
     */
    final class FootpodPagePrimary
    {
        public byte timeSeconds;
        public byte timeFraction;
        public byte distanceWhole;
        public byte distanceFraction;
        public byte speedWhole;
        public byte speedFraction;
        public byte strideCount;
        public byte latency;
    }

    /**
     * Fields from pages 2 to 13. cadenceFraction is 4 bits, and the last four fields are 2-bit
     * codes taken from byte 10.
     */
    final class FootpodPageSecondary
    {
        public byte cadence;
        public byte cadenceFraction;
        public byte altSpeedWhole;
        public byte altSpeedFraction;
        public byte moduleLocation;
        public byte batteryCode;
        public byte unitHealthCode;
        public byte useStateCode;
    }

	private FootpodPagePrimary primaryPage = new FootpodPagePrimary();
	private FootpodPageSecondary secondaryPage = new FootpodPageSecondary();
	private FootpodAccumulator accumulator = new FootpodAccumulator();
	/**
	 * started guards the distance baseline and hasStrideCount the stride baseline, so the first
	 * page 1 only records each starting value.
	 */
	private boolean started;
	private boolean hasStrideCount;
	/**
	 * The 12-bit distance from the last page 1, in the range 0 to 4095.
	 */
	private short lastDistance;
	private byte lastStrideCount;
	/**
	 * The page-1 time with seconds in the high byte and fraction in the low byte, compared to tell
	 * whether a new event arrived.
	 */
	private short lastTimeRaw;
	private RolloverCounter timestampCounter;

	FootpodDecoder()
	{
		reset();
	}

	@Override
	final void reset()
	{
        super.reset();

        primaryPage.timeSeconds = 0;
        primaryPage.timeFraction = 0;
        primaryPage.distanceWhole = 0;
        primaryPage.distanceFraction = 0;
        primaryPage.speedWhole = 0;
        primaryPage.speedFraction = 0;
        primaryPage.strideCount = 0;
        primaryPage.latency = 0;

        secondaryPage.cadence = 0;
        secondaryPage.cadenceFraction = 0;
        secondaryPage.altSpeedWhole = 0;
        secondaryPage.altSpeedFraction = 0;
        secondaryPage.moduleLocation = 0;
        secondaryPage.batteryCode = 0;
        secondaryPage.unitHealthCode = 0;
        secondaryPage.useStateCode = 0;

        accumulator.accumDistance = 0;
        accumulator.accumStrideCount = 0;

        started = false;
        hasStrideCount = false;
        lastDistance = 0;
        lastStrideCount = 0;
        lastTimeRaw = 0;

		// A 256 s window and 200 ticks per unit match a seconds byte of 0 to 255 and a fraction
		// byte counted in 1/200 s.
		timestampCounter = new RolloverCounter();
		timestampCounter.resetTimestamp(0);
		timestampCounter.setWindowSeconds(256);
		timestampCounter.setTicksPerUnit(200.0);
	}

	@Override
	final boolean decodePage(byte[] page)
	{
	    short distance;
	    short timeRaw;
	    boolean result = false;
	    // When the superclass handles the page, its result is returned and none of this decoder's
	    // fields change.
	    boolean superHandled = super.decodePage(page);
		if( (page != null) && !superHandled)
	    {
	        // Byte 3 is the page number. Pages 1 to 13 return true; other numbers return false yet
	        // still refresh lastEventTime and set dataValid below.
	        switch(page[3])
	        {
	        case 1:
	            {
	                result = true;
	                primaryPage.timeFraction =           page[4];
	                primaryPage.timeSeconds =            page[5];
	                primaryPage.distanceWhole =          page[6];
	                // Byte 7 holds two nibbles: the high nibble is the distance fraction and the
	                // low nibble the whole part of the speed.
	                primaryPage.distanceFraction =       (byte)((((page[7] & 0xFF) >> 4) & 0x0F));
	                primaryPage.speedWhole =             (byte)((page[7] & 0x0F));
	                primaryPage.speedFraction =          page[8];		
	                primaryPage.strideCount =            page[9];
	                primaryPage.latency =                page[10];

	                // Distance in 1/16 units as a 12-bit value; for example, whole 10 and fraction
	                // 8 give 10*16 + 8 = 168, which is 10.5.
	                distance = (short)(
	                    ((primaryPage.distanceWhole & 0xFF) << 4) + 
	                    (primaryPage.distanceFraction & 0x0F));

	                if( started == false )
	                {
	                    lastDistance = distance;
	                    started = true;
	                }
	                else
	                {
	                    // A smaller value means the counter wrapped past 4095. For example, going
	                    // from 4090 to 6 adds 4095 - 4090 + 1 + 6 = 12.
	                    if( distance >= lastDistance )
                        {
                            accumulator.accumDistance += distance - lastDistance;
                        }
	                    else
                        {
                            //the 12-bit distance counter rolled over
                            accumulator.accumDistance += (short) 
                                (4095 - lastDistance + 1 + distance);
                        }
	                    lastDistance = distance;
	                }

	                if( hasStrideCount == false )
                    {
                        lastStrideCount = primaryPage.strideCount;
                        hasStrideCount = true;
                    }
	                else
                    {
                        // The 8-bit mask counts a wrap correctly; for example, going from 250 to 4
                        // strides adds (4 - 250) & 0xFF = 10.
                        accumulator.accumStrideCount += 
                            ((primaryPage.strideCount) - (lastStrideCount)) & 0xFF;	
                        lastStrideCount = primaryPage.strideCount;
                    }

	                // The counter turns seconds*200 + fraction ticks into a sensor-relative
	                // timestamp in milliseconds.
	                timestampCounter.updateFromBytes(primaryPage.timeSeconds, primaryPage.timeFraction);
	            }
	            break;

	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	        case 8:
	        case 9:
	        case 10:
	        case 11:
	        case 12:
	        case 13:
	            {
	                result = true;
	                // These pages carry cadence, speed and status; the primary fields keep the
	                // last primary page.
	                secondaryPage.cadence =           page[6];
	                // This uses the same nibble split as byte 7 of page 1: the high nibble is the
	                // cadence fraction in 1/16 and the low nibble is the whole part of the
	                // alternate speed.
	                secondaryPage.cadenceFraction =   (byte)((((page[7] & 0xFF) >> 4) & 0x0F));
	                secondaryPage.altSpeedWhole =             (byte)((page[7] & 0x0F));
	                secondaryPage.altSpeedFraction =          page[8];		
	                // Byte 10 packs four 2-bit codes from bit 7 downward; the 0x03 mask drops any
	                // sign bits that the shift copies in.
	                secondaryPage.moduleLocation =      (byte)((page[10] >> 6) & 0x03);
	                secondaryPage.batteryCode =         (byte)((page[10] >> 4) & 0x03);
	                secondaryPage.unitHealthCode =      (byte)((page[10] >> 2) & 0x03);
	                secondaryPage.useStateCode =        (byte)((page[10] >> 0) & 0x03);
	            }
	            break;

	        default:
	        	break;

	        }

	        // Built from the last page 1, so pages 2 to 13 on their own never move lastEventTime.
	        timeRaw = (short)(
	            (primaryPage.timeFraction & 0xFF) | 
	            (primaryPage.timeSeconds << 8 & 0xFF00));

	        if( timeRaw != lastTimeRaw )
	        {
	            lastEventTime  = System.currentTimeMillis();
	            lastTimeRaw = timeRaw;
	        }

	        dataValid = true;
	    }
	    else
	    {
	        result = superHandled;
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
	 * Populate a footpod data struct from the recently accumulated data.  
	 * This method converts the intermediate data format as needed.
	 * 
	 * @return A footpod data struct.
	 */
	@Override
	final WFSensorData createSensorData()
	{
		dataValid = false;

		WFFootpodData data = new WFFootpodData(lastEventTime);
		data.lastTime = 
            (short)(primaryPage.timeSeconds & 0xFF) + (short)(primaryPage.timeFraction & 0xFF)/200.0f;
		data.instantaneousSpeed = 
            (short)(primaryPage.speedWhole & 0xFF) + (short)(primaryPage.speedFraction & 0xFF)/256.0f;
		// A zero page-1 speed falls back to the alternate speed from pages 2 to 13. Both use 1/256
		// fractions, e.g. whole 3 and fraction 128 give 3.5.
		if( data.instantaneousSpeed == 0 )
		{
            data.instantaneousSpeed = 
                (short)(secondaryPage.altSpeedWhole & 0xFF) + 
                (short)(secondaryPage.altSpeedFraction & 0xFF)/256.0f;
		}
		data.cadence = 
            (short)(secondaryPage.cadence & 0xFF) + 
            (short)(secondaryPage.cadenceFraction & 0xFF)/16.0f;
		// Dividing by 16 turns 1/16 units into whole units, e.g. a total of 168 becomes 10.5.
		data.accumulatedDistance = accumulator.accumDistance/16.0f;
		data.accumulatedStride = accumulator.accumStrideCount;

		data.timestamp = timestampCounter.getTimestamp();
		data.timestampOverflow = timestampCounter.isOverflow();

		return data;
	}

	/**
	 * Populate a footpod data struct from the last recieved sample.
	 * This method has the only the received sample, none of the accumulated totals
	 * are included.
	 * 
	 * @return A footpod raw data struct.
	 */
	@Override
	final WFSensorData createRawData()
	{
		WFFootpodRawData data = new WFFootpodRawData(lastEventTime);

		data.lastTime = 
			(short)(primaryPage.timeSeconds & 0xFF) + (short)(primaryPage.timeFraction & 0xFF)/200.0f;
		// Unlike createSensorData, this is the distance field of the last page 1 alone, from 0 to
		// just under 256, not a running total.
		data.distance = 
			(short)(primaryPage.distanceWhole & 0xFF) + (short)(primaryPage.distanceFraction & 0xFF)/16.0f;
		data.instantaneousSpeed = 
			(short)(primaryPage.speedWhole & 0xFF) + (short)(primaryPage.speedFraction & 0xFF)/256.0f;
		if( data.instantaneousSpeed == 0 )
		{
			data.instantaneousSpeed = 
				(short)(secondaryPage.altSpeedWhole & 0xFF) + 
                (short)(secondaryPage.altSpeedFraction & 0xFF)/256.0f;
		}
		data.strideCount = (short)(primaryPage.strideCount & 0xFF);
		data.latency = (short)(primaryPage.latency & 0xFF);

		data.cadence = 
			(short)(secondaryPage.cadence & 0xFF) + (short)(secondaryPage.cadenceFraction & 0xFF)/16.0f;
		data.moduleLocation = (short)(secondaryPage.moduleLocation & 0xFF);
		// Code 1 maps to error and 2 to warning; 0 and 3 both map to OK.
		switch(secondaryPage.unitHealthCode)
		{
		case 0x01:
            data.unitHealth = 
                WFFootpodRawData.UnitHealth.WF_FOOTPOD_UNIT_HEALTH_ERROR;
            break;

		case 0x02:
            data.unitHealth = 
                WFFootpodRawData.UnitHealth.WF_FOOTPOD_UNIT_HEALTH_WARNING;
            break;

		default:
			data.unitHealth = 
                WFFootpodRawData.UnitHealth.WF_FOOTPOD_UNIT_HEALTH_OK;
            break;
		}

		// Code 0 means inactive and 1 means active; 2 and 3 are unspecified.
		switch(secondaryPage.useStateCode)
		{
		case 0x00:
			data.useState = 
				WFFootpodRawData.UseState.WF_FOOTPOD_USE_STATE_INACTIVE;
            break;

		case 0x01:
			data.useState = 
				WFFootpodRawData.UseState.WF_FOOTPOD_USE_STATE_ACTIVE;
            break;

		default:
			data.useState = 
				WFFootpodRawData.UseState.WF_FOOTPOD_USE_STATE_UNSPECIFIED;
            break;
		}

		fillCommonData(data.commonData);
        // The pod's own battery code is used only when fillCommonData left the status as not
        // available and the code is nonzero; codes 1 to 3 map to new, good and OK.
        if( data.commonData.batteryStatus == 
            WFCommonData.BatteryStatus.WF_BATTERY_STATUS_NOT_AVAILABLE && 
            secondaryPage.batteryCode != 0 )
		{
            switch(secondaryPage.batteryCode)
            {
            case 1:
                data.commonData.batteryStatus = 
                    WFCommonData.BatteryStatus.WF_BATTERY_STATUS_NEW;
                break;

            case 2:
                data.commonData.batteryStatus = 
                    WFCommonData.BatteryStatus.WF_BATTERY_STATUS_GOOD;
                break;

            case 3:
                data.commonData.batteryStatus = 
                    WFCommonData.BatteryStatus.WF_BATTERY_STATUS_OK;
                break;

            case 4:
                data.commonData.batteryStatus = 
                    WFCommonData.BatteryStatus.WF_BATTERY_STATUS_LOW;
                break;

            case 5:
                data.commonData.batteryStatus = 
                    WFCommonData.BatteryStatus.WF_BATTERY_STATUS_CRITICAL;
                break;

            default:
                data.commonData.batteryStatus = 
                    WFCommonData.BatteryStatus.WF_BATTERY_STATUS_NOT_AVAILABLE;
                break;
            }
		}

		return data;
	}

}
