/*
 * Holds the product, software and battery fields that several raw data classes embed as
 * commonData. Each of those creates its own instance, so the data classes share no common object.
 */
package com.ralrevio.api.data;

/**
 * Product, software and battery data that the sensor types share.
 */
public class WFCommonData {

    public enum BatteryStatus {
        WF_BATTERY_STATUS_NEW,
        WF_BATTERY_STATUS_GOOD,
        WF_BATTERY_STATUS_OK,
        WF_BATTERY_STATUS_LOW,
        WF_BATTERY_STATUS_CRITICAL,
        WF_BATTERY_STATUS_NOT_AVAILABLE
    }

    public short hardwareVersion;
    public short manufacturerId;
    public short modelNumber;
    public short softwareVersion;
    public int serialNumber;
    public int operatingTime;
    public float batteryVoltage;
    /**
     * Starts as NOT_AVAILABLE, so until something sets it the field is never null.
     */
    public BatteryStatus batteryStatus = BatteryStatus.WF_BATTERY_STATUS_NOT_AVAILABLE;
}
