/*
 * Decodes the response to an init-data-transfer request and builds that request. The constructor
 * reads an encryption flag from byte 2 and a bootloader command version from byte 3. Each value is
 * paired with a flag that turns false when the response is too short to hold it. buildInitRequest
 * writes op code 3, the transfer size and the transfer type. When given a successful
 * ReadDeviceInfoPacket, it also appends eight identification bytes taken from it.
 */
package fcpr.packet;

import app.log.TagLogger;

import java.util.Arrays;

/**
 * FCPR Initialize Data Transfer Packet
 */
public class InitDataTransferPacket extends FcprPacket
{    
    private static final TagLogger logger = new TagLogger("FCPR_InitDataTansferPacket");
    private final boolean supportsEncryption;

    private final boolean supportsEncryptionKnown;

    private final byte bootloader_command_version;

    private final boolean bootloader_command_version_known;
    
    public InitDataTransferPacket(final byte[] payload){
        super(33, payload);
        // Unlike the other FCPR packets, these fields are decoded whatever the status is.
        if(payload.length > 2){
           
            // Any positive byte counts as supported; bytes are signed, so values 0x80 to 0xFF are
            // negative and read as not supported.
            supportsEncryption = (payload[2] > 0);
            supportsEncryptionKnown = true;
        } else {
            logger.error("construct failed to decode supportsEncryption");
            // When byte 2 is absent, encryption is assumed to be supported, and
            // isSupportsEncryptionKnown returns false so callers can tell this default from a
            // reported value.
            supportsEncryption = true;
            supportsEncryptionKnown = false;
            
        }
        if(payload.length > 3){
            bootloader_command_version = payload[3];
            bootloader_command_version_known = true;
        } else {
            logger.error("construct failed to decode bootloaderCommandVersion");
            bootloader_command_version = 0;
            bootloader_command_version_known = false;
        }
        
    }

    public static byte[] buildInitRequest(long transferSizeBytes, byte transferType, ReadDeviceInfoPacket deviceInfo){
         // Sized for the longest form; the copy at the end trims it to 6 or 14 bytes.
         byte[] request = new byte[20];
        
         request[0] = 3; // init data transfer op code
         // The size is written little-endian in four bytes: 70000 (0x00011170) becomes 0x70, 0x11,
         // 0x01, 0x00, and any bits above 32 are dropped.
         request[1] = (byte)transferSizeBytes;
         request[2] = (byte)(transferSizeBytes >> 8);
         request[3] = (byte)(transferSizeBytes >> 16);
         request[4] = (byte)(transferSizeBytes >> 24);
         
         request[5] = transferType;
         int len = 6;
         // Without successful device info, the request ends after the transfer type at 6 bytes;
         // with it, eight bytes follow in the same order ReadDeviceInfoPacket decodes them.
         if(deviceInfo != null && deviceInfo.isSuccess()){
             logger.info("sendInitTransferRequest add device info", deviceInfo); 
             request[6] = deviceInfo.getProductId(0);
             request[7] = deviceInfo.getProductId(1);
             request[8] = deviceInfo.getVendorId();
             request[9] = deviceInfo.getHardwareVersion();
             request[10] = deviceInfo.getModelNumber(0);
             request[11] = deviceInfo.getModelNumber(1);
             request[12] = deviceInfo.getDeviceCapability(0);
             request[13] = deviceInfo.getDeviceCapability(1);
             len = 14;
         }
         
         byte[] req = Arrays.copyOfRange(request, 0, len);
        return req;
    }
    
    /**
     * Bootloader command format version, read from byte 3 of the response.
     */
    public byte getBootloaderCommandVersion(){
        return bootloader_command_version;
    }
    
    /**
     * @return true if the bootloaderCommandVersion is reported 
     */
    public boolean isBootloaderCommandVersionKnown(){
        return bootloader_command_version_known;
    }
    /**
     * Assumed to be true when the response does not report it.
     */
    public boolean getSupportsEncryption(){
        return supportsEncryption;
    }
    
    /**
     * @return true if supportsEncryption is reported
     */
    public boolean isSupportsEncryptionKnown(){
        return supportsEncryptionKnown;
    }
    
    @Override
    public String toString()
    {
        return "FCPR_InitDataTansferPacket [supportsEncryption=" + supportsEncryption
                + ", supportsEncryptionKnown=" + supportsEncryptionKnown + ", bootloaderCommandVersionKnown=" + bootloader_command_version_known + ", bootloaderCommandVersion=" + bootloader_command_version 
                + ", getRspCode()=" + getStatus() + "]";
    }
}
