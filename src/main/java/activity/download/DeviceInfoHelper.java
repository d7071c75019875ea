/*
 * Collects a connected device's identity fields (name, manufacturer, model, serial, firmware,
 * hardware and software revisions, system id) from incoming packets. It writes each field to a
 * preferences store named after the BLE address and reports it to listeners through MainHandler.
 * onConnected queues reads of the hardware revision and serial number through the optional
 * BtleDevice, and onPacket turns each recognised packet type into a stored field. The serial
 * number is held back: serial and hardware revision packets are kept in a lock-guarded InfoState,
 * and each arrival retries saveSerialNumberIfReady, which stores the serial only once
 * buildSerialNumber can apply its product-type prefix rules. readInfo later returns the stored
 * strings by field name.
 */
package activity.download;

import android.content.Context;

import app.bike.BikeModel;
import app.capability.InfoReader;
import app.capability.SensorMessages;
import app.deviceinfo.FirmwareRevisionPacket;
import app.deviceinfo.HardwareRevisionPacket;
import app.deviceinfo.ManufacturerNamePacket;
import app.deviceinfo.ModelNumberPacket;
import app.deviceinfo.SerialNumberPacket;
import app.deviceinfo.SoftwareRevisionPacket;
import app.deviceinfo.SystemIdPacket;
import app.log.LogHelper;
import general.DeviceNamePacket;
import app.manufacturer.ManufacturerIdentificationPacket;
import app.util.HexUtils;
import app.util.Locales;
import ble.gatt.BtleDevice;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;
import fcpr.packet.ReadIdInfoPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class DeviceInfoHelper extends CharacteristicHelper implements InfoReader {

    // helper state

    private static class InfoState { // @GuardedBy("state")

        /**
         * Latest serial number packet; null until the first type 45 packet, and
         * saveSerialNumberIfReady returns early while it is null.
         */
        SerialNumberPacket serialPacket;

        /**
         * Latest hardware revision packet; while it is null, product types 1, 7, 8 and 16 cannot
         * yet produce a serial number.
         */
        HardwareRevisionPacket hardwarePacket;

        public InfoState() {
        }

    }

    // data
    private final String tag;

    /**
     * Copy-on-write set, so the iterator taken in a posted dispatch works on a snapshot even if
     * clearListeners empties the set meanwhile.
     */
    private final CopyOnWriteArraySet listeners;

    /**
     * Single lock for both packet fields: onPacket writes under it and saveSerialNumberIfReady
     * reads both under it, so it sees a consistent pair.
     */
    private final InfoState state;

    /**
     * Device used to queue characteristic reads; null when built with the three-argument
     * constructor, which makes every hasCharacteristic call return false without reading.
     */
    private final BtleDevice productInfo;

    /**
     * Keys are InfoField enum names, so readInfo and storeDeviceInfo agree on where each field
     * lives.
     */
    private final Prefs store;

    // CONSTRUCTOR

    public DeviceInfoHelper(Context context, String btleAddress, HelperHost host) {
        // Passes no BtleDevice, so this instance only records values that arrive as packets and
        // its onConnected reads do nothing.
        this(context, btleAddress, host, null);
    }

    public DeviceInfoHelper(Context context, String btleAddress, HelperHost host,
                            BtleDevice productInfo) {
        super(host);
        listeners = new CopyOnWriteArraySet();
        state = new InfoState();
        // The store name and the log tag are built from the same string; address "AA:BB" gives
        // "DeviceInfo_Helper-AA:BB" for both, so each address has its own store.
        store = new Prefs(context, (new StringBuilder("DeviceInfo_Helper-")).append(btleAddress)
                .toString());

        this.productInfo = productInfo;

        tag = (new StringBuilder("DeviceInfo_Helper-")).append(btleAddress).toString();

    }

    // Data processing

    private void saveSerialNumberIfReady() {
        // only save serial number when we have received a SerialNumber AND HardwareRevision (if
        // applicable)
        SerialNumberPacket serialPacket;
        HardwareRevisionPacket hardwarePacket;
        // Both packets are copied out under the lock and the serial is built outside it, so the
        // host lookup and the store write never run while state is held.
        synchronized (state) {
            // Nothing to store without a serial; a hardware revision that arrives first is kept,
            // and this method runs again when the serial packet comes.
            if (state.serialPacket == null)
                return;
            serialPacket = state.serialPacket;
            hardwarePacket = state.hardwarePacket; // may be null
        }
        // The host's bike model selects the product type and hence which prefix rule
        // buildSerialNumber applies.
        BikeModel bikeModel = getHost().getQuality();
        // Could be null if HardwareRevisionPacket information not ready
        String serialNumber = buildSerialNumber(bikeModel, serialPacket, hardwarePacket);
        // A null result means a needed hardware revision has not been received; the packets stay
        // in state and the next type 38 packet retries.
        if (serialNumber == null) {
            return;
        } else {
            LogHelper.verbose5(tag, "checkSaveSerialNumber", bikeModel, serialPacket, hardwarePacket,
                    serialNumber);
            InfoField infoField = app.capability.InfoReader.InfoField.SERIAL_NUMBER;
            // Each qualifying serial or hardware revision packet stores and notifies again, so a
            // repeated packet rewrites the same value.
            storeDeviceInfo(infoField, serialNumber);
            return;
        }
    }

    // Helper code

    // GATT characteristic UUIDs of the device information fields
    private static int getCharacteristicId(InfoReader.InfoField field) {

        switch (field) {
            case DEVICE_NAME:
                return 0x2A00;
            case MANUFACTURER_NAME:
                return 0x2A29;
            case MODEL_NUMBER:
                return 0x2A24;
            case SERIAL_NUMBER:
                return 0x2A25;
            case FIRMWARE_REVISION:
                return 0x2A26;
            case HARDWARE_REVISION:
                return 0x2A27;
            case SOFTWARE_REVISION:
                return 0x2A28;
            // SYSTEM_ID maps to 0, which hasCharacteristic treats as nothing to read and returns
            // false.
            case SYSTEM_ID:
                return 0;
            default:
                // A field without a case reports an assertion failure and falls back to the same
                // 0.
                LogHelper.assertFailed(field);
                return 0;
        }
    }

    /**
     * Builds the serial number to store, prefixing the product type where required.
     * Returns null while a needed hardware revision has not been received yet.
     */
    private static String buildSerialNumber(BikeModel bikeModel, SerialNumberPacket serialPacket,
                                            HardwareRevisionPacket hardwarePacket) {
        // A null product type means no prefix rule applies and the raw serial is returned; this
        // check must come before the switch, which would throw NullPointerException when unboxing
        // null.
        Integer productType = CruxWahooProductTypeDevice.fromProductType(bikeModel);

        if (productType == null) {
            return serialPacket.getSerialNumber();
        }

        // Special cases
        switch (productType) {
            // Types 7 and 8 need the hardware revision: below 21 keeps the raw serial, otherwise
            // "0" plus the type is prepended, so type 8 with serial "12345" gives "0812345".
            case 7:
            case 8:
                if (hardwarePacket == null) {
                    return null;
                }

                String hardwareRevision = hardwarePacket.getRevision();
                // If parseInt returns its -1 default, the revision counts as old and the serial
                // stays unprefixed.
                boolean hardwareRevisionIsOld = HexUtils.parseInt(hardwareRevision, -1) < 21;
                if (hardwareRevisionIsOld) {
                    return serialPacket.getSerialNumber();
                } else {
                    return "0" + productType + serialPacket.getSerialNumber();
                }
            case 1:
            case 16:
                // The hardware revision decides whether the serial number gets a prefix
                if (hardwarePacket == null)
                    return null;

                String hardwarePacketRevision = hardwarePacket.getRevision();
                boolean hardwareRevisionIsDxOr1234;
                // Matching is exact and case-sensitive, so "dx" or "01" are not in the list and
                // lead to a prefixed serial.
                if (hardwarePacketRevision.equals("DX") || hardwarePacketRevision.equals("1")
                        || hardwarePacketRevision.equals("2") || hardwarePacketRevision.equals("3")
                        || hardwarePacketRevision.equals("4")) {
                    hardwareRevisionIsDxOr1234 = true;
                } else {
                    hardwareRevisionIsDxOr1234 = false;
                }
                if (!hardwareRevisionIsDxOr1234) {
                    // Prefix the serial number with the product type ("0" first for type 1)
                    String serialNumber = serialPacket.getSerialNumber();
                    String productTypePrefix;
                    // Type 1 gets a leading zero to make two digits ("01"), while type 16 already
                    // has two; serial "777" becomes "01777" or "16777".
                    if (productType == 1) {
                        productTypePrefix = "0" + productType;
                    } else {
                        productTypePrefix = "" + productType;
                    }
                    return productTypePrefix + serialNumber;
                }

                return serialPacket.getSerialNumber();
            default:
                // Other types below 32 have no prefix rule and use the raw serial.
                if (productType < 32) {
                    return serialPacket.getSerialNumber();
                }

                // Prepend the product type prefix, unless a longer serial number already
                // starts with it.
                String serialNumber = serialPacket.getSerialNumber();

                // Serials of nine characters or fewer are always prefixed; type 40 and "123456789"
                // give "40123456789".
                if (serialNumber.length() <= 9) {
                    return productType + serialNumber;
                }

                // A longer serial that already begins with the type's digits is taken as prefixed,
                // so type 40 with "4012345678" stays unchanged, while "1234567890" becomes
                // "401234567890".
                if (serialNumber.startsWith(productType.toString())) {
                    return serialNumber;
                }

                return productType + serialNumber;
        }
    }

    private void storeDeviceInfo(InfoReader.InfoField infoFieldValue, String value) {
        // A null field or value is dropped silently: nothing is written and no listener is told.
        if (infoFieldValue == null || value == null)
            return;
        // save to persistent store
        String key = infoFieldValue.name();
        store.putString(key, value);
        // notify listeners
        notifyDeviceInfo(infoFieldValue, value);
    }

    private void notifyDeviceInfo(final InfoReader.InfoField infoFieldValue, final String value) {
        LogHelper.verbose3(tag, "notifyDeviceInfoData", infoFieldValue, value);
        // With no listeners nothing is posted to the main thread, though the value has already
        // been stored and logged.
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                // A registered listener makes this dispatch throw
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // The DeviceInfo capability is registered on each connection, before any value has
        // arrived.
        registerCapability(SensorMessages.MessageType.DeviceInfo);

        // Request the hardware revision and the serial number
        hasCharacteristic(InfoField.HARDWARE_REVISION);
        hasCharacteristic(InfoField.SERIAL_NUMBER);

    }

    @Override
    public void onPacket(Packet packet) {

        // Each known packet type is cast to its matching packet class and stored under one
        // InfoField; types not listed are ignored.
        switch (packet.getType()) {
            case 45:
                SerialNumberPacket serialNumberPacket = (SerialNumberPacket) packet;

                synchronized (state) {
                    // Only the newest serial packet is kept; a later one replaces it before the
                    // retry below.
                    state.serialPacket = serialNumberPacket;

                }
                saveSerialNumberIfReady();
                break;

            case 46:
                SoftwareRevisionPacket softnareRevisionPacket = (SoftwareRevisionPacket) packet;
                InfoField infofieldValue = InfoField.SOFTWARE_REVISION;
                String softwareRevisionString = softnareRevisionPacket.getSoftwareRevision();
                storeDeviceInfo(infofieldValue, softwareRevisionString);
                break;

            case 47:
                SystemIdPacket systemIDPacket = (SystemIdPacket) packet;
                InfoField infoFieldValue2 = InfoField.SYSTEM_ID;
                String systemID = new String(systemIDPacket.getSystemId());
                storeDeviceInfo(infoFieldValue2, systemID);
                break;
            case 43:
                ModelNumberPacket modelNumberPacket = (ModelNumberPacket) packet;
                InfoField modelNumberInfoField = InfoField.MODEL_NUMBER;
                String modelNumber = modelNumberPacket.getModelNumber();
                storeDeviceInfo(modelNumberInfoField, modelNumber);
                break;
            case 42:
                ManufacturerNamePacket manufacturerNamePacket = (ManufacturerNamePacket) packet;
                InfoField manufacturerNamePInfoField = InfoField.MANUFACTURER_NAME;
                String manufacturerName = manufacturerNamePacket.getManufacturerName();
                storeDeviceInfo(manufacturerNamePInfoField, manufacturerName);
                break;
            case 38:
                HardwareRevisionPacket hardwareRevisionPacket = (HardwareRevisionPacket) packet;
                InfoField hardwareRevisionInfoField = InfoField.HARDWARE_REVISION;
                String revision = hardwareRevisionPacket.getRevision();
                // The revision is stored on its own right away, then kept in state so a waiting
                // serial number can now be built.
                storeDeviceInfo(hardwareRevisionInfoField, revision);
                synchronized (state) {
                    state.hardwarePacket = hardwareRevisionPacket;
                }
                saveSerialNumberIfReady();
                break;
            case 37:
                FirmwareRevisionPacket firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
                InfoField firmwareRevisionInfoField = InfoField.FIRMWARE_REVISION;
                String name = firmwareRevisionPacket.getName();
                storeDeviceInfo(firmwareRevisionInfoField, name);
                break;

            // Yields a serial only when the host reports WAHOO_ELEMNT_MINI; this path bypasses
            // buildSerialNumber and InfoState and stores directly.
            case 308:
                BikeModel bikeModel = getHost().getQuality();
                if (bikeModel == BikeModel.WAHOO_ELEMNT_MINI) {
                    ReadIdInfoPacket readIdPacket = (ReadIdInfoPacket) packet;
                    Long serial = readIdPacket.getSerial();
                    if (serial != null) {
                        Integer panelId = readIdPacket.getPanelId();
                        String serialNumber;
                        if (panelId != null) {
                            // The serial is split at five decimal digits and the panel id is
                            // inserted between the parts: serial 1234567 with panel 5 gives month
                            // 12, seq 34567 and "30120534567".
                            long month = serial / 100000;
                            long seq = serial - (month * 100000);
                            serialNumber = String.format(Locales.DEFAULT, "30%d%02d%d", month,
                                    panelId, seq);
                        } else {
                            // Without a panel id the serial is only prefixed with "30"; 1234567
                            // gives "301234567".
                            serialNumber = "30" + serial;
                        }
                        storeDeviceInfo(InfoField.SERIAL_NUMBER, serialNumber);
                    }
                }
                break;

            case 234:
                ManufacturerIdentificationPacket productInfoPacket = (ManufacturerIdentificationPacket) packet;
                storeDeviceInfo(InfoField.MODEL_NUMBER, "" + productInfoPacket.getModelNumber());
                // The hardware revision stored here does not set state.hardwarePacket, so it never
                // unblocks a pending serial number.
                storeDeviceInfo(InfoField.HARDWARE_REVISION, "" + productInfoPacket.getHardwareRevision());
                storeDeviceInfo(InfoField.MANUFACTURER_NAME, productInfoPacket.getManufacturer().getLabel());
                break;

            case 5:
                DeviceNamePacket deviceNamePacket = (DeviceNamePacket) packet;
                storeDeviceInfo(InfoField.DEVICE_NAME, deviceNamePacket.getDeviceName());
                break;

        }

    }

    public boolean hasCharacteristic(InfoReader.InfoField field) {
        // Returns false without a BtleDevice or a UUID; otherwise the result is queueRead's
        // success flag, not the value read.
        if (productInfo == null)
            return false;
        int charId = getCharacteristicId(field);
        if (charId == 0) {
            return false;
        }
        return productInfo.queueRead(charId).isSuccess();

    }

    @Override
    public String readInfo(InfoReader.InfoField field) {
        String key = field.name();
        // Returns the value last stored under the field's enum name, whichever packet type
        // supplied it.
        return store.getString(key);

    }

    @Override
    protected void clearListeners() {
        listeners.clear();

    }

    // object

    @Override
    public String toString() {
        return "DeviceInfo_Helper []";
    }

}
