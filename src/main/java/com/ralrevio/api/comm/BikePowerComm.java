/*
 * Turns incoming bike power sensor pages into running averages and accumulated totals, and runs a
 * calibration request with retries. decodePage reads the page number at data[3], stores the raw
 * fields of a power-only, wheel torque, crank torque, CTF or calibration page, and turns
 * differences from the previous page into averages. createSensorData and createRawData then copy
 * that state out for whichever sensor type was last identified. sendCalibration sends a request
 * and marks it pending; decodePage and decodeExtendedPage either clear the pending flag when a
 * reply arrives or send the stored request again.
 */
package com.ralrevio.api.comm;

import com.dsi.ant.exception.AntInterfaceException;
import com.ralrevio.api.AntErrorMessage;
import com.ralrevio.api.WFHardwareConnectorTypes.WFBikePowerType;
import com.ralrevio.api.data.WFBikePowerCTFData;
import com.ralrevio.api.data.WFBikePowerCalibrationData;
import com.ralrevio.api.data.WFBikePowerCrankTorqueData;
import com.ralrevio.api.data.WFBikePowerData;
import com.ralrevio.api.data.WFBikePowerPowerOnlyData;
import com.ralrevio.api.data.WFBikePowerRawData;
import com.ralrevio.api.data.WFBikePowerWheelTorqueData;
import com.ralrevio.api.data.WFSensorData;

/**
 * Decodes bike power sensor data pages and calibration responses.
 */
final public class BikePowerComm extends SensorDecoder {

    /**
     * Page number of the calibration page: matched against data[3] on incoming pages and sent as
     * the first payload byte of an outgoing calibration request.
     */
    private static final int WFBP_EXT_PAGE_CALIBRATION = 0x01;
    /* ENHANCED Power Only Event Identifiers */
    private static final int WFBP_POWER_ONLY = 0x10;
    /* WheelTork Event Identifiers */
    private static final int WFBP_WHEEL_TORQUE = 0x11;
    /* CrankTork Event Identifiers */
    private static final int WFBP_CRANK_TORQUE = 0x12;
    /* CTF Event Identifiers */
    private static final int WFBP_CTF = 0x20;
    /* Calibration Sub-Page Identifiers */
    private static final int WFBP_EXT_PAGE_CAL_RESPONSE = 0x10;
    /**
     * Calibration sub-page read from data[4]: bit 0 of byte 5 becomes the enabled flag, bit 1 the
     * paused flag, and bytes 6 to 9 two little-endian 16-bit raw values.
     */
    private static final int WFBP_EXT_PAGE_CAL_EXTENDED_STATUS = 0x12;
    /* Sub-Page Status from PC */
    private static final int WFBP_STATUS_REQUEST_PRODUCT_INFO = 0x05;
    /**
     * The byte cast is needed because 0xAA exceeds 127; without it the constant could not be a
     * case label in the switch on the signed data[4].
     */
    private static final byte WFBP_STATUS_AUTOCAL = (byte) 0xAA;
    /**
     * Number of power-only pages counted while the type is unidentified before the next one fixes
     * it as power-only; with 5, the sixth such page does it.
     */
    private static final int WFBP_UNIDENTIFIED_THRESHOLD = 5;
    //  Timeout before abandoning a calibration request.
    private static final int WFBP_CALIBRATION_TIMEOUT_MSECS = 2000;
    // Convenience class to enable writing to a union of internal data structures.
    private CalibrationGroup packet = new CalibrationGroup();
    // The pending calibration request being processed.
    private WFBikePowerCalibrationData pendingCalibration =
            new WFBikePowerCalibrationData();
    // Most recently received power-only data structure.
    private PowerOnlyState powerOnly = new PowerOnlyState();
    // Most recently received wheel torque data structure.
    private WheelTorqueState wheelTorque = new WheelTorqueState();
    // Most recently received crank torque data structure.
    private CrankTorqueState crankTorque = new CrankTorqueState();
    // Most recently received CTF data structure.
    private CtfState ctf = new CtfState();
    // Averages computed from the deltas of each page type.
    private PowerOnlyAverages powerOnlyAverages = new PowerOnlyAverages();
    private WheelAverages wheelAverages = new WheelAverages();
    private CrankAverages crankAverages = new CrankAverages();
    private CtfAverages ctfAverages = new CtfAverages();
    // Instantaneous wheel torque metrics.
    private TorqueTrack wheelTrack = new TorqueTrack();
    // Instantaneous crank torque metrics.
    private TorqueTrack crankTrack = new TorqueTrack();
    // Accumulated wheel torque metrics.
    private AccumulatedTorque wheelAccum = new AccumulatedTorque();
    // Accumulated crank torque metrics.
    private AccumulatedTorque crankAccum = new AccumulatedTorque();
    // Accumulated CTF metrics.
    private CtfAccumulator ctfAccum = new CtfAccumulator();
    // Multiplier applied to the stored history (zero after a zero timestamp delta).
    private byte timeScale;
    // History of wheel event count.
    private byte prevWheelEvent;
    // Incremental change of wheel event count.
    private int wheelEventDelta;
    // Incremental change of wheel event timestamp.
    private int wheelTimestampDelta;
    // Incremental change of wheel ticks.
    private int wheelTicksDelta;
    // Incremental change of wheel torque values.
    private int wheelTorqueDelta;
    // History of wheel ticks.
    private byte prevWheelTicks;
    // History of wheel event timestamp.
    private short prevWheelTimestamp;
    // History of wheel torque values.
    private short prevWheelTorque;
    // Count of consecutive stalled wheel packets.
    private byte wheelStallCount;
    // History of crank event count.
    private byte prevCrankEvent;
    // Incremental change of crank event count.
    private int crankEventDelta;
    // Incremental change of crank event timestamp.
    private int crankTimestampDelta;
    // History of crank event timestamp.
    private short prevCrankTimestamp;
    // Incremental change of crank torque values.
    private int crankTorqueDelta;
    // History of crank torque values.
    private short prevCrankTorque;
    // Count of consecutive stalled crank packets.
    private byte crankStallCount;
    // History of CTF event count.
    private byte prevCtfEvent;
    // Incremental change of CTF event count.
    private int ctfEventDelta;
    // Incremental change of CTF event timestamp.
    private int ctfTimestampDelta;
    // History of CTF event timestamp.
    private short prevCtfTimestamp;
    // History of CTF torque tick stamp.
    private short prevCtfTorque;
    // Incremental change of CTF torque tick stamp.
    private int ctfTorqueDelta;
    // Count of consecutive stalled CTF packets.
    private byte ctfStallCount;
    // Indicator of first wheel packet arrival.
    private boolean firstWheelPacket;
    // Indicator of first crank packet arrival.
    private boolean crankFirst;
    // Indicator of first CTF packet arrival.
    private boolean ctfFirst;
    // Indicator of first power packet arrival.
    private boolean firstPowerPacket;
    // Recently received sensor type.
    private WFBikePowerType sensorType;
    // Internal count of unidentified sensor packets to classify as powerOnly.
    private byte unidentifiedCount;
    // Interprets timestamp rollover and provides logical counter.
    private RolloverCounter timestampCounter;
    // Recently received calibration type.
    private byte calibrationType;
    // Recently received CTF calibration offset.
    private short calibrationOffset;
    /**
     * Receives a WFBikePowerCalibrationData snapshot after every calibration page; null means no
     * callback is made.
     */
    private CalibrationListener listener = null;
    /**
     * True from sendCalibration until a reply clears it: sub-page 0xAC, 0xAF or the response
     * sub-page in decodePage, or status 0x05 in decodeExtendedPage. While it is true, decodePage
     * resends after the timeout.
     */
    private boolean calibrationPending;
    /**
     * Wall-clock start of the latest send. Each resend resets it, so retries happen at most about
     * once per timeout, and only when an incoming page triggers the check.
     */
    private long calibrationStartMillis;
    /**
     * Last event count seen for the current sensor type; a change moves lastEventTime forward.
     */
    private byte lastEventCount;
    /* Internal fields supporting power-only calculations. */
    private byte prevPowerEvent;
    /**
     * Accumulated power from the last power-only page whose event count moved; powerAccumDelta is
     * measured against it.
     */
    private short prevPowerAccum;
    private int powerEventDelta;
    private int powerAccumDelta;

    /**
     * Runs reset so the first-packet flags, a timeScale of 1 and the timestamp counter are in
     * place before any page arrives.
     */
    BikePowerComm() {
        reset();
    }

    /**
     * Sends an acknowledged 8-byte message: the calibration page number, calibrationId and
     * reserved1 through reserved6. The request is stored and marked pending with its start time
     * before the send. If the send throws, false is returned, but the flag stays set and
     * decodePage retries once the timeout passes. decodePage and decodeExtendedPage also call this
     * to resend pendingCalibration.
     */
    final boolean sendCalibration(WFBikePowerCalibrationData data) {
        boolean result = true;
        byte[] b = {WFBP_EXT_PAGE_CALIBRATION,
                data.calibrationId,
                data.reserved1,
                data.reserved2,
                data.reserved3,
                data.reserved4,
                data.reserved5,
                data.reserved6};
        // Keeps a new object built from data rather than the caller's reference; retries send this
        // stored request.
        this.pendingCalibration = new WFBikePowerCalibrationData(data);
        this.calibrationPending = true;
        this.calibrationStartMillis = System.currentTimeMillis();
        try {
            antInterface.ANTSendAcknowledgedData(this.channelNumber, b);
        } catch (AntInterfaceException ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Stores the CTF zero offset that decodePage subtracts from each computed torque frequency.
     * The int is cut to 16 bits, so 70000 becomes 4464, and the method always returns true. A
     * calibration response of type 0x01 overwrites the same field.
     */
    final boolean setCalibrationOffset(int offset) {
        this.calibrationOffset = (short) offset;
        return true;
    }

    /**
     * Replaces any earlier listener; passing null stops calibration callbacks.
     */
    final void setListener(CalibrationListener newListener) {
        this.listener = newListener;
    }

    /**
     * Sets page state, averages, history, stall counts and accumulators to zero, sets the
     * first-packet flags and timeScale to 1, and marks the sensor unidentified. It also builds a
     * fresh timestamp counter with 2048 ticks per unit and a 32-second window. calibrationOffset,
     * calibrationType, the stored calibration packet, pendingCalibration and the listener keep
     * their values.
     */
    @Override
    final void reset() {
        // Lets the shared decoder clear its own state first.
        super.reset();
        calibrationPending = false;
        lastEventCount = 0;
        // Reset power-only data.
        powerOnly.eventCount = 0;
        powerOnly.instantCadence = 0;
        powerOnly.accumulatedPower = 0;
        powerOnly.instantPower = 0;
        // Reset wheel torque data.
        wheelTorque.eventCount = 0;
        wheelTorque.wheelTicks = 0;
        wheelTorque.instantCadence = 0;
        wheelTorque.wheelPeriod = 0;
        wheelTorque.torque = 0;
        // Reset crank torque data.
        crankTorque.eventCount = 0;
        crankTorque.crankTicks = 0;
        crankTorque.instantCadence = 0;
        crankTorque.crankPeriod = 0;
        crankTorque.torque = 0;
        // Reset CTF data.
        ctf.eventCount = 0;
        ctf.slope = 0;
        ctf.timestamp = 0;
        ctf.torqueTickStamp = 0;
        // Reset power-only averages.
        timeScale = 1;
        powerOnlyAverages.averagePower = 0;
        firstPowerPacket = true;
        prevPowerEvent = 0;
        prevPowerAccum = 0;
        powerEventDelta = 0;
        powerAccumDelta = 0;
        // Reset wheel averages.
        wheelAverages.averageSpeed = 0;
        wheelAverages.distance = 0;
        wheelAverages.angularVelocity = 0;
        wheelAverages.averageTorque = 0;
        wheelAverages.averagePower = 0;
        wheelAverages.wheelRpm = 0;
        wheelAverages.calculatedCrankTicks = 0;
        firstWheelPacket = true;
        prevWheelEvent = 0;
        wheelEventDelta = 0;
        wheelTimestampDelta = 0;
        wheelTicksDelta = 0;
        wheelTorqueDelta = 0;
        prevWheelTicks = 0;
        prevWheelTimestamp = 0;
        prevWheelTorque = 0;
        wheelStallCount = 0;
        // Reset crank averages state.
        crankAverages.averageCadence = 0;
        crankAverages.angularVelocity = 0;
        crankAverages.averageTorque = 0;
        crankAverages.averagePower = 0;
        crankFirst = true;
        prevCrankEvent = 0;
        crankEventDelta = 0;
        crankTimestampDelta = 0;
        prevCrankTimestamp = 0;
        prevCrankTorque = 0;
        crankTorqueDelta = 0;
        crankStallCount = 0;
        // Reset CTF averages state.
        ctfAverages.averageCadence = 0;
        ctfAverages.torqueFrequency = 0;
        ctfAverages.averageTorque = 0;
        ctfAverages.averagePower = 0;
        ctfFirst = true;
        prevCtfEvent = 0;
        ctfEventDelta = 0;
        ctfTimestampDelta = 0;
        prevCtfTimestamp = 0;
        prevCtfTorque = 0;
        ctfTorqueDelta = 0;
        ctfStallCount = 0;
        // Reset other state
        sensorType = WFBikePowerType.WF_BIKE_POWER_TYPE_UNIDENTIFIED;
        unidentifiedCount = 0;
        wheelTrack.period = 0;
        wheelTrack.torque = 0;
        wheelTrack.ticks = 0;
        crankTrack.period = 0;
        crankTrack.torque = 0;
        crankTrack.ticks = 0;
        wheelAccum.period = 0;
        wheelAccum.torque = 0;
        wheelAccum.ticks = 0;
        crankAccum.period = 0;
        crankAccum.torque = 0;
        crankAccum.ticks = 0;
        ctfAccum.torque = 0;
        ctfAccum.ticks = 0;
        // Reset timestamp counter
        timestampCounter = new RolloverCounter();
        timestampCounter.resetTimestamp(0);
        timestampCounter.setWindowSeconds(32);
        timestampCounter.setTicksPerUnit(2048.0);
    }

    /**
     * The shared decoder gets the page first; it is handled here only when that returns false.
     * After the page handler runs, any overdue calibration request is resent, lastEventTime moves
     * when the current type's event count changes, and the page is reported as handled with
     * dataValid set. This holds even for unknown page numbers. A null array skips local handling
     * and returns the shared result.
     */
    @Override
    final boolean decodePage(byte[] data) {
        // Process shared features.
        boolean result = super.decodePage(data);

        // Process local features.
        if ((data != null) && !result) {
            // The data pages read through data[10], so they need at least 11 bytes.
            switch (data[3]) {
                case WFBP_POWER_ONLY:
                    // Make sure this isn't an unidentified sensor.
                    if (this.sensorType == WFBikePowerType.WF_BIKE_POWER_TYPE_UNIDENTIFIED) {
                        // Only an unidentified sensor is counted. Once a wheel, crank or CTF page
                        // has set the type, later power-only pages still update powerOnly but do
                        // not change the type.
                        if (this.unidentifiedCount >= WFBP_UNIDENTIFIED_THRESHOLD) {
                            this.sensorType = WFBikePowerType.WF_BIKE_POWER_TYPE_POWER_ONLY;
                        } else {
                            this.unidentifiedCount++;
                        }
                    }

                    // Save the most recently received packet data.
                    this.powerOnly.eventCount = data[4];
                    // instantCadence stays a signed byte here; readers mask it with 0xFF to get 0
                    // to 255.
                    this.powerOnly.instantCadence = data[6];
                    // Multi-byte fields on this page are little-endian, low byte first. Masking
                    // the low byte stops sign extension: data[7]=0x90 and data[8]=0x01 give
                    // 0x0190, which is 400.
                    this.powerOnly.accumulatedPower = (short) ((data[7] & 0x00FF) | ((data[8] << 8) & 0xFF00));
                    this.powerOnly.instantPower = (short) ((data[9] & 0x00FF) | ((data[10] << 8) & 0xFF00));

                    // The first page only seeds the history, since there is no earlier page to
                    // take a difference from.
                    if (this.firstPowerPacket) {
                        this.firstPowerPacket = false;
                        this.prevPowerEvent = this.powerOnly.eventCount;
                        this.prevPowerAccum = this.powerOnly.accumulatedPower;
                    } else {
                        // Obtain packet deltas.
                        this.powerEventDelta = (this.powerOnly.eventCount - this.prevPowerEvent) & 0x000000FF;
                        // Both counters wrap, so the masked difference is the forward distance.
                        // With an 8-bit event count of 2 and a previous 250 (stored as -6), 2
                        // minus -6 is 8. The 16-bit accumulated power wraps the same way at 65536.
                        this.powerAccumDelta = (this.powerOnly.accumulatedPower - this.prevPowerAccum) & 0x0000FFFF;

                        // A repeated event count leaves the average and the history unchanged,
                        // which also avoids dividing by zero. Otherwise the mean is an integer: a
                        // rise of 400 over 2 events gives 200.
                        if (this.powerEventDelta != 0) {
                            // Compute average power.
                            this.powerOnlyAverages.averagePower = powerAccumDelta / powerEventDelta;

                            this.prevPowerEvent = this.powerOnly.eventCount;
                            this.prevPowerAccum = this.powerOnly.accumulatedPower;
                        }
                    }

                    break;

                case WFBP_WHEEL_TORQUE:
                    // Any wheel torque page fixes the type at once, without the count used for
                    // power-only pages, and overrides an earlier power-only classification.
                    this.sensorType = WFBikePowerType.WF_BIKE_POWER_TYPE_WHEEL_TORQUE;

                    // Save the most recently received packet data.
                    this.wheelTorque.eventCount = data[4];
                    this.wheelTorque.wheelTicks = data[5];
                    this.wheelTorque.instantCadence = data[6];
                    this.wheelTorque.wheelPeriod = (short) ((data[7] & 0x00FF) | ((data[8] << 8) & 0xFF00));
                    this.wheelTorque.torque = (short) ((data[9] & 0x00FF) | ((data[10] << 8) & 0xFF00));
                    // The shared timestamp counter takes the wheel period field as its raw 16-bit
                    // time.
                    this.timestampCounter.updateRaw16(this.wheelTorque.wheelPeriod);

                    // History is stored multiplied by timeScale, which the crank path shares. When
                    // timeScale is 0 the stored history is 0, so the next delta equals the full
                    // raw value.
                    if (this.firstWheelPacket) {
                        this.firstWheelPacket = false;
                        this.prevWheelEvent = this.wheelTorque.eventCount;
                        this.prevWheelTimestamp = (short) (this.wheelTorque.wheelPeriod * this.timeScale);
                        this.prevWheelTicks = (byte) (this.wheelTorque.wheelTicks * this.timeScale);
                        this.prevWheelTorque = (short) (this.wheelTorque.torque * this.timeScale);

                        // Update our shadow track.
                        this.wheelTrack.period = this.wheelTorque.wheelPeriod;
                        // wheelTrack keeps the raw values without timeScale, separate from the
                        // prev history; it feeds only the accumulated totals.
                        this.wheelTrack.torque = this.wheelTorque.torque;
                        this.wheelTrack.ticks = this.wheelTorque.wheelTicks;
                    } else {
                        // Obtain packet deltas.
                        this.wheelEventDelta = (this.wheelTorque.eventCount - this.prevWheelEvent) & 0x000000FF;
                        // Deltas wrap at 16 bits for period and torque and at 8 bits for ticks and
                        // events, like the power-only deltas.
                        this.wheelTimestampDelta = (this.wheelTorque.wheelPeriod - this.prevWheelTimestamp) & 0x0000FFFF;
                        this.wheelTicksDelta = (this.wheelTorque.wheelTicks - this.prevWheelTicks) & 0x000000FF;
                        this.wheelTorqueDelta = (this.wheelTorque.torque - this.prevWheelTorque) & 0x0000FFFF;

                        // A repeated event count means no new wheel event. After 12 such pages in
                        // a row the run restarts and speed, distance, angular velocity, torque and
                        // power are zeroed. Wheel RPM and the crank tick estimate keep their last
                        // values.
                        if (this.wheelEventDelta == 0) {
                            // Check for stalling.
                            this.wheelStallCount++;
                            if (this.wheelStallCount >= 12) {
                                this.wheelStallCount = 0;
                                this.wheelAverages.averageSpeed = 0;
                                this.wheelAverages.distance = 0;
                                this.wheelAverages.angularVelocity = 0;
                                this.wheelAverages.averageTorque = 0;
                                this.wheelAverages.averagePower = 0;
                            }
                        } else {
                            // A new event ends the stall run and sets timeScale back to 1 before
                            // anything below uses it, so the speed and distance products always
                            // multiply by 1.
                            this.wheelStallCount = 0;
                            this.timeScale = 1;

                            // Calculate accumulated data from wheel event deltas.
                            this.wheelAccum.period +=
                                    (this.wheelTorque.wheelPeriod - this.wheelTrack.period) & 0x0000FFFF;
                            this.wheelTrack.period = this.wheelTorque.wheelPeriod;

                            // Each accumulator adds the wrapped difference from its track value,
                            // then the track moves on, so totals keep growing across rollover. A
                            // torque field going from 65500 (stored as -36) to 100 adds 136.
                            this.wheelAccum.torque += (this.wheelTorque.torque - this.wheelTrack.torque) & 0x0000FFFF;
                            this.wheelTrack.torque = this.wheelTorque.torque;

                            // The masked 8-bit difference, 0 to 255, fits the short cast before it
                            // is added to the int total.
                            this.wheelAccum.ticks += (short) ((this.wheelTorque.wheelTicks - this.wheelTrack.ticks) & 0x000000FF);
                            this.wheelTrack.ticks = this.wheelTorque.wheelTicks;

                            // A new event with zero elapsed time zeroes every wheel average
                            // instead of dividing by zero. timeScale becomes 0, so the history
                            // stored below is zero.
                            if (this.wheelTimestampDelta == 0) {
                                this.wheelAverages.wheelRpm = 0;
                                this.wheelAverages.averageSpeed = 0;
                                this.wheelAverages.distance = 0;
                                this.wheelAverages.angularVelocity = 0;
                                this.wheelAverages.averageTorque = 0;
                                this.wheelAverages.averagePower = 0;

                                // Zero the stored history for the next packet.
                                this.timeScale = 0;
                            } else {
                                // Calculate wheel RPM and speed.
                                this.wheelAverages.wheelRpm =
                                        (short) (((float) (wheelEventDelta << 11) / wheelTimestampDelta) * 60.0);
                                // Integer arithmetic: one event in 2048 ticks gives 4096 * 36 /
                                // 20480, which is 7 after truncation.
                                this.wheelAverages.averageSpeed =
                                        ((((this.wheelEventDelta << 11) << 1) * 36) / (wheelTimestampDelta * 10))
                                                * this.timeScale;
                                // Three wheel ticks in the interval give a distance of 6.
                                this.wheelAverages.distance = this.wheelTicksDelta * 2 * this.timeScale;

                                // One event in 2048 ticks gives 16 * 804 / 2048, which is 6 after
                                // truncation.
                                this.wheelAverages.angularVelocity = (this.wheelEventDelta << 4) * 804 / wheelTimestampDelta;
                                // A torque delta of 640 over one event gives 640 / 32 = 20.
                                this.wheelAverages.averageTorque = this.wheelTorqueDelta / (32 * this.wheelEventDelta);
                                // A torque delta of 640 over 2048 ticks gives 320 * 804 / 2048,
                                // which is 125 after truncation.
                                this.wheelAverages.averagePower = ((this.wheelTorqueDelta >> 1) * 804) / this.wheelTimestampDelta;
                                // A float sum, so fractions carry across pages until
                                // createSensorData truncates it to long. A cadence of 90 over 2048
                                // ticks adds about 1.5.
                                this.wheelAverages.calculatedCrankTicks +=
                                        this.wheelTorque.instantCadence * (this.wheelTimestampDelta / 122880.0f);
                            }

                            // History moves only on a new event, so stalled pages keep measuring
                            // against the last real event.
                            this.prevWheelEvent = this.wheelTorque.eventCount;
                            this.prevWheelTimestamp = (short) (this.wheelTorque.wheelPeriod * this.timeScale);
                            this.prevWheelTicks = (byte) (this.wheelTorque.wheelTicks * this.timeScale);
                            this.prevWheelTorque = (short) (this.wheelTorque.torque * this.timeScale);
                        }
                    }

                    break;

                case WFBP_CRANK_TORQUE:
                    // Like a wheel page, any crank torque page fixes the type directly.
                    this.sensorType = WFBikePowerType.WF_BIKE_POWER_TYPE_CRANK_TORQUE;

                    // Save the most recently received packet data.
                    this.crankTorque.eventCount = data[4];
                    this.crankTorque.crankTicks = data[5];
                    this.crankTorque.instantCadence = data[6];
                    this.crankTorque.crankPeriod = (short) ((data[7] & 0x00FF) | ((data[8] << 8) & 0xFF00));
                    this.crankTorque.torque = (short) ((data[9] & 0x00FF) | ((data[10] << 8) & 0xFF00));
                    // The crank period feeds the same shared timestamp counter as the wheel
                    // period.
                    this.timestampCounter.updateRaw16(this.crankTorque.crankPeriod);

                    // Seeds the scaled history and the raw crankTrack. No tick history is kept
                    // because crank averages do not use a tick delta.
                    if (this.crankFirst) {
                        this.crankFirst = false;
                        this.prevCrankEvent = this.crankTorque.eventCount;

                        this.prevCrankTimestamp = (short) (this.crankTorque.crankPeriod * this.timeScale);
                        this.prevCrankTorque = (short) (this.crankTorque.torque * this.timeScale);

                        // Update our shadow track.
                        this.crankTrack.period = this.crankTorque.crankPeriod;
                        this.crankTrack.torque = this.crankTorque.torque;
                        this.crankTrack.ticks = this.crankTorque.crankTicks;
                    } else {
                        // Event, period and torque deltas wrap at 8, 16 and 16 bits, as on the
                        // wheel path.
                        this.crankEventDelta = (this.crankTorque.eventCount - this.prevCrankEvent) & 0x000000FF;
                        this.crankTimestampDelta = (this.crankTorque.crankPeriod - this.prevCrankTimestamp) & 0x0000FFFF;
                        this.crankTorqueDelta = (this.crankTorque.torque - this.prevCrankTorque) & 0x0000FFFF;

                        // Averages are zeroed once, when the run of repeated counts reaches
                        // exactly 12. The count is not restarted here; only a new event clears it.
                        if (this.crankEventDelta == 0) {
                            this.crankStallCount++;
                            if (this.crankStallCount == 12) {
                                this.crankAverages.averageCadence = 0;
                                this.crankAverages.angularVelocity = 0;
                                this.crankAverages.averageTorque = 0;
                                this.crankAverages.averagePower = 0;
                            }
                        } else {
                            // A new event clears the stall run and sets timeScale back to 1 for
                            // the history stored below.
                            this.crankStallCount = 0;
                            this.timeScale = 1;

                            // Calculate accumulated data from crank event deltas.
                            this.crankAccum.period +=
                                    (this.crankTorque.crankPeriod - this.crankTrack.period) & 0x0000FFFF;
                            this.crankTrack.period = this.crankTorque.crankPeriod;

                            // The same wrapped accumulation as the wheel path: torque, period and
                            // ticks add their differences from crankTrack.
                            this.crankAccum.torque += (this.crankTorque.torque - this.crankTrack.torque) & 0x0000FFFF;
                            this.crankTrack.torque = this.crankTorque.torque;

                            this.crankAccum.ticks +=
                                    (short) ((this.crankTorque.crankTicks - this.crankTrack.ticks) & 0x000000FF);
                            this.crankTrack.ticks = this.crankTorque.crankTicks;

                            // Zero elapsed time zeroes the crank averages and sets timeScale to 0,
                            // so the next delta is measured from zero.
                            if (this.crankTimestampDelta == 0) {
                                this.timeScale = 0;

                                this.crankAverages.averageCadence = 0;
                                this.crankAverages.angularVelocity = 0;
                                this.crankAverages.averageTorque = 0;
                                this.crankAverages.averagePower = 0;
                            } else {
                                // One event in 1365 ticks gives 60 * 2048 / 1365, which is 90
                                // after truncation.
                                this.crankAverages.averageCadence =
                                        ((this.crankEventDelta * 60) << 11) / this.crankTimestampDelta;
                                // Same form as the wheel angular velocity: one event in 2048 ticks
                                // gives 6.
                                this.crankAverages.angularVelocity = (this.crankEventDelta << 4) * 804 / this.crankTimestampDelta;
                                // A torque delta of 640 over one event gives 640 / 32 / 1 = 20.
                                this.crankAverages.averageTorque =
                                        (this.crankTorqueDelta / (2 * 16)) / this.crankEventDelta;
                                // Same formula as wheel power: 640 over 2048 ticks gives 125.
                                this.crankAverages.averagePower = ((this.crankTorqueDelta >> 1) * 804) / this.crankTimestampDelta;
                            }

                            // History moves only on a new event, as on the wheel path.
                            this.prevCrankEvent = this.crankTorque.eventCount;
                            this.prevCrankTimestamp = (short) (this.crankTorque.crankPeriod * this.timeScale);
                            this.prevCrankTorque = (short) (this.crankTorque.torque * this.timeScale);
                        }
                    }

                    break;

                case WFBP_CTF:
                    // Any CTF page fixes the type directly.
                    this.sensorType = WFBikePowerType.WF_BIKE_POWER_TYPE_CTF;

                    // Save the most recently received packet data.
                    this.ctf.eventCount = data[4];
                    // CTF fields are big-endian, high byte first, unlike the little-endian wheel
                    // and crank pages. data[5]=0x01 and data[6]=0x2C give a slope of 300.
                    this.ctf.slope = (short) ((data[6] & 0x00FF) | ((data[5] << 8) & 0xFF00));
                    this.ctf.timestamp = (short) ((data[8] & 0x00FF) | ((data[7] << 8) & 0xFF00));
                    this.ctf.torqueTickStamp = (short) ((data[10] & 0x00FF) | ((data[9] << 8) & 0xFF00));

                    // Obtain packet deltas.
                    this.ctfEventDelta = (this.ctf.eventCount - this.prevCtfEvent) & 0x000000FF;
                    // Deltas are taken before the first-page check. On the first page they are
                    // measured against zeroed history and are not used.
                    this.ctfTimestampDelta = (this.ctf.timestamp - this.prevCtfTimestamp) & 0x0000FFFF;
                    this.ctfTorqueDelta = (this.ctf.torqueTickStamp - this.prevCtfTorque) & 0x0000FFFF;

                    // The first CTF page replaces the shared timestamp counter with one at 2000
                    // ticks per unit and feeds it this timestamp. It stores the raw history
                    // without timeScale.
                    if (this.ctfFirst) {
                        // Prepare timestamp counter for accepting timestamps.
                        timestampCounter = new RolloverCounter();
                        timestampCounter.resetTimestamp(0);
                        timestampCounter.setWindowSeconds(32);
                        timestampCounter.setTicksPerUnit(2000.0);
                        timestampCounter.updateRaw16(this.ctf.timestamp);

                        this.ctfFirst = false;
                        this.prevCtfEvent = this.ctf.eventCount;
                        this.prevCtfTimestamp = this.ctf.timestamp;
                        this.prevCtfTorque = this.ctf.torqueTickStamp;
                    } else {
                        // Every later page feeds its timestamp to the counter, whether or not the
                        // event count moved.
                        timestampCounter.updateRaw16(this.ctf.timestamp);

                        // As on the crank path, averages are zeroed once, when the run of repeated
                        // counts reaches exactly 12.
                        if (this.ctfEventDelta == 0) {
                            this.ctfStallCount++;
                            if (this.ctfStallCount == 12) {
                                // Zero all averages after a stall.
                                this.ctfAverages.averageCadence = 0;
                                this.ctfAverages.torqueFrequency = 0;
                                this.ctfAverages.averageTorque = 0;
                                this.ctfAverages.averagePower = 0;
                            }
                        } else {
                            this.ctfStallCount = 0;
                            // The float cast makes the division fractional before
                            // calibrationOffset is subtracted. A torque tick delta of 100 over
                            // 2000 ticks gives 1600 * 125 / 2000 = 100; minus an offset of 50 that
                            // is 50.
                            double torqueFrequency =
                                    (float) ((this.ctfTorqueDelta << 4) * 125) / this.ctfTimestampDelta
                                            - this.calibrationOffset;
                            // Use the slope to determine torque values.
                            double averageTorque = (10.0 * torqueFrequency / this.ctf.slope);
                            // Determine average cadence.
                            double averageCadence = (float) ((this.ctfEventDelta << 6) * 1875) / this.ctfTimestampDelta;
                            // With slope 250, a frequency of 50 gives a torque of 2.0. One event
                            // in 2000 ticks gives a cadence of 64 * 1875 / 2000 = 60. Power is
                            // then 2.0 * 60 * π / 30 = 12.57, stored as 12. A slope of 0 makes the
                            // torque infinite or NaN, which the int cast turns into an extreme int
                            // or 0.
                            this.ctfAverages.averageCadence = (int) averageCadence;
                            this.ctfAverages.torqueFrequency = (int) torqueFrequency;
                            this.ctfAverages.averageTorque = (int) averageTorque;
                            this.ctfAverages.averagePower = (int) (averageTorque * averageCadence * Math.PI / 30);

                            // History moves only on a new event.
                            this.prevCtfEvent = this.ctf.eventCount;
                            this.prevCtfTimestamp = this.ctf.timestamp;
                            this.prevCtfTorque = this.ctf.torqueTickStamp;

                            // Calculate accumulated data from CTF event deltas.
                            this.ctfAccum.torque += (this.ctfEventDelta * averageTorque);
                            // The torque total adds the unrounded average torque once per event,
                            // so 3 events at 2.0 add 6.0; the tick total adds the event count.
                            this.ctfAccum.ticks += this.ctfEventDelta;
                        }
                    }

                    break;

                // The sub-page at data[4] decides which part of the calibration group is written.
                // After any sub-page, including unknown ones, the listener gets a snapshot built
                // only from the record part.
                case WFBP_EXT_PAGE_CALIBRATION:
                    switch (data[4]) {
                        // Stores the flags and a little-endian value from data[9] (low) and
                        // data[10] (high). The three status bytes are set to -1, and the pending
                        // request is cleared.
                        case (byte) 0xAC:
                            // Save the most recently received calibration record.
                            this.packet.set.record.flags = data[5];
                            this.packet.set.record.statusA = -1;
                            this.packet.set.record.statusB = -1;
                            this.packet.set.record.statusC = -1;
                            this.packet.set.record.value = (short) (data[9] & 0xFF);
                            this.packet.set.record.value |= (short) ((data[10] << 8) & 0xFF00);
                            this.calibrationPending = false;
                            break;

                        // Stores the power value with the same byte layout and clears the pending
                        // request. This value does not appear in the listener snapshot, which
                        // reads only the record.
                        case (byte) 0xAF:
                            this.packet.set.power.power = (short) (data[9] & 0xFF);
                            this.packet.set.power.power |= (short) ((data[10] << 8) & 0xFF00);
                            this.calibrationPending = false;
                            break;

                        // Extended status updates the stored flags and raw values but leaves the
                        // pending request in place.
                        case WFBP_EXT_PAGE_CAL_EXTENDED_STATUS:
                            // Save the most recently received calibration status.
                            this.packet.set.extendedStatus.enabledFlag = (byte) (data[5] & (byte) 0x01);
                            this.packet.set.extendedStatus.pausedFlag = (byte) ((data[5] >> 1) & (byte) 0x01);
                            this.packet.set.extendedStatus.rawTiming = (short) ((data[6] & 0x00FF) | ((data[7] << 8) & 0xFF00));
                            this.packet.set.extendedStatus.rawCount = (short) ((data[8] & 0x00FF) | ((data[9] << 8) & 0xFF00));
                            break;

                        // Any response clears the pending request. Only type 0x01 is decoded: a
                        // big-endian offset with data[9] high and data[10] low. It becomes
                        // calibrationOffset, which CTF torque frequency subtracts.
                        case WFBP_EXT_PAGE_CAL_RESPONSE:
                            this.calibrationPending = false;
                            this.calibrationType = data[5];
                            switch (this.calibrationType) {
                                case 0x01:
                                    // Save the most recently received calibration response.
                                    this.packet.set.offset.offset = (short) (data[10] & 0xFF);
                                    this.packet.set.offset.offset |= (short) ((data[9] << 8) & 0xFF00);
                                    this.calibrationOffset = this.packet.set.offset.offset;
                                    break;
                                default:
                                    break;
                            }
                            break;

                        default:
                            break;
                    }
                    // calibrationId is always 0. reserved4 and reserved5 both take statusC,
                    // reserved6 gets the low byte of the value through the cast, and reserved7
                    // gets AntErrorMessage.highByte of it. The callback runs within decodePage,
                    // before this call returns.
                    if (this.listener != null) {
                        WFBikePowerCalibrationData calData = new WFBikePowerCalibrationData();
                        calData.calibrationId = 0;
                        calData.reserved1 = this.packet.set.record.flags;
                        calData.reserved2 = this.packet.set.record.statusA;
                        calData.reserved3 = this.packet.set.record.statusB;
                        calData.reserved4 = this.packet.set.record.statusC;
                        calData.reserved5 = this.packet.set.record.statusC;
                        calData.reserved6 = (byte) (this.packet.set.record.value);
                        calData.reserved7 = AntErrorMessage.highByte(this.packet.set.record.value);
                        this.listener.bpCalibrationResponse(calData);
                    }

                    break;

                default:
                    // Unknown Event ID.
                    break;
            }

            // Resends the stored request when the reply is overdue. sendCalibration resets the
            // start time, so the next resend waits another full timeout.
            if (this.calibrationPending) {
                long now = System.currentTimeMillis();
                if ((now - this.calibrationStartMillis) > WFBP_CALIBRATION_TIMEOUT_MSECS) {
                    sendCalibration(this.pendingCalibration);
                }
            }
            // An unidentified sensor is tracked by the power-only event count, the same fallback
            // createSensorData uses.
            int count;
            switch (this.sensorType) {
                case WF_BIKE_POWER_TYPE_CRANK_TORQUE:
                    count = this.crankTorque.eventCount;
                    break;
                case WF_BIKE_POWER_TYPE_WHEEL_TORQUE:
                    count = this.wheelTorque.eventCount;
                    break;
                case WF_BIKE_POWER_TYPE_CTF:
                    count = this.ctf.eventCount;
                    break;
                default:
                    count = this.powerOnly.eventCount;
                    break;
            }

            // count is the sign-extended byte, and lastEventCount is promoted from a byte of the
            // same value, so equal counts still match above 127.
            if (count != this.lastEventCount) {
                this.lastEventTime = System.currentTimeMillis();
                this.lastEventCount = (byte) count;
            }

            // Every page that reaches here, known or not, is reported as handled and marks new
            // data for createSensorData.
            result = true;
            dataValid = true;
        }

        return result;
    }

    /**
     * Acts only when data[3] is the calibration page and a request is pending. Status 0xAA or 0x06
     * resends the stored request, and 0x05 clears the pending flag. Any other status, null data or
     * no pending request returns false.
     */
    @Override
    final boolean decodeExtendedPage(byte[] data) {
        boolean result = true;

        if ((data != null) && (data[3] == WFBP_EXT_PAGE_CALIBRATION) && this.calibrationPending) {
            switch (data[4]) {
                case WFBP_STATUS_AUTOCAL:
                case 0x06:
                    sendCalibration(this.pendingCalibration);
                    break;

                case WFBP_STATUS_REQUEST_PRODUCT_INFO:
                    this.calibrationPending = false;
                    break;

                default:
                    result = false;
                    break;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Builds the summary snapshot for the current sensor type and clears dataValid, so decodePage
     * must set it again before new data counts. Wheel and crank accumulated torque are divided by
     * 32, so a total of 640 becomes 20.0; CTF torque is copied without scaling. An unidentified
     * sensor reports power-only values.
     */
    @Override
    final WFSensorData createSensorData() {
        this.dataValid = false;

        WFBikePowerData result = new WFBikePowerData(this.lastEventTime);

        result.sensorType = this.sensorType;
        // The timestamp and overflow flag come from the shared counter, so they reflect whichever
        // period or CTF timestamp was fed last.
        result.timestamp = this.timestampCounter.getTimestamp();
        result.timestampOverflow = this.timestampCounter.isOverflow();

        switch (this.sensorType) {
            case WF_BIKE_POWER_TYPE_CRANK_TORQUE:
                result.fpAccumulatedTorque = (this.crankAccum.torque / 32.0f);
                result.ulAccumulatedTicks = this.crankAccum.ticks;
                result.ulCalculatedCrankTicks = 0;
                result.ucInstCadence = (short) (this.crankTorque.instantCadence & 0x00ff);
                result.ulAveragePower = this.crankAverages.averagePower;
                result.ucEventCount = (short) (this.crankTorque.eventCount & 0x00ff);
                break;

            case WF_BIKE_POWER_TYPE_WHEEL_TORQUE:
                result.fpAccumulatedTorque = (this.wheelAccum.torque / 32.0f);
                result.ulAccumulatedTicks = this.wheelAccum.ticks;
                // Only the wheel path has a crank tick estimate; the float sum is truncated here,
                // so 7.9 reports as 7.
                result.ulCalculatedCrankTicks = (long) this.wheelAverages.calculatedCrankTicks;
                result.ucInstCadence = (short) (this.wheelTorque.instantCadence & 0x00ff);
                result.ulAveragePower = this.wheelAverages.averagePower;
                result.ucEventCount = (short) (this.wheelTorque.eventCount & 0x00ff);
                break;

            case WF_BIKE_POWER_TYPE_CTF:
                result.fpAccumulatedTorque = this.ctfAccum.torque;
                result.ulAccumulatedTicks = this.ctfAccum.ticks;
                result.ulCalculatedCrankTicks = 0;
                // CtfState has no instantaneous cadence, so the computed average cadence is
                // reported in its place.
                result.ucInstCadence = (short) this.ctfAverages.averageCadence;
                result.ulAveragePower = this.ctfAverages.averagePower;
                result.ucEventCount = (short) (this.ctf.eventCount & 0x00ff);
                break;

            default:
                result.fpAccumulatedTorque = 0;
                result.ulAccumulatedTicks = 0;
                result.ulCalculatedCrankTicks = 0;
                result.ucInstCadence = (short) (this.powerOnly.instantCadence & 0x00ff);
                result.ulAveragePower = this.powerOnlyAverages.averagePower;
                result.ucEventCount = (short) (this.powerOnly.eventCount & 0x00ff);
                break;
        }

        return result;
    }

    /**
     * Builds the detailed snapshot: common fields from the shared decoder, the latest calibration
     * record, and one block for the current sensor type. That block holds raw page fields masked
     * back to unsigned, plus averages and accumulators. The other type blocks are left unset.
     * Unlike createSensorData, this leaves dataValid unchanged.
     */
    @Override
    final WFSensorData createRawData() {
        WFBikePowerRawData result = new WFBikePowerRawData(this.lastEventTime);
        result.sensorType = this.sensorType;
        fillCommonData(result.commonData);

        // Uses the same record-to-field mapping as the listener snapshot in decodePage.
        result.calibrationData.calibrationId = 0;
        result.calibrationData.reserved1 = this.packet.set.record.flags;
        result.calibrationData.reserved2 = this.packet.set.record.statusA;
        result.calibrationData.reserved3 = this.packet.set.record.statusB;
        result.calibrationData.reserved4 = this.packet.set.record.statusC;
        result.calibrationData.reserved5 = this.packet.set.record.statusC;
        result.calibrationData.reserved6 = (byte) (this.packet.set.record.value);
        result.calibrationData.reserved7 = AntErrorMessage.highByte(this.packet.set.record.value);

        switch (this.sensorType) {
            case WF_BIKE_POWER_TYPE_CRANK_TORQUE:
                WFBikePowerCrankTorqueData crankTorqueData = new WFBikePowerCrankTorqueData(this.lastEventTime);
                crankTorqueData.eventCount = (short) (this.crankTorque.eventCount & 0x00FF);
                crankTorqueData.crankTicks = (short) (this.crankTorque.crankTicks & 0x00FF);
                crankTorqueData.instantCadence = (short) (this.crankTorque.instantCadence & 0x00FF);
                crankTorqueData.accumulatedCrankPeriod = this.crankAccum.period;
                crankTorqueData.accumulatedTorque = (this.crankAccum.torque / 32.0f);
                crankTorqueData.accumulatedCrankTicks = this.crankAccum.ticks;
                crankTorqueData.averageCadence = this.crankAverages.averageCadence;
                crankTorqueData.angularVelocity = this.crankAverages.angularVelocity;
                crankTorqueData.averageTorque = this.crankAverages.averageTorque;
                crankTorqueData.averagePower = this.crankAverages.averagePower;
                result.crankTorqueData = crankTorqueData;
                break;

            case WF_BIKE_POWER_TYPE_WHEEL_TORQUE:
                WFBikePowerWheelTorqueData wheelTorqueData = new WFBikePowerWheelTorqueData(this.lastEventTime);
                wheelTorqueData.eventCount = (short) (this.wheelTorque.eventCount & 0x00FF);
                wheelTorqueData.wheelTicks = (short) (this.wheelTorque.wheelTicks & 0x00FF);
                wheelTorqueData.instantCadence = (short) (this.wheelTorque.instantCadence & 0x00FF);
                wheelTorqueData.accumulatedWheelPeriod = this.wheelAccum.period;
                wheelTorqueData.accumulatedTorque = (this.wheelAccum.torque / 32.0f);
                wheelTorqueData.accumulatedWheelTicks = this.wheelAccum.ticks;
                wheelTorqueData.averageSpeed = this.wheelAverages.averageSpeed;
                wheelTorqueData.distance = this.wheelAverages.distance;
                wheelTorqueData.angularVelocity = this.wheelAverages.angularVelocity;
                wheelTorqueData.averageTorque = this.wheelAverages.averageTorque;
                wheelTorqueData.averagePower = this.wheelAverages.averagePower;
                wheelTorqueData.calculatedCrankTicks = (long) this.wheelAverages.calculatedCrankTicks;
                // The mask turns the signed short RPM into its unsigned value.
                wheelTorqueData.wheelRPM = this.wheelAverages.wheelRpm & 0x0000FFFF;
                result.wheelTorqueData = wheelTorqueData;
                break;

            case WF_BIKE_POWER_TYPE_CTF:
                WFBikePowerCTFData ctfData = new WFBikePowerCTFData(this.lastEventTime);
                ctfData.eventCount = (short) (this.ctf.eventCount & 0x00FF);
                ctfData.slope = (this.ctf.slope & 0x0000FFFF);
                ctfData.timestamp = (this.ctf.timestamp & 0x0000FFFF);
                ctfData.torqueTickStamp = (this.ctf.torqueTickStamp & 0x0000FFFF);
                ctfData.averageCadence = this.ctfAverages.averageCadence;
                ctfData.torqueFrequency = this.ctfAverages.torqueFrequency;
                ctfData.averageTorque = this.ctfAverages.averageTorque;
                ctfData.averagePower = this.ctfAverages.averagePower;
                ctfData.accumulatedTorque = this.ctfAccum.torque;
                ctfData.accumulatedCrankTicks = this.ctfAccum.ticks;
                // The offset is reported as unsigned, so a stored -1 shows as 65535.
                ctfData.calibrationOffset = (this.calibrationOffset & 0x0000FFFF);
                result.crankTorqueFreqData = ctfData;
                break;

            default:
                WFBikePowerPowerOnlyData powerOnlyData = new WFBikePowerPowerOnlyData(this.lastEventTime);
                powerOnlyData.eventCount = (short) (this.powerOnly.eventCount & 0x00FF);
                powerOnlyData.instantCadence = (short) (this.powerOnly.instantCadence & 0x00FF);
                powerOnlyData.accumulatedPower = (this.powerOnly.accumulatedPower & 0x0000FFFF);
                powerOnlyData.instantPower = (this.powerOnly.instantPower & 0x0000FFFF);
                powerOnlyData.averagePower = this.powerOnlyAverages.averagePower;
                result.powerOnlyData = powerOnlyData;
                break;
        }
        return result;
    }

    /**
     * Called from within decodePage once per calibration page.
     */
    public interface CalibrationListener {
        void bpCalibrationResponse(WFBikePowerCalibrationData calData);
    }

    /**
     * Raw fields of the latest power-only page, kept in signed Java types; readers mask them to
     * get unsigned values.
     */
    final class PowerOnlyState {
        public byte eventCount;
        public byte instantCadence;
        public short accumulatedPower;
        public short instantPower;
    }

    /**
     * Raw fields of the latest wheel torque page; wheelPeriod also feeds the shared timestamp
     * counter.
     */
    final class WheelTorqueState {
        public byte eventCount;
        public byte wheelTicks;
        public byte instantCadence;
        public short wheelPeriod;
        public short torque;
    }

    /**
     * Raw fields of the latest crank torque page; crankPeriod also feeds the shared timestamp
     * counter.
     */
    final class CrankTorqueState {
        public byte eventCount;
        public byte crankTicks;
        public byte instantCadence;
        public short crankPeriod;
        public short torque;
    }

    /**
     * Raw values at the last event, used to build the accumulated totals; unlike the prev history
     * they are never multiplied by timeScale.
     */
    final class TorqueTrack {
        public short period;
        public short torque;
        public byte ticks;
    }

    /**
     * Running int totals of wrapped deltas; createSensorData and createRawData divide the torque
     * total by 32.
     */
    final class AccumulatedTorque {
        public int period;
        public int torque;
        public int ticks;
    }

    /**
     * Torque is a float sum of per-event average torque; ticks is an int sum of events.
     */
    final class CtfAccumulator {
        float torque;
        public int ticks;
    }

    /**
     * Raw fields of the latest CTF page, decoded big-endian.
     */
    final class CtfState {
        public byte eventCount;
        public short slope;
        public short timestamp;
        public short torqueTickStamp;
    }

    final class CtfAverages {
        public int averageCadence;
        public int torqueFrequency;
        public int averageTorque;
        public int averagePower;
    }

    final class CrankAverages {
        public int averageCadence;
        public int angularVelocity;
        public int averageTorque;
        public int averagePower;
    }

    final class PowerOnlyAverages {
        public int averagePower;
    }

    /**
     * calculatedCrankTicks is a float so that fractional crank ticks from each page carry forward.
     */
    final class WheelAverages {
        public int averageSpeed;
        public int distance;
        public int angularVelocity;
        public int averageTorque;
        public int averagePower;
        public short wheelRpm;
        float calculatedCrankTicks;
    }

    /**
     * Written only by the extended-status sub-page and not read by the snapshots in this class.
     */
    final class ExtendedStatus {
        public byte enabledFlag;
        public byte pausedFlag;
        public short rawTiming;
        public short rawCount;
    }

    final class PowerValue {
        public short power;
    }

    final class CalibrationOffsetField {
        public short offset;
    }

    /**
     * Written only by the 0xAC sub-page, which always sets the status bytes to -1. It is the only
     * calibration part the listener and createRawData read.
     */
    final class CalibrationRecord {
        public byte flags;
        public byte statusA;
        public byte statusB;
        public byte statusC;
        public short value;
    }

    /**
     * Each sub-page writes its own part, so values from different sub-pages sit side by side
     * instead of overwriting one another.
     */
    final class CalibrationSet {
        public CalibrationRecord record;
        public PowerValue power;
        public CalibrationOffsetField offset;
        public ExtendedStatus extendedStatus;

        CalibrationSet() {
            record = new CalibrationRecord();
            power = new PowerValue();
            offset = new CalibrationOffsetField();
            extendedStatus = new ExtendedStatus();
        }
    }

    /**
     * Holds one calibration set, created with the decoder; reset does not replace it, so
     * calibration values survive a reset.
     */
    final class CalibrationGroup {
        public CalibrationSet set;

        CalibrationGroup() {
            set = new CalibrationSet();
        }
    }

}
