/*
 * Drives the connector as an app would, under Robolectric, against the AntInterface service class
 * and an AntHost that supplies the context and receives the callbacks. Each test gets a connector
 * from getInstance and usually brings it to READY through connectAnt and idle(). The radio's
 * answers arrive as broadcasts, so states, claims and errors show only after the main looper has
 * run. The claim holder lives in a static field of AntInterface, so the teardown must destroy both
 * the connector and any second client, or a held claim or cached instance would carry into the
 * next test.
 */
package com.ralrevio.api;

import static com.ralrevio.api.AntHost.idle;
import static com.ralrevio.api.AntHost.idleFor;
import static com.ralrevio.api.AntHost.page;
import static com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState.WF_HARDWARE_STATE_DISABLED;
import static com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState.WF_HARDWARE_STATE_READY;
import static com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState.WF_HARDWARE_STATE_SERVICE_NOT_INSTALLED;
import static com.ralrevio.api.WFHardwareConnectorTypes.WFHardwareState.WF_HARDWARE_STATE_SUSPENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dsi.ant.AntInterface;
import com.ralrevio.api.WFHardwareConnectorTypes.WFAntError;
import com.ralrevio.api.comm.WFConnectionParams;
import com.ralrevio.api.comm.WFSensorConnection;
import com.ralrevio.api.comm.WFSensorConnection.WFSensorConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The connector's jobs, as an app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class WFHardwareConnectorTest {

    /**
     * Handed to connectSensor as the sensor's first page; its last four bytes follow the
     * heart-rate layout in DecoderTest: beat time 0x0400 low byte first, beat count 1, rate 70.
     */
    private static final byte[] HEART_RATE_PAGE = page(0, 0, 0, 0, 0x00, 0x04, 1, 70);

    /**
     * A new host per test; passed to getInstance as the callback, it records the states, errors
     * and data calls asserted below.
     */
    private AntHost host = new AntHost();
    private WFHardwareConnector connector;
    /** Another app on the device, a client of the same ANT radio service. */
    private AntInterface otherApp;

    /**
     * Destroying the connector lets the next getInstance build a new instance, as the last test
     * shows; destroying otherApp frees any claim it still holds in AntInterface's static holder.
     */
    @After
    public void destroyConnector() {
        if (connector != null) {
            connector.destroy();
        }
        if (otherApp != null) {
            otherApp.destroy();
        }
    }

    @Test
    public void noConnectorWithoutAnt() {
        // With the feature off, hasAntSupport is false and getInstance gives no connector at all.
        shadowOf(host.context.getPackageManager()).setSystemFeature(AntInterface.ANT_FEATURE, false);

        assertFalse(WFHardwareConnector.hasAntSupport(host.context));
        assertNull(WFHardwareConnector.getInstance(host.context, host));
    }

    @Test
    public void connectAntClaimsEnablesAndReportsReady() throws Exception {
        assertTrue(WFHardwareConnector.hasAntSupport(host.context));
        connector = WFHardwareConnector.getInstance(host.context, host);
        // A second getInstance returns the same instance, even with a null callback.
        assertSame(connector, WFHardwareConnector.getInstance(host.context, null));

        assertTrue(connector.connectAnt());
        idle();

        assertEquals(List.of(WF_HARDWARE_STATE_READY), host.states);
        assertTrue(AntManager.getAntInterface().hasClaimedInterface());
        assertTrue(AntManager.getAntInterface().isEnabled());
        // Once connected, a further connectAnt returns false.
        assertFalse(connector.connectAnt());
    }

    @Test
    public void missingServiceIsReportedAndTheStoreOpens() {
        // Without the service package AntInterface.getInstance returns null, so connectAnt throws,
        // yet the SERVICE_NOT_INSTALLED state is still delivered once the looper runs.
        shadowOf(host.context.getPackageManager()).deletePackage(AntInterface.SERVICE_PACKAGE);
        connector = WFHardwareConnector.getInstance(host.context, host);

        assertThrows(WFAntServiceNotInstalledException.class, connector::connectAnt);
        idle();
        assertEquals(List.of(WF_HARDWARE_STATE_SERVICE_NOT_INSTALLED), host.states);

        // The service package travels as the id query parameter of the VIEW intent that
        // installAntService starts.
        WFHardwareConnector.installAntService(host.context);
        Intent intent = shadowOf((Application) host.context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(AntInterface.SERVICE_PACKAGE, intent.getData().getQueryParameter("id"));
    }

    @Test
    public void withoutAntConnectAntThrows() {
        connector = WFHardwareConnector.getInstance(host.context, host);
        // The feature goes away only after the connector exists, so connectAnt itself detects it,
        // throws and leaves the state DISABLED.
        shadowOf(host.context.getPackageManager()).setSystemFeature(AntInterface.ANT_FEATURE, false);

        assertThrows(WFAntNotSupportedException.class, connector::connectAnt);
        assertEquals(WF_HARDWARE_STATE_DISABLED, connector.getCurrentState());
    }

    @Test
    public void claimHeldByAnotherAppFailsUntilForced() throws Exception {
        // otherApp claims first; claimInterface refuses every other client while one holds the
        // claim.
        otherApp = AntInterface.getInstance(host.context, null);
        assertTrue(otherApp.claimInterface());
        idle();

        connector = host.connectAnt();
        // A refused claim comes back as an error, not as a state change.
        assertEquals(List.of(WFAntError.WF_ANT_ERROR_CLAIM_FAILED), host.errors);
        assertEquals(WF_HARDWARE_STATE_DISABLED, connector.getCurrentState());
        assertTrue(host.states.isEmpty());

        // forceAntConnection takes the claim from otherApp, and READY follows after the looper
        // runs.
        assertTrue(connector.forceAntConnection("com.example.app"));
        idle();

        assertTrue(AntManager.getAntInterface().hasClaimedInterface());
        assertFalse(otherApp.hasClaimedInterface());
        assertEquals(List.of(WF_HARDWARE_STATE_READY), host.states);
    }

    @Test
    public void noConnectionBeforeAntIsReadyOrWithoutSensorType() throws Exception {
        connector = WFHardwareConnector.getInstance(host.context, host);
        WFConnectionParams params = new WFConnectionParams();
        params.sensorType = 32;

        // Before READY, initSensorConnection, getSensorConnections and saveInstanceState all
        // refuse, even with a nonzero sensor type.
        assertNull(connector.initSensorConnection(params));
        assertNull(connector.getSensorConnections((short) 0));
        assertFalse(connector.saveInstanceState(new Bundle()));

        connector.connectAnt();
        idle();
        params.sensorType = 0;
        assertNull(connector.initSensorConnection(params));
    }

    @Test
    public void sampleTimerFiresDataCallbackAtItsRate() throws Exception {
        connector = host.connectAnt();
        connector.setSampleRate(200);
        idleFor(1000);
        // Sample rate 200 ms over 1000 ms of idle time: 1000 / 200 = 5 data callbacks.
        assertEquals(5, host.dataCalls);

        // With the data check on, a tick calls back only when a sensor has had an event.
        connector.setSampleTimerDataCheck(true);
        host.connectSensor(connector, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE);
        host.send(0, page(0, 0, 0, 0, 0, 0, 0, 70));
        idleFor(1000);
        assertEquals("no sensor has had an event", 5, host.dataCalls);

        // A new beat time, 0x0800, and count 2 make an event, so the next 200 ms tick fires once
        // more: 5 + 1 = 6.
        host.send(0, page(0, 0, 0, 0, 0x00, 0x08, 2, 71));
        idleFor(200);
        assertEquals(6, host.dataCalls);
    }

    @Test
    public void connectionsAreRestoredAfterARestart() throws Exception {
        connector = host.connectAnt();
        host.connectSensor(connector, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE);
        Bundle state = new Bundle();
        // The bundle holds the one heart-rate connection; the connector is destroyed before a new
        // instance restores from it.
        assertTrue(connector.saveInstanceState(state));
        connector.destroy();
        idle();

        connector = WFHardwareConnector.getInstance(host.context, host);
        // Restoring comes before connectAnt; the connection returns only once the radio is READY,
        // with one restored callback.
        assertTrue(connector.restoreInstanceState(state));
        connector.connectAnt();
        idle();

        assertEquals(1, host.restoredCalls);
        WFSensorConnection[] restored = connector.getSensorConnections((short) 32);
        assertEquals(1, restored.length);
        assertEquals(WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED, restored[0].getConnectionStatus());

        // The radio reports the channel unassigned: it is set up and opened again.
        host.radioMessages.clear();
        host.send(2, 0x52, 0, 0);
        // Opening is the last step of the set-up, so its response is the last radio message
        // recorded.
        assertEquals("0 4B 0", host.radioMessages.get(host.radioMessages.size() - 1));
        host.send(0, HEART_RATE_PAGE);
        host.send(5, 0x51, 0, 0x34, 0x12, 0x78, 1);
        // The reconnection is host.connected's second entry, and its device number 0x1234 comes
        // from bytes 0x34, 0x12, low byte first.
        assertEquals(0x1234, host.connected.get(1).getDeviceNumber());
    }

    @Test
    public void suspendAndResume() throws Exception {
        connector = host.connectAnt();
        WFSensorConnection connection = host.connectSensor(connector, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE);
        List<WFSensorConnectionStatus> displayed = new ArrayList<>();
        connection.setCallback(displayed::add);

        // While suspended, connectAnt is refused and the sample timer, status callback and
        // disconnected callback all stay silent.
        assertTrue(connector.suspend());
        assertEquals(WF_HARDWARE_STATE_SUSPENDED, connector.getCurrentState());
        assertFalse(connector.connectAnt());
        connection.disconnect();
        idleFor(1000);
        assertEquals(0, host.dataCalls);
        assertTrue(displayed.isEmpty());
        assertTrue(host.disconnected.isEmpty());

        AntHost resumed = new AntHost();
        // resume takes a new callback and succeeds only once; the new host, not the old one, then
        // gets READY and one restored callback.
        assertTrue(connector.resume(resumed));
        assertFalse(connector.resume(resumed));
        idle();
        assertEquals(List.of(WF_HARDWARE_STATE_READY), resumed.states);
        assertEquals(1, resumed.restoredCalls);
    }

    @Test
    public void systemResetReinitsTheChannels() throws Exception {
        connector = host.connectAnt();
        host.connectSensor(connector, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE);

        // ANTResetSystem only broadcasts a reset; the connector answers by dropping its
        // connections, so the sensor has to be connected again.
        AntManager.getAntInterface().ANTResetSystem();
        idle();

        assertNull(connector.getSensorConnections((short) 0));
        assertNotNull(host.connectSensor(connector, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE));
        // Two entries: the connection made before the reset and the new one.
        assertEquals(2, host.connected.size());
    }

    @Test
    public void claimTakenByAnotherAppReleasesAnt() throws Exception {
        connector = host.connectAnt();
        otherApp = AntInterface.getInstance(host.context, null);

        assertTrue(otherApp.requestForceClaimInterface("com.example.other"));
        idle();

        // Losing the claim moves the connector from READY to DISABLED and clears AntManager's
        // interface.
        assertEquals(List.of(WF_HARDWARE_STATE_READY, WF_HARDWARE_STATE_DISABLED), host.states);
        assertNull(AntManager.getAntInterface());
        assertTrue(otherApp.hasClaimedInterface());
    }

    @Test
    public void displaySettings() {
        // With no settings set, the two calls give different objects.
        assertNotSame(WFHardwareConnector.activeSettings(), WFHardwareConnector.activeSettings());

        connector = WFHardwareConnector.getInstance(host.context, host);
        WFDisplaySettings settings = new WFDisplaySettings();
        connector.setDisplaySettings(settings);

        assertSame(settings, connector.getDisplaySettings());
        // Once set, the getter and the static activeSettings both return that same object.
        assertSame(settings, WFHardwareConnector.activeSettings());
    }

    @Test
    public void destroyReleasesAntConnectionsAndTheInstance() throws Exception {
        WFHardwareConnector destroyed = host.connectAnt();
        WFSensorConnection connection = host.connectSensor(destroyed, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE);

        destroyed.destroy();
        idleFor(1000);

        // After destroy the interface is released, the connection holds no data and a second of
        // idle time brings no data callback.
        assertNull(AntManager.getAntInterface());
        assertNull(connection.getData());
        assertEquals(0, host.dataCalls);
        connector = WFHardwareConnector.getInstance(host.context, host);
        // The destroyed instance is not reused; getInstance builds a new one.
        assertNotSame(destroyed, connector);
    }
}
