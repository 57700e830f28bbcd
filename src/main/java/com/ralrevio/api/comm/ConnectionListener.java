package com.ralrevio.api.comm;

/**
 * Told when a sensor connection is made or lost.
 */
public interface ConnectionListener {

    /**
     * Both calls pass the WFSensorConnection of the sensor concerned.
     */
    void antControllerConnectedDevice(WFSensorConnection connection);

    void antControllerDisconnectedDevice(WFSensorConnection connection);
}
