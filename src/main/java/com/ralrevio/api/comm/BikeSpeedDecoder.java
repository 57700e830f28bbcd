package com.ralrevio.api.comm;

import com.ralrevio.api.data.WFBikeSpeedData;
import com.ralrevio.api.data.WFBikeSpeedRawData;
import com.ralrevio.api.data.WFSensorData;

/**
 * Implements a decoder used by Bike Speed sensors.
 * This is an internal class, so you should not access this directly.
 */
public final class BikeSpeedDecoder
extends SensorDecoder
{
    /**
     * Standard speed fields from bytes 7 to 10 of a page, as unsigned 16-bit little-endian values
     * in signed shorts.
     */
    final class SpeedSample
    {
        public short lastSpeedTime;
        public short totalWheelRevolutions;
    }

    /**
     * Totals built from successive SpeedSample deltas; accumSpeedTime is in 1/1024 s ticks.
     */
    final class SpeedAccumulator
    {
        public long accumWheelRevolutions;
        public float accumSpeedTime;
        public short instantWheelRPM;
    }

    final class OperatingTime
    {
        public int operatingTime;
    }

    final class ManufacturerInfo
    {
        public byte manufacturerId;
        public int serialNumber;
    }

    final class VersionInfo
    {
        public byte hardwareVersion;
        public byte softwareVersion;
        public byte modelNumber;
    }

    private boolean started;
    private PageState pageState;
    private RolloverCounter timestampCounter;
    private byte lastPageNumber;
    private SpeedSample previousSample = new SpeedSample();
    private SpeedSample currentSample = new SpeedSample();
    private OperatingTime operatingTime = new OperatingTime();
    private ManufacturerInfo manufacturerInfo = new ManufacturerInfo();
    private VersionInfo versionInfo = new VersionInfo();
    private SpeedAccumulator speedAccumulator = new SpeedAccumulator();

    BikeSpeedDecoder()
    {
        reset();
    }

    @Override
    final void reset()
    {
        super.reset();
        started = false;
        pageState = PageState.STATE_INIT_PAGE;

        currentSample.lastSpeedTime = 0;
        currentSample.totalWheelRevolutions = 0;
        // Safe only because decodePage always assigns a fresh currentSample before writing to one.
        previousSample = currentSample;

        operatingTime.operatingTime = 0;

        manufacturerInfo.manufacturerId = 0;
        manufacturerInfo.serialNumber = 0;

        versionInfo.hardwareVersion = 0;
        versionInfo.softwareVersion = 0;
        versionInfo.modelNumber = 0;

        speedAccumulator.accumWheelRevolutions = 0;
        speedAccumulator.accumSpeedTime = 0;
        speedAccumulator.instantWheelRPM = 0;

        timestampCounter = new RolloverCounter();
        timestampCounter.resetTimestamp(0);
        timestampCounter.setWindowSeconds(64);
        timestampCounter.setTicksPerUnit(1024.0);

        lastPageNumber = 0;
    }

    @Override
    final boolean decodePage(byte[] page)
    {
        boolean result = true;

        if( page != null )
        {
            // Bit 7 of the header byte is dropped everywhere below; only the low seven bits are
            // the page number.
            byte pageHeader = page[3];

            // The data pages are only decoded once the page number has been
            // seen to change; until then only the standard data is used.
            pageDecode:
            {
                // Data pages are decoded only once the page number has changed at least once;
                // until then bytes 4 to 6 are ignored and only the speed fields are read.
                switch( pageState )
                {
                case STATE_INIT_PAGE:
                    pageState = PageState.STATE_STD_PAGE;
                    break pageDecode;
                case STATE_STD_PAGE:
                    // Leaving STATE_STD_PAGE is one way; only reset returns to STATE_INIT_PAGE.
                    if( lastPageNumber != (pageHeader & 0x7F) )
                    {
                        pageState = PageState.STATE_EXT_PAGE;
                        // Plain break leaves the switch and falls into page decoding; break
                        // pageDecode skips it.
                        break;
                    }
                    break pageDecode;
                case STATE_EXT_PAGE:
                    break;
                default:
                    break pageDecode;
                }

                switch( (pageHeader & 0x7F) )
                {
                case 0:
                    //standard rpm data only
                    break; //handled below

                case 1:
                    //operating time page
                    {
                        // A 24-bit little-endian count from bytes 4 to 6, then doubled by the
                        // shift, e.g. raw 100 becomes 200.
                        operatingTime.operatingTime =  (page[4] & 0xFF);
                        operatingTime.operatingTime |= (page[5] << 8) & 0xFF00;
                        operatingTime.operatingTime |= (page[6] << 16) & 0xFF0000;
                        operatingTime.operatingTime <<= 1;
                    }
                    break;

                case 2:
                    //manufacturer info
                    {
                        manufacturerInfo.manufacturerId =  page[4];
                        // Only the upper 16 bits of serialNumber are filled from bytes 5 and 6;
                        // the lower 16 stay zero.
                        manufacturerInfo.serialNumber =  (page[5] << 16) & 0xFF0000;
                        manufacturerInfo.serialNumber |= (page[6] << 24) & 0xFF000000;
                    }

                    break;

                case 3:
                    //product info
                    {
                        versionInfo.hardwareVersion =  page[4];
                        versionInfo.softwareVersion =  page[5];
                        versionInfo.modelNumber =  page[6];
                    }
                    break;

                default:
                    //do nothing
                    break;
                }
            }

            // Recorded for every page, including ones skipped by the state machine, so the change
            // check compares consecutive pages.
            lastPageNumber = (byte)(pageHeader & 0x7F);

            // handle standard rpm data
            previousSample = currentSample;
            currentSample = new SpeedSample();
            currentSample.lastSpeedTime =  (short) (page[7] & 0xFF);
            currentSample.lastSpeedTime |= (short) ((page[8] << 8) & 0xFF00);
            currentSample.totalWheelRevolutions =  (short) (page[9] & 0xFF);
            currentSample.totalWheelRevolutions |= (short) ((page[10] << 8) & 0xFF00);

            //Update timestamps
            timestampCounter.updateRaw16(currentSample.lastSpeedTime);

            // The first page only seeds previousSample; started is set here, so the totals are not
            // cleared again.
            if( started )
            {
                short revDelta;
                int timeDelta;
                float revsPerSecond;

                if( currentSample.lastSpeedTime != previousSample.lastSpeedTime )
                {
                    //record current event time
                    lastEventTime = System.currentTimeMillis();

                    // The cast to short lets a 16-bit counter wrap give the right step, e.g.
                    // 0x0001 - 0xFFFF = 2; the time delta is masked unsigned, so a stop of more
                    // than 32 s stays positive.
                    revDelta =  (short) 
                        (currentSample.totalWheelRevolutions - previousSample.totalWheelRevolutions);
                    timeDelta = 
                        (currentSample.lastSpeedTime - previousSample.lastSpeedTime) & 0xFFFF;
                    revsPerSecond = revDelta/(timeDelta/1024.0f);
                    // Rates of 10 revolutions per second or more are dropped, leaving the totals
                    // and the last RPM unchanged.
                    if( revsPerSecond < 10.0f )
                    {
                        speedAccumulator.accumWheelRevolutions += revDelta;
                        speedAccumulator.accumSpeedTime += timeDelta;
                        // With ticks of 1/1024 s, 3 revolutions over 2048 ticks gives
                        // 3*60*1024/2048 = 90 RPM.
                        speedAccumulator.instantWheelRPM = (short) ((revDelta*60*1024) / timeDelta);
                    }
                }
            }
            else
            {
                speedAccumulator.accumWheelRevolutions = 0;
                speedAccumulator.accumSpeedTime = 0;
                speedAccumulator.instantWheelRPM = 0;
                started = true;
            }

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
     * Populate a Bike Speed data struct from the recently accumulated data.
     * This method converts the intermediate data format as needed.
     * 
     * @return  A bike speed data struct.
     */
    @Override
    final WFSensorData createSensorData()
    {		   
        dataValid = false;

        WFBikeSpeedData data = new WFBikeSpeedData(lastEventTime);
        data.accumWheelRevolutions = speedAccumulator.accumWheelRevolutions;
        data.accumSpeedTime = speedAccumulator.accumSpeedTime/1024.0f;
        data.instantWheelRPM = speedAccumulator.instantWheelRPM & 0xFFFF;
        data.timestamp = timestampCounter.getTimestamp();
        data.timestampOverflow = timestampCounter.isOverflow();
        return data;
    }

    /**
     * Populate a Bike Speed data struct from the last recieved sample.
     * This method has the only the received sample, none of the accumulated totals
     * are included.
     * 
     * @return  A bike speed raw data struct.
     */
    @Override
    final WFSensorData createRawData()
    {
        WFBikeSpeedRawData data = new WFBikeSpeedRawData(lastEventTime);
		data.lastSpeedTime = currentSample.lastSpeedTime & 0xFFFF;
		data.totalWheelRevolutions = currentSample.totalWheelRevolutions & 0xFFFF;
        data.commonData.operatingTime = operatingTime.operatingTime;
        // The byte is widened and masked so ids of 128 and above come out positive.
        data.commonData.manufacturerId = (short)(manufacturerInfo.manufacturerId & 0xFF);
        data.commonData.serialNumber = manufacturerInfo.serialNumber;
        data.commonData.hardwareVersion = (short)(versionInfo.hardwareVersion & 0xFF);
        data.commonData.softwareVersion = (short)(versionInfo.softwareVersion & 0xFF);
        data.commonData.modelNumber = (short)(versionInfo.modelNumber & 0xFF);
        return data;
    }

}
