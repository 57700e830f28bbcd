/*
 * Decodes pages from a bike cadence sensor into running totals and snapshots. decodePage reads
 * each page's 16-bit event time and crank revolution count and compares them with the previous
 * page to update the accumulator. Once the page number has been seen changing, it also stores the
 * operating time, serial and version fields. createSensorData and createRawData then build output
 * objects from this shared state. The constructor calls reset, which also builds the timer that
 * decodePage uses.
 */
package com.ralrevio.api.comm;

import com.ralrevio.api.data.WFBikeCadenceData;
import com.ralrevio.api.data.WFBikeCadenceRawData;
import com.ralrevio.api.data.WFSensorData;

/**
 * This class is used to decode a Cadence sensor.
 */
public final class BikeCadenceDecoder extends SensorDecoder {

	/**
	 * Crank page structure
	 */
	final class CrankPage {
		public short eventTime;
		public short revolutionCount;
	}
		
	final class OperatingTimeInfo {
		public int operatingTime;
	}
		
	final class SerialInfo {
		public byte manufacturerId;
		public int serialNumber;
	}
		
	final class VersionInfo {
		public byte hardwareVersion;
		public byte softwareVersion;
		public byte modelNumber;
	}
		
	final class Accumulator {
		public long accumulatedRevolutions;
		public float accumulatedTime; 	// TODO: Make double
		public byte instantCadence;
	}
		
	/**
	 * False until the first page after a reset; that page has no earlier reading to diff against,
	 * so it only zeroes the accumulator.
	 */
	private boolean initialized;

	private PageState pageState;

	private RolloverCounter timer;

	/**
	 * Page number of the previous page with its top bit cleared, used to detect when the sensor
	 * starts changing page numbers.
	 */
	private byte lastPageNumber;

	private CrankPage previousPage = new CrankPage();
	
	private CrankPage currentPage = new CrankPage();
	
	private OperatingTimeInfo operatingTimePage = new OperatingTimeInfo();
	
	private SerialInfo serialPage = new SerialInfo();
	
	private VersionInfo versionPage = new VersionInfo();
	
	private Accumulator accumulator = new Accumulator();
	
	BikeCadenceDecoder() {
		reset();
	}

	/**
	 * Reset this decoder's states and data.
	 */
	final void reset() {
		super.reset();
		initialized = false;
		pageState = PageState.STATE_INIT_PAGE;
		// page data
		currentPage.eventTime = 0;
		currentPage.revolutionCount = 0;
		previousPage = currentPage;
 		// page 01 - additional data
		operatingTimePage.operatingTime = 0;
 		// page 02 - additional data
		serialPage.manufacturerId = 0;
		serialPage.serialNumber = 0;
 		// page 03 - additional data
		versionPage.hardwareVersion = 0;
		versionPage.softwareVersion = 0;
		versionPage.modelNumber = 0;
		// decoder data
		accumulator.accumulatedRevolutions = 0;
		accumulator.accumulatedTime = 0;
		accumulator.instantCadence = 0;
		// init these things
		timer = new RolloverCounter();
		timer.resetTimestamp(0);
		timer.setWindowSeconds(64);
		timer.setTicksPerUnit(1024.0);
		lastPageNumber = 0;
	}

	/**
	 * Decode the page.
	 * @param data - bytes from the ANT.
	 * @return true if successful, otherwise false.
	 */
	final boolean decodePage(byte[] data) {
		// Null input returns false and leaves all state unchanged; any other array must hold at
		// least 11 bytes, as indexes up to 10 are read.
		boolean success = true;
		if (data != null) {
			byte pageNumber = data[3];
			// the additional page data is only decoded once the sensor has been seen toggling page numbers
			extendedPage: {
				switch (pageState) {
					// The first page after a reset only records its page number, so no extra data
					// is decoded from it.
					case STATE_INIT_PAGE:
						pageState = PageState.STATE_STD_PAGE;
						break extendedPage;
					case STATE_STD_PAGE:
						// The state moves to STATE_EXT_PAGE the first time the page number differs
						// from the last one, and it stays there until reset, so every later page
						// is decoded.
						if (lastPageNumber != (byte)(pageNumber & 0x7f)) {
							pageState = PageState.STATE_EXT_PAGE;
							break;
						}
						else
							break extendedPage;
					case STATE_EXT_PAGE:

						break;
				}
				switch ((byte)(pageNumber & 0x7f)) {
					case 1:
						// Bytes 4 to 6 form a little-endian 24-bit value that is then doubled;
						// bytes 0x10, 0x00, 0x00 give 16 and then 32.
						operatingTimePage.operatingTime = data[4] & 0x000000ff;
						operatingTimePage.operatingTime |= data[5] << 8 & 0x0000ff00;
						operatingTimePage.operatingTime |= data[6] << 16 & 0x00ff0000;
						operatingTimePage.operatingTime <<=  1;
						break;
					case 2:
						serialPage.manufacturerId = data[4];
						serialPage.serialNumber = data[5] << 16 & 0x00ff0000;
						serialPage.serialNumber |= data[6] << 24 & 0xff000000;
						break;
					case 3:
						versionPage.hardwareVersion = data[4];
						versionPage.softwareVersion = data[5];
						versionPage.modelNumber = data[6];
						break;
				}
			}
			lastPageNumber = (byte)(pageNumber & 0x7f);
			// page data
			previousPage = currentPage;
			currentPage = new CrankPage();
			// Event time and revolution count are little-endian 16-bit values from bytes 7-8 and
			// 9-10.
			currentPage.eventTime = (short)(data[7] & 0x00ff);
			currentPage.eventTime |= (short)((data[8] << 8) & 0xff00);
			currentPage.revolutionCount = (short)(data[9] & 0x00ff);
			currentPage.revolutionCount |= (short)((data[10] << 8) & 0xff00);
			timer.updateRaw16(currentPage.eventTime);
			if (initialized) {
				// A repeated event time means no new crank event. Skipping it avoids dividing by a
				// zero timeDelta at the cadence step, and it leaves lastEventTime unchanged so
				// isActive can lapse.
				if (currentPage.eventTime != previousPage.eventTime) {
					lastEventTime = System.currentTimeMillis();
					// Short subtraction handles 16-bit wrap; 65530 to 4 gives a delta of 10. The time
					// delta is masked unsigned, so a pause of more than 32 s stays positive.
					short revolutionDelta = (short)(currentPage.revolutionCount - previousPage.revolutionCount);
					int timeDelta = (currentPage.eventTime - previousPage.eventTime) & 0xFFFF;
					float timeDeltaSeconds = (timeDelta / 1024.0f);
					// Readings of 10 or more revolutions per second (600 rpm) are dropped without
					// touching the totals.
					if ((revolutionDelta / timeDeltaSeconds) < 10.0f) {
						accumulator.accumulatedRevolutions += revolutionDelta;
						accumulator.accumulatedTime += timeDelta;
						// Revolutions per minute from ticks: 1 revolution in 1024 ticks gives
						// 1*60*1024/1024 = 60. The byte is read back unsigned by createSensorData,
						// so values up to 255 come out as stored.
						accumulator.instantCadence = (byte)((revolutionDelta * 60 * 1024) / timeDelta);
					}
				}
			}
			else {
				accumulator.accumulatedRevolutions = 0;
				accumulator.accumulatedTime = 0;
				accumulator.instantCadence = 0;
				initialized = true;
			}
			// Set for every decoded page, including the first one after a reset.
			dataValid = true;
		}
		else {
			success = false;
		}
		return(success);
	}

	/**
	 * Always false, so processDataPage always passes pages on to decodePage.
	 */
	final boolean decodeExtendedPage(byte[] data) {
		// No extended pages avaliable for this device
		return false;
	}

	final WFSensorData createSensorData() {
		// Clearing the flag makes isDataValid report only pages decoded since the last snapshot.
		dataValid = false;
		WFBikeCadenceData data = new WFBikeCadenceData(lastEventTime);
		data.accumCrankRevolutions = accumulator.accumulatedRevolutions;
		// accumulatedTime is summed in 1/1024 s ticks and converted to seconds here.
		data.accumCadenceTime = accumulator.accumulatedTime / 1024.0f;
		data.instantCrankRPM = (short)(accumulator.instantCadence & 0x00ff);
		data.timestamp = timer.getTimestamp();
		data.timestampOverflow = timer.isOverflow();
		return(data);
	}
	
	final WFSensorData createRawData() {
		WFBikeCadenceRawData data = new WFBikeCadenceRawData(lastEventTime);
		// Raw values come from the latest page, masked so the 16-bit fields read as unsigned.
		data.lastCadenceTime = currentPage.eventTime & 0xffff;
		data.totalCrankRevolutions = currentPage.revolutionCount & 0xffff;
		data.commonData.operatingTime = operatingTimePage.operatingTime;
		data.commonData.manufacturerId = (short)(serialPage.manufacturerId & 0x00ff);
		data.commonData.serialNumber = serialPage.serialNumber;
		data.commonData.hardwareVersion = (short)(versionPage.hardwareVersion & 0x00ff);
		data.commonData.softwareVersion = (short)(versionPage.softwareVersion & 0x00ff);
		data.commonData.modelNumber = (short)(versionPage.modelNumber & 0x00ff);
		return data;
	}

}
