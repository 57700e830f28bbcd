package com.ralrevio.api;

/**
 * Receives the ANT interface events that AntManager fires.
 */
interface AntControllerListener {

    void hwControllerAntConnected();

    void hwControllerAntDisconnected();

    void hwControllerAntSystemReset();

    /**
     * Takes the same WFAntError values as the app's hwConnAntError.
     */
    void hwControllerAntError(WFHardwareConnectorTypes.WFAntError antError);
}
