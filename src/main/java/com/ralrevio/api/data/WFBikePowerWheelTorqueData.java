/*
 * Holds wheel torque power values in public fields. WFBikePowerRawData keeps one as
 * wheelTorqueData, and like the other torque kind it carries event count, accumulated torque,
 * average torque and average power.
 */
package com.ralrevio.api.data;

/**
 * Wheel torque bike power data.
 */
public class WFBikePowerWheelTorqueData extends WFSensorData {

    public short eventCount;
    public short wheelTicks;
    public short instantCadence;
    public int accumulatedWheelPeriod;
    public float accumulatedTorque;
    public int accumulatedWheelTicks;
    public int averageSpeed;
    public int distance;
    public int angularVelocity;
    public int averageTorque;
    public int averagePower;
    public long calculatedCrankTicks;
    public int wheelRPM;

    public WFBikePowerWheelTorqueData(long lastEventTime) {
        super(lastEventTime);
    }
}
