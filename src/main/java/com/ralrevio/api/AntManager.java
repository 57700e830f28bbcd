package com.ralrevio.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.ralrevio.api.comm.SensorChannel;

/**
 * Internal class that manages the connection and state of the ANT interface.
 */
public class AntManager {
    
    
    /***************************************************************************
     * 
     * Private properties
     * 
     ***************************************************************************/

    private Context context;           // Application context
    /**
     * Events from the receivers and handlers are forwarded to this listener.
     */
    AntControllerListener listener;    // Listener that the AntManager fires events on
    boolean antConnected;              // is ant connected (powered on and enabled)
    boolean interfaceClaimed;          // is interface claimed
    private boolean initialized;       // the ant interface was successfully initialized
    /**
     * Set just before ANTResetSystem so the reset broadcast it causes is not reported as an
     * outside reset.
     */
    boolean resetPending;              // a reset is pending you should ignore ant reset event
    boolean serviceConnected;          // service connected flag
    private boolean statusReceiverRegistered;  // flag is true if Status Receiver is registered
    boolean rxReceiverRegistered;      // flag is true if RX Receiver is registered
    
    /**
     * The interface is static and shared by all AntManager objects; releaseAnt sets it to null.
     */
    static AntInterface antInterface = null; // Object that does antInterface init and operation
    private AntInterface.ServiceListener serviceListener;  // Listens for ANT connection
    private IntentFilter statusFilter;     // Listens for ANT enabled messages    
    IntentFilter rxFilter;          // Listens for ANT RX messages    
    Handler eventHandler;                  // Handler to pass events to main thread
    private BroadcastReceiver statusReceiver;  // Receiver for ANT enabled/disabled/reset

    /**
     * Registered only after the interface is claimed; releaseAnt unregisters it.
     */
    BroadcastReceiver rxReceiver;          // Receiver for ANT RX messages
    
    SensorChannel.ChannelManager connection; // reference to channel manager
    
    
    
    /***************************************************************************
     * 
     * Constructors
     * 
     ***************************************************************************/
    
    public AntManager() {
    }
    
    /**
     * Constructor 
     * @param listener Controller listener to send our events to
     */
    AntManager(Context context, AntControllerListener listener)
    {
        // The application context is held so the receivers outlive any single activity.
        this.context = context.getApplicationContext();
        this.serviceConnected = false;
        this.resetPending = false;
        this.serviceListener = new AntServiceListener(this);
        this.eventHandler = new AntEventHandler(this);
        this.statusReceiver = new AntStatusReceiver(this);
        this.rxReceiver = new AntRxReceiver(this);

        this.listener = listener;
        antConnected = false;
        interfaceClaimed = false;
        initialized = false;
        statusReceiverRegistered = false;
        rxReceiverRegistered = false;
    }
    
    
    /***************************************************************************
     * 
     * Package access
     * 
     ***************************************************************************/
    
    /**
     * Returns the Ant interface object
     */
    static AntInterface getAntInterface()
    {
        return antInterface;
    }

    /**
     * Returns true if ANT is Enabled.
     * @return true if ANT is enabled.
     */
    boolean isAntConnected()
    {
        return antConnected;
    }

    void setConnection(SensorChannel.ChannelManager conn) {
        this.connection = conn;
    }

    /**
     * Reports an ANT error to the listener through the event handler.
     */
    void postAntError(WFHardwareConnectorTypes.WFAntError errorType) {
        eventHandler.sendMessage(eventHandler.obtainMessage(AntEventHandler.EVENT_ANT_ERROR, new AntErrorMessage(this, errorType)));
    }
    
    /***************************************************************************
     * 
     * Private/internal methods
     * 
     ***************************************************************************/
    
    /**
     * Attempt to enable ANT if it is not enabled yet.
     * 
     * @return true if the service is connected and ANT is enabled or the enable
     *         call succeeded, false otherwise
     */
    final boolean enableAnt() {
        // Reports true when ANT is already enabled or enable() did not throw; enabling itself is
        // confirmed later by the ANT_ENABLED broadcast.
        boolean enabled = true;
        boolean proceed = serviceConnected;
        
        try {
            if (proceed) {
                if (!antInterface.isEnabled()) {
                    antInterface.enable();
                }
            } else {
                enabled = false;
            }

        } catch (AntInterfaceException e) {
            enabled = false;
        }
        return enabled;
    }
    
    /***************************************************************************
     * 
     * Package access
     * 
     ***************************************************************************/
    
    
    /**
     * Initializes the interface using the provided service listener.
     * 
     * @return true if first call to init the interface, false if the interface
     *         was already init.
     * @throws WFAntException if no ANT Service is installed.
     */
    boolean initAntInterface() throws WFAntException {
        // only continue if the controller hasn't been initialized yet
        boolean initInterface = !initialized;
        
        if (initInterface) {
            // The interface is created with the service listener, which claims and enables once
            // the service connects.
            antInterface = AntInterface.getInstance(context, serviceListener);
            if (antInterface == null) {
                // initialized stays false, so a later call tries again.
                throw new WFAntServiceNotInstalledException();
            }
            
            initialized = true;

            // the status filter catches ANT enabled and disabled messages
            statusFilter = new IntentFilter();
            statusFilter.addAction("com.dsi.ant.intent.action.ANT_ENABLED");
            statusFilter.addAction("com.dsi.ant.intent.action.ANT_DISABLED");
            statusFilter.addAction("com.dsi.ant.intent.action.ANT_RESET");
            statusFilter.addAction("com.dsi.ant.intent.action.ANT_INTERFACE_CLAIMED_ACTION");

            // the rx filter catches ANT messages
            this.rxFilter = new IntentFilter();
            this.rxFilter.addAction("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION");

            // Register the Status Broadcast Receiver
            context.registerReceiver(statusReceiver, statusFilter);
            // The RX receiver is not registered here; AntStatusReceiver registers it once the
            // interface is claimed.
            statusReceiverRegistered = true;

            // If the service is already connected, no connect callback may arrive, so the listener
            // is called here directly.
            if (AntManager.antInterface.isServiceConnected()) {
                serviceListener.onServiceConnected();
            }
        }

        return initInterface;
    }

    /**
     * Release the ANT interface and unregister the receivers.
     * 
     * @return true if the interface was released, false if the interface was already
     * released or releasing failed
     */
    boolean releaseAnt() {
        // Returns false when nothing was initialized, and then sends no disconnect event.
        boolean released = initialized;
        
        if (released) {
            try {
                // only run unregister for rxReceiver if it is actually registered.
                if(rxReceiverRegistered) {
                    // Unregistering a receiver that is not registered throws, so each flag is
                    // checked first.
                    context.unregisterReceiver(rxReceiver);
                    rxReceiverRegistered = false;
                }                
                
                if(statusReceiverRegistered) {
                    context.unregisterReceiver(statusReceiver);
                    statusReceiverRegistered = false;
                }  

                antConnected = false;

                // if we have claimed the interface, release it
                if (interfaceClaimed) {
                    antInterface.releaseInterface();
                }
                
                // If any step throws, the remaining fields are left as they are and released is
                // false, but the disconnect event is still sent.
                antInterface.stopRequestForceClaimInterface();
                antInterface.destroy();           
                antInterface = null;
                
                initialized = false;
                serviceConnected = false;
                rxFilter = null;
                statusFilter = null;
            } catch (Exception e) {
                released = false;
            }

            // send ant disconnected
            eventHandler.sendMessage(eventHandler.obtainMessage(AntEventHandler.EVENT_ANT_DISCONNECTED,
                Integer.valueOf(0)));
        }

        return released;
    }

    /**
     * Requests to force claim the ANT interface for our application.
     *
     * @return true if the request was made. The service may not be connected at this time.
     */
    static boolean requestForceClaim(String appId)
    {
        boolean forced = false;
        
        try {
            // This throws NullPointerException, which is not caught, if initAntInterface has not
            // created the interface.
            antInterface.requestForceClaimInterface(appId);
            forced = true;
        } catch (AntInterfaceException e) {
        }
        
        return forced;
    }

    /**
     * Releases the ANT interface.
     */
    void destroy()
    {
        // The result of releaseAnt is dropped.
        releaseAnt();
    }
}
