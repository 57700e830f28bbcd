package com.ralrevio.api.data;

/**
 * Live bike speed and cadence data.
 */
public class WFBikeSpeedCadenceData extends WFSensorData {

    /** System time in milliseconds of the last speed event. */
    public long speedEventTime;
    /** System time in milliseconds of the last cadence event. */
    public long cadenceEventTime;
    public long accumCrankRevolutions;
    public float accumCadenceTime;
    public short instantCrankRPM;
    public long cadenceTimestamp;
    public boolean cadenceTimestampOverflow;
    public long accumWheelRevolutions;
    public float accumSpeedTime;
    public int instantWheelRPM;
    public long speedTimestamp;
    public boolean speedTimestampOverflow;

    /**
     * Takes three times, so the speed half and the cadence half each keep when they last had an
     * event, apart from the sensor's latest event.
     */
    public WFBikeSpeedCadenceData(long lastEventTime, long speedEventTime, long cadenceEventTime) {
        super(lastEventTime);
        this.speedEventTime = speedEventTime;
        this.cadenceEventTime = cadenceEventTime;
    }
}
