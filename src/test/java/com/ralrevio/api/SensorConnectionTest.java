/*
 * Runs the connector under Robolectric against AntHost, which plays the device's ANT radio and
 * each sensor by broadcasting messages. The tests check what the app side sees: callbacks,
 * connection state, decoded data, receive rate and the radio's responses in order. Each test
 * starts with ANT connected in @Before and destroys the connector in @After. The main looper is
 * idled after each message, so its handling is done before the asserts run.
 */
package com.ralrevio.api;

import static com.ralrevio.api.AntHost.idle;
import static com.ralrevio.api.AntHost.page;
import static com.ralrevio.api.comm.WFSensorConnection.WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_CONNECTED;
import static com.ralrevio.api.comm.WFSensorConnection.WFSensorConnectionStatus.WF_SENSOR_CONNECTION_STATUS_IDLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.api.comm.WFBikePowerConnection;
import com.ralrevio.api.comm.WFConnectionParams;
import com.ralrevio.api.comm.WFConnectionParams.WFDeviceParams;
import com.ralrevio.api.comm.WFSensorConnection;
import com.ralrevio.api.data.WFBikeCadenceData;
import com.ralrevio.api.data.WFBikeCadenceRawData;
import com.ralrevio.api.data.WFBikePowerCalibrationData;
import com.ralrevio.api.data.WFBikePowerData;
import com.ralrevio.api.data.WFBikePowerRawData;
import com.ralrevio.api.data.WFBikeSpeedCadenceData;
import com.ralrevio.api.data.WFBikeSpeedCadenceRawData;
import com.ralrevio.api.data.WFBikeSpeedData;
import com.ralrevio.api.data.WFBikeSpeedRawData;
import com.ralrevio.api.data.WFFootpodData;
import com.ralrevio.api.data.WFFootpodRawData;
import com.ralrevio.api.data.WFHeartrateData;
import com.ralrevio.api.data.WFHeartrateRawData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sensor connections through the connector, with the host playing the sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorConnectionTest {

    /**
     * In the page layout HeartRateExample sends, this page has beat time 0x0400 in p4 and p5, beat
     * count 1 in p6 and heart rate 70 in p7.
     */
    private static final byte[] HEART_RATE_PAGE = page(0, 0, 0, 0, 0x00, 0x04, 1, 70);
    /** The channel setup up to the open channel, as the radio answers each command. */
    private static final List<String> SETUP = List.of("0 42 0", "0 51 0", "0 45 0", "0 44 0", "0 63 0", "0 43 0");

    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh AntHost with
     * empty records.
     */
    private final AntHost host = new AntHost();
    private WFHardwareConnector connector;

    @Before
    public void connectAnt() throws Exception {
        connector = host.connectAnt();
    }

    @After
    public void destroyConnector() {
        connector.destroy();
    }

    /**
     * The channel ID gives device number 0x34 + 0x12 * 256 = 0x1234 and transmission type 1 from
     * its last byte. After the setup, the wildcard connection brings three more responses on
     * channel 0, and their order is checked.
     */
    @Test
    public void wildcardConnectionFindsAnySensor() {
        WFSensorConnection connection = host.connectSensor(connector, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE);

        assertEquals(List.of(connection), host.connected);
        assertEquals(0x1234, connection.getDeviceNumber());
        assertEquals(1, connection.getTransmissionType());
        assertEquals(WF_SENSOR_CONNECTION_STATUS_CONNECTED, connection.getConnectionStatus());
        List<String> expected = new ArrayList<>(SETUP);
        expected.addAll(List.of("0 5A 0", "0 4B 0", "0 63 0"));
        assertEquals(expected, host.radioMessages);
    }

    /**
     * Two devices bring two responses of the same kind, one for each device, then two more. No
     * sensor is played here, so the list ends there.
     */
    @Test
    public void inclusionListAddsEachDeviceThenConfiguresTheList() {
        WFConnectionParams params = new WFConnectionParams();
        params.sensorType = 32;
        params.setDeviceParams(device(0x1234), device(0x5678));

        connector.initSensorConnection(params);
        idle();

        List<String> expected = new ArrayList<>(SETUP);
        expected.addAll(List.of("0 59 0", "0 59 0", "0 5A 0", "0 4B 0"));
        assertEquals(expected, host.radioMessages);
    }

    @Test
    public void searchWithTimeOutEndsWhileSearchWithoutOneGoesOn() {
        // Both requests are for type 32; the copy constructor carries the type over, and only the
        // time-out differs.
        WFConnectionParams endless = new WFConnectionParams();
        endless.sensorType = 32;
        WFSensorConnection searching = connector.initSensorConnection(endless);
        WFConnectionParams timed = new WFConnectionParams(endless);
        timed.searchTimeout = 10;
        WFSensorConnection timedOut = connector.initSensorConnection(timed);
        idle();
        // Clearing keeps only what follows. The list also takes the host's own event broadcasts,
        // because the host's receiver records every message with ID 0x40.
        host.radioMessages.clear();

        // The same two events go to both channels, yet only the connection with the 10-second
        // time-out ends; the endless one stays the only type 32 connection.
        for (int channel = 0; channel < 2; channel++) {
            host.send(3, 0x40, channel, 1, 1);
            host.send(3, 0x40, channel, 1, 7);
        }

        assertEquals(List.of(timedOut), host.disconnected);
        assertEquals(WF_SENSOR_CONNECTION_STATUS_IDLE, timedOut.getConnectionStatus());
        assertTrue(host.radioMessages.contains("0 4B 0"));
        assertEquals(List.of(searching), List.of(connector.getSensorConnections((short) 32)));
    }

    @Test
    public void disconnectClosesTheChannel() {
        WFSensorConnection connection = host.connectSensor(connector, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE);

        // Once the connection is closed, getData gives null because the connection no longer
        // reaches a decoder.
        connection.disconnect();
        idle();

        assertEquals(List.of(connection), host.disconnected);
        assertEquals(WF_SENSOR_CONNECTION_STATUS_IDLE, connection.getConnectionStatus());
        assertNull(connection.getData());
        assertNull(connector.getSensorConnections((short) 0));
        // A second disconnect must not report the sensor again, so the disconnected list keeps one
        // entry.
        connection.disconnect();
        idle();
        assertEquals(1, host.disconnected.size());
    }

    @Test
    public void eachSensorTypeGivesLiveAndRawData() {
        // Six sensors take channels 0 to 5 in the order of the calls, with types 32, 2, 4, 8, 16
        // and 1.
        host.connectSensor(connector, 0, 32, 0x78, 1, HEART_RATE_PAGE);
        host.connectSensor(connector, 1, 2, 0x7B, 2, page());
        host.connectSensor(connector, 2, 4, 0x7A, 3, page());
        host.connectSensor(connector, 3, 8, 0x79, 4, page());
        host.connectSensor(connector, 4, 16, 0x7C, 5, page());
        host.connectSensor(connector, 5, 1, 0x0B, 6, page());
        for (int channel = 1; channel <= 3; channel++) {
            host.send(channel, page());
        }
        // Beat count 2 and heart rate 72 in p6 and p7 come back as computedHeartrate 72 and a raw
        // beatCount of 2.
        host.send(0, page(0, 0, 0, 0, 0x00, 0x08, 2, 72));
        host.send(1, page(0, 0, 0, 0, 0x00, 0x04, 2, 0));
        host.send(2, page(0, 0, 0, 0, 0x00, 0x04, 3, 0));
        // Counts 4 in p2 and 5 in p6 come back as 4 crank and 5 wheel revolutions.
        host.send(3, page(0x00, 0x04, 4, 0, 0x00, 0x04, 5, 0));
        host.send(4, page(1, 100, 10, 20, 0x80 | 2, 0x80, 30, 0));
        // 0xC8 in p4 comes back as manufacturer ID 200; in the next page, 90 in p3 is the cadence
        // and 0xFA in p6 is the instant power of 250.
        host.send(5, page(0x50, 0xFF, 0xFF, 7, 0xC8, 0, 0x10, 0));
        host.send(5, page(0x10, 1, 0, 90, 0, 0, 0xFA, 0));

        WFHeartrateData heartRate = (WFHeartrateData) connection(32).getData();
        assertEquals(72, heartRate.computedHeartrate);
        assertEquals(2, ((WFHeartrateRawData) connection(32).getRawData()).beatCount);
        assertEquals(2, ((WFBikeSpeedData) connection(2).getData()).accumWheelRevolutions);
        assertEquals(2, ((WFBikeSpeedRawData) connection(2).getRawData()).totalWheelRevolutions);
        assertEquals(3, ((WFBikeCadenceData) connection(4).getData()).accumCrankRevolutions);
        assertEquals(3, ((WFBikeCadenceRawData) connection(4).getRawData()).totalCrankRevolutions);
        WFBikeSpeedCadenceData speedCadence = (WFBikeSpeedCadenceData) connection(8).getData();
        assertEquals(4, speedCadence.accumCrankRevolutions);
        assertEquals(5, speedCadence.accumWheelRevolutions);
        assertEquals(5, ((WFBikeSpeedCadenceRawData) connection(8).getRawData()).totalWheelRevolutions);
        assertEquals(2.5f, ((WFFootpodData) connection(16).getData()).instantaneousSpeed, 0);
        assertEquals(30, ((WFFootpodRawData) connection(16).getRawData()).strideCount);
        // hasData is true only until the data is read, so after the two reads below it turns
        // false.
        assertTrue(connection(1).hasData());
        assertEquals(90, ((WFBikePowerData) connection(1).getData()).ucInstCadence);
        WFBikePowerRawData power = (WFBikePowerRawData) connection(1).getRawData();
        assertEquals(250, power.powerOnlyData.instantPower);
        assertEquals(200, power.commonData.manufacturerId);
        assertFalse(connection(1).hasData());
    }

    @Test
    public void bikePowerCalibration() throws InterruptedException {
        // Type 1 makes create return a WFBikePowerConnection, so the cast holds.
        WFBikePowerConnection connection = (WFBikePowerConnection) host.connectSensor(connector, 0, 1, 0x0B, 6, page());
        List<WFBikePowerCalibrationData> responses = new ArrayList<>();
        connection.setCalibrationListener(responses::add);
        WFBikePowerCalibrationData request = new WFBikePowerCalibrationData();
        request.calibrationId = (byte) 0xAA;
        host.radioMessages.clear();

        // One completed transfer is recorded as "0 01 5"; the sensor's page with 0xAA then makes
        // the connection send the request again.
        assertTrue(connection.sendCalibration(request));
        idle();
        assertEquals("transfer completed", List.of("0 01 5"), host.radioMessages);
        host.send(0, page(0x01, 0xAA));
        assertEquals("an auto-zero status sends the request again", 2, host.radioMessages.size());

        // A reply page reaches the listener once, with its bytes in the reserved fields.
        host.send(0, page(0x01, 0xAC, 0x03, 0, 0, 0, 0x10, 0x27));
        assertEquals(1, responses.size());
        assertEquals(3, responses.get(0).reserved1);
        assertEquals(0x10, responses.get(0).reserved6);
        assertEquals(0x27, responses.get(0).reserved7);

        // Thread.sleep waits on the wall clock; it does not move the Robolectric looper.
        Thread.sleep(2100);
        assertTrue(connection.setCalibrationOffset(500));
        // After the two CTF pages, no further request goes out, and the torque frequency has the
        // offset of 500 taken off.
        host.send(0, page(0x20, 1, 0, 100, 0, 0, 0, 0));
        host.send(0, page(0x20, 2, 0, 100, 0x07, 0xD0, 0x03, 0xE8));
        assertEquals("the reply ends the request", 2, host.radioMessages.size());
        WFBikePowerRawData raw = (WFBikePowerRawData) connection.getRawData();
        assertEquals(1000 - 500, raw.crankTorqueFreqData.torqueFrequency);
    }

    @Test
    public void receiveRateIsTheShareOfMessagesReceived() {
        WFSensorConnection connection = host.connectSensor(connector, 0, 32, 0x78, 0x1234, HEART_RATE_PAGE);
        // Eight setup responses, the first page, the channel ID and its time-out response.
        assertEquals(11 / 32f, connection.getReceiveRate(), 0);

        // An event with code 2 takes a slot but counts as missed, so the share stays 11 / 32.
        host.send(3, 0x40, 0, 1, 2);
        assertEquals("a failed receive counts as missed", 11 / 32f, connection.getReceiveRate(), 0);
        host.send(0, HEART_RATE_PAGE);
        assertEquals(12 / 32f, connection.getReceiveRate(), 0);

        // Twenty silent seconds fill every slot with misses, so the share falls to 0.
        AntHost.idleFor(20_000);
        assertEquals("silent seconds count as missed", 0, connection.getReceiveRate(), 0);
    }

    /**
     * Needs at least one connection of the type; with none, indexing a null or empty result
     * throws.
     */
    private WFSensorConnection connection(int sensorType) {
        return connector.getSensorConnections((short) sensorType)[0];
    }

    /**
     * Only the device number is set; transmissionType stays 0.
     */
    private static WFDeviceParams device(int deviceNumber) {
        WFDeviceParams device = new WFDeviceParams();
        device.deviceNumber = (short) deviceNumber;
        return device;
    }
}
