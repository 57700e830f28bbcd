package com.ralrevio.api.comm;

import com.ralrevio.api.data.WFHeartrateData;
import com.ralrevio.api.data.WFHeartrateRawData;
import com.ralrevio.api.data.WFSensorData;

/**
 * Implements a decoder used by heart rate monitors.
 * This is an internal class, so you should not access this directly.
 */
final class HeartRateDecoder
    extends SensorDecoder
{
    /**
     * Page state machine steps
     */
    enum HeartratePageState
    {
        STATE_INIT_PAGE,
        STATE_STD_PAGE,
        STATE_EXT_PAGE
    }

	/**
	 * beatTime is in 1/1024 s; beatCount is an 8-bit counter that wraps; accumBeatCount keeps the
	 * running total.
	 */
	final class HeartRateSample
    {
        public short beatTime;
        public byte beatCount;
        public byte heartrate;
        public int accumBeatCount;
    }

	final class HrOperatingTime
    {
        public int operatingTime;
    }

	final class HrManufacturerInfo
    {
        public byte manufacturerId;
        public int serialNumber;
    }

	final class HrVersionInfo
    {
        public byte hardwareVersion;
        public byte softwareVersion;
        public byte modelNumber;
    }

	final class PreviousBeat
    {
        public short previousBeatTime;
    }

	private HeartratePageState pageState;
	private HeartRateSample beatSample = new HeartRateSample();
	private HrOperatingTime operatingTime = new HrOperatingTime();
	private HrManufacturerInfo manufacturerInfo = new HrManufacturerInfo();
	private HrVersionInfo versionInfo = new HrVersionInfo();
	private PreviousBeat previousBeat = new PreviousBeat();
	private RolloverCounter rolloverCounter;
	private byte lastPageNumber;
	private byte lastBeatCount;
	private short lastBeatTime;

	HeartRateDecoder()
	{
		// reset also sets this; the page state machine starts from STATE_INIT_PAGE.
		pageState = HeartratePageState.STATE_INIT_PAGE;
		reset();
	}

	@Override
	final void reset()
	{
        super.reset();

        beatSample.beatTime = 0;
        beatSample.beatCount = 0;
        beatSample.heartrate = 0;
        beatSample.accumBeatCount = 0;

        operatingTime.operatingTime = 0;

        manufacturerInfo.manufacturerId = 0;
        manufacturerInfo.serialNumber = 0;

        versionInfo.hardwareVersion = 0;
        versionInfo.softwareVersion = 0;
        versionInfo.modelNumber = 0;

        previousBeat.previousBeatTime = 0;

		pageState = HeartratePageState.STATE_INIT_PAGE;

        lastPageNumber = 0;
        lastBeatCount = 0;
        lastBeatTime = 0;

		rolloverCounter = new RolloverCounter();
		rolloverCounter.resetTimestamp(0);
		rolloverCounter.setWindowSeconds(64);
		rolloverCounter.setTicksPerUnit(1024.0);
	}

	@Override
	final boolean decodePage(byte[] page)
	{
		boolean result = false;

        if( page != null )
        {
            byte pageHeader = page[3];

            // The data pages are only decoded once the page number has been
            // seen to change; until then only the standard data is used.
            pageDecode:
            {
                // Data pages are decoded only once the page number has changed at least once;
                // until then only the beat data in bytes 7 to 10 is read.
                switch(pageState)
                {
                case STATE_INIT_PAGE:
                	pageState = HeartratePageState.STATE_STD_PAGE;
                	break pageDecode;
                case STATE_STD_PAGE:
                    if(lastPageNumber != (pageHeader & 0x7F))
                    {
                    	pageState = HeartratePageState.STATE_EXT_PAGE;
                    	break;
                    }
                    break pageDecode;
                case STATE_EXT_PAGE: 
                	break;
                default:
                    break pageDecode;
                }

                // Now handle the pages
                switch(pageHeader & 0x7F)
                {
                case 0:
                    //standard beat data only
                    break; //handled below
                case 1:
                    //operating time page
                    operatingTime.operatingTime =  (page[4] & 0xFF);
                    operatingTime.operatingTime |= (page[5] << 8) & 0xFF00;
                    operatingTime.operatingTime |= (page[6] << 16) & 0xFF0000;
                    // A 24-bit count from bytes 4 to 6, doubled, e.g. raw 50 becomes 100.
                    operatingTime.operatingTime <<= 1;
                    break;
                case 2:
                    //manufacturer info
                    manufacturerInfo.manufacturerId =  page[4];
                    // Cleared first so no bits from an earlier value remain; only the upper 16
                    // bits are filled.
                    manufacturerInfo.serialNumber = 0;
                    manufacturerInfo.serialNumber |= (page[5] << 16) & 0xFF0000;
                    manufacturerInfo.serialNumber |= (page[6] << 24) & 0xFF000000;
                    break;

                case 3:
                    //product info
                    versionInfo.hardwareVersion = page[4];
                    versionInfo.softwareVersion = page[5];
                    versionInfo.modelNumber = page[6];
                    break;

                case 4:
                    //previous beat page
                    previousBeat.previousBeatTime =  (short)((page[5]) & 0xFF);
                    previousBeat.previousBeatTime |= (short)((page[6] << 8) & 0xFF00);
                    break;

                default:
                	break;
                }
            }

            lastPageNumber = (byte)(pageHeader & 0x7F);

            // handle standard beat data
            beatSample.beatTime =  (short)(page[7] & 0xFF);
            beatSample.beatTime |= (short)((page[8] << 8) & 0xFF00);
            beatSample.beatCount = page[9];
            beatSample.heartrate = page[10];

            // The difference masked to 8 bits counts a wrap right, e.g. 253 to 2 adds 5.
            // lastBeatCount starts at 0, so the first page adds the whole current count.
            beatSample.accumBeatCount += 
                ((beatSample.beatCount & 0xFF) - (lastBeatCount & 0xFF)) & 0xFF;
            lastBeatCount = page[9];

            // The event time moves only when a new beat time arrives, not on every repeated page.
            if( beatSample.beatTime != lastBeatTime )
            {
                lastEventTime  = System.currentTimeMillis();
                lastBeatTime = beatSample.beatTime;
            }

            rolloverCounter.updateRaw16(beatSample.beatTime);

            result = true;
            dataValid = true;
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
	 * Populate a heartrate data struct from the recently accumulated data.  
	 * This method converts the intermediate data format as needed.
	 * 
	 * @return A heartrate data struct.
	 */
	@Override
	final WFSensorData createSensorData()
	{
		dataValid  = false;
		WFHeartrateData data = new WFHeartrateData(lastEventTime);
		data.computedHeartrate = (short)(beatSample.heartrate & 0xFF);
		data.accumBeatCount = beatSample.accumBeatCount;
		data.timestamp = rolloverCounter.getTimestamp();
		data.timestampOverflow = rolloverCounter.isOverflow();
		return data;
	}

	/**
	 * Populate a heartrate data struct from the last recieved sample.
	 * This method has the only the received sample, none of the accumulated totals
	 * are included.
	 * 
	 * @return A heartrate raw data struct.
	 */
	@Override
	final WFSensorData createRawData()
	{
		WFHeartrateRawData data = new WFHeartrateRawData(lastEventTime);
		data.beatTime = beatSample.beatTime & 0xFFFF;
		data.beatCount = (short)(beatSample.beatCount & 0xFF);
		data.computedHeartrate = (short)(beatSample.heartrate & 0xFF);

        data.commonData.operatingTime = operatingTime.operatingTime;
        data.commonData.manufacturerId = (short)(manufacturerInfo.manufacturerId & 0xFF);
        data.commonData.serialNumber = manufacturerInfo.serialNumber;
        data.commonData.hardwareVersion = (short)(versionInfo.hardwareVersion & 0xFF);
        data.commonData.softwareVersion = (short)(versionInfo.softwareVersion & 0xFF);
        data.commonData.modelNumber = (short)(versionInfo.modelNumber & 0xFF);

        data.previousBeatTime = previousBeat.previousBeatTime & 0xFFFF;
		return data;
	}

}
