package com.ralrevio.api;

import android.os.Handler;
import android.os.Message;

/**
 * Fires callbacks from connector notifications (in background) to application events (on UI thread)
 */
final class AntEventHandler extends Handler {
    
    private AntManager antManager;
   
    AntEventHandler(AntManager antManager) {
        this.antManager = antManager;
    }

    /**
     * event fired when ANT becomes connected
     */
    static final int EVENT_ANT_CONNECTED = 1;

    /**
     * event fired when ANT becomes disconnected
     */
    static final int EVENT_ANT_DISCONNECTED = 2;

    /**
     * event fired when the ANT Service reports the system has been reset
     */
    static final int EVENT_ANT_RESET = 3;

    /***
     * event fired if the ANT Service reports an error
     */
    static final int EVENT_ANT_ERROR = 4;

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_ANT_CONNECTED:
                if (antManager.listener != null) {
                    antManager.listener.hwControllerAntConnected();
                }
                break;

            case EVENT_ANT_DISCONNECTED:
                if (antManager.listener != null) {
                    antManager.listener.hwControllerAntDisconnected();
                }
                break;

            case EVENT_ANT_RESET:
                if (antManager.listener != null) {
                    antManager.listener.hwControllerAntSystemReset();
                }
                break;

            case EVENT_ANT_ERROR:
                // A null payload is reported as UNSPECIFIED.
                WFHardwareConnectorTypes.WFAntError antError = WFHardwareConnectorTypes.WFAntError.WF_ANT_ERROR_UNSPECIFIED;
                
                AntErrorMessage err = (AntErrorMessage) msg.obj;
                if (err != null) {
                    antError = err.errorType;
                }
                
                // send it to the error listener
                if (antManager.listener != null) {
                    antManager.listener.hwControllerAntError(antError);
                }
                
                break;
        }
    }
}
