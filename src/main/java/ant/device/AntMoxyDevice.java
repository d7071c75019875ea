/*
 * Drives a muscle-oxygen sensor over an AntCustomDevice channel. Measurement pages become a
 * MuscleOxygenPacket, with each reading's validity mapped to SensorStatus, and command and unknown
 * pages are only logged. Commands are encoded by MoxyCommandEncoder and sent as acknowledged data.
 * sessionState records whether START_SESSION or STOP_SESSION was requested last, so a valid
 * reading while no session is started leads to a STOP_SESSION unless one of those two commands is
 * already pending. The three helpers are built once in the constructor and registered again on
 * each connect.
 */
package ant.device;

import app.capability.SensorStatus;

import activity.download.WriteCommandFeature;
import ant.moxy.MoxyCommand;
import ant.moxy.MoxyCommandEncoder;
import ant.moxy.MoxyDataPage;
import ant.moxy.MoxyMeasurementPage;
import ant.moxy.MoxyPageType;
import ant.plugin.AntCustomDevice;
import ant.sensor.helper.HemoglobinConcentrationHelper;
import ant.sensor.helper.MuscleOxygenHelper;
import ant.sensor.helper.SaturatedHemoglobinHelper;
import app.bike.AntConnectionParams;
import app.device.core.AbstractDevice;
import app.log.FormatUtils;
import app.log.LogHelper;
import app.log.TagLogger;
import app.time.DateValue;
import moxy.MuscleOxygenPacket;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public class AntMoxyDevice extends AntPluginDevice {

    private final String deviceTag;

    private final AntCustomDevice pccHandler;

    /**
     * Created once here and re-registered, as the same instances, on every connect().
     */
    private final SaturatedHemoglobinHelper measurementBlock;
    private final HemoglobinConcentrationHelper calibrationBlock;
    private final MuscleOxygenHelper controlBlock;
    /**
     * Its lock is held both while a command is sent and while a measurement checks the session, so
     * the started flag and the sends stay in step.
     */
    private final SessionState sessionState = new SessionState();

    protected AntMoxyDevice(Context context, AntConnectionParams antDevice, AbstractDevice.DeviceListener deviceListener) {
        super(context, antDevice, deviceListener, true);

        deviceTag = "ANTDeviceMoxy:" + antDevice.getDeviceNumber();

        // The helpers take the data helper as their command handler, not the channel, so they can
        // be built before pccHandler.
        WriteCommandFeature.CommandHandler writeCmdHandler = getDataHelper();

        measurementBlock = new SaturatedHemoglobinHelper(writeCmdHandler);
        calibrationBlock = new HemoglobinConcentrationHelper(writeCmdHandler);
        controlBlock = new MuscleOxygenHelper(writeCmdHandler);

        // Pages reach this device already parsed as MoxyDataPage objects; only device-specific
        // data is overridden.
        pccHandler = new AntCustomDevice(antDevice, deviceStateReceiver) {

            @Override
            protected String getLogTag() {
                return deviceTag;
            }

            @Override
            protected Handler getHandler() {
                return AntMoxyDevice.this.getHandler();
            }

            @Override
            public void onDeviceSpecificData(MoxyDataPage moxyDataPage) {
                handleMoxyPage(moxyDataPage);
            }
        };
    }

    private void handleMoxyPage(MoxyDataPage moxyDataPage) {
        MoxyPageType pageType = moxyDataPage.getPageType();

        switch (pageType) {
            case MEASUREMENT:
                LogHelper.verbose2(deviceTag, "<< ANTCustomPccMoxy onANTDataPageMoxy", pageType);
                handleMoxyMeasurement((MoxyMeasurementPage) moxyDataPage);
                break;
            case COMMANDS:
            case UNKNOWN:
                LogHelper.verbose2(deviceTag, "<< ANTCustomPccMoxy onANTDataPageMoxy (ignored)", pageType);
                break;
            default:
                break;
        }
    }

    /**
     * started changes before encoding and sending and is not reset if the send fails, so it
     * reflects the last START or STOP requested rather than one confirmed. Other commands such as
     * SET_TIME leave it unchanged, and the command object also serves as the request id.
     */
    public void sendCommand(MoxyCommand command, DateValue dateValue) {
        LogHelper.verbose3(deviceTag, "sendAcknowledgedData", command, dateValue);

        synchronized (sessionState) {
            if (command == MoxyCommand.START_SESSION) {
                sessionState.started = true;
            } else if (command == MoxyCommand.STOP_SESSION) {
                sessionState.started = false;
            }

            byte[] encoded = MoxyCommandEncoder.encode(command, dateValue);

            boolean ackSent = sendAckData(command, encoded);

            LogHelper.verboseOrError2(deviceTag, ackSent, "sendCommand sendAcknowledgedData", FormatUtils.okOrFailed(ackSent));
        }
    }

    private void handleMoxyMeasurement(MoxyMeasurementPage moxyMeasurementPage) {
        // Only the second reading's validity decides this: any value except INVALID, such as
        // AMBIENT_LIGHT_TOO_HIGH, counts as a valid reading.
        if (moxyMeasurementPage.getSecondValidity() != MoxyMeasurementPage.Validity.INVALID) {
            synchronized (sessionState) {
                if (!sessionState.started) {
                    LogHelper.verbose(deviceTag, "onANTDataPageMoxyMeasurement valid reading while NOT STARTED");

                    if (pccHandler.matchesTarget(MoxyCommand.STOP_SESSION) || pccHandler.matchesTarget(MoxyCommand.START_SESSION)) {
                        // A START or STOP request is already pending
                        LogHelper.verbose(deviceTag, "onANTDataPageMoxyMeasurement START/STOP already requested");
                    } else {
                        // Send STOP request
                        LogHelper.verbose(deviceTag, "onANTDataPageMoxyMeasurement No START/STOP request in queue, sending STOP");
                        // sendCommand takes the sessionState lock again while it is already held,
                        // which Java's reentrant monitors allow, and started stays false
                        // afterwards.
                        sendCommand(MoxyCommand.STOP_SESSION, DateValue.now());
                    }
                }
            }
        }

        // The time request is answered on every page that carries the flag, whatever the validity
        // or session state.
        if (moxyMeasurementPage.getFlags().contains(MoxyMeasurementPage.MoxyFlag.UTC_TIME_REQUIRED)) {
            sendCommand(MoxyCommand.SET_TIME, DateValue.now());
        }

        // Both readings are packaged even when invalid; each value travels with its own status.
        SensorStatus sensorStatus1 = toValidity(moxyMeasurementPage.getFirstValidity());
        Double gTHB = moxyMeasurementPage.getFirstValue();

        SensorStatus sensorStatus2 = toValidity(moxyMeasurementPage.getSecondValidity());
        Double gO2Hb = moxyMeasurementPage.getSecondValue();

        MuscleOxygenPacket packet = new MuscleOxygenPacket(sensorStatus1, gTHB, sensorStatus2, gO2Hb);

        dispatchPacket(packet);
    }

    /**
     * Maps each validity to the SensorStatus of the same name; an unexpected value logs an
     * assertion failure and counts as INVALID.
     */
    private static SensorStatus toValidity(MoxyMeasurementPage.Validity validity) {
        switch (validity) {
            case VALID:
                return SensorStatus.VALID;
            case AMBIENT_LIGHT_TOO_HIGH:
                return SensorStatus.AMBIENT_LIGHT_TOO_HIGH;
            case INVALID:
                return SensorStatus.INVALID;
            default:
                TagLogger.assertFailed(validity);
                return SensorStatus.INVALID;
        }
    }

    @Override
    protected void onRequestAccess(Context context) {
        boolean isOpen = pccHandler.requestAccess(context);
        RequestAccessResult rar = isOpen ? RequestAccessResult.SUCCESS : RequestAccessResult.OTHER_FAILURE;

        DeviceState deviceState = pccHandler.getDeviceState();

        LogHelper.verboseOrError3(deviceTag, isOpen, "requestAccess", FormatUtils.okOrFailed(isOpen), deviceState);
        onRequestAccessResult(pccHandler, rar, deviceState);

        // controlBlock gets this device for session control only after the access result is
        // reported, whether access succeeded or not.
        controlBlock.setSessionState(this);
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
        LogHelper.verbose(deviceTag, "init");
        super.connect();

        // The same helper instances are registered on every connect, after the base connect has
        // run.
        registerHelper(measurementBlock);
        registerHelper(calibrationBlock);
        registerHelper(controlBlock);
    }

    private class SessionState {
        boolean started = false;
    }
}
