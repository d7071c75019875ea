/*
 * Turns package-added broadcasts into onPackageAdded calls with the package name between register
 * and unregister; unregister clears the stored context, so a second call does nothing.
 */
package app.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hears the apps installed between register and unregister.
 */
public abstract class PackageListener {

    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a data URI is dropped; for a package: URI the scheme-specific
            // part is the package name.
            if (intent.getData() != null) {
                onPackageAdded(intent.getData().getSchemeSpecificPart());
            }
        }
    };

    protected abstract void onPackageAdded(String packageName);

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // The application context is kept, so unregister later goes to the same context the
        // receiver was registered on.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }
}
