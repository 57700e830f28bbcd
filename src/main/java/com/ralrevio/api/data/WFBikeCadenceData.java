/*
 * Holds live bike cadence values in public fields; the constructor only passes the last event time
 * to WFSensorData.
 */
package com.ralrevio.api.data;

/**
 * Live bike cadence data.
 */
public class WFBikeCadenceData extends WFSensorData {

    public long accumCrankRevolutions;
    public float accumCadenceTime;
    public short instantCrankRPM;
    public long timestamp;
    public boolean timestampOverflow;

    public WFBikeCadenceData(long lastEventTime) {
        super(lastEventTime);
    }
}
