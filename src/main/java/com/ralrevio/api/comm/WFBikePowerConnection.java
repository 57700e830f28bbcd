package com.ralrevio.api.comm;

import com.ralrevio.api.data.WFBikePowerCalibrationData;

/**
 * A bike power sensor connection, which can also calibrate the sensor.
 */
public class WFBikePowerConnection extends WFSensorConnection {

    /**
     * Made by WFSensorConnection.create for sensor type 1.
     */
    WFBikePowerConnection(short sensorType, WFSensorConnectionCallback sensorCallback) {
        super(sensorType, sensorCallback);
    }

    /**
     * Gives null while there is no decoder, and also when the decoder is some other class. Every
     * method below treats both cases as "sensor not found".
     */
    private BikePowerComm getBikePowerComm() {
        SensorDecoder decoder = getDecoder();
        return decoder instanceof BikePowerComm ? (BikePowerComm) decoder : null;
    }

    /**
     * Sends a calibration request to the sensor.
     * @return false while the sensor is not found, or if the request could not be sent.
     */
    public boolean sendCalibration(WFBikePowerCalibrationData calibrationData) {
        BikePowerComm comm = getBikePowerComm();
        // When comm is null, nothing is sent and the result is false.
        return comm != null && comm.sendCalibration(calibrationData);
    }

    /**
     * Sets the offset taken off the CTF torque frequency.
     * @return false while the sensor is not found.
     */
    public boolean setCalibrationOffset(int offset) {
        BikePowerComm comm = getBikePowerComm();
        return comm != null && comm.setCalibrationOffset(offset);
    }

    /**
     * Sets the listener told of every calibration page; does nothing while the sensor is not found.
     */
    public void setCalibrationListener(BikePowerComm.CalibrationListener listener) {
        BikePowerComm comm = getBikePowerComm();
        if (comm != null) {
            comm.setListener(listener);
        }
    }
}
