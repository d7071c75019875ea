/*
 * Turns pages from an AntShimanoChannelDevice into packets and button input. Bike status pages
 * store each side's maximum speed in frontGear and rearGear. Battery-and-speeds pages dispatch a
 * BatteryLevelPacket when the level is 0 to 100 and a GearSelectionPacket that combines the page's
 * speeds with those stored values. Switch status pages compare each switch's sequence number with
 * the last one kept in switchStates and pass new commands to bikeBlock. Nothing is sent on this
 * channel: sendAckData always refuses.
 */
package ant.device;

import app.capability.ButtonEvent;
import app.capability.ButtonPosition;
import app.capability.CameraFacing;
import app.capability.GearStatus;

import activity.download.ButtonInputHelper;
import activity.download.GearSelectionHelper;
import ant.datapage.AntDataPage;
import ant.datapage.BatterySpeedsPage;
import ant.datapage.BikeStatusPage;
import ant.datapage.FeatureState;
import ant.datapage.SwitchPosition;
import ant.datapage.SwitchStatusPage;
import ant.plugin.AntShimanoChannelDevice;
import app.bike.AntConnectionParams;
import app.device.core.AbstractDevice;
import app.log.FormatUtils;
import app.log.LogHelper;
import activity.download.WriteCommandFeature;
import packets.battery.BatteryLevelPacket;
import app.packet.GearSelectionPacket;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumMap;
import java.util.Map;

public class AntShimanoDi2Device extends AntPluginDevice {

    private final String deviceTag;

    private final AntShimanoChannelDevice pccHandler;

    /**
     * Holds the last sequence number seen for each switch position; a missing entry means that
     * switch has not reported yet, which handleSwitchStatus treats as the first sighting.
     */
    private final Map<SwitchPosition, Integer> switchStates = new EnumMap<>(SwitchPosition.class);

    /**
     * Stays -1 until a BIKE_STATUS page reports that side as VALID. This value, the side's number of
     * speeds, becomes the gear count in GearStatus.
     */
    private int frontGear = -1;
    private int rearGear = -1;

    /**
     * Both helpers are built once here and registered again on every connect.
     */
    private final ButtonInputHelper bikeBlock;
    private final GearSelectionHelper switchBlock;

    protected AntShimanoDi2Device(Context context, AntConnectionParams antDevice, AbstractDevice.DeviceListener deviceListener, boolean loadPrefs) {
        super(context, antDevice, deviceListener, loadPrefs);

        deviceTag = "ANTDeviceShimanoDi2:" + antDevice.getDeviceNumber();

        WriteCommandFeature.CommandHandler writeCmdHandler = getDataHelper();

        bikeBlock = new ButtonInputHelper(writeCmdHandler);
        switchBlock = new GearSelectionHelper(writeCmdHandler);

        pccHandler = new AntShimanoChannelDevice(antDevice, deviceStateReceiver) {

            @Override
            protected String getLogTag() {
                return deviceTag;
            }

            @Override
            protected Handler getHandler() {
                return AntShimanoDi2Device.this.getHandler();
            }

            @Override
            public void onShimanoPage(AntDataPage antDataPage) {
                handlePage(antDataPage);
            }
        };
    }

    /**
     * @param gearSide 0 for front, 1 for rear
     * @return null if the speed count is invalid
     */
    private GearStatus createGearStatus(BatterySpeedsPage battSpeedsPage, int gearSide) {
        // The page's speed is the selected gear's index; a negative one marks that side invalid and
        // gives null.
        int speedCount = battSpeedsPage.getSpeedCount(gearSide);
        // For example, a value of -1 on the rear side gives null for that side, while the front
        // can still be reported.
        if (speedCount < 0) {
            LogHelper.warn(deviceTag, "createGearStatus invalid current gear");
            return null;
        }
        // This stored value is still -1 if no VALID bike status page has arrived for that side
        // yet.
        int currentGear = currentGear(gearSide);
        return new GearStatus(gearSide, speedCount, currentGear);
    }

    private int currentGear(int gearSide) {
        // Side 0 reads frontGear and side 1 reads rearGear; any other side logs an assertion
        // failure and gives -1.
        switch (gearSide) {
            case 0:
                return frontGear;
            case 1:
                return rearGear;
            default:
                LogHelper.assertFailed(CameraFacing.describe(gearSide));
                return -1;
        }
    }

    private void handlePage(AntDataPage antDataPage) {
        // Each cast matches the page type checked in its case; other page types are ignored.
        switch (antDataPage.getPageType()) {
            case BIKE_STATUS:
                handleBikeStatus((BikeStatusPage) antDataPage);
                break;
            case SWITCH_STATUS:
                handleSwitchStatus((SwitchStatusPage) antDataPage);
                break;
            case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                handleBattery((BatterySpeedsPage) antDataPage);
                break;
            default:
                break;
        }
    }

    private void handleBattery(BatterySpeedsPage battSpeedsPage) {
        LogHelper.verbose2(deviceTag, "onANTDataPageShimBattSpeeds", battSpeedsPage);

        int batteryLevelPercent = battSpeedsPage.getBatteryLevel();
        // The level must be between 0 and 100 inclusive; 101 or -1, for example, is logged and no
        // battery packet is sent, but gear handling still goes on.
        if (batteryLevelPercent < 0 || batteryLevelPercent > 100) {
            LogHelper.warn2(deviceTag, "onANTDataPageShimBattSpeeds invalid batteryLevelPercent", batteryLevelPercent);
        } else {
            BatteryLevelPacket batteryLevelPacket = new BatteryLevelPacket(batteryLevelPercent);
            dispatchPacket(batteryLevelPacket);
        }

        // These locals hide the fields of the same name; the fields themselves are read inside
        // createGearStatus through currentGear.
        GearStatus frontGear = createGearStatus(battSpeedsPage, 0);
        GearStatus rearGear = createGearStatus(battSpeedsPage, 1);

        // One null side is allowed and the packet carries null for it; only when both sides are
        // null is nothing dispatched.
        if (frontGear == null && rearGear == null) {
            LogHelper.warn(deviceTag, "onANTDataPageShimBattSpeeds no front nor rear GearStatus");
        } else {
            GearSelectionPacket gsPacket = new GearSelectionPacket(frontGear, rearGear);
            dispatchPacket(gsPacket);
        }
    }

    private void handleBikeStatus(BikeStatusPage bikeStatusPage) {
        LogHelper.verbose2(deviceTag, "onANTDataPageShimBikeStatus", bikeStatusPage);

        // A side is updated only when VALID; otherwise the last value is kept. The max speed value
        // is the side's gear count.
        FeatureState frontShift = bikeStatusPage.getFrontShift();
        if (frontShift == FeatureState.VALID) {
            frontGear = bikeStatusPage.getMaxFrontSpeed();
        }
        FeatureState rearShift = bikeStatusPage.getRearShift();
        if (rearShift == FeatureState.VALID) {
            rearGear = bikeStatusPage.getMaxRearSpeed();
        }
    }

    private void handleSwitchStatus(SwitchStatusPage switchStatusPage) {
        LogHelper.verbose2(deviceTag, "onANTDataPageShimSwitchStatus", switchStatusPage);

        for (SwitchPosition switchPosition : SwitchPosition.ALL) {
            SwitchStatusPage.SwitchState switchState = switchStatusPage.getSwitch(switchPosition);
            int seq = switchState.getSequence();
            // The new sequence number is stored before the checks below, so the next page compares
            // against this one even when this page fires nothing.
            Integer prevSeq = switchStates.put(switchPosition, seq);

            SwitchStatusPage.SwitchCommand command = switchState.getCommand();

            // On a switch's first report a RELEASE is skipped, so a switch first seen released
            // fires no event.
            if (prevSeq == null && command == SwitchStatusPage.SwitchCommand.RELEASE) {
                continue;
            }

            ButtonEvent bikeEvent = command.toButtonEvent();

            // Commands with no ButtonEvent are dropped, but their sequence number is already
            // recorded.
            if (bikeEvent == null) {
                continue;
            }

            // An event fires on the first sighting or when the sequence changes; for example,
            // sequence 5, then 5 again, then 6 fires on the first and third pages only.
            if (prevSeq == null || seq != prevSeq.intValue()) {
                ButtonPosition buttonPosition = switchPosition.toUiSwitch();
                bikeBlock.setButtonAction(buttonPosition, bikeEvent);
            }
        }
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
        // Every send request is logged as an error and reported as failed.
        LogHelper.error(deviceTag, "sendAcknowledgedData unexpected");
        return false;
    }

    @Override
    protected String getName() {
        return deviceTag;
    }

    @Override
    public void connect() {
        super.connect();

        registerHelper(bikeBlock);
        // Called right after bikeBlock is registered and before switchBlock is registered.
        bikeBlock.announceButtonInput();
        registerHelper(switchBlock);
    }
}
