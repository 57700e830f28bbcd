package com.ralrevio.api.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.AntInterface;
import com.ralrevio.api.WFHardwareConnector;
import com.ralrevio.api.WFHardwareConnectorTypes.WFAntError;
import com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState;
import com.ralrevio.api.comm.WFConnectionParams;
import com.ralrevio.api.comm.WFSensorConnection;
import com.ralrevio.api.data.WFHeartrateData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app writes to show a heart rate, run with Robolectric as its host. The host's part is
 * marked as such: it gives the device ANT and the ANT radio service, and plays a heart-rate strap.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateExample implements WFHardwareConnector.Callback {

    /**
     * Kept in a field because hwConnHasData reads the sensor connections through it.
     */
    private WFHardwareConnector connector;

    @Test
    public void run() throws Exception {
        // The connector, the package manager and the broadcasts all use this one Robolectric
        // application context.
        Context context = RuntimeEnvironment.getApplication();

        // Host: a device with ANT and the ANT radio service installed.
        shadowOf(context.getPackageManager()).setSystemFeature(AntInterface.ANT_FEATURE, true);
        PackageInfo service = new PackageInfo();
        service.packageName = AntInterface.SERVICE_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(service);

        // App: get the connector, connect ANT and ask for any heart-rate strap.
        System.out.println("ANT support: " + WFHardwareConnector.hasAntSupport(context));
        connector = WFHardwareConnector.getInstance(context, this);
        connector.connectAnt();
        // Runs only what is already due on the main looper, so the connect steps finish before the
        // next call.
        idle(Duration.ZERO);

        WFConnectionParams params = new WFConnectionParams();
        // 32 is heart rate. With no device params set, the connection takes any strap.
        params.sensorType = 32;
        connector.initSensorConnection(params);
        idle(Duration.ZERO);

        // Host: the strap (device 4660) sends pages with rising beat counts, and its channel ID
        // when the channel asks for it after the first page.
        for (int beat = 1; beat <= 6; beat++) {
            // Worked numbers: beat 1 gives 73 bpm at beat time 800, and beat 6 gives 88 bpm at
            // beat time 4800.
            int heartRate = 70 + beat * 3;
            int beatTime = beat * 800;
            // The message is length 9, id 0x4E and channel 0, then eight page bytes. The last four
            // are the beat time low byte first, the beat count and the heart rate.
            sendMessage(context, new byte[] {9, 0x4E, 0, 0, 0, 0, 0,
                    (byte) beatTime, (byte) (beatTime >> 8), (byte) beat, (byte) heartRate});
            if (beat == 1) {
                // The channel ID message: length 5, id 0x51, channel 0, then device number 0x1234
                // (4660) low byte first, device type 0x78 and transmission type 1.
                sendMessage(context, new byte[] {5, 0x51, 0, 0x34, 0x12, 0x78, 1});
            }
            // Moves the looper clock on by one default sample period between pages.
            idle(Duration.ofMillis(WFHardwareConnector.WF_SENSOR_DEFAULT_SAMPLE_RATE));
        }

        connector.destroy();
    }

    private static void sendMessage(Context context, byte[] message) {
        Intent intent = new Intent("com.dsi.ant.intent.action.ANT_RX_MESSAGE_ACTION");
        intent.putExtra("com.dsi.ant.intent.ANT_MESSAGE", message);
        context.sendBroadcast(intent);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Override
    public void hwConnStateChanged(WFHardwareState hwState) {
        System.out.println("state: " + hwState);
    }

    @Override
    public void hwConnConnectionRestored() {
        System.out.println("connections restored");
    }

    @Override
    public void hwConnHasData() {
        // Null when there is no connection of type 32. Only the first entry is read, since only
        // one connection was asked for.
        WFSensorConnection[] connections = connector.getSensorConnections((short) 32);
        if (connections != null && connections[0].hasData()) {
            WFHeartrateData data = (WFHeartrateData) connections[0].getData();
            System.out.println("heart rate: " + data.computedHeartrate + " bpm, beats: " + data.accumBeatCount);
        }
    }

    @Override
    public void hwConnConnectedSensor(WFSensorConnection connection) {
        System.out.println("connected sensor: type " + connection.getSensorType() + ", device " + connection.getDeviceNumber());
    }

    @Override
    public void hwConnDisconnectedSensor(WFSensorConnection connection) {
        System.out.println("disconnected sensor: device " + connection.getDeviceNumber());
    }

    @Override
    public void hwConnAntError(WFAntError antError) {
        System.out.println("ANT error: " + antError);
    }
}
