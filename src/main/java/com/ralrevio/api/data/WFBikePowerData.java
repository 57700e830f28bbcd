/*
 * Holds live bike power values in public fields. sensorType tells which WFBikePowerType the values
 * came from, and the tests read ucInstCadence as 90 after a power-only page.
 */
package com.ralrevio.api.data;

import com.ralrevio.api.WFHardwareConnectorTypes.WFBikePowerType;

/**
 * Live bike power data.
 */
public class WFBikePowerData extends WFSensorData {

    public WFBikePowerType sensorType;
    public long timestamp;
    public boolean timestampOverflow;
    public float fpAccumulatedTorque;
    public int ulAccumulatedTicks;
    public long ulCalculatedCrankTicks;
    public short ucInstCadence;
    public int ulAveragePower;
    public short ucEventCount;

    public WFBikePowerData(long lastEventTime) {
        super(lastEventTime);
    }
}
