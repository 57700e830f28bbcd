package com.ralrevio.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.AntInterface;
import com.ralrevio.api.WFHardwareConnectorTypes.WFAntError;
import com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState;
import com.ralrevio.api.comm.WFConnectionParams;
import com.ralrevio.api.comm.WFSensorConnection;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: the device's ANT, the app's callback that records what it hears,
 * and the sensor that broadcasts its messages.
 */
class AntHost implements WFHardwareConnector.Callback {

    /**
     * Sensor messages and the radio's answers both travel on this one action, which is why the
     * receiver filters by message id.
     */
    static final String RX_ACTION = "com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION";
    static final String MESSAGE_EXTRA = "com.dsi.ant.intent.ANT_MESSAGE";

    final Context context = RuntimeEnvironment.getApplication();
    final List<WFHardwareState> states = new ArrayList<>();
    final List<WFSensorConnection> connected = new ArrayList<>();
    final List<WFSensorConnection> disconnected = new ArrayList<>();
    final List<WFAntError> errors = new ArrayList<>();
    /**
     * These count calls, since these callbacks carry no arguments to record.
     */
    int dataCalls;
    int restoredCalls;
    /** Each channel response and event broadcast, as "channel command-or-1 code". */
    final List<String> radioMessages = new ArrayList<>();

    /** A device with ANT and the ANT radio service installed. */
    AntHost() {
        shadowOf(context.getPackageManager()).setSystemFeature(AntInterface.ANT_FEATURE, true);
        PackageInfo service = new PackageInfo();
        service.packageName = AntInterface.SERVICE_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(service);
        // Records only id 0x40 messages, the channel responses and events, in the order they
        // arrive. The format is channel, command in hex, code: bytes 0, 0x42, 0 give "0 42 0".
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                byte[] m = intent.getByteArrayExtra(MESSAGE_EXTRA);
                // Assumes every message on the action has at least five bytes.
                if (m[1] == 0x40) {
                    radioMessages.add(String.format("%d %02X %d", m[2], m[3], m[4]));
                }
            }
        }, new IntentFilter(RX_ACTION));
    }

    /** Gets the connector and connects ANT, as an app does. */
    WFHardwareConnector connectAnt() throws WFAntException {
        WFHardwareConnector connector = WFHardwareConnector.getInstance(context, this);
        connector.connectAnt();
        // Lets the connect steps posted to the main looper run before the connector is returned.
        idle();
        return connector;
    }

    /**
     * Asks for a connection to any sensor of the type, which takes the given channel, and plays
     * the sensor: its first page, then its channel ID.
     */
    WFSensorConnection connectSensor(WFHardwareConnector connector, int channel, int sensorType,
            int deviceType, int deviceNumber, byte[] firstPage) {
        WFConnectionParams params = new WFConnectionParams();
        params.sensorType = (short) sensorType;
        WFSensorConnection connection = connector.initSensorConnection(params);
        idle();
        // The first page must come first, because the channel asks for its ID only after it.
        send(channel, firstPage);
        // Device number low byte first: 0x1234 sends 0x34, then 0x12. The (byte) casts in send
        // keep only the low 8 bits.
        send(5, 0x51, channel, deviceNumber, deviceNumber >> 8, deviceType, 1);
        return connection;
    }

    /** Broadcasts a data page [9, 0x4E, channel, page bytes p0..p7] on the channel. */
    void send(int channel, byte[] page) {
        byte[] message = new byte[11];
        message[0] = 9;
        message[1] = 0x4E;
        message[2] = (byte) channel;
        // Precondition: page has at least 8 bytes. Only the first 8 are sent.
        System.arraycopy(page, 0, message, 3, 8);
        broadcast(message);
    }

    /** Broadcasts a message given byte by byte. */
    void send(int... bytes) {
        byte[] message = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Keeps only the low 8 bits, so 0xFF and -1 send the same byte.
            message[i] = (byte) bytes[i];
        }
        broadcast(message);
    }

    private void broadcast(byte[] message) {
        Intent intent = new Intent(RX_ACTION);
        intent.putExtra(MESSAGE_EXTRA, message);
        context.sendBroadcast(intent);
        // Idles after each broadcast, so the callers can check the results right after send.
        idle();
    }

    /**
     * Bytes not given stay 0. More than eight throws ArrayIndexOutOfBoundsException.
     */
    static byte[] page(int... bytes) {
        byte[] page = new byte[8];
        for (int i = 0; i < bytes.length; i++) {
            page[i] = (byte) bytes[i];
        }
        return page;
    }

    static void idle() {
        // idle runs only tasks due now. idleFor moves the clock, so delayed tasks run too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    public void hwConnStateChanged(WFHardwareState hwState) {
        states.add(hwState);
    }

    @Override
    public void hwConnConnectionRestored() {
        restoredCalls++;
    }

    @Override
    public void hwConnHasData() {
        dataCalls++;
    }

    @Override
    public void hwConnConnectedSensor(WFSensorConnection connection) {
        connected.add(connection);
    }

    @Override
    public void hwConnDisconnectedSensor(WFSensorConnection connection) {
        disconnected.add(connection);
    }

    @Override
    public void hwConnAntError(WFAntError antError) {
        errors.add(antError);
    }
}
