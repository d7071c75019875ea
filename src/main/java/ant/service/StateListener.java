/*
 * Relays a channel count between parts of this app by broadcast. notifyChannelsAvailable sends the
 * count limited to the app's own package, and a registered listener receives onStateChange with
 * the count and whether it is above zero. unregister acts only after register and uses the stored
 * context, so it unregisters from the same context.
 */
package ant.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Hears how many ANT channels the bound service offers, announced by
 * {@link #notifyChannelsAvailable(Context, int)} within this app.
 */
abstract class StateListener {

    private static final String ACTION = "ant.service.CHANNELS_AVAILABLE";
    private static final String EXTRA_COUNT = "numChannelsAvailable";

    private Context registeredContext;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as 0 and is reported as no channels available.
            int count = intent.getIntExtra(EXTRA_COUNT, 0);
            onStateChange(count > 0, count);
        }
    };

    protected abstract void onStateChange(boolean channelsAvailable, int numAvailable);

    static void notifyChannelsAvailable(Context context, int count) {
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()).putExtra(EXTRA_COUNT, count));
    }

    /**
     * Registering twice without unregister overwrites the stored context, so only the last context
     * is unregistered later.
     */
    synchronized void register(Context context) {
        registeredContext = context;
        // From Android 13 the receiver takes an export flag, and NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(ACTION));
        }
    }

    synchronized void unregister() {
        if (registeredContext != null) {
            registeredContext.unregisterReceiver(receiver);
            registeredContext = null;
        }
    }
}
