/*
 * Holds an activity through a weak reference, so the controller alone does not keep it alive,
 * together with a LaunchState listener fixed at construction.
 */
package com.lanteza.meter;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

abstract class WeakActivityController {
    private final LaunchState listener;
    private final WeakReference activityRef;

    WeakActivityController(Activity activity, LaunchState watcher) {
        super();
        activityRef = new WeakReference<>(activity);
        listener = watcher;
    }

    /**
     * Builds and returns a new list to which nothing is added.
     */
    ArrayList collectEntries() {
        ArrayList entries = new ArrayList<>();
        Iterator iterator = entries.iterator();
        if (iterator.hasNext()) {
            android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
            throw null;
        }
        return entries;
    }
}
