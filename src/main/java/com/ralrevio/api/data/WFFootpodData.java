/*
 * Holds live foot pod values in public fields; the constructor only passes the last event time to
 * WFSensorData.
 */
package com.ralrevio.api.data;

/**
 * Live foot pod data.
 */
public class WFFootpodData extends WFSensorData {

    public float lastTime;
    public float instantaneousSpeed;
    public float cadence;
    public float accumulatedDistance;
    public int accumulatedStride;
    public long timestamp;
    public boolean timestampOverflow;

    public WFFootpodData(long lastEventTime) {
        super(lastEventTime);
    }
}
