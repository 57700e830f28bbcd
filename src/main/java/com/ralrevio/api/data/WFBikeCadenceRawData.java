package com.ralrevio.api.data;

/**
 * The last bike cadence page as received.
 */
public class WFBikeCadenceRawData extends WFSensorData {

    public int lastCadenceTime;
    public int totalCrankRevolutions;
    /**
     * Starts with battery status not available, as WFCommonData sets it.
     */
    public WFCommonData commonData = new WFCommonData();

    public WFBikeCadenceRawData(long lastEventTime) {
        super(lastEventTime);
    }
}
