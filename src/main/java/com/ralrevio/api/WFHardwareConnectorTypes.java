package com.ralrevio.api;

/**
 * Types shared by the hardware connector and its callbacks.
 */
public final class WFHardwareConnectorTypes {

    /**
     * General ANT errors reported through {@link WFHardwareConnector.Callback#hwConnAntError}.
     */
    public enum WFAntError {
        WF_ANT_ERROR_UNSPECIFIED,
        WF_ANT_ERROR_ENABLE_FAILED,
        WF_ANT_ERROR_CLAIM_FAILED
    }

    /**
     * States of the hardware connector.
     */
    public enum WFHardwareState {
        WF_HARDWARE_STATE_DISABLED,
        WF_HARDWARE_STATE_READY,
        WF_HARDWARE_STATE_SUSPENDED,
        /**
         * A separate state, so the app can tell a missing ANT radio service apart from the other
         * states.
         */
        WF_HARDWARE_STATE_SERVICE_NOT_INSTALLED
    }

    /**
     * Kinds of bike power sensor, told apart by the pages they send.
     */
    public enum WFBikePowerType {
        /**
         * Holds until the sensor's pages show which kind it is.
         */
        WF_BIKE_POWER_TYPE_UNIDENTIFIED,
        WF_BIKE_POWER_TYPE_POWER_ONLY,
        WF_BIKE_POWER_TYPE_WHEEL_TORQUE,
        WF_BIKE_POWER_TYPE_CRANK_TORQUE,
        WF_BIKE_POWER_TYPE_CTF
    }
}
