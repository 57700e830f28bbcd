package com.ralrevio.api.data;

/**
 * The last bike speed page as received.
 */
public class WFBikeSpeedRawData extends WFSensorData {

    public int lastSpeedTime;
    public int totalWheelRevolutions;
    /**
     * Starts with battery status not available, as WFCommonData sets it.
     */
    public WFCommonData commonData = new WFCommonData();

    public WFBikeSpeedRawData(long lastEventTime) {
        super(lastEventTime);
    }
}
