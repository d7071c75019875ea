/*
 * Reads a tyre pressure sensor over an ANT channel, decoding each eight-byte device-specific page
 * into a Packet that is passed to dispatchPacket. The constructor wraps an AntChannelDevice whose
 * hooks send the log tag, the handler and incoming pages back to this object. onRequestAccess
 * opens the channel and reports the outcome to the base class as a RequestAccessResult. connect
 * layers a TyrePressureHelper over the base connection.
 */
package ant.device;

import activity.download.TyrePressureHelper;
import activity.download.WriteCommandFeature.CommandHandler;
import ant.codec.PacketFactory;
import ant.plugin.AntChannelDevice;
import ant.service.ChannelRequest;
import app.bike.AntConnectionParams;
import app.device.core.AbstractDevice;
import app.log.FormatUtils;
import app.log.LogHelper;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TyrePressureHandler extends AntPluginDevice {

    private final AntChannelDevice tyreSensor;
    private final String tag;

    protected TyrePressureHandler(Context context, AntConnectionParams deviceNumber,
                                  AbstractDevice.DeviceListener listener) {
        super(context, deviceNumber, listener, true);
        this.tag = "ANTDeviceTyrePressure:" + deviceNumber.getDeviceNumber();
        final ChannelRequest channelRequest = ChannelRequest.fromParams(deviceNumber);
        // The channel device gets the base class's deviceStateReceiver and a ChannelRequest built
        // from the same connection params.
        this.tyreSensor = new AntChannelDevice(deviceStateReceiver, channelRequest,
                deviceNumber.getDeviceName()) {

            @Override
            protected String getLogTag() {
                return TyrePressureHandler.this.tag;
            }

            @Override
            protected Handler getHandler() {
                return TyrePressureHandler.this.getHandler();
            }

            @Override
            protected void onDeviceSpecificPage(byte[] page) {
                TyrePressureHandler.this.onDeviceSpecificPage(page);
            }
        };
    }

    private void onDeviceSpecificPage(byte[] page) {
        // Pages of any length other than 8 are logged and dropped before decoding.
        if (page.length != 8) {
            LogHelper.error2(tag, "onANTDataPageDeviceSpecific invalid length", page.length);
            return;
        }

        // The cached decoder is loaded with this page before PacketFactory reads from it.
        Decoder decoder = (Decoder) decoderCache.get();
        decoder.setData(page);
        Packet packet = PacketFactory.decode(decoder);

        // Pages that fail to decode are logged with their bytes and are not dispatched.
        if (packet == null) {
            LogHelper.warn2(tag, "onANTDataPageDeviceSpecific decode FAILED",
                    FormatUtils.toStringDeep(page));
        } else {
            dispatchPacket(packet);
        }
    }

    @Override
    protected void onRequestAccess(Context antContext) {
        boolean requested = this.tyreSensor.requestAccess(antContext);
        // The boolean from requestAccess becomes SUCCESS or OTHER_FAILURE, so every failure
        // reaches the base class as OTHER_FAILURE.
        RequestAccessResult requestAccessResult = requested ?
                RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;
        DeviceState deviceState = this.tyreSensor.getDeviceState();
        LogHelper.verboseOrError3(tag, requested, "requestAccess",
                FormatUtils.okOrFailed(requested), deviceState);
        // The channel device is passed along with its state, which is read right after the
        // request.
        onRequestAccessResult(tyreSensor, requestAccessResult, deviceState);
    }

    @Override
    protected boolean sendAckData(final Object context, final byte[] data) {
        LogHelper.error(tag, "sendAcknowledgedData unexpected");
        return false;
    }

    @Override
    protected String getName() {
        return tag;
    }

    @Override
    public void connect() {
        // The base connect runs first, then a new TyrePressureHelper is registered for each
        // call.
        super.connect();
        CommandHandler commandHandler = getDataHelper();
        TyrePressureHelper tyreHelper = new TyrePressureHelper(commandHandler);
        registerHelper(tyreHelper);
    }



}
