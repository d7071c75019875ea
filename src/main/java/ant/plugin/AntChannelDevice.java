/*
 * Base class for ANT+ device connections that carry all channel traffic through a ChannelManager
 * rather than the plugin's own messaging. requestAccess creates the manager and hands it
 * channelCallback. The callback sorts each incoming message by the category of its first byte and
 * sends it to a subclass hook or to a registered common-page receiver. sendAcknowledgedData checks
 * the device state and then queues the real send through ChannelUtil, and releaseAccess drops the
 * manager. The receivers and the manager live in one ChannelState object that also serves as the
 * lock, so registration, dispatch, sends and state queries never overlap.
 */
package ant.plugin;

import ant.commonpages.BatteryStatusPage;
import ant.commonpages.ManufacturerIdPage;
import ant.commonpages.ProductInfoPage;
import ant.device.ChannelUtil;
import ant.pages.DataPage;
import ant.service.ChannelManager;
import ant.service.ChannelRequest;
import app.codec.ByteUtils;
import app.collections.CommandQueue;
import app.log.FormatUtils;
import app.log.LogHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntChannelDevice extends AntPlusCommonPcc{

    /**
     * Device type 121 switches on legacyMode, and the callback then passes every message, whatever
     * its first byte, straight to onDeviceSpecificPage.
     */
    public AntChannelDevice(AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver, ChannelRequest channelRequest, String name){
        super();
        this.tag = name;
        this.deviceStateReceiver = deviceStateChangeReceiver;
        this.channelConfig = channelRequest;
        this.legacyMode = channelRequest.getDeviceType() == 121;
    }

    private final String tag;
    private final ChannelRequest channelConfig;
    private final AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver;
    // When set, every received page is handed to the device-specific handler.
    private final boolean legacyMode;

    /**
     * The match test is delegated to ChannelUtil.isTarget.
     */
    public boolean matchesTarget(Object obj){
        return ChannelUtil.isTarget(this,obj);
    }

    @Override
    public final void F(AntPlusCommonPcc.IBatteryStatusReceiver receiver){
        synchronized (this.channelState){
            this.channelState.batteryReceiver = receiver;
        }
    }

    @Override
    public final void G(AntPlusCommonPcc.IManufacturerIdentificationReceiver receiver){
        synchronized (this.channelState){
            this.channelState.manufacturerReceiver = receiver;
        }
    }

    @Override
    public final void H(AntPlusCommonPcc.IProductInformationReceiver receiver){
        synchronized (this.channelState){
            this.channelState.productInfoReceiver = receiver;
        }
    }

    @Override
    public final boolean I(AntPlusCommonPcc.IRssiReceiver receiver){
        synchronized (this.channelState){
            this.channelState.rssiReceiver = receiver;
        }
        return true;
    }

    /**
     * Receives messages whose first byte falls in category 3; by default they are dropped.
     */
    protected void onRawMessage(byte[] message){
    }

    protected abstract void onDeviceSpecificPage(byte[] datapage);

    /**
     * A page object is built only when a receiver of that kind is registered, and every delivery
     * passes timestamp 0 and an empty flag set. Each break sits inside a synchronized block but
     * still leaves the switch, so no case falls through. Common pages without a case here are
     * ignored.
     */
    protected void onCommonDataPage(AntPlusCommonPcc.CommonDataPage dataPage, byte[] message){
        LogHelper.verbose2(this.getLogTag(),"onAntReceiveCommonDataMessage",dataPage);
        switch (dataPage){
            case BATTERY_STATUS:{
                synchronized (this.channelState){
                    if (this.channelState.batteryReceiver!=null){
                        BatteryStatusPage batteryPage = new BatteryStatusPage(message);
                        // The voltage is passed to the receiver as a BigDecimal built with
                        // valueOf.
                        this.channelState.batteryReceiver.a(0L,EnumSet.noneOf(EventFlag.class), batteryPage.getOperatingTime(), BigDecimal.valueOf(batteryPage.getVoltage()),batteryPage.getStatus(),batteryPage.getTimeResolution(),batteryPage.getBatteryCount(),batteryPage.getBatteryId());
                    }
                    break;
                }
            }
            case MANUFACTURER_IDENTIFICATION:{
                synchronized (this.channelState) {
                    if (this.channelState.manufacturerReceiver!=null)
                    {
                        ManufacturerIdPage manufacturerPage = new ManufacturerIdPage(message);
                        this.channelState.manufacturerReceiver.a(0L,EnumSet.noneOf(EventFlag.class),manufacturerPage.getHardwareRevision(),manufacturerPage.getManufacturerId(),manufacturerPage.getModelNumber());
                    }
                    break;

                }
            }
            case PRODUCT_INFORMATION:{
                synchronized (this.channelState) {
                    if (this.channelState.productInfoReceiver!=null){
                        ProductInfoPage productInfoPage = new ProductInfoPage(message);
                        this.channelState.productInfoReceiver.a(0L,EnumSet.noneOf(EventFlag.class),productInfoPage.getMainSoftwareRevision(),productInfoPage.getSupplementalSoftwareRevision(),productInfoPage.getSerialNumber());
                    }
                    break;
                }
            }
        }
    }

    /**
     * On the first call this returns the manager's own request result. If a manager already
     * exists, it only logs an error and returns true, without making a new request.
     */
    public boolean requestAccess(Context context) {
        LogHelper.info(this.getLogTag(),"requestAccess");
        synchronized (this.channelState) {
            if (this.channelState.channelManager == null) {
                this.channelState.channelManager = new ChannelManager(this.channelConfig,this.channelCallback,tag,getHandler());
                // The manager stays set even if this returns false, so releaseAccess() has to run before
                // access can be requested again.
                return this.channelState.channelManager.requestAccess(context);
            }
            LogHelper.error(this.getLogTag(),"requestAccess already requested - forgot to call releaseAccess");
        }
        return true;
    }

    /**
     * Calling this twice is harmless: the second call finds no manager and only logs.
     */
    @Override
    public void releaseAccess(){
        synchronized (this.channelState){
            if (this.channelState.channelManager!=null){
                LogHelper.verbose(this.getLogTag(),"releaseAccess");
                this.channelState.channelManager.releaseAccess();
                this.channelState.channelManager = null;
            }else{
                LogHelper.error(this.getLogTag(),"releaseAccess already released");
            }
        }
    }

    /**
     * Returns false at once when there is no manager or the state is DEAD, CLOSED, SEARCHING or
     * UNRECOGNIZED. Otherwise it queues the command and returns true, which means queued, not
     * sent. The lock is released before queuing, so the manager may be gone by the time the queue
     * runs the command; getStatus handles that case.
     */
    public boolean sendAcknowledgedData(Object obj, byte[] data){
        String formattedData = obj + " " + FormatUtils.toHexString(data);
        synchronized (channelState) {
            if (this.channelState.channelManager==null){
                LogHelper.error2(this.getLogTag(),"sendAcknowledgedData no channel manager",formattedData);
                return false;
            }
            DeviceState deviceState = this.channelState.channelManager.getDeviceState();
            switch (deviceState) {
                case DEAD:
                case CLOSED:
                case SEARCHING:
                case UNRECOGNIZED:{
                    LogHelper.warn2(this.getLogTag(),"sendAcknowledgedData deviceState="+deviceState,formattedData);
                    return false;
                }
            }
        }

        LogHelper.verbose2(getLogTag(),">> ANTCmdQueue sendAcknowledgedData",formattedData);
        ChannelUtil.enqueue(new CommandQueue.Cmd(this, obj, null, null, 2000, 3) {

            @Override
            public CommandQueue.SendStatus getStatus() {
                LogHelper.verbose2(AntChannelDevice.this.getLogTag(),"<< ANTCmdQueue sendAcknowledgedData",formattedData);
                synchronized (channelState) {
                    if (channelState.channelManager != null) {
                        ChannelManager.SendResult result = channelState.channelManager.sendAcknowledgedData(obj,data);
                        LogHelper.verbose3(AntChannelDevice.this.getLogTag(),"sendAcknowledgedData",formattedData,result);
                        switch (result){
                            case SUCCESS:{
                                return CommandQueue.SendStatus.SENT_OK ;
                            }
                            case FAIL_NOT_CONNECTED:{
                                return CommandQueue.SendStatus.SEND_FAIL_DONE;
                            }
                            case FAIL_BUSY:{
                                return CommandQueue.SendStatus.SEND_FAIL;
                            }
                            case CANCELLED:{
                                return CommandQueue.SendStatus.SEND_FAIL_DONE;
                            }
                            default:{
                                return CommandQueue.SendStatus.SEND_FAIL_DONE;
                            }
                        }
                    }
                    LogHelper.error2(AntChannelDevice.this.getLogTag(),"sendAcknowledgedData no channel manager",formattedData);
                    return CommandQueue.SendStatus.SEND_FAIL_DONE;
                }
            }
        });
        return true;
    }

    /**
     * With no manager the data is logged as an error and dropped.
     */
    protected void setBroadcastData(byte[] data){
        synchronized (this.channelState){
            if (this.channelState.channelManager!=null){
                LogHelper.verbose2(getLogTag(),"setBroadcast",FormatUtils.toStringDeep(data));
                this.channelState.channelManager.setBroadcast(data);
            }else{
                LogHelper.error(getLogTag(),"setBroadcast no channel manager");
            }
        }
    }

    @Override
    public DeviceState getDeviceState(){
        synchronized (channelState) {
            if (channelState.channelManager==null){
                return DeviceState.SEARCHING;
            }
            return channelState.channelManager.getDeviceState();
        }
    }

    @Override
    protected int l(){
        return 0;
    }

    @Override
    protected Intent m(){
        return null;
    }

    protected abstract String getLogTag();

    protected abstract Handler getHandler();

    @Override
    protected void p(Message arg2){
    }

    /**
     * Passed to each ChannelManager that requestAccess creates; state changes go to the receiver
     * given to the constructor without any lock.
     */
    private final ChannelManager.Callback channelCallback = new ChannelManager.Callback(){

        @Override
        public void onStateChanged(DeviceState deviceState) {
            LogHelper.verbose2(AntChannelDevice.this.getLogTag(), "<< ANTChannelManagerDevice onDeviceStateChanged", deviceState);
            deviceStateReceiver.onDeviceStateChange(deviceState);
        }

        @Override
        public void onMessage(byte[] message) {
            if (legacyMode){
                onDeviceSpecificPage(message);
                return;
            }

            // The first byte is read as unsigned, so a raw -128 becomes 128, and Category.of maps
            // it to a category. Category 0 goes to the subclass, 1 to the common-page switch, 3 to
            // onRawMessage, and 2 or 4 are logged and ignored; any other category is dropped
            // silently. An empty message would fail on the index.
            int singlebyteBdata1 = ByteUtils.unsigned(message[0]);
            int intForPage = DataPage.Category.of(singlebyteBdata1);
            switch (intForPage){
                case 0:{
                    onDeviceSpecificPage(message);
                    return;
                }
                case 1:{
                    // Converts the page number into the CommonDataPage enum that onCommonDataPage
                    // switches on.
                    CommonDataPage dataPage = CommonDataPage.i(singlebyteBdata1);
                    onCommonDataPage(dataPage,message);
                    return;
                }
                case 2:
                case 4:{
                    LogHelper.verbose3(AntChannelDevice.this.getLogTag(), "<< ANTChannelManagerDevice onAntReceiveDataMessage (ignore)", DataPage.Category.describe(intForPage),singlebyteBdata1);
                    return;
                }
                case 3:{
                    onRawMessage(message);
                    return;
                }
            }
        }

        @Override
        public void onAckResult(Object obj, boolean result) {
            LogHelper.verboseOrError2(AntChannelDevice.this.getLogTag(), result,"<< ANTChannelManagerDevice onANTSendAcknowledgedDataResult", result);
            // The same obj given to sendAcknowledgedData comes back here and is passed to
            // ChannelUtil, which ties the result to its queued command.
            ChannelUtil.onAckResult(AntChannelDevice.this, obj, result);
        }

        @Override
        public void onRssi(int rssi){
            synchronized (channelState) {
                if (channelState.rssiReceiver!=null){
                    channelState.rssiReceiver.a(0L,EnumSet.noneOf(EventFlag.class),rssi);
                }
            }
        }

    };

    /**
     * Every field starts null; a null manager means access has not been requested or has been
     * released.
     */
    private class ChannelState {
        IRssiReceiver rssiReceiver = null;
        IBatteryStatusReceiver batteryReceiver = null;
        IManufacturerIdentificationReceiver manufacturerReceiver = null;
        IProductInformationReceiver productInfoReceiver = null;
        ChannelManager channelManager = null;
    }

    /**
     * One final instance serves as both the state and the monitor, so the lock identity never
     * changes.
     */
    private final  ChannelState channelState = new ChannelState();

}
