package com.ralrevio.api.data;

/**
 * Base of the sensor data objects.
 */
public class WFSensorData {

    /** System time in milliseconds of the sensor's last event. */
    public long lastEventTime;

    /**
     * Subclasses pass the time in; nothing here reads the clock.
     */
    public WFSensorData(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }
}
