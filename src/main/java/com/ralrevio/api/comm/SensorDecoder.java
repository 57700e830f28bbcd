/*
 * Holds the state and decoding that sensor decoders share: channel settings, a data-valid flag and
 * the time of the last sensor event. processDataPage hands each page to decodeExtendedPage and
 * then to decodePage. The base decodePage parses common pages 0x50 to 0x52 into the product,
 * software and battery holders, which fillCommonData later copies out. Subclasses supply
 * extended-page decoding and the output objects, and they may replace decodePage and reset.
 */
package com.ralrevio.api.comm;

import com.dsi.ant.AntInterface;
import com.ralrevio.api.data.WFCommonData;
import com.ralrevio.api.data.WFSensorData;

abstract class SensorDecoder {

	/** A sensor counts as active while its last event is at most this old. */
	private static final long ACTIVE_TIMEOUT_MILLIS = 5000;
	
	protected AntInterface antInterface = null;
	protected byte channelNumber = 0x00;
	protected short sequenceNumber = 0;
	protected boolean dataValid = false;
	/**
	 * Set by subclasses when a new sensor event arrives; 0 after reset.
	 */
	protected long lastEventTime = 0;
	
	final void setAntInterface(AntInterface ai) {
		this.antInterface = ai;
	}

	final void setChannelNumber(byte channelNumber) {
		this.channelNumber = channelNumber;
	}

	final boolean isDataValid() {
		return dataValid;
	}

	final boolean isActive() {
		// After reset lastEventTime is 0, so the difference is the whole wall-clock time and the
		// sensor reads inactive until an event arrives; an event at 10,000 ms is still active at
		// 15,000 ms.
		return (System.currentTimeMillis() - lastEventTime) <= ACTIVE_TIMEOUT_MILLIS;
	}

	/**
	 * Decodes a data page: an extended page first, so calibration status pages reach
	 * decodeExtendedPage, then any page that it did not handle.
	 */
	final boolean processDataPage(byte[] data) {
		// The || stops at the first decoder that returns true, so a page is never decoded twice.
		return decodeExtendedPage(data) || decodePage(data);
	}

	/**
	 * No decoder handles channel events, so the channel handles them all.
	 */
	boolean processChannelEvent(byte[] data) {
		return false;
	}
	
	protected final void fillCommonData(WFCommonData data) {
		data.hardwareVersion = (short) (productInfo.hardwareVersion & 0x00ff); 
		data.manufacturerId = (short) (productInfo.manufacturerId & 0xffff); 
		data.modelNumber = (short) (productInfo.modelNumber & 0xffff); 
		data.softwareVersion = (short)(softwareInfo.softwareVersion & 0x00ff);
		data.serialNumber = softwareInfo.serialNumber;
		// Resolution bit 0 scales by 16 and bit 1 by 2; an operatingTime of 100 gives 1600 or 200.
		data.operatingTime = (batteryInfo.operatingTimeResolution == 0 ? 16 : 2) * batteryInfo.operatingTime;
		// Whole volts plus the fraction in 1/256 steps: whole 3 and fraction 128 give 3.5.
		data.batteryVoltage = (short)(batteryInfo.batteryVoltageWhole & 0x00ff) + ((short)(batteryInfo.batteryVoltageFraction & 0x00ff) / 256.0f);
		// The status field is 3 bits, so codes 0, 6 and 7 fall to not-available.
		switch (batteryInfo.batteryStatusCode) {
			case 1: data.batteryStatus = WFCommonData.BatteryStatus.WF_BATTERY_STATUS_NEW; break;
			case 2: data.batteryStatus = WFCommonData.BatteryStatus.WF_BATTERY_STATUS_GOOD; break;
			case 3: data.batteryStatus = WFCommonData.BatteryStatus.WF_BATTERY_STATUS_OK; break;
			case 4: data.batteryStatus = WFCommonData.BatteryStatus.WF_BATTERY_STATUS_LOW; break;
			case 5: data.batteryStatus = WFCommonData.BatteryStatus.WF_BATTERY_STATUS_CRITICAL; break;
			default: data.batteryStatus = WFCommonData.BatteryStatus.WF_BATTERY_STATUS_NOT_AVAILABLE;
		}
	}
	
	final class ProductInfo {
		public byte hardwareVersion;
		public short manufacturerId;
		public short modelNumber;
	}
	private ProductInfo productInfo = new ProductInfo(); 

	final class SoftwareInfo {
		public byte softwareVersion;
		public int serialNumber;
	}
	private SoftwareInfo softwareInfo = new SoftwareInfo();
	
	final class BatteryInfo {
		public int operatingTime;
		public byte batteryVoltageFraction;
		public byte batteryVoltageWhole;
		public byte batteryStatusCode;
		public byte operatingTimeResolution;
	}
	private BatteryInfo batteryInfo = new BatteryInfo();

	boolean decodePage(byte[] data) {
		boolean success  = false;
		if (data != null) {
			success = true;
			// The whole byte is compared, so a page number with its top bit set is negative,
			// matches no case and returns false.
			switch (data[3]) {
				// product information page
				case 0x50:
					productInfo.hardwareVersion = data[6]; 
					// Manufacturer and model are little-endian 16-bit values from bytes 7-8 and
					// 9-10.
					productInfo.manufacturerId = (short)(data[7] & 0x00ff); 
					productInfo.manufacturerId |= (short)((data[8] << 8) & 0xff00); 
					productInfo.modelNumber = (short)(data[9] & 0x00ff); 
					productInfo.modelNumber |= (short)((data[10] << 8) & 0xff00); 
					break;
				// software information page
				case 0x51:
					softwareInfo.softwareVersion = data[6]; 
					// The serial number is a little-endian 32-bit value from bytes 7 to 10.
					softwareInfo.serialNumber = data[7] & 0x000000ff;
					softwareInfo.serialNumber |= data[8] << 8 & 0x0000ff00;
					softwareInfo.serialNumber |= data[9] << 16 & 0x00ff0000;
					softwareInfo.serialNumber |= data[10] << 24 & 0xff000000;
					break;
				// battery status page
				case 0x52:
					batteryInfo.operatingTime = data[6] & 0x000000ff; 
					batteryInfo.operatingTime |= data[7] << 8 & 0x0000ff00; 
					batteryInfo.operatingTime |= data[8] << 16 & 0x00ff0000; 
					batteryInfo.batteryVoltageFraction = data[9];
					// Byte 10 packs whole volts in bits 0-3, the status code in bits 4-6 and the
					// time resolution in bit 7; 0xA3 gives 3 volts, status 2 and resolution 1.
					batteryInfo.batteryVoltageWhole = (byte)(data[10] & 0x0f);
					batteryInfo.batteryStatusCode = (byte)((data[10] >> 4) & 0x07);
					batteryInfo.operatingTimeResolution = (byte)((data[10] >> 7) & 0x01);
					break;
				default:
					success = false;
			}
		}
		return success;
	}

	enum PageState {
		STATE_INIT_PAGE,
		STATE_STD_PAGE,
		STATE_EXT_PAGE
	}

	void reset() {
		// Clears only the common-page data and the event time; the channel, the interface and
		// dataValid are kept.
		lastEventTime = 0;
		productInfo.hardwareVersion = 0;
		productInfo.manufacturerId = 0;
		productInfo.modelNumber = 0;
		softwareInfo.softwareVersion = 0;
		softwareInfo.serialNumber = 0;
		batteryInfo.operatingTime = 0;
		batteryInfo.batteryVoltageFraction = 0;
		batteryInfo.batteryVoltageWhole = 0;
		batteryInfo.batteryStatusCode = 0;
		batteryInfo.operatingTimeResolution = 0;
	}

	/** 
	 * Abstract Methods
	 */

	abstract boolean decodeExtendedPage(byte[] data);
	abstract WFSensorData createSensorData();
	abstract WFSensorData createRawData();


}
