/*
 * Caches a trainer's feature flags, calibration result and scale factor from incoming packets, and
 * reports feature get and set responses. On connect it registers the capability only when SDK
 * feature 20 is on and the host's BikeModel passes isKickr(true); otherwise it only logs. onPacket
 * dispatches on packet type. Types 70 and 90 update the cache only on success, 35 is only logged,
 * and 196 and 197 store a feature's state and notify listeners.
 */
package activity.download;

import app.bike.BikeModel;
import app.capability.CalibrationResult;
import app.capability.ErgFeature;
import app.capability.SensorMessages;
import app.collections.FeatureFlags;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import fcpr.packet.SelfTestCommandPacket;
import kickrcfg.CalibrationResultPacket;
import kickrcfg.GetKickrFeaturePairResponsePacket;
import kickrcfg.KickrCfgDataPacket;
import kickrcfg.SetKickrFeaturePairResponsePacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class KickrCfgHelper extends ControlPointHelper {

    /**
     * The feature map and scale factor are written under this object's lock.
     */
    private final CfgState cfgState = new CfgState();
    // Nothing in this class adds to this set.
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    public KickrCfgHelper(ControlPointHost charConfig) {
        super(charConfig, 57349);
    }

    private class CfgState {
        /**
         * Keyed by ErgFeature, so a later response for the same feature replaces the earlier
         * entry.
         */
        final Map<ErgFeature, Boolean> featureFlags = new HashMap<>();
        CalibrationResult calibrationResult;
        /**
         * Null until a successful type 70 packet arrives.
         */
        Double scaleFactor;
    }

    // ************* Notification methods

    private void notifyGetKickrFeatureRsp(final boolean success,
                                          final ErgFeature feature, final boolean enabled) {
        // Logs the feature and its state but not the success flag.
        LogHelper.info3("KickrCfgHelper", "notifyGetKickrFeatureRsp", feature, enabled);

        if (listeners.isEmpty()) return;

        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifySetKickrFeatureRsp(final boolean success,
                                          final ErgFeature feature, final boolean enabled) {
        LogHelper.info3("KickrCfgHelper", "notifySetKickrFeatureRsp", feature, enabled);

        if (listeners.isEmpty()) return;

        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    // ************* Generic listener methods

    @Override
    protected void clearListeners() {
        LogHelper.info("KickrCfgHelper", "clearListeners");
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        if (FeatureFlags.isSdkFeatureEnabled(20)) {

            // The model check runs only when the feature flag is on, and its result decides
            // between registering and logging a warning.
            BikeModel bikeModel = getHost().getQuality();
            boolean isKickr = bikeModel.isKickr(true);

            if (isKickr) {
                registerCapability(SensorMessages.MessageType.KickrCfg);
            } else {
                LogHelper.warn3("KickrCfgHelper", "onDeviceConnected", bikeModel, "not a kickr");
            }
        } else {
            LogHelper.info("KickrCfgHelper", "onDeviceConnected feature not enabled");
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 70: {
                KickrCfgDataPacket kcdp = (KickrCfgDataPacket) packet;
                synchronized (cfgState) {
                    // A failed packet leaves the previous scale factor in place.
                    if (kcdp.isSuccess()) {
                        cfgState.scaleFactor = kcdp.getScaleFactor();
                    }
                }
                break;
            }

            case 90: {
                CalibrationResultPacket kcrp = (CalibrationResultPacket) packet;
                // Stored outside synchronized(cfgState), unlike the other fields; the packet
                // object itself becomes the cached CalibrationResult.
                if (kcrp.isSuccess()) {
                    cfgState.calibrationResult = kcrp;
                }
                break;
            }

            case 35: {
                SelfTestCommandPacket stcp = (SelfTestCommandPacket) packet;
                boolean success = stcp.isSuccess();
                // Only logged; nothing is cached and no listener is told.
                LogHelper.info("KickrCfgHelper", "processPacket: FCPR_SelfTestCommandPacket: " +
                        (success ? "success" : "failure"));
                break;
            }

            case 196: {
                SetKickrFeaturePairResponsePacket kskfprp = (SetKickrFeaturePairResponsePacket) packet;

                ErgFeature feature = kskfprp.getFeature();
                boolean enabled = kskfprp.isEnabled();

                synchronized (cfgState) {
                    // The feature state is stored even when isSuccess is false; the success flag
                    // only goes to the listener.
                    cfgState.featureFlags.put(feature, enabled);
                    notifySetKickrFeatureRsp(kskfprp.isSuccess(), feature, enabled);
                }
                break;
            }

            case 197: {
                GetKickrFeaturePairResponsePacket kgkfprp = (GetKickrFeaturePairResponsePacket) packet;

                ErgFeature feature = kgkfprp.getFeature();
                boolean enabled = kgkfprp.isEnabled();

                synchronized (cfgState) {
                    // The get response uses the same map as set responses, so whichever arrives
                    // last decides the cached state.
                    cfgState.featureFlags.put(feature, enabled);
                    notifyGetKickrFeatureRsp(kgkfprp.isSuccess(), feature, enabled);
                }
                break;
            }
        }
    }
}
