/*
 * Gives static access to a single AntServiceBinder held in an AtomicReference. bind creates the
 * binder on first use and forwards the request, and unbind forwards its request and then clears
 * the reference. The other methods forward to the current binder, or return null or an empty list
 * when none is held. getHardwareState maps the platform support check and the adapter list onto
 * the app's hardware states.
 */
package ant.service;

import android.content.Context;

import app.ant.AntSupport;
import app.link.HardwareState;
import app.log.TagLogger;

import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static entry point to the shared {@link AntServiceBinder}.
 */
public abstract class AntServiceFacade {

    private static final TagLogger log = new TagLogger("ANTService");

    /**
     * Null while not bound; a bind after an unbind creates a new binder.
     */
    private static final AtomicReference<AntServiceBinder> serviceRef = new AtomicReference<AntServiceBinder>();

    /**
     * Acquires and configures a channel as described by the request.
     * 
     * @return the acquired channel, or null when not bound or on failure
     */
    public static AcquiredChannel acquireChannel(Context context, ChannelRequest cr, IAntAdapterEventHandler aeh, IAntChannelEventHandler aceh) {
        AntServiceBinder antServiceBinder = serviceRef.get();
        if (antServiceBinder == null) {
            log.info("acquireChannel not bound");
            return null;
        }

        return antServiceBinder.acquireChannel(context, cr, aeh, aceh);
    }

    /**
     * Must be paired with {@link #unbind()}.
     * 
     * @param context
     */
    public static void bind(Context context) {
        log.info("bind");

        // A repeated bind reuses the existing binder and sends another bind request, which
        // Binding, Recovering and Bound ignore.
        AntServiceBinder antServiceBinder = serviceRef.get();
        if (antServiceBinder == null) {
            antServiceBinder = new AntServiceBinder(context);
            serviceRef.set(antServiceBinder);
        }

        antServiceBinder.bind();
    }

    /**
     * Unbinds the AntService and drops the binder.
     */
    public static void unbind() {
        AntServiceBinder antServiceBinder = serviceRef.get();
        if (antServiceBinder != null) {
            log.info("unbind");
            antServiceBinder.unbind();
            // Cleared after the unbind request, so later calls report not bound.
            serviceRef.set(null);
        } else {
            log.error("unbind not bound");
        }
    }

    /**
     * Never returns null; the list is empty when no binder is held.
     */
    public static synchronized Collection getAdaptersInfo() {
        AntServiceBinder antServiceBinder = serviceRef.get();
        if (antServiceBinder == null) {
            log.warn("getAdaptersInfo not bound (yet)");
            return new ArrayList<>();
        }

        return antServiceBinder.getAdaptersInfo();
    }

    static HardwareState getHardwareState(Context context) {
        AntSupport.Availability availability = AntSupport.getAvailability(context);
        switch (availability) {
            case NOT_SUPPORTED:
                return HardwareState.HARDWARE_NOT_SUPPORTED;
            case MISSING_SERVICES:
                return HardwareState.HARDWARE_NOT_ENABLED;
            case SUPPORTED:
                // Example: on a supported platform before binding completes, the adapter list is
                // empty, so the result is HARDWARE_NOT_ENABLED.
                return getAdaptersInfo().size() > 0 ? HardwareState.HARDWARE_READY : HardwareState.HARDWARE_NOT_ENABLED;
            default:
                TagLogger.assertFailed(availability);
                return HardwareState.HARDWARE_NOT_SUPPORTED;
        }
    }

    /**
     * Does nothing when no binder is held; otherwise the binder receives an unbound event and
     * recovers.
     */
    public static synchronized void interrupt() {
        AntServiceBinder antServiceBinder = serviceRef.get();
        if (antServiceBinder == null) {
            return;
        }

        antServiceBinder.interrupt();
    }
}
