/*
 * Connects to an ANT+ stride sensor plugin and turns its stride count, cadence, speed and distance
 * events into RscmPacket instances sent through dispatchPacket. onRequestAccess starts the plugin
 * access request. When a non-null result arrives, it is forwarded to the base class, and if a
 * plugin came back the four event receivers are then handed to it. Cadence and speed are held back
 * until a first value above zero is seen, tracked in shared flags under a lock; distance is sent
 * only while above zero. connect adds an RscmHelper on top of the base connection.
 */
package ant.device;

import activity.download.RscmHelper;
import app.rscm.RscmPacket;
import app.bike.AntConnectionParams;
import app.device.core.AbstractDevice;
import app.log.LogHelper;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

class StrideSensorHandler extends AntPluginDevice {

    /**
     * Latches that stay true once set; nothing in this class resets them, so after the first
     * positive reading every later reading, zero included, is forwarded.
     */
    private static class StrideFlags {
        boolean cadenceSeen;
        boolean speedSeen;

        StrideFlags() {
            this.cadenceSeen = false;
            this.speedSeen = false;
        }

    }

    /**
     * Used both as the log tag and as the device name, and fixed at construction from the device
     * number.
     */
    private final String tag;
    private final StrideFlags flags = new StrideFlags();

    private final AntPlusStrideSdmPcc.IStrideCountReceiver strideCountReceiver
            = new AntPlusStrideSdmPcc.IStrideCountReceiver() {

        @Override
        public void a(long estTimestamp, EnumSet eventFlags,
                      long cumulativeStrides) {
            RscmPacket packet = new RscmPacket();
            // The cumulative count is doubled before sending; for example 150 from the plugin is
            // sent as 300.
            packet.setStrideCount(cumulativeStrides * 2);
            dispatchPacket(packet);
        }
    };
    private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver cadenceReceiver
            = new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {

        @Override
        public void a(long estTimestamp, EnumSet eventFlags,
                      BigDecimal instantaneousCadence) {
            // Cadence and speed share this one lock, so their latch checks and dispatches run one
            // at a time.
            synchronized (StrideSensorHandler.this.flags) {
                // compareTo returns 1 only for values strictly greater than zero, so a zero
                // reading never sets the latch.
                if (1 == instantaneousCadence.compareTo(BigDecimal.ZERO)) {
                    StrideSensorHandler.this.flags.cadenceSeen = true;
                }
                if (StrideSensorHandler.this.flags.cadenceSeen) {
                    RscmPacket packet = new RscmPacket();
                    // Cadence is doubled, then truncated toward zero by intValue; for example 85.7
                    // becomes 171.4 and is sent as 171.
                    packet.setCadence(instantaneousCadence.multiply(new BigDecimal(2)).intValue());
                    dispatchPacket(packet);
                }
            }
        }
    };
    private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver speedReceiver
            = new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {

        @Override
        public void a(long estTimestamp, EnumSet eventFlags,
                      BigDecimal instantaneousSpeed) {
            synchronized (StrideSensorHandler.this.flags) {
                if (1 == instantaneousSpeed.compareTo(BigDecimal.ZERO)) {
                    StrideSensorHandler.this.flags.speedSeen = true;
                }
                if (StrideSensorHandler.this.flags.speedSeen) {
                    RscmPacket packet = new RscmPacket();
                    // Speed is sent as a double with no scaling.
                    packet.setSpeed(instantaneousSpeed.doubleValue());
                    dispatchPacket(packet);
                }
            }
        }
    };
    private final AntPlusStrideSdmPcc.IDistanceReceiver distanceReceiver
            = new AntPlusStrideSdmPcc.IDistanceReceiver() {

        @Override
        public void a(long estTimestamp, EnumSet eventFlags,
                      BigDecimal cumulativeDistance) {
            // Distance has no latch; every reading of zero or below is dropped.
            if (1 == cumulativeDistance.compareTo(BigDecimal.ZERO)) {
                RscmPacket packet = new RscmPacket();
                // Distance is multiplied by ten and truncated by longValue; for example 123.45
                // becomes 1234.5 and is sent as 1234.
                packet.setDistance(cumulativeDistance.multiply(new BigDecimal(10)).longValue());
                dispatchPacket(packet);
            }
        }
    };

    private final AntPluginPcc.IPluginAccessResultReceiver accessResultReceiver
            = new AntPluginPcc.IPluginAccessResultReceiver() {

        public void onResultReceived(AntPlusStrideSdmPcc pcc,
                      RequestAccessResult requestAccessResult,
                      DeviceState deviceState) {
            LogHelper.info3(StrideSensorHandler.this.tag, "<< PCC onResultReceived",
                    requestAccessResult, deviceState);
            // A null result is logged and processing stops here, so the base class is not told of
            // it.
            if (requestAccessResult == null) {
                LogHelper.error(StrideSensorHandler.this.tag, "onResultReceived requestAccessResult null");
            } else {
                // The base class hears of the result before any subscription, including results
                // where pcc is null.
                onRequestAccessResult(pcc, requestAccessResult, deviceState);
                // Receivers are registered only when a plugin came back, in this order: stride
                // count, cadence, speed, distance.
                if (pcc != null) {
                    LogHelper.debug(StrideSensorHandler.this.tag, ">> PCC subscribeStrideCountEvent");
                    pcc.N(strideCountReceiver);
                    LogHelper.debug(StrideSensorHandler.this.tag, ">> PCC subscribeInstantaneousCadenceEvent");
                    pcc.L(cadenceReceiver);
                    LogHelper.debug(StrideSensorHandler.this.tag, ">> PCC subscribeInstantaneousSpeedEvent");
                    pcc.M(speedReceiver);
                    LogHelper.debug(StrideSensorHandler.this.tag, ">> PCC subscribeDistanceEvent");
                    pcc.K(distanceReceiver);
                }
            }
        }

        @Override
        public void b(AntPluginPcc pcc, RequestAccessResult requestAccessResult,
                      DeviceState deviceState) {
            // Narrows the generic callback to the stride-specific one; the cast throws if the
            // plugin passed in is not an AntPlusStrideSdmPcc.
            onResultReceived((AntPlusStrideSdmPcc) pcc, requestAccessResult, deviceState);
        }
    };

    public StrideSensorHandler(Context context, AntConnectionParams antDeviceNumber,
                               AbstractDevice.DeviceListener listener) {
        super(context, antDeviceNumber, listener, true);
        this.tag = ("ANTDeviceStride:" + antDeviceNumber.getDeviceNumber());
    }

    @Override
    protected void onRequestAccess(Context context) {
        LogHelper.debug(this.tag, ">> PCC requestAccess AntPlusStrideSdmPcc");
        // accessResultReceiver above gets the outcome, and deviceStateReceiver comes from the base
        // class.
        AntPlusStrideSdmPcc.J(context, this.getDeviceNumber(), 0, this.accessResultReceiver,
                this.deviceStateReceiver);
    }

    @Override
    protected boolean sendAckData(final Object object, final byte[] bytes) {
        LogHelper.error(this.tag, "sendAcknowledgedData unexpected");
        return false;
    }

    @Override
    protected String getName() {
        return this.tag;
    }

    @Override
    public void connect() {
        // The base connect runs first. Then a new RscmHelper over the current data helper is
        // registered, one per connect call.
        super.connect();
        RscmHelper rscmHelper = new RscmHelper(getDataHelper());
        registerHelper(rscmHelper);
    }
}
