/*
 * Caches a bike's brake location, shifting config type, two gear configs and health data, and
 * reports each response or event to listeners via MainHandler. On connect, and only when SDK
 * feature 22 is enabled, it registers a capability. It then sends four config get commands that
 * all name response type 307 and differ in a trailing argument from 1 to 4, followed by a health
 * data request naming type 311. onPacket merges the fields each 307 response carries into
 * bikeState, and handles health data both from the 311 response and the 312 event.
 */
package activity.download;

import app.capability.BikeHealthData;
import app.capability.SensorMessages;
import app.collections.FeatureFlags;
import app.log.LogHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;
import kickrbike.BikeConfigResponsePacket;
import kickrbike.BikeHealthDataEventPacket;
import kickrbike.GetBikeHealthDataPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class KickrBikeHelper extends ControlPointHelper {

    /**
     * Both cache and lock: the packet handlers write bikeState only inside synchronized blocks on
     * it.
     */
    private final BikeState bikeState = new BikeState();
    // Nothing in this class adds to this set.
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    /**
     * Passes the host and the fixed integer 57401 to the base class.
     */
    public KickrBikeHelper(ControlPointHost charConfig) {
        super(charConfig, 57401);
    }

    private class BikeState {
        /**
         * Both int fields start at 0xFF, the same value onPacket treats as absent in a response,
         * so the cache can hold 0xFF until a real value arrives.
         */
        int brakeLocation = 0xFF;
        int shiftingCfgType = 0xFF;
        /**
         * Both gear configs stay null until a response carries a non-null one; a later null never
         * erases them.
         */
        CruxBikeGearCfg gearCfgFirst;
        CruxBikeGearCfg gearCfgSecond;
        BikeHealthData healthData;
    }

    // ************* Notification methods

    private void notifyBikeConfigDataResponse(
            final int result,
            final int brakeLocation,
            final int shiftingCfgType,
            final CruxBikeGearCfg gearCfgFirst,
            final CruxBikeGearCfg gearCfgSecond) {
        // The result code is passed along but left out of this log line.
        LogHelper.verbose5("KickrBike_Helper", "notifyBikeConfigDataResponse", brakeLocation, shiftingCfgType, gearCfgFirst, gearCfgSecond);
        if (listeners.isEmpty()) return;

        MainHandler.post(
                new Runnable() {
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

    private void notifyGetHealthData(final int result, final BikeHealthData bikeHealthData) {
        LogHelper.verbose3("KickrBike_Helper", "notifyGetHealthData", result, bikeHealthData);
        if (listeners.isEmpty()) return;

        MainHandler.post(
                new Runnable() {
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
        // Clears without taking the bikeState lock, so it is not ordered against the locked blocks
        // in onPacket.
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // With the flag off, nothing is registered and no request is sent.
        if (FeatureFlags.isSdkFeatureEnabled(22)) {
            registerCapability(SensorMessages.MessageType.KickrBike);
            sendGetBrakeLocation();
            sendGetShiftingCfgType();
            sendGetGearCfgFront();
            sendGetGearCfgRear();
            sendGetHealthData();
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 307: {
                BikeConfigResponsePacket bcrp = (BikeConfigResponsePacket) packet;

                synchronized (bikeState) {
                    // Each field is applied only if the response carries it, where 0xFF for ints
                    // and null for gear configs mean absent. Example: a response with
                    // brakeLocation 2, shiftingCfgType 0xFF and both configs null changes only
                    // brakeLocation.
                    int brakeLocation = bcrp.getBrakeLocation();
                    if (brakeLocation != 0xFF) {
                        bikeState.brakeLocation = brakeLocation;
                    }

                    int shiftingCfgType = bcrp.getShiftingCfgType();
                    if (shiftingCfgType != 0xFF) {
                        bikeState.shiftingCfgType = shiftingCfgType;
                    }

                    CruxBikeGearCfg gearCfgFirst = bcrp.getGearCfgFirst();
                    if (gearCfgFirst != null) {
                        bikeState.gearCfgFirst = gearCfgFirst;
                    }

                    CruxBikeGearCfg gearCfgSecond = bcrp.getGearCfgSecond();
                    if (gearCfgSecond != null) {
                        bikeState.gearCfgSecond = gearCfgSecond;
                    }

                    // Listeners receive the raw values from this packet, 0xFF or null included,
                    // not the merged cache.
                    notifyBikeConfigDataResponse(
                            bcrp.getResult(),
                            brakeLocation,
                            shiftingCfgType,
                            gearCfgFirst,
                            gearCfgSecond);
                }
                break;
            }

            case 311: {
                GetBikeHealthDataPacket gbhdp = (GetBikeHealthDataPacket) packet;
                // A value of 0xFFFF at index 1 is taken as no data: status 4 is reported with null
                // and the cached health data stays. Otherwise the packet itself is cached as
                // BikeHealthData and reported with status 3.
                if (gbhdp.getValue(1) != 0xFFFF) {
                    synchronized (bikeState) {
                        bikeState.healthData = gbhdp;
                        notifyGetHealthData(3, gbhdp);
                    }
                } else {
                    notifyGetHealthData(4, null);
                }
                break;
            }

            case 312: {
                BikeHealthDataEventPacket ghdp = (BikeHealthDataEventPacket) packet;

                synchronized (bikeState) {
                    // Events replace the cached health data with no validity check, unlike the
                    // 0xFFFF test on the 311 response.
                    bikeState.healthData = ghdp;
                    notifyGetHealthData(0, ghdp);
                }
                break;
            }
        }
    }

    // ************* Action methods

    public void sendGetBrakeLocation() {
        LogHelper.debug("KickrBike_Helper", "sendGetBrakeLocation");
        // All four config requests name 307, the single response type handled above; only the
        // third argument differs.
        executeWriteCommand(
                BikeConfigResponsePacket.encodeGetBrakeLocation(),
                307,
                1);
    }

    public void sendGetShiftingCfgType() {
        LogHelper.debug("KickrBike_Helper", "sendGetShiftingCfgType");
        executeWriteCommand(
                BikeConfigResponsePacket.encodeGetShiftingCfgType(),
                307,
                2);
    }

    public void sendGetGearCfgFront() {
        LogHelper.debug("KickrBike_Helper", "sendGetGearCfgFront");
        executeWriteCommand(
                BikeConfigResponsePacket.encodeGetGearCfgFront(),
                307,
                3);
    }

    public void sendGetGearCfgRear() {
        LogHelper.debug("KickrBike_Helper", "sendGetGearCfgRear");
        executeWriteCommand(
                BikeConfigResponsePacket.encodeGetGearCfgRear(),
                307,
                4);
    }

    public void sendGetHealthData() {
        LogHelper.debug("KickrBike_Helper", "sendGetHealthData");
        // Uses the two-argument overload, unlike the config requests.
        executeWriteCommand(GetBikeHealthDataPacket.encodeRequest(), 311);
    }
}
