/*
 * Holds live bike speed values in public fields; the constructor only passes the last event time
 * to WFSensorData.
 */
package com.ralrevio.api.data;

/**
 * Live bike speed data.
 */
public class WFBikeSpeedData extends WFSensorData {

    public long accumWheelRevolutions;
    public float accumSpeedTime;
    public int instantWheelRPM;
    public long timestamp;
    public boolean timestampOverflow;

    public WFBikeSpeedData(long lastEventTime) {
        super(lastEventTime);
    }
}
