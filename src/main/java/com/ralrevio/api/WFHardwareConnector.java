package com.ralrevio.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.dsi.ant.AntInterface;
import com.ralrevio.api.WFHardwareConnectorTypes.WFAntError;
import com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState;
import com.ralrevio.api.comm.ConnectionListener;
import com.ralrevio.api.comm.SensorChannel;
import com.ralrevio.api.comm.WFConnectionParams;
import com.ralrevio.api.comm.WFSensorConnection;

/**
 * Manages the ANT hardware connection and is the access point for retrieving sensor connections.
 */
public class WFHardwareConnector implements ConnectionListener, AntControllerListener {

    /***************************************************************************
     * 
     * Constants
     * 
     ***************************************************************************/
    
    /** A default value used to define the sample rate of the hardware connector callback timer */
    public static final long WF_SENSOR_DEFAULT_SAMPLE_RATE = 500;


    /**
     * Callback interface for monitoring state changes of the hardware connector.<br>
     * Implement this interface in your class and include it as the second argument to {@link WFHardwareConnector#getInstance}.
     */
    public interface Callback {
        

    	/**
         * Notification of a change in the hardware connector state.
         * 
         * @param hwState State of the hardware connector at the time this method was called.
         * @see WFHardwareConnectorTypes.WFHardwareState
         */
    	void hwConnStateChanged(WFHardwareConnectorTypes.WFHardwareState hwState);
    	
    	/**
         * Notification that the saved connections were restored or the connector was resumed.
         */
    	void hwConnConnectionRestored();
    	
    	/**
         * Called periodically by the sample timer while ANT is connected (and, if enabled, while a connection has active data).
         * <br>
         * For details on how to access sensor data see {@link WFHardwareConnector#getSensorConnections}
         */
    	void hwConnHasData();
    	
    	/**
         * Called when the hardware connector detects a new sensor connection has been established.
         * 
         * @param connectionInfo Connection information for the newly connected sensor.
         * @see WFSensorConnection
         */
    	void hwConnConnectedSensor(WFSensorConnection connectionInfo);
    	
    	/**
         * Called when the hardware connector detects that an active sensor connection has been disconnected.
         * 
         * @param connectionInfo Connection information for the disconnected sensor.
         * @see WFSensorConnection
         */
    	void hwConnDisconnectedSensor(WFSensorConnection connectionInfo);
    	
    	/**
         * Called when the hardware connector detects a general ANT error has occurred.
         * 
         * @param antError The error that has occurred (see {@link WFHardwareConnectorTypes.WFAntError} for details).
         */
    	void hwConnAntError(WFAntError antError);
    }
    
    
    /***************************************************************************
     * 
     * Private properties
     * 
     ***************************************************************************/
    
  
    /** Singleton lock object */
    private static Object instanceLock = new Object();
    
    /** WFHardwareConnector singleton instance */
    private static WFHardwareConnector instance = null;
    
    /** Applications context */
    private Context context;
    
    /** User's callback implementation */
    Callback callback;
    
    /** AntManager for controlling our ANT operation */
    AntManager antManager;
    
    /** ConnectionManager for maintaining ANT connections */
    SensorChannel.ChannelManager antConnection;
    
    /** Task that periodically fires the data callback */
    private Runnable sampleTimerTask;
    
    /** User changeable sample rate for the hardware connector timer, longer means better battery performance at the cost of graphical slowdown */
    long sampleRate;
    
    /** User changeable toggle that determines if the sample rate should only fire while a sensors communications are active */
    boolean sampleTimerDataCheck;
    
    /** Handles the callbacks on the UI thread */
    Handler handler;
    
    /** User changeable display settings and toggles */
    private WFDisplaySettings displaySettings;
    
    /** Hardware state for the connector */
    WFHardwareConnectorTypes.WFHardwareState hardwareState;
    
    
 
    
    
    /***************************************************************************
     * 
     * Private constructor
     * 
     ***************************************************************************/

    /**
     * Used by this class internally when getInstance is called and the singleton hasn't been initialized.
     * 
     * @param context The application context.
     * @param callback Implementation of the WFHardwareConnector.Callback interface.
     */
    private WFHardwareConnector(Context context, Callback callback)
    {
        // get safe reference to the applications context
        this.context = context.getApplicationContext();
        
        // store the callback
        this.callback = callback;
     
        // set state  as disabled
        hardwareState = WFHardwareState.WF_HARDWARE_STATE_DISABLED;
        
        // create ant manager
        antManager = new AntManager(this.context, this);
        
        // sample rate
        this.sampleRate = WF_SENSOR_DEFAULT_SAMPLE_RATE;
        
        // sample rate timer task
        this.sampleTimerTask = new SampleTimerTask(this);
        
        // special handler for ui and callback thread
        this.handler = new CallbackHandler(this);
        
        // set display settings
        displaySettings = new WFDisplaySettings();
        
        // The data check starts off, so each tick fires hwConnHasData whenever ANT is connected
        // and a callback is set.
        sampleTimerDataCheck = false;        
    }
     
    
    /***************************************************************************
     * 
     * AntControllerListener Implementation
     * 
     ***************************************************************************/

    @Override
    public void antControllerConnectedDevice(WFSensorConnection connectionInfo)
    {
       // send event message
        handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_CONNECTED_SENSOR, connectionInfo));
    }
    
    /**
     * Posting through the handler makes the user callback run on the handler's thread, not the
     * broadcast thread.
     */
    @Override
    public void antControllerDisconnectedDevice(WFSensorConnection connectionInfo)
    {
        // send event message
         handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_DISCONNECTED_SENSOR, connectionInfo));
    }
    
    /**
     * A state saved before ANT came up is restored here, after the channel manager exists, then
     * cleared so it runs only once.
     */
    @Override
    public void hwControllerAntConnected()
    {
        // setup connection manager
        if( antConnection == null )
        {
            // The interface is static in AntManager and was set by initAntInterface before this
            // event could arrive.
            antConnection = new SensorChannel.ChannelManager( AntManager.getAntInterface(), this );
            // AntManager needs the channel manager so received ANT messages reach the channels;
            // before this, they are dropped.
            antManager.setConnection(antConnection);
        }
        
        // if there is handler state saved
        if( savedState != null )
        {
            // restore connections
            antConnection.restoreState(savedState);
            
            // notify hw connector that all connections were automatically restored (on the UI thread)
            handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_RESTORED, Integer.valueOf(0)));
            
            // clear the state object
            savedState = null;
        }
        
        // do a state change only if not ready
        if( hardwareState != WFHardwareState.WF_HARDWARE_STATE_READY )
        {
            // set state to ready
            hardwareState = WFHardwareState.WF_HARDWARE_STATE_READY;
            
            // notify hw connector (on the UI thread)
            handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_STATE_CHANGED, Integer.valueOf(0)));
        }
        
        // restart the timer
        restartSampleTimer();
    }
    
    /**
     * The timer stops first so no data callback fires after the connector is disabled.
     */
    @Override
    public void hwControllerAntDisconnected()
    {
        // disable timer
        stopSampleTimer();
        
        // only change the state if not already disabled due to explicit cleanup
        if( hardwareState != WFHardwareState.WF_HARDWARE_STATE_DISABLED )
        {
            // set new state to disabled
            hardwareState = WFHardwareState.WF_HARDWARE_STATE_DISABLED;
            
            // notify hw connector (on the UI thread)
            handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_STATE_CHANGED, Integer.valueOf(0)));
        }
    }
    
    /**
     * This runs on the AntEventHandler thread and calls the user directly, not through
     * CallbackHandler.
     */
    @Override
    public void hwControllerAntError(WFAntError antError)
    {
        // notify the callback directly
        if( callback != null ) {
            callback.hwConnAntError(antError);
        }        
    }
    
    /**
     * A reset the connector did not request drops the channels, so they are set up again; without
     * a channel manager there is nothing to reset.
     */
    @Override
    public void hwControllerAntSystemReset()
    {
        // ant service is resetting, reset our channels
        if( antConnection != null ) {
            antConnection.initChannels();    
        }
    }
    
    
    /***************************************************************************
     * 
     * Public property methods
     * 
     ***************************************************************************/
    
    
    /*****************************************************
     * 
     * Getters and Setters
     * 
     *****************************************************/
    
    /**
     * Returns the user specific display settings and toggles (by default, will be the default implementation).
     * 
     * @return The current display settings.
     * @see WFDisplaySettings
     */
    public WFDisplaySettings getDisplaySettings()
    {   
        return displaySettings;
    }
    
    
    /**
     * A setter that allows the user to modify the display settings and toggles.
     * 
     * @param displaySettings User class that caches the toggles and associated settings for the user.
     * @see WFDisplaySettings
     */
    public void setDisplaySettings(WFDisplaySettings displaySettings)
    {
        this.displaySettings = displaySettings;
    }
    
    /**
     * Returns the interval, in milliseconds, at which the hardware connector fires its data callback.
     * 
     * @return Sample rate time value in milliseconds.
     */
    public long getSampleRate()
    {
        return sampleRate;
    }
    
    /**
     * A setter for the sample rate interval at which the hardware connector fires its callback. Value must be specified in milliseconds.
     * <br>
     * Increasing this value will decrease battery usage, and any value that is too large may affect UI performance/user experience in relation to the sensor(s) in use.
     * The sample timer is restarted with the new interval.
     * 
     * @param sampleRate Sample rate time value in milliseconds.
     */
    public void setSampleRate(long sampleRate)
    {
        // assign
        this.sampleRate = sampleRate;
        
        // The new interval applies at once, and the timer starts even if it was not running, for
        // example before ANT is connected.
        restartSampleTimer();
    }
    
    /**
     * Set to true to fire the hardware connector callback only when one or more active sensor connections are in a transmission state.
     * 
     * @param checkData Boolean that determines if the timer callback requires active connection data.
     */
    public void setSampleTimerDataCheck(boolean checkData)
    {
        // Read by SampleTimerTask on each tick; it needs no restart.
        sampleTimerDataCheck = checkData;
    }
    
    /*****************************************************
     * 
     * Private timer methods
     * 
     *****************************************************/
    
    /**
     * Restarts the sample timer.
     */
    private void restartSampleTimer()
    {
        // stop current timer
        stopSampleTimer();
        
        // restart
        handler.postDelayed(sampleTimerTask, sampleRate);
    }
    
    
    /**
     * Stops any current timer
     */
    private void stopSampleTimer()
    {
        // clear any existing timer
        handler.removeCallbacks(sampleTimerTask);
    }
    
    
    /***************************************************************************
     * 
     * Public methods
     * 
     ***************************************************************************/
    
    /**
     * Shuts down the hardware connector, releasing the ANT connection and closing all sensor connections.
     */
    public void destroy()
    {
        // Every failure during teardown is swallowed, so a failed step leaves the later fields,
        // including the singleton, uncleared.
        try {
            // stop timer
            stopSampleTimer();
            
            // clear callback
            callback = null;
            
            // destroy the ant manager
            antManager.destroy();
            // After this, antManager is null, and SampleTimerTask would throw if a tick were still
            // queued; the timer was removed first for that reason.
            antManager = null;
            
            // clear the connection manager
            if( antConnection != null )
            {
                antConnection.closeAll();
                // The singleton is cleared after the manager and channels, so a later getInstance
                // builds a fresh connector.
                antConnection = null;
            }
            
            // clear instance
            instance = null;
        }
        catch( Exception ex ) {
            
        }
    }
    
    /**
     * Creates an application-level singleton that prevents multiple instances of the hardware connector from connecting to the ANT Service.
     * 
     * @param context The context of the current class object that retrieving the instance.
     * @param callback Implementation of the WFHardwareConnector.Callback interface.
     * @return A WFHardwareConnector singleton instance, or null if the device has no ANT support.
     */
    public static WFHardwareConnector getInstance( Context context, Callback callback ) {
        
        // Locking makes two first calls create one instance; the callback of later calls is
        // ignored and the first one stays.
        synchronized( instanceLock ) {
            
            // Without ANT support no instance is kept, so each call checks again and returns null.
            if( instance == null )
            {
                // check for ANT service
                if( AntInterface.hasAntSupport(context) )
                {
                    instance = new WFHardwareConnector(context, callback);
                }
            }
            return instance;
        }
        
    }
    
    /**
     * Static method that a user can call to check if the device supports ANT.
     * 
     * @param context Context of the object that is calling hasAntSupport.
     * @return true if supported, false otherwise.
     */
    public static boolean hasAntSupport(Context context) {
        
        return AntInterface.hasAntSupport(context);
    }
    
    /**
     * If the state changes to {@link WFHardwareConnectorTypes.WFHardwareState#WF_HARDWARE_STATE_SERVICE_NOT_INSTALLED} 
     * as an indicator that there is no ANT service, the ANT Service 
     * can be downloaded using the method.
     * 
     * @param context Context within which this method is called.
     */
    public static void installAntService(Context context) {
        
          AntInterface.goToMarket(context);
    }
    
    /**
     * Initializes new ANT connection and the corresponding ANT interface.
     * <br>
     * Returns false while the connector is in WF_HARDWARE_STATE_SUSPENDED.
     * 
     * @return true if the ANT interface was initialized by this call, false otherwise.
     * @throws WFAntNotSupportedException If the device has no ANT support.
     * @throws WFAntServiceNotInstalledException If the ANT service is not installed.
     */
    public boolean connectAnt() throws WFAntException
    {
        // check ant support
        if( !AntInterface.hasAntSupport(context) )
        {
            // The state changes and a notification goes out only on the first failure; repeated
            // calls just throw.
            if( hardwareState != WFHardwareState.WF_HARDWARE_STATE_DISABLED )
            {
                // change state, notifying there is no ant support
                hardwareState = WFHardwareState.WF_HARDWARE_STATE_DISABLED;
                
                // notify hw connector (on the UI thread)
                handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_STATE_CHANGED, Integer.valueOf(0)));
            }
            
            throw new WFAntNotSupportedException();
        }
        
        switch( hardwareState )
        {
            // While suspended, no init is attempted; resume must be called first.
            case WF_HARDWARE_STATE_SUSPENDED :
                return false;
            default:
                try {
                    // Returns false when the interface was set up earlier; the ANT connection
                    // itself comes later, through the service listener.
                    return antManager.initAntInterface();
                }
                catch( WFAntServiceNotInstalledException ex )
                {
                    // The error is reported by state change and by rethrow, so callers get both
                    // the exception and a callback.
                    if( hardwareState != WFHardwareState.WF_HARDWARE_STATE_SERVICE_NOT_INSTALLED )
                    {
                        // change state, notifying the service is not installed
                        hardwareState = WFHardwareState.WF_HARDWARE_STATE_SERVICE_NOT_INSTALLED;
                        
                        // notify hw connector (on the UI thread)
                        handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_STATE_CHANGED, Integer.valueOf(0)));
                    }
                    throw ex;
                }
        }
        
    }
    
    /**
     * Will attempt to force an ANT connection.
     * 
     * @param appId Generally the String representation of your company's name
     * @return true if an attempt was made to claim the connection, false otherwise
     */
    public boolean forceAntConnection(String appId)
    {
        // This goes through the static interface, so it needs a prior connectAnt call to have
        // created it.
        return AntManager.requestForceClaim(appId);
    }
    
    /**
     * Retrieves the current state of the hardware connector.
     * 
     * @return The current WFHardwareState.
     */
    public WFHardwareState getCurrentState()
    {
        return hardwareState;
    }
    
    /**
     * This method is used to retrieve connection objects for a specified sensor type.
     * @param sensorType The device type for the desired connection (i.e. DEVICE_TYPE_POWER).
     * @return The sensor connections, or null if the connection manager is not set up.
     */
    public WFSensorConnection[] getSensorConnections( short sensorType )
    {
        WFSensorConnection [] arr = null;
        if( antConnection != null ) {
            arr = antConnection.getSensorConnections(sensorType);
        }
        return arr;
    }
    
    /**
     * Initializes a sensor connection object for the given parameters.
     * @param connParams An initialized connection parameter object to facilitate the connection object.
     * @return The connection object, or null if the connection manager is not set up.
     * @see WFConnectionParams
     */
    public WFSensorConnection initSensorConnection( WFConnectionParams connParams )
    {
        // Before ANT connects, no channel manager exists and this gives null rather than queueing
        // the request.
        if( antConnection != null ) {
            return antConnection.connect(connParams);
        }
        return null;
    }
    
    
    /***************************************************************************
     * 
     * Saved Instance state
     * 
     ***************************************************************************/

    private Bundle savedState = null;
    
    /**
     * Saves the connection state. If implemented, also implement restoreInstanceState.
     * @param outState The state object into which the hardware connector state should be added.
     * @return true on successfully preserving hardware connector state; otherwise, false.
     */
    public boolean saveInstanceState( Bundle outState )
    {
        boolean retVal = false;
        if( antConnection != null ) {
            // Without a channel manager nothing is written to outState and false is returned.
            antConnection.saveState( outState );
            retVal = true;
        }
        return retVal;
    }
    
    /**
     * Called to recover connection state. If the connection manager is not set up yet, the state is kept and restored once ANT connects.
     * @param state The saved state.
     * @return true if a state was given; otherwise, false.
     */
    public boolean restoreInstanceState( Bundle state )
    {
        // With no channel manager yet, the bundle is kept in savedState and
        // hwControllerAntConnected restores it later.
        boolean retVal = ( state != null );
        savedState = state;
        
        // make sure we are initialized
        if( antConnection != null && savedState != null )
        {
            // restore connections
            antConnection.restoreState(savedState);
            
            // notify hw connector that all connections were restored (on the UI thread)
            handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_RESTORED, Integer.valueOf(0)));
            
            // clear the state object
            savedState = null;
            
            // A null state gives false, and a non-null state always gives true, restored now or
            // later.
            retVal = true;
        }
        
        return retVal;
    }
    
    /**
     * Resumes a suspended connector with the given callback.
     * 
     * @param callback Reference to the instance of the app that's being resumed.
     * @return true if the connector was suspended and is now resumed, or false otherwise.
     */
    public boolean resume( Callback callback )
    {
        // Only a suspended connector resumes; any other state leaves the callback unchanged.
        boolean retVal = ( hardwareState == WFHardwareState.WF_HARDWARE_STATE_SUSPENDED );
        
        if( retVal )
        {
            // assign callback
            this.callback = callback;
            
            hardwareState = WFHardwareState.WF_HARDWARE_STATE_READY;
            
            // notify hw connector (on the UI thread)
            handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_STATE_CHANGED, Integer.valueOf(0)));
            // Both events are queued, so the new callback gets the state change and then the
            // restore notice, in that order.
            handler.sendMessage(handler.obtainMessage(CallbackHandler.EVENT_RESTORED, Integer.valueOf(0)));
        }
        
        return retVal;
    }
    
    /**
     * Suspends the connector. Use in the app onPause() method.
     * 
     * @return true if the suspend was successful.
     */
    public boolean suspend()
    {
        // Only READY can suspend; the channels stay open and the timer keeps running, but with no
        // callback nothing is delivered.
        boolean retVal = ( hardwareState == WFHardwareState.WF_HARDWARE_STATE_READY );
        
        if( retVal )
        {
            // clear callback
            callback = null;
            
            // clear all display callbacks, but still support background operation
            WFSensorConnection [] cnxs = getSensorConnections((short)0);
            // Type 0 is passed to getSensorConnections here; the channels are left open so data
            // still arrives in the background.
            if (cnxs != null) {
                for (int i = 0; i < cnxs.length; i++) {
                    cnxs[i].setCallback(null);
                }
            }
            
            hardwareState = WFHardwareState.WF_HARDWARE_STATE_SUSPENDED;
        }
        
        return retVal;
    }
    
    /***************************************************************************
     * 
     * Public static methods
     * 
     ***************************************************************************/
    
    /**
     * Retrieves the current hardware connector settings.
     * 
     * @return The active instance's settings or, if there isn't any, the default hardware connector settings.
     * @see WFDisplaySettings
     */
    public static WFDisplaySettings activeSettings()
    {
        // determine what settings to use
        WFDisplaySettings settings  = null;
        // This reads the singleton without the lock; with no instance, every call returns a new
        // default object.
        if( instance != null ) {
            settings = instance.getDisplaySettings();
        }
        else {
            settings = new WFDisplaySettings();
        }
        
        return settings;
    }
}
