/*
 * Creates a platform NotificationChannel from an id, a name and an importance level.
 */
package com.lanteza.meter;

import android.app.NotificationChannel;

public abstract class NotificationChannels {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {


        return new NotificationChannel(id, name, importance);
    }

}
