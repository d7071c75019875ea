/*
 * In onStart, registers one receiver on the application context with a filter the subclass fills
 * in configureFilter. It then passes each broadcast's action and intent to onReceive until stop
 * unregisters it.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Listens to system broadcasts between onStart and stop: the subclass names them in
 * configureFilter and gets each in onReceive.
 */
public abstract class BroadcastListener {

    private Context context;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastListener.this.onReceive(intent.getAction(), intent);
        }
    };

    protected abstract void onReceive(String action, Intent intent);

    protected abstract void configureFilter(IntentFilter filter);

    public void onStart(Context context) {
        IntentFilter filter = new IntentFilter();
        configureFilter(filter);
        this.context = context.getApplicationContext();
        // On TIRAMISU and later, the exported flag is passed explicitly; older versions take no
        // such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    public void stop() {
        // A null context means nothing is registered, so a second stop, or a stop before onStart,
        // does nothing.
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }
}
