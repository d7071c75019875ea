/*
 * Reads fitness-equipment pages from one ANT channel. Each device-specific page must be 8 bytes;
 * FecPacketDecoder turns it into a Packet, which is dispatched, while pages of any other length or
 * that fail to decode are logged and dropped. connect registers the helpers that consume these
 * packets, among them FecDataFilter, which turns the ack value of type-238 packets into a
 * DerivedPacket until a DerivedPacket has been seen. Acknowledged sends go out through the same
 * channel handler.
 */
package ant.device;

import activity.download.BikeDataHandler;
import activity.download.CharacteristicHelper;
import activity.download.CrankSpeedHelper;
import activity.download.GenericSpeedHelper;
import activity.download.WriteCommandFeature;
import ant.plugin.AntChannelDevice;
import ant.service.ChannelRequest;
import app.bike.AntConnectionParams;
import app.device.core.AbstractDevice;
import app.log.FormatUtils;
import app.log.LogHelper;
import app.crux.trainer.KickrHelper;
import app.crux.trainer.FecSpinDownHelper;
import packets.fec.FecPacketDecoder;
import app.crux.fecpackets.SpinDownAckPacket;
import packets.derived.DerivedPacket;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class AntFecDevice extends AntPluginDevice {

    private final String deviceTag;

    private final AntChannelDevice pccHandler;

    /**
     * A ThreadLocal, so each thread reuses its own Decoder, which starts empty and is refilled for
     * each page; being protected and static, it is shared by all instances and subclasses.
     */
    protected static final ThreadLocal fecDecoderCache = new ThreadLocal() {
        @Override
        protected Decoder initialValue() {
            return new Decoder(new byte[0]);
        }
    };

    protected AntFecDevice(Context context, AntConnectionParams antDevice, AbstractDevice.DeviceListener deviceListener) {
        super(context, antDevice, deviceListener, true);

        deviceTag = "ANTDeviceFEC:" + antDevice.getDeviceNumber();

        // Only device-specific pages are overridden, so other page kinds never reach
        // handleFecDataPage.
        pccHandler = new AntChannelDevice(deviceStateReceiver, ChannelRequest.fromParams(antDevice), antDevice.getDeviceName()) {

            @Override
            protected String getLogTag() {
                return deviceTag;
            }

            @Override
            protected Handler getHandler() {
                return AntFecDevice.this.getHandler();
            }

            @Override
            protected void onDeviceSpecificPage(byte[] payload) {
                handleFecDataPage(payload);
            }
        };
    }

    private void handleFecDataPage(byte[] payload) {
        // Exactly 8 bytes are required before decoding; a 9-byte payload, for example, is logged
        // with its length and dropped.
        if (payload.length != 8) {
            LogHelper.error2(deviceTag, "onANTDataPageDeviceSpecific invalid length", payload.length);
            return;
        }

        Decoder decoder = (Decoder) fecDecoderCache.get();
        decoder.setData(payload);

        Packet packet = FecPacketDecoder.decode(decoder);

        if (packet == null) {
            LogHelper.warn2(deviceTag, "onANTDataPageDeviceSpecific decode FAILED", FormatUtils.toStringDeep(payload));
            return;
        }

        dispatchPacket(packet);
    }

    @Override
    protected void onRequestAccess(Context context) {
        boolean isOpen = pccHandler.requestAccess(context);
        RequestAccessResult rar = isOpen ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;

        DeviceState deviceState = pccHandler.getDeviceState();

        LogHelper.verboseOrError3(deviceTag, isOpen, "requestAccess", FormatUtils.okOrFailed(isOpen), deviceState);
        onRequestAccessResult(pccHandler, rar, deviceState);
    }

    @Override
    protected boolean sendAckData(Object requestId, byte[] data) {
        return pccHandler.sendAcknowledgedData(requestId, data);
    }

    @Override
    protected String getName() {
        return deviceTag;
    }

    @Override
    public void connect() {
        super.connect();

        WriteCommandFeature.CommandHandler writeCmdHandler = getDataHelper();

        // The data helper is the write command handler for all five helpers, which are registered
        // after the base connect.
        registerHelper(new KickrHelper(writeCmdHandler));

        registerHelper(new FecDataFilter(writeCmdHandler));
        registerHelper(new FecSpinDownHelper(writeCmdHandler));
        registerHelper(new GenericSpeedHelper(writeCmdHandler));
        registerHelper(new CrankSpeedHelper(writeCmdHandler));
    }

    /**
     * Passes every packet to BikeDataHandler and also derives a DerivedPacket from spin-down acks
     * until conversion is latched off.
     */
    private class FecDataFilter extends BikeDataHandler {

        /**
         * Once true it stays true, and from then on packets are only forwarded to the base
         * handler.
         */
        boolean emitted = false;

        public FecDataFilter(CharacteristicHelper.HelperHost helperHost) {
            super(helperHost);
        }

        @Override
        public void onPacket(Packet packet) {
            super.onPacket(packet);
            // Every packet reaches the base handler first; a DerivedPacket arriving here sets
            // emitted and ends conversion for good.
            if (emitted || packet instanceof DerivedPacket) {
                emitted = true;
                return;
            }
            if (packet.getType() != 238) {
                return;
            }
            // Only type 238 gets this far, and it is cast to SpinDownAckPacket without any further
            // check.
            SpinDownAckPacket spinDownAckPacket = (SpinDownAckPacket) packet;
            long timeMs = packet.getTimeMs();
            long uptime = packet.getUptime();

            DerivedPacket derivedPacket = new DerivedPacket(timeMs, uptime);

            // With no ack value nothing more is sent; with one, the new packet keeps the source
            // packet's time and uptime.
            Integer ackValue = spinDownAckPacket.getAckValue();
            if (ackValue != null) {
                derivedPacket.setValue(ackValue.intValue());
                super.onPacket(derivedPacket);
            }
        }
    }
}
