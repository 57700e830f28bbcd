package com.ralrevio.api;

import android.os.Handler;
import android.os.Message;

import com.ralrevio.api.comm.WFSensorConnection;

/**
 * Internal handler used for callback connections to the main thread.
 */
final class CallbackHandler extends Handler {
    
    private WFHardwareConnector connector;
    
    CallbackHandler( WFHardwareConnector connector ) {
        this.connector = connector;
    }
    
    /** Event for connector state change */
    static final int EVENT_STATE_CHANGED = 1;

    /** Event for the case where the connections were restored or the connector was resumed. */
    static final int EVENT_RESTORED = 2;

    /** Event for the case where a new sensor connection has been made */
    static final int EVENT_CONNECTED_SENSOR = 3;

    /** Event for the case where a sensor connection has been disconnected */
    static final int EVENT_DISCONNECTED_SENSOR = 4;   
    
    /**
     * The callback is read when the message is handled, not when it is posted, so events queued
     * before suspend or destroy are dropped.
     */
    @Override
    public final void handleMessage(Message msg)
    {
        switch( msg.what )
        {
            case EVENT_STATE_CHANGED:
                if( connector.callback != null )
                {
                    // The current state is sent, not the state when the message was posted, so
                    // fast changes can repeat one value.
                    connector.callback.hwConnStateChanged(connector.hardwareState);
                }
                break;
            case EVENT_RESTORED:
                
                if( connector.callback != null )
                {
                    connector.callback.hwConnConnectionRestored();
                }
                break;

            case EVENT_CONNECTED_SENSOR:
                WFSensorConnection connection = (WFSensorConnection) msg.obj;
                if( connector.callback != null ) {
                    connector.callback.hwConnConnectedSensor(connection);
                }
                break;
            case EVENT_DISCONNECTED_SENSOR:
                connection = (WFSensorConnection) msg.obj;
                if( connector.callback != null )
                {
                    connector.callback.hwConnDisconnectedSensor(connection);
                }
                break;
        }
    }
}
