/*
 * Holds live heart rate values in public fields, read by the app after hwConnHasData.
 */
package com.ralrevio.api.data;

/**
 * Live heart rate data.
 */
public class WFHeartrateData extends WFSensorData {

    public short computedHeartrate;
    public int accumBeatCount;
    public long timestamp;
    public boolean timestampOverflow;

    public WFHeartrateData(long lastEventTime) {
        super(lastEventTime);
    }
}
