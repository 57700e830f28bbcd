package com.ralrevio.api.comm;

import com.ralrevio.api.data.WFSensorData;

/**
 * A connection to one sensor, as the app sees it: its state, its device and its data.
 */
public class WFSensorConnection {

    /**
     * States of a sensor connection.
     */
    public enum WFSensorConnectionStatus {
        WF_SENSOR_CONNECTION_STATUS_IDLE,
        WF_SENSOR_CONNECTION_STATUS_CONNECTING,
        WF_SENSOR_CONNECTION_STATUS_CONNECTED,
        WF_SENSOR_CONNECTION_STATUS_DISCONNECTING
    }

    /**
     * The channel behind the connection.
     */
    interface WFSensorConnectionCallback {
        void onConnectionLost();

        SensorDecoder getDecoder();

        float getReceiveRate();
    }

    /**
     * Told of the connection's state, for the app's display of it.
     */
    public interface Callback {
        void connectionStateChanged(WFSensorConnectionStatus connectionStatus);
    }

    private final short sensorType;
    /**
     * Null after release. Every read goes through getDecoder, which checks it.
     */
    private WFSensorConnectionCallback sensorCallback;
    private Callback callback;
    private WFSensorConnectionStatus connectionStatus = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE;
    private short deviceNumber;
    private byte transmissionType;

    WFSensorConnection(short sensorType, WFSensorConnectionCallback sensorCallback) {
        this.sensorType = sensorType;
        this.sensorCallback = sensorCallback;
    }

    /** Makes the connection of a channel; a bike power sensor gets one that can calibrate. */
    static WFSensorConnection create(short sensorType, byte channelNumber, WFSensorConnectionCallback sensorCallback) {
        // Type 1 is bike power. Every other type gets the plain class.
        if (sensorType == 1) {
            return new WFBikePowerConnection(sensorType, sensorCallback);
        }
        return new WFSensorConnection(sensorType, sensorCallback);
    }

    /**
     * The decoder of the connected sensor, or null while the sensor is not found or after release.
     */
    final SensorDecoder getDecoder() {
        return sensorCallback == null ? null : sensorCallback.getDecoder();
    }

    /**
     * After release, status and device info stay, but there is no data and disconnect does
     * nothing.
     */
    final void release() {
        sensorCallback = null;
    }

    final void setDeviceInfo(short deviceNumber, byte transmissionType) {
        this.deviceNumber = deviceNumber;
        this.transmissionType = transmissionType;
    }

    final void setConnectionStatus(WFSensorConnectionStatus connectionStatus) {
        // The callback hears only real changes, so setting the same status twice calls it once.
        boolean changed = (this.connectionStatus != connectionStatus);
        this.connectionStatus = connectionStatus;
        if (changed && callback != null) {
            callback.connectionStateChanged(connectionStatus);
        }
    }

    public final WFSensorConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final short getSensorType() {
        return sensorType;
    }

    /** The device number of the connected sensor, 0 while none is found. */
    public final int getDeviceNumber() {
        // The mask makes the 16-bit number read unsigned: a stored (short) 0xFFFF gives 65535, not
        // -1.
        return deviceNumber & 0xFFFF;
    }

    public final int getTransmissionType() {
        // The same for the byte: (byte) 0x81 gives 129.
        return transmissionType & 0xFF;
    }

    /** The live data of the sensor, or null while there is none. */
    public final WFSensorData getData() {
        SensorDecoder decoder = getDecoder();
        return decoder == null ? null : decoder.createSensorData();
    }

    /** The last page of the sensor as received, or null while there is none. */
    public final WFSensorData getRawData() {
        SensorDecoder decoder = getDecoder();
        return decoder == null ? null : decoder.createRawData();
    }

    /** True when a page arrived since the data was last read. */
    public final boolean hasData() {
        SensorDecoder decoder = getDecoder();
        return decoder != null && decoder.isDataValid();
    }

    /** The share of the last messages that were received, from 0 to 1; 0 while there is no sensor. */
    public final float getReceiveRate() {
        // Tests the decoder, not only sensorCallback, so the rate stays 0 until the sensor is
        // found even though the channel exists.
        return getDecoder() == null ? 0 : sensorCallback.getReceiveRate();
    }

    /** Closes the connection; the app hears hwConnDisconnectedSensor once the channel is down. */
    public final void disconnect() {
        // Does nothing once released.
        if (sensorCallback != null) {
            sensorCallback.onConnectionLost();
        }
    }
}
