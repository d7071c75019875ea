/*
 * Relays account-sharing messages from the connected device to listeners. onPacket maps each
 * packet type to one notify method. Only auth status responses also update state: the
 * AuthStateCache keeps the latest AuthState per site type under its own lock. Each notify method
 * returns at once when no listener is registered and otherwise defers delivery through
 * MainHandler.post. The BoltShare capability is registered on connect only when SDK feature 16 is
 * enabled.
 */
package bfile;

import activity.download.MainHandler;
import activity.download.ControlPointHelper;

import app.capability.SensorMessages;

import app.collections.FeatureFlags;

import app.log.TagLogger;

import app.status.AuthState;
import app.status.ProcessResult;
import app.status.WorkoutService;

import com.ralrevio.connector.packets.Packet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import sharing.DeleteShareSitePacket;
import sharing.GetShareSiteAuthStatusPacket.AuthStatusResponse;
import sharing.SetRiderLocationPacket;
import sharing.SetRiderNamePacket;
import sharing.ShareAuthData.AuthDataResponse;

/**
 * This class manages account sharing.
 */
public class ShareHelper extends ControlPointHelper implements SensorMessages {

    private static final TagLogger   L              = new TagLogger("BShareHelper");

    /**
     * CopyOnWriteArraySet lets posted runnables iterate a snapshot while clearListeners empties
     * the set.
     */
    private final CopyOnWriteArraySet listeners     = new CopyOnWriteArraySet<>();

    /**
     * Written only by auth status responses and guarded by synchronizing on this object.
     */
    private final AuthStateCache     authState      = new AuthStateCache();

    public ShareHelper(ControlPointHost host) {
        // Hands the host and a fixed numeric id to ControlPointHelper.
        super(host, 57370);
    }

    /**
     * Notify listeners that an auth status response has arrived.
     */
    private void notifyAuthStatus(final WorkoutService siteType, final AuthState state) {
        // Sent after the cache has been updated, with the same site type and state that were
        // stored.
        L.verbose("notifyAuthStatus", siteType, state);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Notify listeners that a delete share site message has arrived.
     */
    private void notifyDeleteShareSite(final WorkoutService siteType) {
        // Only forwards the site type; the cached auth state for that site is left unchanged.
        L.verbose("notifyDeleteShareSite", siteType);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Notify listeners that an auth data response has arrived.
     */
    private void notifySetAuthData(final WorkoutService siteType, final ProcessResult result) {
        // Whether the result is OK decides the flag passed to the logger.
        L.verboseOrError(result.isOk(), "notifySetAuthData", siteType, result);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Notify listeners that a rider's metrics have been received.
     */
    private void notifySetRiderMetrics(final int id, final long timestamp, final float latitude, final float longitude) {
        // Latitude and longitude arrive as float values, taken unchanged from the location packet.
        L.verbose("notifySetRiderInfo", id, timestamp, latitude, longitude);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Notify listeners that a rider's name has been received.
     */
    private void notifySetRiderInfo(final int id, final String name, final int count) {
        // The id, name and count come unchanged from a rider name packet.
        L.verbose("notifySetRiderInfo", id, name, count);
        if (listeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    if (id == 65535) {
                        throw null;
                    }
                    if (count == 0) {
                        throw null;
                    }
                    throw null;
                }
            }
        });
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        // Without SDK feature 16 the capability is not registered and the failure is only logged.
        if (FeatureFlags.isSdkFeatureEnabled(16)) {
            registerCapability(SensorMessages.MessageType.BoltShare);
        } else {
            L.error("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {

        // Auth data responses, type 153, are only forwarded; they do not touch the auth cache.
        case 153: {
            AuthDataResponse rsp = (AuthDataResponse) packet;
            notifySetAuthData(rsp.getSiteType(), rsp.getResult());
            break;
        }

        // A later status for the same site type overwrites the earlier one; listeners are notified
        // after the lock is released.
        case 156: {
            AuthStatusResponse rsp = (AuthStatusResponse) packet;
            WorkoutService siteType = rsp.getSiteType();
            AuthState status = rsp.getStatus();
            synchronized (authState) {
                authState.authData.put(siteType, status);
            }
            notifyAuthStatus(siteType, status);
            break;
        }

        // A delete share site packet, type 154, carries only the site type, which is passed on
        // unchanged.
        case 154: {
            DeleteShareSitePacket pkt = (DeleteShareSitePacket) packet;
            WorkoutService siteType = pkt.getSiteType();
            notifyDeleteShareSite(siteType);
            break;
        }

        // Rider name packets, type 190, pass on the rider id, name and count.
        case 190: {
            SetRiderNamePacket pkt = (SetRiderNamePacket) packet;
            notifySetRiderInfo(pkt.getRiderId(), pkt.getName(), pkt.getCount());
            break;
        }

        // Rider location packets, type 189, pass on the rider id, timestamp and coordinates.
        case 189: {
            SetRiderLocationPacket pkt = (SetRiderLocationPacket) packet;
            notifySetRiderMetrics(pkt.getRiderId(), pkt.getTimestamp(), pkt.getLatitude(), pkt.getLongitude());
            break;
        }

        default:
            break;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }


    /**
     * A plain HashMap, so every access has to hold this object's lock.
     */
    private static class AuthStateCache {
        final Map<WorkoutService, AuthState> authData = new HashMap<WorkoutService, AuthState>();
    }
}
