/*
 * Holds crank torque frequency power values in public fields, kept by WFBikePowerRawData as
 * crankTorqueFreqData. In the tests, torqueFrequency comes back with the offset from
 * setCalibrationOffset already taken off.
 */
package com.ralrevio.api.data;

/**
 * Crank torque frequency (CTF) bike power data.
 */
public class WFBikePowerCTFData extends WFSensorData {

    public short eventCount;
    public int slope;
    public int timestamp;
    public int torqueTickStamp;
    public int averageCadence;
    public int torqueFrequency;
    public int averageTorque;
    public int averagePower;
    public float accumulatedTorque;
    public int accumulatedCrankTicks;
    public int calibrationOffset;

    public WFBikePowerCTFData(long lastEventTime) {
        super(lastEventTime);
    }
}
