/*
 * Holds crank torque power values in public fields; WFBikePowerRawData keeps one as
 * crankTorqueData, beside the other kinds of power page.
 */
package com.ralrevio.api.data;

/**
 * Crank torque bike power data.
 */
public class WFBikePowerCrankTorqueData extends WFSensorData {

    public short eventCount;
    public short crankTicks;
    public short instantCadence;
    public int accumulatedCrankPeriod;
    public float accumulatedTorque;
    public int accumulatedCrankTicks;
    public int averageCadence;
    public int angularVelocity;
    public int averageTorque;
    public int averagePower;

    public WFBikePowerCrankTorqueData(long lastEventTime) {
        super(lastEventTime);
    }
}
