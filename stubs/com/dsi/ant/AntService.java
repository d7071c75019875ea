/* Stand-in for the ANT radio library (com.dsi.ant), which no registry serves; this machine has no ANT radio. */
package com.dsi.ant;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.channel.ipc.aidl.AntAdapterProviderCommunicatorAidl;

/** Connection to the ANT radio service. With no ANT radio present, binding is refused. */
public class AntService {

    private static final String SERVICE_PACKAGE = "com.dsi.ant.service.socket";

    private final IBinder binder;

    public AntService(IBinder binder) {
        this.binder = binder;
    }

    /** Binds to the ANT radio service; false, since there is no ANT radio to bind to. */
    public static boolean a(Context context, ServiceConnection connection) {
        return false;
    }

    /** Version code of the installed ANT radio service, 0 when it is not installed. */
    public static int e(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public AntAdapterProvider b() throws RemoteException, UnsupportedFeatureException {
        return new AntAdapterProvider(new AntAdapterProviderCommunicatorAidl(binder));
    }

    /** The channel provider lives in the ANT radio service, which this machine lacks. */
    public AntChannelProvider c() throws RemoteException {
        throw new RemoteException("no ANT radio service");
    }
}
