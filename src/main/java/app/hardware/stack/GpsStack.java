/*
 * Reports the GPS transport to the stack framework without any device discovery: hardware state
 * comes from the platform location service, discovery is answered with success at once, and no
 * devices are ever listed. The static hardwareState check needs only a Context, so it can be
 * called without a stack instance.
 */
package app.hardware.stack;

import app.bike.ConnectionParams;
import app.command.CommandResult.DiscoveryStatus;
import app.link.HardwareState;
import app.link.Transport;
import app.log.TagLogger;
import app.stack.BaseStack;

import android.content.Context;
import android.location.LocationManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class GpsStack extends BaseStack {

    private static final TagLogger LOG = new TagLogger("GPSStack");

    //
    // Live cycle
    //

    public GpsStack(Context context, StackListener listener) {
        super(context, listener);
    }

    //
    // BaseStack
    //

    @Override
    protected TagLogger getLogger() {
        return LOG;
    }
    
    @Override
    public HardwareState getHardwareState() {
        return hardwareState(getContext());
    }

    @Override
    public Transport getStackType() {
        return Transport.GPS;
    }

    @Override
    public void getDiscoveredDevices(Set<ConnectionParams> devices) {
    }

    @Override
    public void updateDiscovery(Set<Transport> activeTransports, Map<Transport, DiscoveryStatus> discoveryStatusMap) {
        // GPS needs no discovery, so it always reports success.
        discoveryStatusMap.put(Transport.GPS, DiscoveryStatus.SUCCESS);
    }

    //
    // HardwareState
    //

    public static HardwareState hardwareState(Context context) {
        // A missing location service means no location support at all, so this is reported as
        // unsupported rather than disabled.
        LocationManager ls = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (ls == null) {
            return HardwareState.HARDWARE_NOT_SUPPORTED;
        }

        List<String> providers = null;
        try {
            providers = ls.getAllProviders();
        } catch (Exception ex) {
            LOG.error("getHardwareState Exception", ex);
            ex.printStackTrace();
        }

        if (providers == null || !providers.contains(LocationManager.GPS_PROVIDER)) {
            return HardwareState.HARDWARE_NOT_SUPPORTED;
        }

        // Reached only when a GPS provider exists; a present but switched-off provider gives
        // HARDWARE_NOT_ENABLED, so it can be told apart from missing hardware.
        if (!ls.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return HardwareState.HARDWARE_NOT_ENABLED;
        }

        return HardwareState.HARDWARE_READY;
    }

}
