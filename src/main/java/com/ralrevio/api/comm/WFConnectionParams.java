/*
 * Holds what a sensor connection asks for and carries it across a Bundle, one nested Bundle per
 * device. An empty device list makes the request a wildcard for any device of the type. A cursor
 * over the device list lets the caller step through the devices in order, first with
 * getFirstDeviceParams, then with hasNextDeviceParams and getNextDeviceParams.
 */
package com.ralrevio.api.comm;

import android.os.Bundle;

/**
 * Parameters of a sensor connection: the sensor type, the search time-out and the devices to
 * connect to (none for any device of the type).
 */
public class WFConnectionParams {

    /**
     * A device to connect to.
     */
    public static class WFDeviceParams {
        public short deviceNumber;
        public byte transmissionType;

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putShort(BUNDLE_KEY_DEVICE_NUMBER, deviceNumber);
            bundle.putByte(BUNDLE_KEY_TRANSMISSION_TYPE, transmissionType);
            return bundle;
        }

        public void fromBundle(Bundle bundle) {
            deviceNumber = bundle.getShort(BUNDLE_KEY_DEVICE_NUMBER);
            transmissionType = bundle.getByte(BUNDLE_KEY_TRANSMISSION_TYPE);
        }
    }

    /** The sensor type, for example 32 for heart rate. */
    public short sensorType;
    /** The search time-out in seconds, 0 for a search without end. */
    public short searchTimeout;

    /**
     * Starts as an empty array, so a new instance is a wildcard, and the length checks below never
     * meet null.
     */
    private WFDeviceParams[] deviceParams = new WFDeviceParams[0];
    private int deviceParamsIndex;

    public WFConnectionParams() {
    }

    /**
     * The array is cloned, but the WFDeviceParams entries are the same objects in both, and the
     * cursor of the copy starts at 0.
     */
    public WFConnectionParams(WFConnectionParams other) {
        sensorType = other.sensorType;
        searchTimeout = other.searchTimeout;
        deviceParams = other.deviceParams.clone();
    }

    /**
     * Sets the devices to connect to; without any, the connection takes any device of the type.
     */
    public void setDeviceParams(WFDeviceParams... deviceParams) {
        // Resets the cursor, because the old position may lie past the end of the new list.
        this.deviceParams = deviceParams.clone();
        deviceParamsIndex = 0;
    }

    public WFDeviceParams[] getDeviceParams() {
        return deviceParams;
    }

    public int getDeviceParamsCount() {
        return deviceParams.length;
    }

    public boolean isWildcard() {
        return deviceParams.length == 0;
    }

    /**
     * Callers must check isWildcard first, since an empty list makes index 0 throw
     * ArrayIndexOutOfBoundsException.
     */
    WFDeviceParams getFirstDeviceParams() {
        deviceParamsIndex = 0;
        return deviceParams[0];
    }

    /**
     * With two devices: first gives index 0, then 0 + 1 < 2 is true and next gives index 1, then 1
     * + 1 < 2 is false.
     */
    boolean hasNextDeviceParams() {
        return deviceParamsIndex + 1 < deviceParams.length;
    }

    WFDeviceParams getNextDeviceParams() {
        return deviceParams[++deviceParamsIndex];
    }

    int getDeviceParamsIndex() {
        return deviceParamsIndex;
    }

    /**
     * Two devices give deviceCount 2 and nested bundles under the keys "0" and "1", the form
     * fromBundle reads back.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putShort(BUNDLE_KEY_SENSOR_TYPE, sensorType);
        bundle.putShort(BUNDLE_KEY_SEARCH_TIMEOUT, searchTimeout);
        bundle.putInt(BUNDLE_KEY_DEVICE_COUNT, deviceParams.length);
        for (int i = 0; i < deviceParams.length; i++) {
            bundle.putBundle(Integer.toString(i), deviceParams[i].toBundle());
        }
        return bundle;
    }

    /**
     * A bundle without these keys gives type 0, time-out 0 and count 0, which is a wildcard with
     * an endless search.
     */
    public void fromBundle(Bundle bundle) {
        sensorType = bundle.getShort(BUNDLE_KEY_SENSOR_TYPE);
        searchTimeout = bundle.getShort(BUNDLE_KEY_SEARCH_TIMEOUT);
        deviceParams = new WFDeviceParams[bundle.getInt(BUNDLE_KEY_DEVICE_COUNT)];
        for (int i = 0; i < deviceParams.length; i++) {
            deviceParams[i] = new WFDeviceParams();
            deviceParams[i].fromBundle(bundle.getBundle(Integer.toString(i)));
        }
    }

    private static final String BUNDLE_KEY_SENSOR_TYPE = "sensorType";
    private static final String BUNDLE_KEY_SEARCH_TIMEOUT = "searchTimeout";
    private static final String BUNDLE_KEY_DEVICE_COUNT = "deviceCount";
    private static final String BUNDLE_KEY_DEVICE_NUMBER = "deviceNumber";
    private static final String BUNDLE_KEY_TRANSMISSION_TYPE = "transmissionType";
}
