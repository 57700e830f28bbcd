/*
 * Carries the eight bytes of a calibration request or reply as public fields, an ID and seven
 * reserved bytes. Unlike the sensor data classes it has no event time.
 */
package com.ralrevio.api.data;

/**
 * A bike power calibration request or response.
 */
public class WFBikePowerCalibrationData {

    public byte calibrationId;
    public byte reserved1;
    public byte reserved2;
    public byte reserved3;
    public byte reserved4;
    public byte reserved5;
    public byte reserved6;
    public byte reserved7;

    public WFBikePowerCalibrationData() {
    }

    /**
     * Copies every field one by one, so later changes to either object do not show in the other.
     */
    public WFBikePowerCalibrationData(WFBikePowerCalibrationData other) {
        calibrationId = other.calibrationId;
        reserved1 = other.reserved1;
        reserved2 = other.reserved2;
        reserved3 = other.reserved3;
        reserved4 = other.reserved4;
        reserved5 = other.reserved5;
        reserved6 = other.reserved6;
        reserved7 = other.reserved7;
    }
}
