/*
 * Feeds the decoders hand-built ANT data messages and checks the values they derive: counts
 * accumulated across 8- and 16-bit rollover, rates from time deltas, and readings packed into
 * bytes and bit fields. Each test starts a fresh decoder, so the numbers in its assertions follow
 * from that test's pages alone. Pages go straight to processDataPage and are read back through
 * createSensorData or createRawData, with no radio or Android runtime involved.
 */
package com.ralrevio.api.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.api.WFHardwareConnectorTypes.WFBikePowerType;
import com.ralrevio.api.data.WFBikeCadenceData;
import com.ralrevio.api.data.WFBikePowerCTFData;
import com.ralrevio.api.data.WFBikePowerCrankTorqueData;
import com.ralrevio.api.data.WFBikePowerData;
import com.ralrevio.api.data.WFBikePowerRawData;
import com.ralrevio.api.data.WFBikePowerWheelTorqueData;
import com.ralrevio.api.data.WFBikeSpeedCadenceData;
import com.ralrevio.api.data.WFBikeSpeedData;
import com.ralrevio.api.data.WFCommonData;
import com.ralrevio.api.data.WFFootpodData;
import com.ralrevio.api.data.WFFootpodRawData;
import com.ralrevio.api.data.WFHeartrateData;
import com.ralrevio.api.data.WFHeartrateRawData;

import org.junit.Test;

/**
 * The decoders' arithmetic on the pages that the sensors send.
 */
public class DecoderTest {

    /** A data message [9, 0x4E, 0, p0..p7] as the channel hands it to the decoder. */
    private static byte[] page(int... bytes) {
        // Eleven bytes: length 9, message ID, channel byte left at 0, then the page bytes from
        // index 3; page bytes not given stay 0.
        byte[] message = new byte[11];
        message[0] = 9;
        message[1] = 0x4E;
        for (int i = 0; i < bytes.length; i++) {
            message[3 + i] = (byte) bytes[i];
        }
        return message;
    }

    @Test
    public void heartRateCountsBeatsAcrossTheWrap() {
        HeartRateDecoder decoder = new HeartRateDecoder();
        // Bytes 4 and 5 are the beat time low byte first (0x0400, then 0x0800), byte 6 the beat
        // count and byte 7 the rate.
        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0x04, 253, 60));
        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0x08, 2, 62));

        WFHeartrateData data = (WFHeartrateData) decoder.createSensorData();
        // The first count, 253, starts the total; the count wraps at 256, so 253 to 2 is 2 - 253 +
        // 256 = 5 beats, 258 in all.
        assertEquals(253 + 5, data.accumBeatCount);
        assertEquals(62, data.computedHeartrate);
        assertFalse(decoder.isDataValid());
    }

    @Test
    public void heartRateReadsItsPagesOnceThePageNumberChanges() {
        HeartRateDecoder decoder = new HeartRateDecoder();
        decoder.processDataPage(page(2, 200, 0x34, 0x12, 0, 0, 1, 60));
        decoder.processDataPage(page(2, 200, 0x34, 0x12, 0, 0, 1, 60));
        WFHeartrateRawData raw = (WFHeartrateRawData) decoder.createRawData();
        assertEquals("not read while the page number stays", 0, raw.commonData.manufacturerId);

        decoder.processDataPage(page(3, 4, 5, 6, 0, 0, 1, 60));
        // 0x82 is page 2 with the top bit set; following page 3 it is a change of page number, so
        // it is read.
        decoder.processDataPage(page(0x82, 200, 0x34, 0x12, 0, 0, 1, 60));
        raw = (WFHeartrateRawData) decoder.createRawData();
        assertEquals(200, raw.commonData.manufacturerId);
        // Page 2's bytes 2 and 3, 0x34 then 0x12, fill the upper 16 bits of the serial: 0x1234 <<
        // 16.
        assertEquals(0x12340000, raw.commonData.serialNumber);
        assertEquals(4, raw.commonData.hardwareVersion);
        assertEquals(5, raw.commonData.softwareVersion);
        assertEquals(6, raw.commonData.modelNumber);
    }

    @Test
    public void bikeSpeedCountsRevolutionsAcrossTheWrapAndDropsTenPerSecond() {
        BikeSpeedDecoder decoder = new BikeSpeedDecoder();
        // Bytes 4 and 5 are the event time in 1/1024 s and bytes 6 and 7 the revolution count,
        // both low byte first and both wrapping at 65536.
        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0xFC, 0xFF, 0xFF));
        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0x00, 0x02, 0x00));
        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0x04, 0x0C, 0x00));

        WFBikeSpeedData data = (WFBikeSpeedData) decoder.createSensorData();
        // 0xFC00 to 0x0000 is 1024 ticks, one second, and 0xFFFF to 2 is 2 - 65535 + 65536 = 3
        // revolutions, so 180 rpm; the third page, 10 revolutions in a second, is dropped, yet its
        // time and count become the next baseline.
        assertEquals(3, data.accumWheelRevolutions);
        assertEquals(1.0f, data.accumSpeedTime, 0);
        assertEquals(180, data.instantWheelRPM);

        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0xA4, 0x0D, 0x00));
        data = (WFBikeSpeedData) decoder.createSensorData();
        // Against the third page: 0xA400 - 0x0400 = 40960 ticks, 40 s, and 13 - 12 = 1 revolution;
        // 1.5 rpm truncates to 1.
        assertEquals("one revolution after 40 s", 4, data.accumWheelRevolutions);
        assertEquals(41.0f, data.accumSpeedTime, 0);
        assertEquals(1, data.instantWheelRPM);
    }

    @Test
    public void bikeCadenceCountsRevolutionsAcrossTheWrapAndDropsTenPerSecond() {
        BikeCadenceDecoder decoder = new BikeCadenceDecoder();
        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0xF8, 0xFF, 0xFF));
        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0x00, 0x01, 0x00));
        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0x04, 0x0C, 0x00));

        WFBikeCadenceData data = (WFBikeCadenceData) decoder.createSensorData();
        // 0xF800 to 0 is 2048 ticks, 2 s, and 1 - 65535 + 65536 = 2 revolutions, so 60 rpm; the
        // third page, 11 revolutions in one second, is dropped.
        assertEquals(2, data.accumCrankRevolutions);
        assertEquals(2.0f, data.accumCadenceTime, 0);
        assertEquals(60, data.instantCrankRPM);

        decoder.processDataPage(page(0, 0, 0, 0, 0x00, 0xA4, 0x0D, 0x00));
        data = (WFBikeCadenceData) decoder.createSensorData();
        // Against the dropped page's 0x0400 and 12: 40 s and one revolution, so the time totals 2
        // + 40 = 42 s.
        assertEquals("one revolution after 40 s", 3, data.accumCrankRevolutions);
        assertEquals(42.0f, data.accumCadenceTime, 0);
        assertEquals(1, data.instantCrankRPM);
    }

    @Test
    public void bikeSpeedCadenceCountsBothAndDropsTenPerSecond() {
        BikeSpeedCadenceDecoder decoder = new BikeSpeedCadenceDecoder();
        // Bytes 0-1 are crank time, 2-3 crank count, 4-5 wheel time and 6-7 wheel count, each low
        // byte first.
        decoder.processDataPage(page(0x00, 0xFC, 0xFE, 0xFF, 0x00, 0xFC, 0xFF, 0xFF));
        decoder.processDataPage(page(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0A, 0x00));

        WFBikeSpeedCadenceData data = (WFBikeSpeedCadenceData) decoder.createSensorData();
        assertEquals(2, data.accumCrankRevolutions);
        assertEquals(120, data.instantCrankRPM);
        // Cadence: 0xFFFE to 0 is 2 revolutions in 1024 ticks, 120 rpm; speed: 0xFFFF to 10 is 11
        // revolutions in one second, dropped with its second.
        assertEquals("11 revolutions in a second are dropped", 0, data.accumWheelRevolutions);
        assertEquals(1.0f, data.accumCadenceTime, 0);

        decoder.processDataPage(page(0x00, 0xA0, 0x01, 0x00, 0x00, 0xA0, 0x0B, 0x00));
        data = (WFBikeSpeedCadenceData) decoder.createSensorData();
        assertEquals("one of each after 40 s", 3, data.accumCrankRevolutions);
        assertEquals(41.0f, data.accumCadenceTime, 0);
        assertEquals(1, data.accumWheelRevolutions);
        // 0xA000 ticks is 40 s for each half: cadence time 1 + 40 = 41, speed time only 40 because
        // the dropped second was never added.
        assertEquals(40.0f, data.accumSpeedTime, 0);
    }

    @Test
    public void footpodDistanceWrapsAtTwelveBitsAndStridesAtEight() {
        FootpodDecoder decoder = new FootpodDecoder();
        // Page 1: byte 2 is the time, byte 3 whole distance units with 0xF0 in byte 4 adding
        // 15/16, byte 6 the stride count.
        decoder.processDataPage(page(1, 0, 10, 255, 0xF0, 0, 250, 0));
        decoder.processDataPage(page(1, 0, 11, 1, 0x00, 0, 4, 0));

        WFFootpodData data = (WFFootpodData) decoder.createSensorData();
        // Distance 255 + 15/16 to 1 wraps at 256: 1 - 255.9375 + 256 = 1.0625 = 17/16.
        assertEquals(17 / 16f, data.accumulatedDistance, 0);
        // Strides wrap at 256: 4 - 250 + 256 = 10.
        assertEquals(10, data.accumulatedStride);
        assertEquals(11, data.lastTime, 0);

        decoder.processDataPage(page(2, 0, 0, 180, 0x80, 0, 0, 0));
        WFFootpodRawData raw = (WFFootpodRawData) decoder.createRawData();
        // Page 2 carries no time, distance or stride, so the raw values stay those of the last
        // page 1.
        assertEquals("a status page keeps the primary time", 11, raw.lastTime, 0);
        assertEquals(1, raw.distance, 0);
        assertEquals(4, raw.strideCount);
    }

    @Test
    public void footpodStatusGivesHealthUseStateAndBattery() {
        FootpodDecoder decoder = new FootpodDecoder();
        // Byte 7 packs three two-bit fields, here 1, 2 and 2 from the low bits up; byte 3 is whole
        // cadence and 0x80 in byte 4 adds the half, 180.5.
        decoder.processDataPage(page(2, 0, 0, 180, 0x80, 0, 0, (2 << 4) | (2 << 2) | 1));
        WFFootpodRawData raw = (WFFootpodRawData) decoder.createRawData();
        assertEquals(WFFootpodRawData.UnitHealth.WF_FOOTPOD_UNIT_HEALTH_WARNING, raw.unitHealth);
        assertEquals(WFFootpodRawData.UseState.WF_FOOTPOD_USE_STATE_ACTIVE, raw.useState);
        assertEquals(WFCommonData.BatteryStatus.WF_BATTERY_STATUS_GOOD, raw.commonData.batteryStatus);
        assertEquals(180.5f, raw.cadence, 0);

        // Every field of byte 7 differs from the page before, so all three readings change.
        decoder.processDataPage(page(2, 0, 0, 0, 0, 0, 0, (1 << 2) | 2));
        raw = (WFFootpodRawData) decoder.createRawData();
        assertEquals(WFFootpodRawData.UnitHealth.WF_FOOTPOD_UNIT_HEALTH_ERROR, raw.unitHealth);
        assertEquals(WFFootpodRawData.UseState.WF_FOOTPOD_USE_STATE_UNSPECIFIED, raw.useState);
        assertEquals(WFCommonData.BatteryStatus.WF_BATTERY_STATUS_NOT_AVAILABLE, raw.commonData.batteryStatus);
    }

    @Test
    public void commonPagesGiveProductSoftwareAndBattery() {
        FootpodDecoder decoder = new FootpodDecoder();
        // processDataPage returns true for common page 0x50 handed to the footpod decoder.
        assertTrue(decoder.processDataPage(page(0x50, 0xFF, 0xFF, 3, 0x20, 0x01, 0x10, 0x01)));
        decoder.processDataPage(page(0x51, 0xFF, 0xFF, 9, 0x78, 0x56, 0x34, 0x12));
        decoder.processDataPage(page(0x52, 0xFF, 0xFF, 100, 0, 0, 128, (4 << 4) | 3));

        WFCommonData common = ((WFFootpodRawData) decoder.createRawData()).commonData;
        assertEquals(3, common.hardwareVersion);
        // Two-byte fields are low byte first: 0x20, 0x01 is 0x0120 and 0x10, 0x01 is 0x0110; page
        // 0x51's bytes 4 to 7 give 0x12345678.
        assertEquals(0x0120, common.manufacturerId);
        assertEquals(0x0110, common.modelNumber);
        assertEquals(9, common.softwareVersion);
        assertEquals(0x12345678, common.serialNumber);
        // Operating time byte 100 comes back as 100 × 16 = 1600.
        assertEquals(1600, common.operatingTime);
        // Byte 7's low bits give the whole volts and byte 6 the fraction: 3 + 128/256 = 3.5.
        assertEquals(3.5f, common.batteryVoltage, 0);
        assertEquals(WFCommonData.BatteryStatus.WF_BATTERY_STATUS_LOW, common.batteryStatus);
    }

    @Test
    public void powerOnlyIsIdentifiedOnTheSixthPageAndAveragesPower() {
        BikePowerComm decoder = new BikePowerComm();
        for (int event = 1; event <= 5; event++) {
            // Each page raises the event count in byte 1 and sets bytes 4-5 to event × 200, low
            // byte first, with cadence 90 and 200 in byte 6.
            decoder.processDataPage(page(0x10, event, 0, 90, event * 200, (event * 200) >> 8, 200, 0));
        }
        assertEquals(WFBikePowerType.WF_BIKE_POWER_TYPE_UNIDENTIFIED, ((WFBikePowerData) decoder.createSensorData()).sensorType);

        decoder.processDataPage(page(0x10, 8, 0, 90, 0x40, 0x06, 200, 0));
        WFBikePowerData data = (WFBikePowerData) decoder.createSensorData();
        assertEquals(WFBikePowerType.WF_BIKE_POWER_TYPE_POWER_ONLY, data.sensorType);
        // Average over the events since the previous page: (0x0640 - 1000) / (8 - 5) = 600 / 3 =
        // 200.
        assertEquals((0x0640 - 1000) / 3, data.ulAveragePower);
        assertEquals(90, data.ucInstCadence);
    }

    @Test
    public void wheelTorqueGivesSpeedTorqueAndPowerAndAStallZerosThem() {
        BikePowerComm decoder = new BikePowerComm();
        // Page 0x11: byte 1 event count, byte 2 wheel ticks, bytes 4-5 period in 1/2048 s and
        // bytes 6-7 accumulated torque in 1/32, both low byte first.
        decoder.processDataPage(page(0x11, 1, 1, 90, 0, 0, 0, 0));
        long start = ((WFBikePowerData) decoder.createSensorData()).timestamp;
        decoder.processDataPage(page(0x11, 2, 2, 90, 0x00, 0x08, 0x80, 0x02));
        assertEquals("a period of 2048 is a second", start + 1000, ((WFBikePowerData) decoder.createSensorData()).timestamp);

        WFBikePowerWheelTorqueData wheel = ((WFBikePowerRawData) decoder.createRawData()).wheelTorqueData;
        assertEquals(60, wheel.wheelRPM);
        assertEquals(7, wheel.averageSpeed);
        assertEquals(2, wheel.distance);
        assertEquals(6, wheel.angularVelocity);
        assertEquals(20, wheel.averageTorque);
        assertEquals(125, wheel.averagePower);
        // One event: 0x0800 = 2048 is one second, so one tick is 60 rpm and 2π rad/s, truncated to
        // 6; 0x0280 = 640 / 32 = 20 torque; power 20 × 2π = 125.66, truncated to 125.
        assertEquals(20f, wheel.accumulatedTorque, 0);

        // Twelve more pages with the same event count mean no new event: power and speed drop to 0
        // while the last rpm stays.
        for (int i = 0; i < 12; i++) {
            decoder.processDataPage(page(0x11, 2, 2, 90, 0x00, 0x08, 0x80, 0x02));
        }
        wheel = ((WFBikePowerRawData) decoder.createRawData()).wheelTorqueData;
        assertEquals(0, wheel.averagePower);
        assertEquals(0, wheel.averageSpeed);
        assertEquals(60, wheel.wheelRPM);
    }

    @Test
    public void crankTorqueGivesCadenceTorqueAndPower() {
        BikePowerComm decoder = new BikePowerComm();
        decoder.processDataPage(page(0x12, 1, 1, 60, 0, 0, 0, 0));
        // Same arithmetic as wheel torque, with byte 2 counting crank ticks: one event a second is
        // cadence 60, and 20 × 2π truncates to 125.
        decoder.processDataPage(page(0x12, 2, 2, 60, 0x00, 0x08, 0x80, 0x02));

        WFBikePowerCrankTorqueData crank = ((WFBikePowerRawData) decoder.createRawData()).crankTorqueData;
        assertEquals(60, crank.averageCadence);
        assertEquals(20, crank.averageTorque);
        assertEquals(125, crank.averagePower);
        assertEquals(1, crank.accumulatedCrankTicks);
    }

    @Test
    public void ctfGivesTorqueFrequencyCadenceAndPower() {
        BikePowerComm decoder = new BikePowerComm();
        decoder.processDataPage(page(0x20, 1, 0, 100, 0, 0, 0, 0));
        // Page 0x20 is big-endian: bytes 4-5 are 0x07D0 = 2000 time units and bytes 6-7 0x03E8 =
        // 1000 torque ticks, with 100 in byte 3.
        decoder.processDataPage(page(0x20, 2, 0, 100, 0x07, 0xD0, 0x03, 0xE8));

        WFBikePowerCTFData ctf = ((WFBikePowerRawData) decoder.createRawData()).crankTorqueFreqData;
        // 2000 time units make one second, as cadence 60 from a single event shows, so 1000 ticks
        // give frequency 1000.
        assertEquals(1000, ctf.torqueFrequency);
        assertEquals(100, ctf.averageTorque);
        assertEquals(60, ctf.averageCadence);
        // Power is torque times angular speed: 100 × 2π = 628.3, truncated to 628.
        assertEquals(628, ctf.averagePower);
        assertEquals(100f, ctf.accumulatedTorque, 0);
    }
}
