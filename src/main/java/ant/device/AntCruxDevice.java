/*
 * Connects one ANT channel to a CruxSensor. The anonymous AntChannelDevice receives raw,
 * device-specific and common pages; it passes device-specific and common pages to the sensor with
 * a timestamp and can also log them or re-dispatch them as RawAntPacket. The sensor talks back
 * through cruxParent, which forwards its events to helpers, sends acknowledged data on the channel
 * and dispatches its packets. A manufacturer learned from packet type 234 is saved in Prefs for
 * each device type and number and reloaded at construction. It decides whether raw and
 * device-specific pages are also decoded as PpmMessage and whether a PioneerPedalMonitor is
 * registered; manufacturerHolder's lock guards it across channel callbacks and dispatch.
 */
package ant.device;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.track.CruxTrackCfg;

import activity.download.CharacteristicHelper;
import activity.download.WriteCommandFeature;
import ant.plugin.AntChannelDevice;
import ant.service.ChannelRequest;
import app.bike.AntConnectionParams;
import app.bike.AntSensorType;
import app.config.ConfigFiles;
import app.crux.helpers.CruxBikeRadarHelper;
import app.crux.helpers.CruxCapabilityHelper;
import app.crux.helpers.CruxHelperBase;
import app.crux.helpers.CruxLevHelper;
import app.crux.helpers.CruxManualZeroCalibrationHelper;
import app.device.core.AbstractDevice;
import app.link.ConnectionState;
import app.log.FormatUtils;
import app.log.LogHelper;
import app.time.TimeUtils;
import ble.GattCharacteristicTypes;
import helpers.device.DeviceHelper;
import app.manufacturer.ManufacturerIdentificationPacket;
import packets.raw.RawAntPacket;
import pedal.PioneerPedalMonitor;
import ppm.PpmMessage;
import ppm.PpmMessages;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ANT device whose data is handled by a CruxSensor.
 */
public class AntCruxDevice extends AntPluginDevice {

    /**
     * Checked once before and once inside the manufacturerHolder lock in
     * registerPioneerHelperIfNeeded; while it is false, no PioneerPedalMonitor is ever registered.
     */
    private static boolean pioneerRegistrationEnabled;
    /**
     * Built from the leftOrRight argument, for example "ANTDeviceCrux:" followed by it; it serves
     * as the log tag, getName result and the channel handler's toString.
     */
    private final String deviceTag;
    private final CruxSensor cruxSensor;
    private final AntChannelDevice pccHandler;
    /**
     * Both flags are read once from ConfigFiles in the constructor: logPackets gates verbose
     * logging of received pages, and enableRawAnt gates the extra RawAntPacket dispatch.
     */
    private final boolean logPackets;
    private final boolean enableRawAnt;

    /**
     * Mutable box whose instance is also the lock for every read and write of the manufacturer;
     * null means no usable manufacturer is known, and a stored Manufacturer.INVALID is also kept
     * as null.
     */
    private static class ManufacturerHolder {
        Manufacturer manufacturer;
    }

    private final ManufacturerHolder manufacturerHolder = new ManufacturerHolder();

    public AntCruxDevice(Context context, AntConnectionParams antDevice, CruxTrackCfg cruxTrackCfg, int seqNum, String leftOrRight, boolean loadPrefs, AbstractDevice.DeviceListener deviceListener) {
        super(context, antDevice, deviceListener, loadPrefs);

        deviceTag = "ANTDeviceCrux:" + leftOrRight;

        // The same request later supplies the channel number handed to CruxSensor.
        final ChannelRequest channelRequest = ChannelRequest.fromParams(antDevice);

        pccHandler = new AntChannelDevice(deviceStateReceiver, channelRequest, leftOrRight) {


            @Override
            protected String getLogTag() {
                return deviceTag;
            }

            @Override
            protected Handler getHandler() {
                return AntCruxDevice.this.getHandler();
            }

            // Raw pages are logged and checked for PpmMessage data, but unlike device-specific and
            // common pages they are never given to cruxSensor.
            @Override
            protected void onRawMessage(byte[] payload) {
                // Page 0xFA is not logged
                if (logPackets && payload[0] != -6) {
                    LogHelper.verbose2(deviceTag, "<< PCC onANTDataPageManufacturerSpecific", FormatUtils.toHexString(payload));
                }

                // Decoding happens only when the known manufacturer is Manufacturer.PIONEER;
                // otherwise this call does nothing.
                handlePioneerData(payload);

                if (enableRawAnt) {
                    dispatchPacket(new RawAntPacket(getAntDevice(), payload));
                }
            }

            @Override
            protected void onDeviceSpecificPage(byte[] payload) {
                // One timestamp is taken per page, so the log line and the sensor see the same
                // time.
                long nowMs = TimeUtils.nowMs();

                if (logPackets) {
                    LogHelper.verbose3(deviceTag, "<< PCC onANTDataPageDeviceSpecific", nowMs, FormatUtils.toHexString(payload));
                }

                cruxSensor.addPacketAnt(nowMs, payload);

                handlePioneerData(payload);

                if (enableRawAnt) {
                    dispatchPacket(new RawAntPacket(getAntDevice(), payload));
                }
            }

            @Override
            protected void onCommonDataPage(AntPlusCommonPcc.CommonDataPage page, byte[] payload) {
                // The base handling runs before this page is logged and passed to the sensor.
                super.onCommonDataPage(page, payload);

                long nowMs = TimeUtils.nowMs();

                if (logPackets) {
                    LogHelper.verbose3(deviceTag, "<< PCC onAntReceiveCommonDataMessage", nowMs, FormatUtils.toHexString(payload));
                }

                cruxSensor.addPacketAnt(nowMs, payload);

                if (enableRawAnt) {
                    dispatchPacket(new RawAntPacket(getAntDevice(), payload));
                }
            }

            @Override
            public String toString() {
                return deviceTag;
            }
        };

        final int antChannelNum = channelRequest.getChannelNumber();
        // cruxParent has a field initializer, and field initializers run right after the super
        // call, before this constructor body, so it is already set when passed here.
        cruxSensor = new CruxSensor("STUB", antChannelNum, cruxTrackCfg, seqNum, cruxParent);

        logPackets = ConfigFiles.getBoolean("cfg_ANTDeviceCrux_LogPackets");
        enableRawAnt = ConfigFiles.getBoolean("cfg_ANTDeviceCrux_EnableRawAnt");

        final Prefs prefs = createManufacturerStore(getContext());
        final String key = buildManufacturerKey(antDevice);
        final Manufacturer defaultValue = Manufacturer.INVALID;
        // A missing entry returns the code of Manufacturer.INVALID as the default, which the next
        // check turns into null.
        final int manufacturerCode = prefs.getInt(key, defaultValue.getCode());

        Manufacturer manufacturer = Manufacturer.fromCode(manufacturerCode);

        if (manufacturer == defaultValue) {
            manufacturer = null; // No default
        }

        manufacturerHolder.manufacturer = manufacturer;

        LogHelper.verbose2(deviceTag, "ANTDeviceCrux manufacturer", manufacturer);

        // For the two Pioneer sensor types, a 10000 ms interrupt is registered at construction;
        // its toString labels it, for example InitialConnectionBlock-ANT_PIONEER_PM_L.
        final AntSensorType sensorType = antDevice.getAntSensorType();
        switch (sensorType) {
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                registerInterrupt(new Object() {
                    @Override
                    public String toString() {
                        return "InitialConnectionBlock-" + sensorType;
                    }
                }, 10000L);
                break;
            default:
                break;
        }
    }

    /**
     * Runs under the holder lock so the manufacturer cannot change in the middle of a decode. The
     * decoder from decoderCache is refilled with each payload, and pages that PpmMessages.decode
     * returns as null are dropped.
     */
    private void handlePioneerData(byte[] payload) {
        synchronized (manufacturerHolder) {
            final Manufacturer manufacturer = manufacturerHolder.manufacturer;
            if (manufacturer == null || manufacturer != Manufacturer.PIONEER) {
                // Wrong manufacturer
            } else {
                final Decoder decoder = (Decoder) decoderCache.get();

                decoder.setData(payload);

                PpmMessage pioneerPage = PpmMessages.decode(decoder);

                if (pioneerPage != null) {
                    dispatchPacket(pioneerPage);
                }
            }
        }
    }

    /**
     * Registers at most one PioneerPedalMonitor. It skips if one already exists, and otherwise
     * registers when the sensor type is a Pioneer meter or the learned manufacturer is PIONEER. It
     * is called from dispatchPacket with the holder lock held, and from connect.
     */
    private void registerPioneerHelperIfNeeded() {
        // This check without the lock skips locking when registration is off; the repeat inside
        // the lock makes the decision while the lock is held.
        if (!pioneerRegistrationEnabled) {
            return;
        }
        synchronized (manufacturerHolder) {
            if (!pioneerRegistrationEnabled) {
                return;
            }
            // A non-null helper means a monitor is already registered, so repeated calls from
            // connect and from packet 234 still leave only one.
            if (getHelper(PioneerPedalMonitor.class) != null) {
                return;
            }

            final AntSensorType sensorType = getAntDevice().getAntSensorType();

            boolean isPioneerManufacturer = false;
            if (manufacturerHolder.manufacturer != null
                    && manufacturerHolder.manufacturer == Manufacturer.PIONEER) {
                isPioneerManufacturer = true;
            }

            boolean isPioneerSensorType = false;
            if (sensorType == AntSensorType.ANT_PIONEER_PM_L
                    || sensorType == AntSensorType.ANT_PIONEER_PM_R) {
                isPioneerSensorType = true;
            }

            // Either condition is enough, so a PIONEER manufacturer learned later can add the
            // monitor even when the sensor type is not a Pioneer type.
            if (isPioneerSensorType || isPioneerManufacturer) {
                LogHelper.verbose2(deviceTag, "checkRegisterPioneerPedalMonitorHelper isPioneerManufacturer=" + isPioneerManufacturer, "isPioneerSensorType=" + isPioneerSensorType);
                final PioneerPedalMonitor helper = new PioneerPedalMonitor(sensorType, getDataHelper());
                registerHelper(helper);
                return;
            }
        }
    }

    /**
     * The two numbers are joined without a separator; for example, device type id 11 and device
     * number 1234 give "Manufacturer-111234".
     */
    private static String buildManufacturerKey(AntConnectionParams sensor) {
        return "Manufacturer-" + sensor.getDeviceTypeId() + sensor.getDeviceNumber();
    }

    /**
     * Every device uses the same named Prefs store, and entries are told apart only by their key.
     */
    private static Prefs createManufacturerStore(Context context) {
        return new Prefs(context, "ANTDeviceCrux-Manufacturer");
    }

    private final CruxSensor.Parent cruxParent = new CruxSensor.Parent() {

        // Gives each acknowledged send its own request tag, TAG:0, TAG:1 and so on; the atomic
        // counter keeps tags distinct across threads.
        private final AtomicInteger cnt = new AtomicInteger();

        @Override
        public void onCruxEvent(int cruxTrackEventId, int extra, Object object) {
            dispatchCruxEvent(cruxTrackEventId, extra, object);
        }

        @Override
        public void onSendAntAckData(byte[] data) {
            String requestTag = "TAG:" + cnt.getAndIncrement();
            sendAckData(requestTag, data);
        }

        @Override
        public void onPacket(Packet packet) {
            dispatchPacket(packet);
        }

        // This device only has an ANT channel, so BLE read and write requests from the sensor are
        // logged as errors and reported as not sent by returning false.
        @Override
        public boolean onSendBtleReadData(int profileId) {
            LogHelper.error2(deviceTag, "onSendBtleReadData unexpected", GattCharacteristicTypes.getCharacteristicName(profileId));
            return false;
        }

        @Override
        public boolean onSendBtleWriteData(int profileId, byte[] data) {
            LogHelper.error3(deviceTag, "onSendBtleWriteData unexpected", GattCharacteristicTypes.getCharacteristicName(profileId), FormatUtils.bytesPreview(data));
            return false;
        }
    };

    @Override
    protected void onRequestAccess(Context context) {
        // The boolean from requestAccess becomes SUCCESS or OTHER_FAILURE, and the base
        // onRequestAccessResult gets it together with the channel's current DeviceState.
        boolean isOpen = pccHandler.requestAccess(context);
        RequestAccessResult rar = isOpen ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;

        DeviceState deviceState = pccHandler.getDeviceState();

        LogHelper.verboseOrError3(deviceTag, isOpen, "requestAccess", FormatUtils.okOrFailed(isOpen), deviceState);
        onRequestAccessResult(pccHandler, rar, deviceState);
    }

    @Override
    public void dispatchPacket(Packet packet) {
        if (packet.getType() == 234) {
            // Page 234 carries the manufacturer, which is remembered once
            synchronized (manufacturerHolder) {
                // Only the first manufacturer is kept; later 234 pages do not overwrite it. Any
                // packet with this id is cast to ManufacturerIdentificationPacket.
                if (manufacturerHolder.manufacturer == null) {
                    final ManufacturerIdentificationPacket manufacturerPacket = (ManufacturerIdentificationPacket) packet;
                    manufacturerHolder.manufacturer = manufacturerPacket.getManufacturer();
                    AntConnectionParams sensor = getAntDevice();
                    final Prefs prefs = createManufacturerStore(getContext());
                    // Saving the code means the next AntCruxDevice built for the same type and
                    // number starts with the manufacturer already known.
                    prefs.putInt(buildManufacturerKey(sensor), manufacturerHolder.manufacturer
                            .getCode());
                    // Called while the holder lock is still held; Java monitors are reentrant, so
                    // the lock taken again inside does not block.
                    registerPioneerHelperIfNeeded();
                }
            }
        }
        // Every packet, type 234 included, goes on to the base dispatch after the manufacturer
        // step.
        super.dispatchPacket(packet);
    }

    private void dispatchCruxEvent(int cruxTrackEventId, int extra, Object object) {
        // Every registered helper that is a CruxHelperBase gets the event before any state-based
        // helper registration.
        for (CharacteristicHelper helper : helpers.values()) {
            if (helper instanceof CruxHelperBase) {
                ((CruxHelperBase) helper).onCruxEvent(cruxTrackEventId, extra, object);
            }
        }

        // Event 4 carries the new crux state in extra
        if (cruxTrackEventId == 4) {
            dispatchCruxState(extra);
        }
    }

    /**
     * Each matching state registers a new helper built on cruxSensor and the data helper; any
     * other state registers nothing.
     */
    private void dispatchCruxState(int cruxState) {
        switch (cruxState) {
            case 2:
                registerHelper(new CruxManualZeroCalibrationHelper(cruxSensor, getDataHelper()));
                break;
            case 6:
                registerHelper(new CruxBikeRadarHelper(cruxSensor, getDataHelper()));
                break;
            case 7:
                registerHelper(new CruxLevHelper(cruxSensor, getDataHelper()));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPoll(long nowMs) {
        super.onPoll(nowMs);
        // The base poll runs first, then the sensor is polled with a freshly read time rather than
        // the nowMs argument.
        cruxSensor.onPoll(TimeUtils.nowMs());
    }

    @Override
    protected boolean sendAckData(Object requestId, byte[] data) {
        // Sends from cruxParent and from the base class all go out as acknowledged data on the
        // channel, with the caller's request id.
        return pccHandler.sendAcknowledgedData(requestId, data);
    }

    @Override
    protected String getName() {
        return deviceTag;
    }

    @Override
    protected CruxSensor getSensor() {
        return cruxSensor;
    }

    @Override
    public void connect() {
        super.connect();

        WriteCommandFeature.CommandHandler writeCmdHandler = getDataHelper();

        // Helpers are registered after the base connect. The Pioneer monitor is added only if
        // registration is enabled and the type or manufacturer is Pioneer.
        registerHelper(new CruxCapabilityHelper(cruxSensor, writeCmdHandler));
        registerPioneerHelperIfNeeded();

        registerHelper(new DeviceHelper(writeCmdHandler));
    }

    @Override
    protected void notifyConnectionState(ConnectionState disconnected) {
        super.notifyConnectionState(disconnected);

        // The base class is notified before the sensor, and the sensor receives the same
        // ConnectionState value.
        cruxSensor.setConnectionState(disconnected);
    }
}
