/*
 * Keeps a cached copy of one trainer's tilt-related settings and reports every change. On connect
 * it registers a capability and sends six get requests. onPacket then handles both the responses
 * and the unsolicited change events, keyed by packet type. Each case writes into tiltState under
 * its monitor and hands a status code and the value to the matching notify method. A second switch
 * over the same packet type then decides whether the device now counts as available. The notify
 * methods log, return when the listener set is empty, and otherwise post a task to MainHandler.
 */
package activity.download;

import app.capability.LockState;
import app.capability.SensorMessages;
import app.log.LogHelper;
import atcp.GetHubHeightPacket;
import atcp.GetTargetTiltPacket;
import atcp.GetTiltLimitsPacket;
import atcp.GetTiltModePacket;
import atcp.GetTiltPacket;
import atcp.GetWheelBasePacket;
import atcp.GetZeroTiltOffsetPacket;
import atcp.HubHeightChangedPacket;
import atcp.ResponsePacket;
import atcp.SetHubHeightPacket;
import atcp.SetTargetTiltPacket;
import atcp.SetWheelBasePacket;
import atcp.SetZeroTiltOffsetPacket;
import atcp.TargetTiltChangedPacket;
import atcp.TiltChangedPacket;
import atcp.TiltLimitsAvailablePacket;
import atcp.TiltLimitsChangedPacket;
import atcp.TiltModeChangedPacket;
import atcp.WheelBaseChangedPacket;
import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks one trainer's tilt, hub height, wheel base, zero tilt offset, tilt mode and availability.
 * The latest known values are cached in tiltState, and each change is reported with a status code.
 */
public class KickrAdvancedHelper extends ControlPointHelper {

    // Nothing in this class adds to this set.
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    /**
     * Serves as both the cache and the single lock shared by every handler in onPacket and by
     * clearListeners. Fields start as null, meaning not yet known. A value stays until a later
     * success or event overwrites it, or until a tilt mode of LockState.UNKNOWN clears some of
     * them.
     */
    private final TiltState tiltState = new TiltState();

    /**
     * Passes the host through to ControlPointHelper together with the fixed integer 57399; this
     * class does not use that number itself.
     */
    public KickrAdvancedHelper(ControlPointHost charConfig) {
        super(charConfig, 57399);
    }

    // ************* Notification methods

    private void notifyDeviceAvailability(final boolean isAvailable) {
        // Logging comes before the empty check, so the log shows every availability decision even
        // when nobody is listening.
        LogHelper.verbose2("KickrAdvanced_Helper", "notifyDeviceAvailability", isAvailable);
        if (listeners.isEmpty()) return;

        // Delivery is handed to MainHandler rather than run in place, so a caller holding the
        // tiltState lock does not run listener code under it.
        MainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The set is read when the posted task runs, not when it was posted, so it
                        // sees listeners as they are at that moment. CopyOnWriteArraySet iterates
                        // over a snapshot, so a concurrent clear does not disturb this loop.
                        Iterator<Object> iterator = listeners.iterator();
                        if (iterator.hasNext()) {
                            android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                            throw null;
                        }
                    }
                });
    }

    /**
     * hubHeight can be null when a get or set fails before any height was cached, because callers
     * pass tiltState.hubHeight as it stands.
     */
    private void notifyHubHeight(final int statusCode, final Integer hubHeight) {
        LogHelper.verbose3("KickrAdvanced_Helper", "notifyHubHeight", statusCode, hubHeight);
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

    /**
     * targetTilt is null before the first successful read, and also after a tilt mode of UNKNOWN
     * has cleared it.
     */
    private void notifyTargetTilt(final int statusCode, final Double targetTilt) {
        LogHelper.verbose3("KickrAdvanced_Helper", "notifyTargetTilt", statusCode, targetTilt);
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

    /**
     * tilt is null before the first read and after a tilt mode change event reports UNKNOWN.
     */
    private void notifyTilt(final int statusCode, final Double tilt) {
        LogHelper.verbose3("KickrAdvanced_Helper", "notifyTilt", statusCode, tilt);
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

    /**
     * Callers handling the get-limits response pass the values read from the packet, not the
     * cache, so these can be 0 and 0 even when nothing was stored.
     */
    private void notifyTiltLimits(
            final int statusCode, final Double tiltMin, final Double tiltMax) {
        LogHelper.verbose4("KickrAdvanced_Helper", "notifyTiltLimits", statusCode, tiltMin, tiltMax);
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

    /**
     * tiltMode can be null here when the very first tilt mode get fails, since no mode has been
     * cached yet.
     */
    private void notifyTiltMode(final int statusCode, final LockState tiltMode) {
        LogHelper.verbose3("KickrAdvanced_Helper", "notifyTiltMode", statusCode, tiltMode);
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

    /**
     * Status 0 comes from the wheel base change event, 1 or 2 from a set response, and 3 or 4 from
     * a get response.
     */
    private void notifyWheelBase(final int statusCode, final Integer wheelBase) {
        LogHelper.verbose3("KickrAdvanced_Helper", "notifyWheelBase", statusCode, wheelBase);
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

    /**
     * Reached only from the set (309) and get (310) zero tilt offset responses; no event case
     * updates this value.
     */
    private void notifyZeroTiltOffset(final int statusCode, final Float zeroTiltOffset) {
        LogHelper.verbose3("KickrAdvanced_Helper",
                "notifyZeroTiltOffset", statusCode, zeroTiltOffset);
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

    // ************* Listener methods

    @Override
    protected void onConnected() {
        // The base class connect handling runs before anything here registers or sends.
        super.onConnected();
        // The capability is registered before the requests below, so it exists by the time their
        // responses arrive in onPacket.
        registerCapability(SensorMessages.MessageType.KickrAdvanced);
        // Tilt mode goes first because its response decides tiltState.available, and an UNKNOWN mode
        // clears targetTilt.
        sendGetTiltMode();
        // The boolean each send returns is ignored here. The values are cached only when the
        // matching response packet reaches onPacket.
        sendGetHubHeight();
        sendGetTargetTilt();
        sendGetTilt();
        sendGetWheelBase();
        sendGetTiltLimits();
    }

    @Override
    protected void clearListeners() {
        // Takes the tiltState lock so clearing cannot interleave with a packet handler's locked
        // block.
        synchronized (tiltState) {
            // Afterwards the notify methods return early at their isEmpty check, so no further
            // tasks are posted.
            listeners.clear();
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // Status codes: 0 event, 1/2 set success/failure, 3/4 get success/failure
        switch (packet.getType()) {
            case 254:
            {
                // The cache write and the notify call sit in one locked block, so the value
                // reported is the value stored at that moment.
                synchronized (tiltState) {
                    GetHubHeightPacket gwbp = (GetHubHeightPacket) packet;
                    boolean isSuccess = gwbp.isSuccess();
                    // On failure the old height is kept, and the notify below reports that cached
                    // value, possibly null, with status 4 rather than anything read from the
                    // packet.
                    if (isSuccess) tiltState.hubHeight = gwbp.getHubHeight();
                    notifyHubHeight(isSuccess ? 3 : 4,
                            tiltState.hubHeight);
                }
                break;
            }

            case 255:
            {
                synchronized (tiltState) {
                    SetHubHeightPacket shhp = (SetHubHeightPacket) packet;
                    boolean isSuccess = shhp.isSuccess();
                    // Same pattern as the get case with status 1 or 2: a successful set caches the
                    // height that the response carries.
                    if (isSuccess) tiltState.hubHeight = shhp.getHubHeight();
                    notifyHubHeight(isSuccess ? 1 : 2,
                            tiltState.hubHeight);
                }
                break;
            }

            case 256:
            {
                synchronized (tiltState) {
                    GetWheelBasePacket gwbp = (GetWheelBasePacket) packet;
                    boolean isSuccess = gwbp.isSuccess();
                    // Wheel base follows the same rule: cache only on success, and always notify
                    // with the cached value.
                    if (isSuccess) tiltState.wheelBase = gwbp.getWheelBase();
                    notifyWheelBase(isSuccess ? 3 : 4,
                            tiltState.wheelBase);
                }
                break;
            }

            case 257:
            {
                synchronized (tiltState) {
                    SetWheelBasePacket swbp = (SetWheelBasePacket) packet;
                    boolean isSuccess = swbp.isSuccess();
                    if (isSuccess) tiltState.wheelBase = swbp.getWheelBase();
                    notifyWheelBase(isSuccess ? 1 : 2,
                            tiltState.wheelBase);
                }
                break;
            }

            case 258:
            {
                synchronized (tiltState) {
                    GetTargetTiltPacket gttp = (GetTargetTiltPacket) packet;
                    boolean isSuccess = gttp.isSuccess();
                    // Even a successful read can later be wiped by a tilt mode of UNKNOWN.
                    if (isSuccess) tiltState.targetTilt = gttp.getTargetTilt();
                    notifyTargetTilt(isSuccess ? 3 : 4,
                            tiltState.targetTilt);
                }
                break;
            }

            case 259:
            {
                synchronized (tiltState) {
                    SetTargetTiltPacket setAtppp = (SetTargetTiltPacket) packet;
                    boolean isSuccess = setAtppp.isSuccess();
                    if (isSuccess) tiltState.targetTilt = setAtppp.getTargetTilt();
                    notifyTargetTilt(isSuccess ? 1 : 2,
                            tiltState.targetTilt);
                }
                break;
            }

            case 260:
            {
                synchronized (tiltState) {
                    GetTiltPacket gtp = (GetTiltPacket) packet;
                    boolean isSuccess = gtp.isSuccess();
                    // Tilt has only a get response and a change event here; there is no set case.
                    if (isSuccess) tiltState.tilt = gtp.getTilt();
                    notifyTilt(isSuccess ? 3 : 4, tiltState.tilt);
                }
                break;
            }

            case 261:
            {
                synchronized (tiltState) {
                    GetTiltLimitsPacket gtlp = (GetTiltLimitsPacket) packet;
                    boolean isSuccess = gtlp.isSuccess();
                    // Both limits are read before the success check, so the notify below always
                    // reports the packet's own values, even on failure or when they were not
                    // cached.
                    double tiltMin = gtlp.getMinTilt();
                    double tiltMax = gtlp.getMaxTilt();
                    if (isSuccess) {
                        // A success with both limits at 0 is treated as carrying no limits. It is
                        // logged and the cache keeps its old limits, yet listeners still receive
                        // status 3 with 0 and 0.
                        if (tiltMin == 0 && tiltMax == 0) {
                            LogHelper.info("KickrAdvanced_Helper",
                                    "processPacket ATCPR_GetTiltLimitsPacket both min and max are 0");
                        } else {
                            tiltState.tiltMin = tiltMin;
                            tiltState.tiltMax = tiltMax;
                        }
                    }
                    notifyTiltLimits(isSuccess ? 3 : 4,
                            tiltMin, tiltMax);
                }
                break;
            }

            case 309:
            {
                synchronized (tiltState) {
                    SetZeroTiltOffsetPacket setAtpszp = (SetZeroTiltOffsetPacket) packet;
                    boolean isSuccess = setAtpszp.isSuccess();
                    // A successful set caches the offset; a failure reports the previously cached
                    // offset with status 2.
                    if (isSuccess) tiltState.zeroTiltOffset = setAtpszp.getZeroTiltOffset();
                    notifyZeroTiltOffset(isSuccess ? 1 : 2,
                            tiltState.zeroTiltOffset);
                }
                break;
            }

            case 310:
            {
                synchronized (tiltState) {
                    GetZeroTiltOffsetPacket gtzop = (GetZeroTiltOffsetPacket) packet;
                    boolean isSuccess = gtzop.isSuccess();
                    if (isSuccess) tiltState.zeroTiltOffset = gtzop.getZeroTiltOffset();
                    notifyZeroTiltOffset(isSuccess ? 3 : 4,
                            tiltState.zeroTiltOffset);
                }
                break;
            }

            case 262:
            {
                synchronized (tiltState) {
                    GetTiltModePacket gtmp = (GetTiltModePacket) packet;
                    boolean isSuccess = gtmp.isSuccess();
                    if (isSuccess) {
                        // Any mode other than LockState.UNKNOWN counts as available. UNKNOWN here
                        // clears only targetTilt, whereas the change event in case 269 also clears
                        // tilt and both limits.
                        tiltState.tiltMode = gtmp.getTiltMode();

                        boolean deviceAvailable = (tiltState.tiltMode != LockState.UNKNOWN);
                        if (!deviceAvailable) tiltState.targetTilt = null;

                        // Availability is reported only on the first decision (available still
                        // null) or when it flips. For example, with available already true,
                        // another non-UNKNOWN mode sends nothing, while UNKNOWN sends false once
                        // and stores it.
                        if ((tiltState.available == null) ||
                                (deviceAvailable != tiltState.available.booleanValue())) {
                            notifyDeviceAvailability(deviceAvailable);
                            tiltState.available = deviceAvailable;
                        }
                    } else {
                        // A failed get marks the device unavailable only for request id 5. Any
                        // other failure leaves tiltState.available unchanged.
                        int requestId = gtmp.getRequestId();
                        if (requestId == 5) {
                            // Reports false only if availability was unknown or true, so repeated
                            // failures with id 5 notify once.
                            if ((tiltState.available == null) || (tiltState.available.booleanValue())) {
                                notifyDeviceAvailability(false);
                                tiltState.available = false;
                            }
                        }
                    }

                    // Status 3 or 4 goes out even on failure and carries the last cached mode,
                    // which is null if no get has yet succeeded.
                    notifyTiltMode(isSuccess ? 3 : 4,
                            tiltState.tiltMode);
                }
                break;
            }

            // Event messages
            case 263: {
                // Event cases read the value from the packet, store it under the lock, and notify
                // with status 0 after the lock is released. Because they report the local copy, a
                // handler writing tiltState in between cannot change what this event reports.
                HubHeightChangedPacket evt = (HubHeightChangedPacket) packet;
                int hubHeight = evt.getHubHeight();
                synchronized (tiltState) {
                    tiltState.hubHeight = hubHeight;
                }
                notifyHubHeight(0, hubHeight);
                break;
            }

            case 264: {
                WheelBaseChangedPacket evt = (WheelBaseChangedPacket) packet;
                int wheelBase = evt.getWheelBase();
                synchronized (tiltState) {
                    tiltState.wheelBase = wheelBase;
                }
                notifyWheelBase(0, wheelBase);
                break;
            }

            case 265: {
                TargetTiltChangedPacket evt = (TargetTiltChangedPacket) packet;
                double targetTilt = evt.getTargetTilt();
                synchronized (tiltState) {
                    // A target tilt event stores the value even if an earlier UNKNOWN mode had
                    // cleared it.
                    tiltState.targetTilt = targetTilt;
                }
                notifyTargetTilt(0, targetTilt);
                break;
            }

            case 266: {
                TiltChangedPacket evt = (TiltChangedPacket) packet;
                double tilt = evt.getTilt();
                synchronized (tiltState) {
                    tiltState.tilt = tilt;
                }
                notifyTilt(0, tilt);
                break;
            }

            case 267: {
                TiltLimitsChangedPacket evt = (TiltLimitsChangedPacket) packet;
                synchronized (tiltState) {
                    double tiltMin = evt.getMinTilt();
                    double tiltMax = evt.getMaxTilt();
                    // When both limits are 0 the event is ignored. This break leaves the switch
                    // from inside the synchronized block, which releases the lock, and skips both
                    // the cache write and the notify. The availability switch below still runs,
                    // though, and marks the device available.
                    if (tiltMin == 0 && tiltMax == 0) {
                        LogHelper.info("KickrAdvanced_Helper",
                                "processPacket ATCPE_TiltLimitsChangedPacket both min and max are 0");
                        break;
                    }
                    tiltState.tiltMin = tiltMin;
                    tiltState.tiltMax = tiltMax;
                    notifyTiltLimits(0, tiltState.tiltMin, tiltState.tiltMax);
                }
                break;
            }

            case 268: {
                TiltLimitsAvailablePacket evt = (TiltLimitsAvailablePacket) packet;
                synchronized (tiltState) {
                    double tiltMin = evt.getMinTilt();
                    double tiltMax = evt.getMaxTilt();
                    // Same all-zero rule as the limits-changed event: nothing is cached or
                    // reported, but availability below is still set to true.
                    if (tiltMin == 0 && tiltMax == 0) {
                        LogHelper.info("KickrAdvanced_Helper",
                                "processPacket ATCPE_TiltLimitsAvailablePacket both min and max are 0");
                        break;
                    }
                    tiltState.tiltMin = tiltMin;
                    tiltState.tiltMax = tiltMax;
                    notifyTiltLimits(0, tiltState.tiltMin, tiltState.tiltMax);
                }
                break;
            }

            case 269: {
                TiltModeChangedPacket tmcp = (TiltModeChangedPacket) packet;
                // The notification uses this local value, read outside the lock, not
                // tiltState.tiltMode.
                LockState tiltMode = tmcp.getTiltMode();

                synchronized (tiltState) {
                    tiltState.tiltMode = tmcp.getTiltMode();

                    boolean deviceAvailable = (tiltState.tiltMode != LockState.UNKNOWN);
                    // An UNKNOWN mode event wipes target tilt, tilt and both limits; hub height,
                    // wheel base and zero tilt offset are kept.
                    if (!deviceAvailable) {
                        tiltState.targetTilt = null;
                        tiltState.tilt = null;
                        tiltState.tiltMax = null;
                        tiltState.tiltMin = null;
                    }

                    // The null check must come first, because the != comparison unboxes available
                    // and unboxing null throws NullPointerException.
                    if ((tiltState.available == null) || (deviceAvailable != tiltState.available)) {
                        notifyDeviceAvailability(deviceAvailable);
                        tiltState.available = deviceAvailable;
                    }
                }
                // Reported after the lock is released, with status 0 and the mode even when that
                // mode is UNKNOWN.
                notifyTiltMode(0, tiltMode);
                break;
            }
        }

        // Availability
        switch (packet.getType()) {
            // Runs for every packet after the first switch has finished. For types 258 to 261,
            // request id 1 marks the device available and 5 marks it unavailable; any other id
            // changes nothing. Types 254 to 257 and 262 are not considered here.
            case 258:
            case 259:
            case 260:
            case 261:
                // This cast requires every type from 258 to 261 to arrive as a ResponsePacket.
                ResponsePacket responsePacket = (ResponsePacket) packet;
                int rspResultCode = responsePacket.getRequestId();
                if (rspResultCode == 1 ||
                        rspResultCode == 5) {

                    boolean deviceAvailable = (rspResultCode == 1);
                    synchronized (tiltState) {
                        // Example: with available null and id 5, one false is sent and stored; a
                        // later id 5 sends nothing; a later id 1 flips it to true and notifies.
                        if (tiltState.available == null) {
                            notifyDeviceAvailability(deviceAvailable);
                            tiltState.available = deviceAvailable;
                        } else if (deviceAvailable != tiltState.available.booleanValue()) {
                            notifyDeviceAvailability(deviceAvailable);
                            tiltState.available = deviceAvailable;
                        }
                    }
                }
                break;

            // Any target tilt, tilt or limits event marks the device available, including an
            // all-zero limits event that the first switch ignored. Tilt mode events (269) are
            // absent here because their own case already settles availability.
            case 265:
            case 266:
            case 267:
            case 268:
                synchronized (tiltState) {
                    // If we were not previously 'available' - we now are
                    if ((tiltState.available == null) || (!tiltState.available.booleanValue())) {
                        notifyDeviceAvailability(true);
                        tiltState.available = true;
                    }
                }
                break;
        }
    }

    // ************* Action methods

    public boolean sendGetHubHeight() {
        LogHelper.debug("KickrAdvanced_Helper", "sendGetHubHeight");
        // The result only says whether the command was issued. 254 is the same number as the
        // onPacket case that caches the hub height from the response.
        return executeCommand(GetHubHeightPacket.getOpCode(), 254).isSuccess();
    }


    public boolean sendGetTargetTilt() {
        LogHelper.debug("KickrAdvanced_Helper", "sendGetTargetTilt");
        // 258 matches the onPacket case whose result also feeds the availability switch.
        return executeCommand(GetTargetTiltPacket.getOpCode(), 258).isSuccess();
    }

    public boolean sendGetTilt() {
        LogHelper.debug("KickrAdvanced_Helper", "sendGetTilt");
        return executeCommand(GetTiltPacket.getOpCode(), 260).isSuccess();
    }

    public boolean sendGetTiltLimits() {
        LogHelper.debug("KickrAdvanced_Helper", "sendGetTiltLimits");
        return executeCommand(GetTiltLimitsPacket.getOpCode(), 261).isSuccess();
    }

    public boolean sendGetTiltMode() {
        LogHelper.debug("KickrAdvanced_Helper", "sendGetTiltMode");
        // 262 matches the onPacket case that sets availability from the returned tilt mode.
        return executeCommand(GetTiltModePacket.getOpCode(), 262).isSuccess();
    }

    public boolean sendGetWheelBase() {
        LogHelper.debug("KickrAdvanced_Helper", "sendGetWheelBase");
        return executeCommand(GetWheelBasePacket.getOpCode(), 256).isSuccess();
    }

    @Override
    public String toString() {
        return "KickrAdvanced_Helper []";
    }

    /**
     * Every field is boxed so that null can mean not yet known. available stays null until the
     * first availability decision, and the handlers rely on that null to send the first
     * notification.
     */
    private static class TiltState {
        Double targetTilt;
        Double tilt;
        Double tiltMin;
        Double tiltMax;
        Integer hubHeight;
        Integer wheelBase;
        Float zeroTiltOffset;
        LockState tiltMode;
        Boolean available;
    }
}
