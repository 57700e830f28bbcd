package com.ralrevio.api.data;

import com.ralrevio.api.WFHardwareConnectorTypes.WFBikePowerType;

/**
 * The last bike power pages as received, with the record of the sensor's type.
 */
public class WFBikePowerRawData extends WFSensorData {

    public WFBikePowerType sensorType;
    public WFCommonData commonData = new WFCommonData();
    public WFBikePowerCalibrationData calibrationData = new WFBikePowerCalibrationData();
    /**
     * These four start null, unlike commonData and calibrationData, so read them with a null
     * check.
     */
    public WFBikePowerPowerOnlyData powerOnlyData;
    public WFBikePowerWheelTorqueData wheelTorqueData;
    public WFBikePowerCrankTorqueData crankTorqueData;
    public WFBikePowerCTFData crankTorqueFreqData;

    public WFBikePowerRawData(long lastEventTime) {
        super(lastEventTime);
    }
}
