/*
 * Drives one ANT radio channel per SensorChannel through a command-and-acknowledge chain (assign,
 * channel ID, RF frequency, search timeouts, period, inclusion list, open). It then hands received
 * data pages to a decoder chosen from the sensor type. Each channel keeps currentState, taken from
 * what the radio reports, apart from targetState, the state it is steering towards. Responses,
 * events and status replies arriving in processMessage each trigger the next command for that
 * target. A one-second Handler timer asks for channel status when traffic stops, and a 32-bit
 * history of received versus missed packets gives the receive rate. ChannelManager owns eight
 * channels, routes incoming messages by channel number, hands connect requests to the first idle
 * channel, and saves or restores every channel's state in a nested Bundle.
 */
package com.ralrevio.api.comm;

import android.os.Bundle;
import android.os.Handler;

import com.dsi.ant.AntDefine;
import com.dsi.ant.AntInterface;
import com.dsi.ant.exception.AntInterfaceException;
import com.ralrevio.api.comm.WFConnectionParams.WFDeviceParams;
import com.ralrevio.api.comm.WFSensorConnection.WFSensorConnectionCallback;
import com.ralrevio.api.comm.WFSensorConnection.WFSensorConnectionStatus;

/**
 * State machine for tracking an ANT Channel, handles and responds to AntMessages
 */
public final class SensorChannel implements WFSensorConnectionCallback {
  
  /*
   * ### Class definitions ### 
   */
  
  /**
   * Collection of Sensor Channel timings for a  connection
   */
  final class ChannelTimings {
    /** ANT device type searched on this channel */
    byte deviceType;
    /** Device Number of the connected device, 0 while searching */
    short deviceNumber;
    /** Period of DataPage updates */
    short channelPeriod;
    /** Low priority search timeout, in 2.5 second units */
    byte searchTimeout;
    /** lastEventtime (millis) */
    long lastEventTime;
  }
  
  /**
   * ChannelManager class for coordinating connections for individual ANT channel objects.
   */
  public static class ChannelManager {
        
    /**
     * EventListener notifying device connection.
     */
    private ConnectionListener listener;
    /**
     * Shared with every SensorChannel built in initChannels, so all channels send their commands
     * through this one interface.
     */
    private AntInterface antInterface;
    private boolean started;
    /**
     * Indexed by ANT channel number, so the channel bits of an incoming message select the slot
     * directly in processMessage.
     */
    private SensorChannel channels[];
    
    /**
     * initChannels runs here, so every slot holds a channel before connect, hasActiveConnection or
     * getSensorConnections read them without null checks.
     */
    public ChannelManager(AntInterface antInterface, ConnectionListener listener) {
      this.listener = listener;
      this.antInterface = antInterface;
      started = false;
      channels = new SensorChannel[ANT_CHANNEL_COUNT];
      initChannels(); 
    }
    
    /**
     * A channel counts as active only through its decoder, so channels still searching, or without
     * a decoder, report false.
     */
    public boolean hasActiveConnection() {
      boolean hasActive = false;
      
      for (int chanIdx = 0; chanIdx < ANT_CHANNEL_COUNT; ++chanIdx) {
        if (channels[chanIdx].isDataActive()) {
          hasActive = true;
          break;
        }
      }
      return hasActive;
    }
    
    /**
     * Disconnecting stops each channel's timer and releases its connection before the slot is
     * cleared. initChannels must run again before the methods that read every slot directly.
     */
    public void closeAll() {
    
      for (int chanIdx = 0; chanIdx < ANT_CHANNEL_COUNT; ++chanIdx) {
        if (channels[chanIdx] != null) {
          channels[chanIdx].disconnect();
          channels[chanIdx] = null;
        }
      }
    }
    
    /**
     * Connect to the specified sensor type
     * 
     * @param connectionParams Parameters specifying the requested connection
     * @return WFSensorConnection If a connection was established, else NULL
     */
    public WFSensorConnection connect(WFConnectionParams connectionParams) {
      
      // Null is returned when all eight channels are busy or when the chosen channel rejects the
      // parameters, e.g. sensor type 0 or a type configureChannel does not know.
      WFSensorConnection connection = null;      
      
      SensorChannel availableChannel = null;
      // The lowest-numbered idle channel wins; later idle channels are not tried if that channel
      // rejects the parameters.
      for (int i = 0; i < ANT_CHANNEL_COUNT; ++i) {
        if (channels[i].isIdle()) {
          availableChannel = channels[i];
          break;
        }
      }
      
      if (availableChannel != null) {
        connection = availableChannel.connect(connectionParams); 
      }
           
      return connection;
    }
    
    public boolean processMessage(byte[] antMessage) {

      if (antMessage != null) {
        // Byte 2 carries the channel number in its low five bits; the mask strips the upper bits
        // before the number is used as an array index.
        byte channelNumber = (byte) (antMessage[DEFAULT_CHAN_NUM_INDEX] & CHANNEL_NUM_MASK);      
        
        // The mask allows values up to 31, so numbers 8 to 31 are dropped here rather than
        // overrunning the eight-slot array.
        if (channelNumber < ANT_CHANNEL_COUNT) {
          
          if (channels[channelNumber] != null) {
            channels[channelNumber].processMessage(antMessage);
          }
        }
      }
      // The result does not depend on whether any channel took the message.
      return true;
    }
    
    /**
     * An existing channel is disconnected first so its pending timer is cancelled and its
     * connection released before a fresh instance replaces it.
     */
    public void initChannels() {
      for (int chanIdx = 0; chanIdx < ANT_CHANNEL_COUNT; ++chanIdx) {
        if (channels[chanIdx] != null) {
          channels[chanIdx].disconnect();        
        }
        channels[chanIdx] = new SensorChannel(antInterface, this, (byte) chanIdx);
      }      
    }
    
    /**
     * @param sensorType The sensor type to look for, 0 for all types
     * @return the matching connections, or NULL if there are none
     */
    public WFSensorConnection[] getSensorConnections(short sensorType) {   
      
      // The first pass only counts matches so the array can be sized exactly; the second pass
      // fills it with the same filter in the same channel order.
      int channelCount = 0;
      for (int chanIdx = 0; chanIdx < ANT_CHANNEL_COUNT; ++chanIdx) {
        SensorChannel channel = channels[chanIdx];
        WFSensorConnection sensorConnection = channel.getSensorConnection();
        
        if (sensorConnection != null) {
          if (sensorType == 0 || sensorConnection.getSensorType() == sensorType) {
            channelCount++;
          }
        }
      }
      
      if (channelCount > 0) {
        WFSensorConnection[] connections = new WFSensorConnection[channelCount];
        int conIdx = 0;
        
        for (int chanIdx = 0; chanIdx < ANT_CHANNEL_COUNT; ++chanIdx) {
          SensorChannel channel = channels[chanIdx];
          WFSensorConnection sensorConnection = channel.getSensorConnection();
          
          if (sensorConnection != null) {                       
            if (sensorType == 0 || sensorConnection.getSensorType() == sensorType) {
              connections[conIdx++] = sensorConnection;
            }
          }
        }      
        return connections;
      }
      // Callers get null, not an empty array, when nothing matches.
      return null;
    }
    
    public void restoreState(Bundle bundle) {
      
      if (bundle != null) {
        // Per-channel bundles are nested under one key and keyed by the channel index as a string
        // ("0" to "7"), mirroring saveState.
        Bundle channelBundle = bundle.getBundle(BUNDLE_KEY_CHANNEL_STATE);   
                  
        if (channelBundle != null) {
          for (int chanIdx = 0; chanIdx < ANT_CHANNEL_COUNT; ++chanIdx) {
            // if channelbundle exists for this channel restore it.
            Bundle eachBundle = channelBundle.getBundle(Integer.toString(chanIdx));
            // Channels with no saved bundle keep their current state; saveState leaves out
            // channels that had no connection.
            if (eachBundle != null) {
              channels[chanIdx].restoreState(eachBundle);
            }              
          }
        } 
      }
    }
    
    /**
     * Only channels with a connection contribute; outState always receives the outer bundle,
     * possibly empty.
     */
    public void saveState(Bundle outState) { 
      Bundle channelBundle = new Bundle();
      
      for (int chanIdx = 0; chanIdx < ANT_CHANNEL_COUNT; ++chanIdx) {
        SensorChannel channel = channels[chanIdx];
        Bundle eachBundle = channel.saveState();       
        
        if (eachBundle != null) {
          channelBundle.putBundle(Integer.toString(chanIdx), eachBundle);
        }        
      }    
      
      outState.putBundle(BUNDLE_KEY_CHANNEL_STATE, channelBundle);
    }
    
    /**
     * Called by a channel from resetConnection after its connection was released; a null listener
     * silently drops the notice.
     */
    public void onDeviceDisconnected(WFSensorConnection connection) {
      if (listener != null) {
        listener.antControllerDisconnectedDevice(connection);
      }
    }
    /**
     * Called by a channel from onDeviceFound once a decoder is in place and the device number is
     * known.
     */
    public void onDeviceConnected(WFSensorConnection connection) {
      if (listener != null) {
        listener.antControllerConnectedDevice(connection);
      }
    }
  }
  
  /*
   * ### Class internals ### 
   */
  
  
  /**
   * Timer timeout in milliseconds
   */
  private static final int TIMER_TIMEOUT = 1000;
  /**
   * Channel periods are sent with ANTSetChannelPeriod during configuration; configureChannel picks
   * one per sensor type.
   */
  private static final int HEARTRATE_SENSOR_CHANNEL_PERIOD = 8070;
  private static final int BIKE_SPEED_SENSOR_CHANNEL_PERIOD = 8118;
  private static final int BIKE_CADENCE_SENSOR_CHANNEL_PERIOD = 8102;
  private static final int BIKE_SPEED_CADENCE_SENSOR_CHANNEL_PERIOD = 8086;
  private static final int BIKE_POWER_SENSOR_CHANNEL_PERIOD = 8182;
  private static final int FOOTPOD_SENSOR_CHANNEL_PERIOD = 8134;
  private static final int STANDARD_CHANNEL_PERIOD = 8192;
  /**
   * ANT device types are sent with the channel ID and must match byte 5 of the channel ID response
   * for onDeviceFound to accept the device.
   */
  private static final int ANT_HEARTRATE_SENSOR_TYPE = 0x78;
  private static final int ANT_BIKE_CADENCE_SENSOR_TYPE = 0x7A;
  private static final int ANT_BIKE_SPEED_SENSOR_TYPE = 0x7B;
  private static final int ANT_BIKE_SPEED_CADENCE_SENSOR_TYPE = 0x79;
  private static final int ANT_BIKE_POWER_SENSOR_TYPE = 0x0B;
  private static final int ANT_FOOTPOD_SENSOR_TYPE = 0x7C;
  /**
   * Matches the 32 bits of the int packetHistory, so getReceiveRate inspects every bit.
   */
  private static final int RECEIVE_HISTORY_SIZE = 32;
  /**
   * Search timeouts are counted in ticks of this many seconds; the timeout check multiplies ticks
   * by it.
   */
  private static final float SEARCH_TIMEOUT_TICK = 2.5f;
  /**
   * 4 ticks × 2.5 s = 10 s; chosen in connect when more than one device is listed.
   */
  private static final int HIGH_PRIORITY_SEARCH_TICKS = 4;
  private static final int HIGH_PRIORITY_SEARCH_TIMEOUT = HIGH_PRIORITY_SEARCH_TICKS;
  /**
   * 12 ticks × 2.5 s = 30 s; the default for a single device or a wildcard search.
   */
  private static final int NORMAL_PRIORITY_SEARCH_TICKS = 12;
  private static final int NORMAL_PRIORITY_SEARCH_TIMEOUT = NORMAL_PRIORITY_SEARCH_TICKS;
  /** Low priority search timeout used once a device is connected */
  private static final int CONNECTED_SEARCH_TIMEOUT = 72;
  private static final byte CHANNEL_NUM_MASK = 0x1F;
  /**
   * Byte offsets within a channel ID response: bytes 3 and 4 hold the device number, 5 the device
   * type, 6 the transmission type.
   */
  private static final int DEVICE_NUMBER_INDEX = 4;
  private static final int SENSOR_TYPE_INDEX = 5;
  private static final int TRANSMISSION_TYPE_INDEX = 6;
  private static final byte RF_FREQ_NET_PUB = 57;
  /**
   * Byte 2 of every message carries the channel number and byte 1 the message id; both the manager
   * and each channel read these offsets.
   */
  private static final byte DEFAULT_CHAN_NUM_INDEX = 2;
  private static final int DEFAULT_MESG_ID_INDEX = 1;
  /** Index of the message id a channel response refers to */
  private static final int RESPONSE_MESG_ID_INDEX = 3;
  /**
   * Byte 4 holds the event code of a channel event and is the same offset as
   * DEFAULT_RESPONSE_CODE_INDEX, where a command response carries its result code.
   */
  private static final int CHANNEL_EVENT_CODE_INDEX = 4;
  private static final byte EVENT_CODE_RX_SEARCH_TIMEOUT = 0x01;
  
  private static final byte EVENT_CODE_RX_FAIL = 0x02;
  
  private static final byte EVENT_CODE_CHANNEL_CLOSED = 0x07;
  
  private static final byte EVENT_CODE_RX_FAIL_GO_TO_SEARCH = 0x08;
  
  private static final byte EVENT_CODE_CHANNEL_IN_WRONG_STATE = 0x15;
  
  private static final byte EVENT_CODE_CHANNEL_NOT_OPENED = 0x16;
  
  private static final byte EVENT_CODE_CHANNEL_ID_NOT_SET = 0x18;
  
  /**
   * The status reply carries the channel state in the two low bits of byte 3, read with the mask
   * below.
   */
  private static final byte RESPONSE_CHANNEL_STATUS_MESG_ID = 0x52;
  
  private static final byte RESPONSE_CHANNEL_STATUS_STATUS_INDEX = 0x03;
  
  private static final byte RESPONSE_CHANNEL_STATUS_STATUS_MASK = 0x03;
  
  /**
   * The four two-bit channel states a status reply can report, mapped to connection states in
   * processMessage.
   */
  private static final byte STATUS_BIT_UNASSIGNED = 0x00;
  private static final byte STATUS_BIT_ASSIGNED = 0x01;
  private static final byte STATUS_BIT_SEARCHING = 0x02;
  private static final byte STATUS_BIT_TRACKING = 0x03;
  
  private static final byte UNASSIGN_CHANNEL_MESG_ID = 0x41;
  
  private static final byte COMMAND_ASSIGN_CHANNEL_MESG_ID = 0x42;
  
  /**
   * 0x51 is shared by COMMAND_CHANNEL_ID, COMMAND_REQUEST_CHANNEL_ID and RESPONSE_CHANNEL_ID. As a
   * message id it is routed to onDeviceFound; inside a channel response at byte 3 it means the
   * channel ID command was acknowledged.
   */
  private static final byte COMMAND_CHANNEL_ID_MESG_ID = 0x51;
  
  private static final byte COMMAND_CHANNEL_PERIOD_MESG_ID = 0x43;
  
  private static final byte COMMAND_CHANNEL_SEARCH_TIMEOUT_MESG_ID = 0x44;
  
  private static final byte COMMAND_CHANNEL_RF_FREQUENCY_MESG_ID = 0x45;
  
  private static final byte COMMAND_OPEN_CHANNEL_MESG_ID = 0x4B;
  
  private static final byte COMMAND_CLOSE_CHANNEL_MESG_ID = 0x4C;
  
  private static final byte COMMAND_REQUEST_CHANNEL_ID_MESG_ID = 0x51;
  
  private static final byte COMMAND_ADD_CHANNEL_ID_MESG_ID = 0x59;
  
  private static final byte COMMAND_CONFIGURE_LIST_MESG_ID = 0x5A;
  
  private static final byte COMMAND_LOW_PRIORITY_SEARCH_MESG_ID = 0x63;
  
  private static final byte RESPONSE_CHANNEL_ID_MESG_ID = 0x51;
  /**
   * Broadcast, acknowledged and burst data are handled alike in processMessage: each marks the
   * channel connected and goes to the decoder once a device number is known.
   */
  private static final byte ANT_BROADCAST_DATA_PAGES = 0x4E;
  private static final byte ANT_ACKNOWLEDGED_DATA_PAGES = 0x4F;
  private static final byte ANT_BURST_DATA_PAGES = 0x50;
  /**
   * A Handler created with no arguments binds to the Looper of the constructing thread, so
   * channels must be built on a thread with a Looper, and timer ticks run on that thread.
   */
  Handler handler = new Handler();
  /**
   * Posted again after every tick and by assignChannel, giving a repeating one-second check until
   * cancelTimeout removes it.
   */
  private Runnable timeoutRunnable = new Runnable() {
    public void run() {
      onTimerTick();
    }
  }; 
  
  private AntInterface antInterface;
  
  private ChannelManager channelManager;
  
  /**
   * Also the ANT channel number every command is sent on and the value incoming messages are
   * matched against.
   */
  private byte channelNumber;
  
  /**
   * Device number and transmission type sent with ANTSetChannelId: zeros for a wildcard search,
   * otherwise the first listed device, then overwritten with the device actually found.
   */
  private WFConnectionParams.WFDeviceParams targetDevParams;
  /**
   * Kept for the whole connection; read again when the inclusion list is built and when search
   * timeouts are checked, and cleared by resetConnection and disconnect.
   */
  private WFConnectionParams connectionParams;
  private ChannelTimings timings;
  private WFSensorConnection sensorConnection;
  /**
   * currentState mirrors what the radio reported last; targetState is what the channel steers
   * towards, and only both being IDLE makes the channel reusable.
   */
  private WFSensorConnectionStatus currentState;
  private WFSensorConnectionStatus targetState;
  /**
   * Null until onDeviceFound accepts a device; data pages are only decoded after that, and it gets
   * the first look at channel events.
   */
  private SensorDecoder dataHandler;
  
  
  /**
   * Set whenever a message arrives or a command goes out, cleared by the timer tick; a tick that
   * finds it still false treats the channel as silent.
   */
  boolean pendingUpdate;
  
  /**
   * One bit per expected packet, newest in bit 0: a 1 for a received message, 0 for a failure or a
   * silent timer tick.
   */
  int packetHistory;  
  
  /**
   * Create a new SensorChannel (package-private)
   * 
   * @param antInterface  The AntInterface through which ANT messages will be sent
   * @param channelNumber ANT Channel number used for this sensor channel
   */
  SensorChannel(AntInterface antInterface, ChannelManager channelManager, byte channelNumber) {
    
    this.antInterface = antInterface;
    this.channelManager = channelManager;
    this.channelNumber = channelNumber;
    // timings must exist before resetState, which writes into it.
    this.timings = new ChannelTimings();
    
    connectionParams = null;
    sensorConnection = null;
    
    resetState();
  }
  
  public final WFSensorConnection getSensorConnection() {
    return sensorConnection;
  }
  /**
   * @return boolean true if the connection is currently transmitting data, else false.
   */
  public final boolean isDataActive() {
    // A channel without a decoder has not found a device yet, so it counts as inactive.
    if (dataHandler != null) { 
      return dataHandler.isActive();
    } else {
      return false;
    }   
  }
  
  /**
   * Return true if this channel is idle.
   */
  public final boolean isIdle() {
    // Both states must be IDLE: a channel still winding down, with currentState not IDLE or target
    // DISCONNECTING, cannot take a new connection.
    return (currentState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE) && 
           (targetState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE);
  }
  
  /**
   * Disconnect and recycle this channel.
   */
  public final void disconnect() {
    // Stops the timer first so no further tick touches the channel after its fields are cleared.
    cancelTimeout();
    dataHandler = null;
    targetDevParams = null;
    
    if (sensorConnection != null) {
      sensorConnection.setConnectionStatus(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE);
      sensorConnection.release();
      sensorConnection = null;
    }
    
    connectionParams = null;
    // Without the interface the channel can send no more commands; ChannelManager replaces such a
    // channel with a new instance in initChannels.
    antInterface = null;
  }
  
  /**
   * Initiates a connection to a sensor device matching the given parameters.
   * @param connectionParams  The sensor type, device id, and transmission type of the sensor to search for.  
   *                          Can be a wildcard device id.
   * @return WFSensorConnection A connection object, or NULL if the parameters are invalid or the channel is not idle.
   */
  public final WFSensorConnection connect(WFConnectionParams connectionParams) {
    
    // Abort if invalid params / channel is not idle
    
    if (!isIdle() || connectionParams.sensorType == 0 || !configureChannel(timings, connectionParams.sensorType)) {
      // The guard short-circuits, so configureChannel only writes timings when the channel is idle
      // and the type is non-zero; an unknown type returns false here.
      return null;
    }
    
    // Init channel params
    
    targetState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING;
    
    // An explicit timeout is converted to ticks; otherwise a multi-device list uses the short 10 s
    // window and a single device or wildcard the 30 s one.
    if (connectionParams.searchTimeout != 0) {
      timings.searchTimeout = toSearchTimeoutUnits(connectionParams.searchTimeout);
    } else if (connectionParams.getDeviceParamsCount() > 1) {
      timings.searchTimeout = HIGH_PRIORITY_SEARCH_TIMEOUT;
    } else {
      timings.searchTimeout = NORMAL_PRIORITY_SEARCH_TIMEOUT;
    }
    
    targetDevParams = null;
    // Zero device number and transmission type are sent with ANTSetChannelId so the search accepts
    // any device of the configured type.
    if (connectionParams.isWildcard()) {
      targetDevParams = new WFDeviceParams();
      targetDevParams.deviceNumber = 0;
      targetDevParams.transmissionType = 0;
    } else {
      targetDevParams = connectionParams.getDeviceParams()[0];
    }
    
    // Starts the receive history empty, so getReceiveRate reads 0 until messages arrive.
    packetHistory = 0;
    
    // The stored parameters are the ones the inclusion-list steps in handleOpening walk through
    // with getNextDeviceParams.
    this.connectionParams = new WFConnectionParams(connectionParams);

    // Connect 
    assignChannel();
    // The connection is created after assignChannel has sent the first command; its status starts
    // at CONNECTING while the channel searches.
    final WFSensorConnection connection = WFSensorConnection.create(connectionParams.sensorType, channelNumber, this);
    connection.setConnectionStatus(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING);
    
    if (connection != null) {
      sensorConnection = connection;
    }
    return connection;
  }
 
  /**
   * Process the given ANT message.
   * 
   * @param antMessage The ANT message to process.
   */
  public final void processMessage(byte[] antMessage) {
    
    // Called by ChannelManager after routing on the channel bits; the channel check below repeats
    // that match for direct callers.
    if (antMessage == null) {
      return;
    }
    
    // The history bit is set before the channel check, so every non-null message shifts it, e.g.
    // ...0110 becomes ...01101.
    packetHistory = (packetHistory << 1) | 1;
    
    byte messageChannel = (byte) (antMessage[DEFAULT_CHAN_NUM_INDEX] & CHANNEL_NUM_MASK);
    
    if (messageChannel != channelNumber) {
      return;
    }
    
    // Any message for this channel counts as traffic, so the next timer tick skips the status
    // request.
    pendingUpdate = true;
       
    // Dispatch is on byte 1, the message id: data pages, channel events or responses, channel
    // status, and channel ID.
    switch (antMessage[DEFAULT_MESG_ID_INDEX]) {
      case ANT_BROADCAST_DATA_PAGES :
      case ANT_ACKNOWLEDGED_DATA_PAGES :
      case ANT_BURST_DATA_PAGES :
        // Receiving data proves the channel is tracking, so currentState is raised without waiting
        // for a status reply.
        if (currentState != WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED) {
          currentState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED;
        }
          
        // Data without a known device number means the search just locked on; asking for the
        // channel ID leads to onDeviceFound, which installs the decoder. Until then data pages are
        // dropped.
        if (timings.deviceNumber == 0) {
          /// ### Searching for a Device number, request ChannelID 
           
          try { antInterface.ANTRequestMessage(channelNumber, COMMAND_REQUEST_CHANNEL_ID_MESG_ID); 
          } catch (AntInterfaceException e) { e.printStackTrace(); }
        
        } else if (targetState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED) {
          /// ### OK to parse ANT Data on this channel ### 

          dataHandler.processDataPage(antMessage);
        }
        break;
      // A decoder that returns true consumes the event; otherwise the state machine handles it for
      // the current target.
      case CHANNEL_EVENT_CODE_MESG_ID:
        // ### The decoder gets the first chance to handle the event
        if (dataHandler == null || !dataHandler.processChannelEvent(antMessage)) {
          handleChannelEvent(antMessage);
        }
        break;
        
      case RESPONSE_CHANNEL_STATUS_MESG_ID : {
        // Get Channel Status
        WFSensorConnectionStatus channelStatus = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING;
        // Only the two low bits of byte 3 are kept, e.g. a status byte of 0x06 gives 0x02,
        // SEARCHING.
        final byte chanStatus = (byte) (antMessage[RESPONSE_CHANNEL_STATUS_STATUS_INDEX] & RESPONSE_CHANNEL_STATUS_STATUS_MASK);
        // ###  Read Channel Status
        switch (chanStatus) {
        case STATUS_BIT_UNASSIGNED :
        case STATUS_BIT_ASSIGNED :
          channelStatus = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE;
        break;
        case STATUS_BIT_SEARCHING :
          channelStatus = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING;                      
        break;
        case STATUS_BIT_TRACKING :
          channelStatus = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED;          
        break;
        }
        // The reported state replaces currentState before deciding on the next step, so the
        // switches below act on fresh information.
        currentState = channelStatus;
          
        // Each target state pushes the channel towards itself; an idle target does nothing here.
        switch (targetState) {
          case WF_SENSOR_CONNECTION_STATUS_CONNECTING: {
            // The check on targetState repeats the enclosing case label and so is true here.
            boolean checkTimeout = (targetState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING);
            if (checkTimeout) {
              // search timeout plus a 5 second margin
              final float searchTimeoutSecs = (timings.searchTimeout * SEARCH_TIMEOUT_TICK) + 5.0f;
              // With the default 12 ticks: 12 × 2.5 s + 5 s = 35 s, i.e. 35000 ms since
              // lastEventTime before the search counts as timed out.
              final float searchTimeoutMs = (searchTimeoutSecs * 1000f);
              checkTimeout = !((System.currentTimeMillis() - timings.lastEventTime) < searchTimeoutMs);
            }
            // A tracking channel is never timed out; otherwise checkSearchTimeout either aborts,
            // if the caller gave a timeout, or restarts the timer.
            if (checkTimeout && (chanStatus != STATUS_BIT_TRACKING)) {
              checkSearchTimeout();
              break;
            }
            // Resumes configuration from the reported state: unassigned restarts from assign,
            // assigned resumes at the RF frequency step, tracking asks which device was found.
            switch (chanStatus) {
              case STATUS_BIT_UNASSIGNED :
                assignChannel();
              break;
              case STATUS_BIT_ASSIGNED :
                try { antInterface.ANTSetChannelRFFreq(channelNumber, RF_FREQ_NET_PUB);
                } catch (AntInterfaceException e) { e.printStackTrace(); }
              break;
              case STATUS_BIT_TRACKING :
                try { antInterface.ANTRequestMessage(channelNumber, COMMAND_REQUEST_CHANNEL_ID_MESG_ID);
                } catch (AntInterfaceException e) { e.printStackTrace(); }
              break;
            }
          }
          break;
          // A connected target only needs action if the radio lost the channel configuration;
          // assignment or the RF frequency chain rebuilds it, while searching or tracking channels
          // are left alone.
          case WF_SENSOR_CONNECTION_STATUS_CONNECTED:
            switch (chanStatus) {
              case STATUS_BIT_UNASSIGNED:
                assignChannel();
              break;
              case STATUS_BIT_ASSIGNED :
                try { antInterface.ANTSetChannelRFFreq(channelNumber, RF_FREQ_NET_PUB);
                } catch (AntInterfaceException e) { e.printStackTrace(); }
              break;
            }
          break;
          // Walks the channel down: close if open, unassign if assigned, and release everything
          // once unassigned.
          case WF_SENSOR_CONNECTION_STATUS_DISCONNECTING:
            switch (chanStatus) {
              case STATUS_BIT_UNASSIGNED:          
                resetConnection();
              break;
              case STATUS_BIT_ASSIGNED:
                try { antInterface.ANTUnassignChannel(channelNumber);
                } catch (AntInterfaceException e) { e.printStackTrace(); }
              break;
              case STATUS_BIT_SEARCHING :
              case STATUS_BIT_TRACKING :              
                try { antInterface.ANTCloseChannel(channelNumber);
                } catch (AntInterfaceException e) { e.printStackTrace(); }
              break;
            }
          break;
          default:
          break;
        }
      }
      break;
      // Message id 0x51 here is the channel ID reply requested after the first data page or a
      // tracking status.
      case RESPONSE_CHANNEL_ID_MESG_ID:
        // ### Channel ID of the device found by the search
        onDeviceFound(antMessage);
      break;
      default:
      break;
    }
    
  }
  
  /**
   * Process a channel event.
   * @param antMessage The message to process.  
   * @return true if the message was handled as a response for the current state, else false.
   */
  private boolean handleChannelEvent(byte[] antMessage) {
    // Command responses are interpreted by target state first; anything left over is treated as a
    // plain channel event by its code in byte 4.
    boolean isHandled;
        
    if (targetState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING || 
        targetState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED) {
      // ## (a) Handle Open State Messages 
      isHandled = handleOpening(antMessage);
      
    } else if (targetState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_DISCONNECTING) {
      // ## (b) Handle Closing State Messages 
      isHandled = handleDisconnecting(antMessage);
    } else {
      isHandled = false;
    }
    
    // # Handle remaining channel events
    if (!isHandled) {
      // Leftover events: search timeouts are ignored, and an RX failure clears the history bit
      // just set by processMessage, e.g. ...0111 becomes ...0110, counting it as a miss.
      switch (antMessage[CHANNEL_EVENT_CODE_INDEX]) {
        // ### Channel End of Stream Events                    
        case EVENT_CODE_RX_SEARCH_TIMEOUT :
        case EVENT_CODE_RX_FAIL_GO_TO_SEARCH :
        break;
        // ## Packet Loss Handling ##
        case EVENT_CODE_RX_FAIL :
          // Data traffic interruption, mark bit in packet history.
          packetHistory &= ~1;
        break;
        // ### Channel Control Events
        case EVENT_CODE_CHANNEL_CLOSED: {
          // When the channel closes while searching, it is reopened unless checkSearchTimeout
          // aborts the search, and that call also restarts the search timer.
          if (!checkSearchTimeout()) {
            try {
              antInterface.ANTOpenChannel(channelNumber);
            } catch (AntInterfaceException e) { e.printStackTrace(); }
          }
          }
        break;
        case EVENT_CODE_CHANNEL_IN_WRONG_STATE :
          // The radio rejected a command for the channel's state, so the real state is fetched and
          // the status reply drives the next step.
          requestStatus();
        break;
        case EVENT_CODE_CHANNEL_NOT_OPENED: {
          try {
            // A command needing an open channel failed, so the channel is opened.
            antInterface.ANTOpenChannel(channelNumber);
          } catch (AntInterfaceException e) { e.printStackTrace(); }
          }
        break;
        case EVENT_CODE_CHANNEL_ID_NOT_SET :
          // The channel ID was missing, so recoverFromError restarts or rechecks depending on the
          // target.
          recoverFromError();
        break;
        default:
          isHandled = false;
        break;
      }
    }
    return isHandled;
  }
  
  /**
   * Process messages received in an Opening State
   *  @param antMessage the message to process.
   *  @return boolean true if the message was handled, else false.   
   */
  private boolean handleOpening(byte[] antMessage) {
    // Only successful responses advance the chain; a non-zero code returns false so
    // handleChannelEvent can treat byte 4 as an event code.
    boolean isHandled = false;
    
    final byte responseCode = antMessage[DEFAULT_RESPONSE_CODE_INDEX];
    if (!(responseCode == NO_ERROR)) {
      return isHandled;
    }
    
    // Each acknowledged command triggers the next: assign, channel ID, RF frequency, search
    // timeout 0, low-priority timeout, period, inclusion list, open. The order matters because
    // each reply is the only thing that sends the next command.
    final byte responseTo = antMessage[RESPONSE_MESG_ID_INDEX];
    switch (responseTo)
    {
      // After an unassign the channel is free again, so currentState must be IDLE for
      // assignChannel to reassign rather than recover.
      case  UNASSIGN_CHANNEL_MESG_ID          : {
        currentState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE;
        assignChannel();
        isHandled = true;
      }
      break;
      case  COMMAND_ASSIGN_CHANNEL_MESG_ID       : {
        // Uses targetDevParams, so a wildcard sends zeros and a reconnect after a found device
        // sends that device's number.
        try { antInterface.ANTSetChannelId(channelNumber, targetDevParams.deviceNumber, timings.deviceType, targetDevParams.transmissionType); 
        } catch (AntInterfaceException e) { e.printStackTrace(); }        
        isHandled = true;
      }
      break;
      case    COMMAND_CHANNEL_PERIOD_MESG_ID       : {
        // Only a fresh, non-wildcard search builds an inclusion list, starting with the first
        // device. A wildcard or an already connected target skips to configuring a list of size 0.
        if (targetState != WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED
            && !connectionParams.isWildcard()) {
          final WFDeviceParams devParams = connectionParams.getFirstDeviceParams();
          // ## Start the inclusion list with the first device
          try {          
            antInterface.ANTAddChannelId(channelNumber, devParams.deviceNumber, timings.deviceType, devParams.transmissionType, (byte) connectionParams.getDeviceParamsIndex());
          } catch (AntInterfaceException e) { e.printStackTrace(); }
        } else {
          try { antInterface.ANTConfigList(channelNumber, (byte) 0, (byte) 0);
          } catch (AntInterfaceException e) { e.printStackTrace(); }
        }
        isHandled = true;
      }
      break;
      case    COMMAND_CHANNEL_SEARCH_TIMEOUT_MESG_ID : {
        // The high-priority search timeout was set to 0 in the previous step; the low-priority
        // timeout carries the search window in ticks.
        try { antInterface.ANTSetLowPriorityChannelSearchTimeout(channelNumber, timings.searchTimeout); 
        } catch (AntInterfaceException e) { e.printStackTrace(); }
        isHandled = true;
      }
      break;
      case    COMMAND_CHANNEL_RF_FREQUENCY_MESG_ID : {
        try { antInterface.ANTSetChannelSearchTimeout(channelNumber, (byte) 0); 
        } catch (AntInterfaceException e) { e.printStackTrace(); }        
        isHandled = true;
      }
      break;
      case    COMMAND_OPEN_CHANNEL_MESG_ID : {
        // The channel is now open and searching; the data page or a status reply moves it on to
        // CONNECTED.
        currentState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING;
        isHandled = true;
      }
      break;
      case    COMMAND_CHANNEL_ID_MESG_ID : {
        try { antInterface.ANTSetChannelRFFreq(channelNumber, RF_FREQ_NET_PUB); 
        } catch (AntInterfaceException e) { e.printStackTrace(); }        
        isHandled = true;
      }
      break;
      case    COMMAND_ADD_CHANNEL_ID_MESG_ID  : {
        // Devices are added one per acknowledgement until none remain; then the list is enabled
        // with the device count as its size.
        if (connectionParams.hasNextDeviceParams()) {
          final WFDeviceParams devParams = connectionParams.getNextDeviceParams();
          // ## Add the next device to the inclusion list
          try {          
            antInterface.ANTAddChannelId(channelNumber, devParams.deviceNumber, timings.deviceType, devParams.transmissionType, (byte) connectionParams.getDeviceParamsIndex());
          } catch (AntInterfaceException e) { e.printStackTrace(); }
        } else {
          // ## All devices added, enable the list
          try { antInterface.ANTConfigList(channelNumber, (byte) connectionParams.getDeviceParamsCount(), (byte) 0);
          } catch (AntInterfaceException e) { e.printStackTrace(); }
        }
        isHandled = true;
      }
      break;
      case    COMMAND_CONFIGURE_LIST_MESG_ID : {
        // ## Channel configured, open it
        try { antInterface.ANTOpenChannel(channelNumber);
        } catch (AntInterfaceException e) { e.printStackTrace(); }
        // reset searchtime
        timings.lastEventTime = System.currentTimeMillis();
        // Restarting lastEventTime when the channel opens makes the 35 s-style search check in
        // processMessage count from the open, not from connect.
        isHandled = true;
      }
      break;
      case COMMAND_LOW_PRIORITY_SEARCH_MESG_ID : {
        // onDeviceFound resends the low-priority timeout on a connected channel; skipping the
        // period here stops that acknowledgement from restarting the configuration chain.
        if (currentState != WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED) {
          try { antInterface.ANTSetChannelPeriod(channelNumber, timings.channelPeriod);
          } catch (AntInterfaceException e) { e.printStackTrace(); }
        }
        isHandled = true;
      }
      break;
    }
    return isHandled;
  }
  
  /** 
   * Process messages received in disconnecting State
   *  @param antMessage the ANT message to process
   *  @return boolean true if the message was handled, else false.
   */
  private boolean handleDisconnecting(byte[] antMessage) {
    // Byte 4 is read either as a response code, with 0 meaning success, or as an event code; both
    // shapes are handled in one switch.
    boolean isHandled = true;
    switch (antMessage[DEFAULT_RESPONSE_CODE_INDEX]) {
      case NO_ERROR : {
        final byte responseTo = antMessage[RESPONSE_MESG_ID_INDEX];
        switch (responseTo) {
          case UNASSIGN_CHANNEL_MESG_ID :
            resetConnection();
            break;
         
          case COMMAND_CLOSE_CHANNEL_MESG_ID :
            // The close was accepted but the channel is not closed yet; the CHANNEL_CLOSED event
            // that follows triggers the unassign.
            currentState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_DISCONNECTING;
            break;

          default:
            isHandled = false;
            break;
          }
        }
        break;
        
      // A closed or never-opened channel only needs unassigning; that acknowledgement then reaches
      // resetConnection.
      case EVENT_CODE_CHANNEL_CLOSED :
      case EVENT_CODE_CHANNEL_NOT_OPENED: {
        try { antInterface.ANTUnassignChannel(channelNumber); 
        } catch (AntInterfaceException e) { e.printStackTrace(); }
      }
      break;

      default:
        isHandled = false;
      break;
    }
    return isHandled;
  }
  /**
   * Handles the Channel ID of the device found by the search and sets up the matching decoder.
   * @param antMessage The ANT message to process */
  private boolean onDeviceFound(byte[] antMessage) {

    // Returns true only when a matching device was accepted and a decoder installed.
    boolean isFound = false;
    
    final byte deviceHighByte = antMessage[DEVICE_NUMBER_INDEX];
    final byte deviceLowByte = antMessage[DEVICE_NUMBER_INDEX - 1];
    final byte deviceType = antMessage[SENSOR_TYPE_INDEX];
    final short deviceNumber = AntDefine.USHORT_FROM_BYTES(deviceHighByte, deviceLowByte);    
        
    // A zero device number or a device type other than the configured one is rejected and sends
    // the channel through recoverFromError; for a connecting target that unassigns and restarts
    // the chain.
    if ((deviceNumber != 0) && (deviceType == timings.deviceType)) {
      
      dataHandler = null;
      
      // Sensor type values match configureChannel; a type without a decoder here aborts the
      // search.
      switch (connectionParams.sensorType) {
        case 1 :
          dataHandler = new BikePowerComm();
          break;
        case 2 :
          dataHandler = new BikeSpeedDecoder();
          break;
        case 4 :
          dataHandler = new BikeCadenceDecoder();
          break;
        case 8 :
          dataHandler = new BikeSpeedCadenceDecoder();
          break;
        case 16 :
          dataHandler = new FootpodDecoder();
          break;
        case 32 :
          dataHandler = new HeartRateDecoder();           
          break;
        default:
          break;
      } 
      
      if (dataHandler != null) {
        
        isFound = true;
        dataHandler.setAntInterface(antInterface);
        dataHandler.setChannelNumber(channelNumber);
        // With targetState CONNECTED and deviceNumber non-zero, later data pages go straight to
        // the decoder in processMessage.
        targetState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED;
        timings.deviceNumber = deviceNumber;
        // Widens the low-priority window to 180 s for the connected device; the acknowledgement is
        // absorbed by handleOpening without reconfiguring.
        timings.searchTimeout = CONNECTED_SEARCH_TIMEOUT;
                   
        try { antInterface.ANTSetLowPriorityChannelSearchTimeout(channelNumber, timings.searchTimeout);
        } catch (AntInterfaceException e) { e.printStackTrace(); }
        sensorConnection.setConnectionStatus(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED);
        
        sensorConnection.setDeviceInfo(deviceNumber, antMessage[TRANSMISSION_TYPE_INDEX]);
        
        // Recording the found device lets a later reassignment send its number in ANTSetChannelId
        // instead of searching for any device again.
        targetDevParams.deviceNumber = deviceNumber;
        targetDevParams.transmissionType = (byte) sensorConnection.getTransmissionType();
        
        if (channelManager != null) {
          channelManager.onDeviceConnected(sensorConnection);
        }
      } else {
        // ## No decoder for this sensor type, abort.
        abortSearch();
      }      
    } else {
      if (sensorConnection != null) {
        sensorConnection.setConnectionStatus(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING);
      }
      // For a connecting target this unassigns, and the UNASSIGN acknowledgement reassigns, so the
      // search starts over.
      recoverFromError();
    }
    return isFound;
  }
  
  /** 
   * Perform the next step for opening an ANT channel.
   */
  private void assignChannel() {
    // Assigning is only valid from IDLE; in any other state the channel is first steered by
    // recoverFromError, e.g. unassigned when still connecting.
    if (currentState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE) {
      try { antInterface.ANTAssignChannel(channelNumber, (byte) 0, (byte) 1);
      } catch (AntInterfaceException e) { e.printStackTrace(); }      
    } else {
      recoverFromError();
    }
    pendingUpdate = true;
    // Every assignment (re)starts the one-second timer, so a channel that begins connecting has
    // its silence watchdog running.
    scheduleTimeout();
  }
  
  /** 
   * Close this SensorChannel, setting its targetState to WF_SENSOR_CONNECTION_STATUS_DISCONNECTING. 
   */
  private void closeChannel() {
    // Setting the target first makes the close acknowledgement and later events go through
    // handleDisconnecting.
    targetState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_DISCONNECTING;
    try { antInterface.ANTCloseChannel(channelNumber);      
    } catch (AntInterfaceException e) { e.printStackTrace(); }
    pendingUpdate = true;
    sensorConnection.setConnectionStatus(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_DISCONNECTING);
  }
  
  /**
   * Closes the current channel and shuts down the active SensorConnection
   */
  private boolean abortSearch() {
    // A channel already disconnecting is not closed twice; the decoder is dropped either way so no
    // more data pages are decoded.
    boolean searchAborting = (targetState != WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_DISCONNECTING);    
    dataHandler = null;    
    if (searchAborting) {
      closeChannel();
    }    
    return searchAborting;
  }
  
  /**
   * Destroys the current sensor connection & resets the state of this SensorChannel
   */
  private void resetConnection() {
    // Ends the teardown chain: timer stopped, timings and states back to IDLE so isIdle lets
    // ChannelManager reuse the channel.
    cancelTimeout();
    resetState();
    dataHandler = null;
    targetDevParams = null;
    sensorConnection.setConnectionStatus(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE);
    sensorConnection.release();
    // The reference is kept so the manager's listener still receives the released connection after
    // the field is cleared.
    WFSensorConnection connection = sensorConnection;
    sensorConnection = null; 
    connectionParams = null;
    
    if (channelManager != null) {
      channelManager.onDeviceDisconnected(connection);
    }
  }
  
  /**
   * WFSensorConnectionCallback implementation
   */
  @Override
  public final void onConnectionLost() {
    abortSearch();
  }
  
  /** 
   * WFSensorConnectionCallback implementation
   */
  @Override
  public final SensorDecoder getDecoder() {
    return dataHandler;
  }
  
  /** 
   * WFSensorConnectionCallback. Return percentage of messages which were successfully received
   * @return float rate of successful message receipt
   */
  @Override
  public final float getReceiveRate() {
    
    // Counts the set bits of the 32-bit history, e.g. 24 received out of 32 gives 0.75; a fresh
    // channel with history 0 reports 0.
    int num = 0;
    
    for (int i = 0; i < RECEIVE_HISTORY_SIZE; ++i) {
      num += (packetHistory >> i) & 1;
    }
    return (float) num / RECEIVE_HISTORY_SIZE;
  }
  
  /**
   * Aborts the search if the connection was requested with a search timeout, and restarts the search timer.
   *  @return boolean true if the search was aborted
   */
  boolean checkSearchTimeout() {
    
    // Only acts while connecting; other targets return false without touching the timer.
    boolean isTimeout = false;
    
    if (targetState == WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTING) {
      
      // Without an explicit timeout the search is never aborted here; it keeps searching and only
      // restarts the timer.
      if (connectionParams.searchTimeout != 0) {
        isTimeout = true;
        abortSearch();
      }
      
      timings.lastEventTime = System.currentTimeMillis(); 
    }
    return isTimeout;
  }
  
  private void scheduleTimeout() {
    cancelTimeout();
    // Cancelling first keeps at most one pending tick per channel even when this is called
    // repeatedly.
    handler.postDelayed(timeoutRunnable, TIMER_TIMEOUT);
  }
  
  private void cancelTimeout() {
    handler.removeCallbacks(timeoutRunnable);
  }
  
  /**
   * Timer tick: if no message arrived since the last tick, mark missed packets and request the channel status.
   */
  private void onTimerTick() {
    // The silence branch sets pendingUpdate itself, so during continued silence status is
    // requested at most every second tick unless a reply arrives.
    if (!pendingUpdate) {
      // A silent second counts as four missed packets: e.g. ...1011 becomes ...10110000.
      packetHistory = (packetHistory << 4) & ~0xF;
      requestStatus();
      pendingUpdate = true;
    } else {
      pendingUpdate = false;
    }
    scheduleTimeout();
  }
  
  /**
   * Resets the ChannelState, setting it to an idle state  
   */
  private void resetState() {
    // Zeroing deviceNumber means the next data page triggers a channel ID request rather than
    // decoding.
    timings.deviceType = 0;
    timings.deviceNumber = 0;
    timings.channelPeriod = 0;
    timings.searchTimeout = 0;
    timings.lastEventTime = 0;
    
    currentState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE;
    targetState = WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE;
  }
  
  /** Request the Status of this channel */
  final void requestStatus() {
    // The status reply comes back through processMessage, which maps the two low bits to
    // currentState and acts on the target.
    try { antInterface.ANTRequestMessage(channelNumber, RESPONSE_CHANNEL_STATUS_MESG_ID);
    } catch (AntInterfaceException e) { e.printStackTrace(); }
  }

  
  /**
   * Moves the channel towards its target state after an unexpected event
   */
  private void recoverFromError() {
    // Connecting restarts from unassign, connected only rechecks status, disconnecting closes
    // again; an IDLE target sends nothing.
    switch (targetState) {
      case WF_SENSOR_CONNECTION_STATUS_CONNECTING:
      try { antInterface.ANTUnassignChannel(channelNumber);
      } catch (AntInterfaceException e) { e.printStackTrace(); }
      break;
      case WF_SENSOR_CONNECTION_STATUS_CONNECTED:
      requestStatus();
      break;
      case WF_SENSOR_CONNECTION_STATUS_DISCONNECTING:
      closeChannel();
      break;
    }
    // Counts as activity so the next tick does not immediately ask for status on top of this
    // recovery.
    pendingUpdate = true;  
  }
  
  //  ### Configure the ANT device type and channel period for the sensorType
  private static boolean configureChannel(ChannelTimings timings, short sensorType) {
    
    // Fills timings in place; unknown sensor types return false and leave the timings untouched.
    boolean isConfigured = true;
    
    switch (sensorType) {      
    case 1 : {
      timings.deviceType = ANT_BIKE_POWER_SENSOR_TYPE;
      timings.channelPeriod = BIKE_POWER_SENSOR_CHANNEL_PERIOD;
      break;
    }
    case 2 : {
      timings.deviceType = ANT_BIKE_SPEED_SENSOR_TYPE;
      timings.channelPeriod = BIKE_SPEED_SENSOR_CHANNEL_PERIOD;
      break;
    }
    case 4 : {
      timings.deviceType = ANT_BIKE_CADENCE_SENSOR_TYPE;
      timings.channelPeriod = BIKE_CADENCE_SENSOR_CHANNEL_PERIOD;
      break;
    }
    case 8 : {
      timings.deviceType = ANT_BIKE_SPEED_CADENCE_SENSOR_TYPE;
      timings.channelPeriod = BIKE_SPEED_CADENCE_SENSOR_CHANNEL_PERIOD;
      break;
    }
    case 16 : {
      timings.deviceType = ANT_FOOTPOD_SENSOR_TYPE;
      timings.channelPeriod = FOOTPOD_SENSOR_CHANNEL_PERIOD;
      break;
    }
    case 32 : {
      timings.deviceType = ANT_HEARTRATE_SENSOR_TYPE;
      timings.channelPeriod = HEARTRATE_SENSOR_CHANNEL_PERIOD;
      break;
    }
    case 64 : {
      timings.deviceType = 119;
      timings.channelPeriod = STANDARD_CHANNEL_PERIOD;
      break;
    }
    case 512 : {
      timings.deviceType = 21;
      timings.channelPeriod = STANDARD_CHANNEL_PERIOD;
      break;
    }
    default :
      isConfigured = false;
    break;
    }
    
    // Every accepted type restarts the search clock and forgets any previous device, so the caller
    // must reapply a custom search timeout afterwards.
    if (isConfigured) {
      timings.deviceNumber = 0;
      timings.searchTimeout = NORMAL_PRIORITY_SEARCH_TIMEOUT;
      timings.lastEventTime = System.currentTimeMillis();      
    }
    return isConfigured;
  }
   
  private static byte toSearchTimeoutUnits(short searchTimeoutMs) {
    // Division happens in float and the byte cast truncates, e.g. 30 gives 12 and 31 gives 12;
    // results above 127 wrap to negative values.
    return (byte) (searchTimeoutMs / SEARCH_TIMEOUT_TICK);    
  }
  
  // ### restore state helpers
  
  /**
   * Saves the state of this SensorChannel to a bundle
   * 
   * @return the bundle holding the state, or NULL if there is no connection
   */
  public final Bundle saveState() {   
    
    // A channel with no connection saves nothing, so ChannelManager stores no bundle for it.
    Bundle bundle = null;
    
    if (sensorConnection != null) {            
      bundle = new Bundle();      
      // States are stored by enum ordinal, so the WFSensorConnectionStatus constant order must
      // stay the same between save and restore.
      bundle.putInt(BUNDLE_KEY_CURRENT_STATE, currentState.ordinal());
      bundle.putInt(BUNDLE_KEY_TARGET_STATE, targetState.ordinal());
      bundle.putInt(BUNDLE_KEY_CONNECTION_STATE, sensorConnection.getConnectionStatus().ordinal());
      // ## bundle searchParams
      if (connectionParams != null) {
        bundle.putBundle(BUNDLE_KEY_CONNECTION_PARAMS, connectionParams.toBundle());
      }
      // ## bundle targetDevParams
      if (targetDevParams != null) {
        bundle.putBundle(BUNDLE_KEY_TARGET_DEV_PARAMS, targetDevParams.toBundle());
      }              
    }
    return bundle;
  }
  
  /**
   * Restores the state of this SensorChannel from the given Bundle
   * 
   * @param bundle The Bundle to retrieve data from
   */
  public final void restoreState(Bundle bundle) {   
    
    // The bundle must contain both state keys with ordinals in range; ChannelManager passes only
    // bundles written by saveState.
    currentState = WFSensorConnectionStatus.values()[bundle.getInt(BUNDLE_KEY_CURRENT_STATE)];
    targetState = WFSensorConnectionStatus.values()[bundle.getInt(BUNDLE_KEY_TARGET_STATE)];
    
    // ## dereference connectionParams
    Bundle bundleified = bundle.getBundle(BUNDLE_KEY_CONNECTION_PARAMS);
    if (bundleified != null) {
      connectionParams = new WFConnectionParams();
      connectionParams.fromBundle(bundleified);
    }
    
    // ## dereference targetDevParams
    bundleified = bundle.getBundle(BUNDLE_KEY_TARGET_DEV_PARAMS);
    if (bundleified != null) {
      targetDevParams = new WFDeviceParams();
      targetDevParams.fromBundle(bundleified);
    }
        
    // Without saved parameters only the states are restored; no connection is rebuilt and no timer
    // started.
    if (connectionParams != null) {
      // ## Restore channel configuration previously derived from sensorType provided at connect()
      
      configureChannel(timings, connectionParams.sensorType);
      // Same timeout choice as connect, reapplied because configureChannel reset it to the normal
      // 30 s.
      if (connectionParams.searchTimeout != 0) {
        timings.searchTimeout = toSearchTimeoutUnits(connectionParams.searchTimeout);
      } else if (connectionParams.getDeviceParamsCount() > 1) {
        timings.searchTimeout = HIGH_PRIORITY_SEARCH_TIMEOUT;
      } else {
        timings.searchTimeout = NORMAL_PRIORITY_SEARCH_TIMEOUT;
      }
      
      // # Restore the SensorChannel wrapper
      sensorConnection = WFSensorConnection.create(connectionParams.sensorType, channelNumber, this);
      // The restored connection gets its saved status, while deviceNumber stays 0 from
      // configureChannel, so the next data page requests the channel ID and onDeviceFound installs
      // a new decoder.
      sensorConnection.setConnectionStatus(WFSensorConnectionStatus.values()[bundle.getInt(BUNDLE_KEY_CONNECTION_STATE)]);
      
      // ## Schedule channel status check and resume towards the target state.
      scheduleTimeout();
      // With the timer running, recoverFromError sends the first command towards the restored
      // target, e.g. a status request for a connected one.
      recoverFromError();
    }
  }
  //  ### Constants
  
  private static final int ANT_CHANNEL_COUNT = 8;
  
  /**
   * A zero at DEFAULT_RESPONSE_CODE_INDEX marks a successful command response.
   */
  private static final byte NO_ERROR = 0;
  
  /**
   * Message id shared by channel events and command responses; byte 3 and byte 4 tell them apart.
   */
  private static final byte CHANNEL_EVENT_CODE_MESG_ID = 0x40; 
  
  private static final byte DEFAULT_RESPONSE_CODE_INDEX = 4;
  
  
  /**
   * Outer key under which ChannelManager nests the per-channel bundles.
   */
  private static final String BUNDLE_KEY_CHANNEL_STATE = "channelState";
  private static final String BUNDLE_KEY_CURRENT_STATE = "currentState";
  private static final String BUNDLE_KEY_TARGET_STATE = "targetState";
  private static final String BUNDLE_KEY_CONNECTION_STATE = "connectionState";
  private static final String BUNDLE_KEY_CONNECTION_PARAMS = "connectionParams";
  private static final String BUNDLE_KEY_TARGET_DEV_PARAMS = "targetDevParams";
}
