/*
 * Holds power-only page values in public fields; WFBikePowerRawData keeps one as powerOnlyData,
 * where the tests read instantPower.
 */
package com.ralrevio.api.data;

/**
 * Power-only bike power data.
 */
public class WFBikePowerPowerOnlyData extends WFSensorData {

    public short eventCount;
    public short instantCadence;
    public int accumulatedPower;
    public int instantPower;
    public int averagePower;

    public WFBikePowerPowerOnlyData(long lastEventTime) {
        super(lastEventTime);
    }
}
