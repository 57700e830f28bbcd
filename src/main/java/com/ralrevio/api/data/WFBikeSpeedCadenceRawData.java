package com.ralrevio.api.data;

/**
 * The last bike speed and cadence page as received.
 */
public class WFBikeSpeedCadenceRawData extends WFSensorData {

    public int lastCadenceTime;
    public int totalCrankRevolutions;
    public int lastSpeedTime;
    /**
     * Example: a page ending 0x00, 0x04, 5, 0 gives 5.
     */
    public int totalWheelRevolutions;

    public WFBikeSpeedCadenceRawData(long lastEventTime) {
        super(lastEventTime);
    }
}
