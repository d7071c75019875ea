package fcpr.packet;

import java.util.Arrays;

/**
 * FCPR ReadDeviceInfo Packet
 */
public class ReadDeviceInfoPacket extends FcprPacket
{
	// [0-1] 2 octet Product ID
	private final byte[] productId = new byte[2];

	// [2] 1 octet Vendor ID
	private final byte vendorId;

	// [3] 1 octet HW Version
	private final byte hardwareVersion;

	// [4-5] 2 octet Model Number
	private final byte[] modelNumber = new byte[2];

	// [6-7] 2 octet Device Capabilities
	private final byte[] deviceCapabilities = new byte[2];
	
	// [8-11] 4 octets Bootloader Version
	private final byte[] bootloaderVersion = new byte[4];

	// [12] 1 octet blue platform
	private final byte bluePlatform;
	
	/**
	 * Fields start at byte 2, after the opcode and result code, so each offset in the field
	 * comments above is shifted by two. A successful response needs at least 14 bytes; otherwise
	 * every field is zero, bluePlatform included.
	 */
	public ReadDeviceInfoPacket(final byte[] payload)
	{
		super(34, payload);
		if (isSuccess() && payload.length > 13) {
			productId[0] = payload[2];
			productId[1] = payload[3];
			vendorId = payload[4];
			hardwareVersion = payload[5];
			modelNumber[0] = payload[6];
			modelNumber[1] = payload[7];
			deviceCapabilities[0] = payload[8];
			deviceCapabilities[1] = payload[9];
			bootloaderVersion[0] = payload[10];
			bootloaderVersion[1] = payload[11];
			bootloaderVersion[2] = payload[12];
			bootloaderVersion[3] = payload[13];
			// Byte 14 is optional and is read only when present.
			if (payload.length > 14) {
			    bluePlatform = payload[14];
			} else {
			    // default when the response omits the platform byte
			    bluePlatform = 2;
			}
		} else {
		    productId[0] = 0;
		    productId[1] = 0;
		    vendorId = 0;
		    hardwareVersion = 0;
		    modelNumber[0] = 0;
		    modelNumber[1] = 0;
		    deviceCapabilities[0] = 0;
		    deviceCapabilities[1] = 0;
		    bootloaderVersion[0] = 0;
		    bootloaderVersion[1] = 0;
		    bootloaderVersion[2] = 0;
		    bootloaderVersion[3] = 0;
		    bluePlatform = 0;
		}
	}

	
	/**
	 * The request is opcode 32 followed by two fixed bytes.
	 */
	public static byte[] getRequestBytes() {
		return new byte[] {32, (byte) 0xEE, (byte) 0xFC};
	}
		
	/**
	 * This is used identify this device to the bootloader 
	 */
	public byte getDeviceCapability(int x)
	{
		// x must be 0 or 1; any other index throws ArrayIndexOutOfBoundsException. These bytes are
		// copied into the init transfer request.
		return deviceCapabilities[x];
	}

	/**
	 * This is used identify this device to the bootloader 
	 */
	public byte getHardwareVersion()
	{
		return hardwareVersion;
	}

	/**
	 * This is used identify this device to the bootloader 
	 */
	public byte getModelNumber(int x)
	{
		// Valid indexes are 0 and 1 only; the array has two entries.
		return modelNumber[x];
	}

	/**
	 * This is used identify this device to the bootloader 
	 */
	public byte getProductId(int x)
	{
		// Only index 0 or 1 is valid; the init transfer request reads both.
		return productId[x];
	}

	/**
	 * This is used identify this device to the bootloader 
	 */
	public byte getVendorId()
	{
		return vendorId;
	}	

	public byte getBluePlatform()
	{
		return bluePlatform;
	}	

	@Override
	public String toString()
	{
		return "FCPR_ReadDeviceInfoPacket " +
		    "[productId=" + Arrays.toString(productId) + 
		    ", vendorId=" + vendorId +
			", hardwareVersion=" + hardwareVersion +
			", modelNumber=" + Arrays.toString(modelNumber) +
			", deviceCapabilities=" + Arrays.toString(deviceCapabilities) +
			", bootloaderVersion=" + Arrays.toString(bootloaderVersion) +
			", bluePlatform=" + bluePlatform +
			", successfull()=" + isSuccess() + "]";
	}
}
