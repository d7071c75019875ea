/*
 * Passes an activity and its launch state unchanged to the base controller, adding nothing of its
 * own.
 */
package com.lanteza.meter;

import android.app.Activity;

final class ActivityHelper extends WeakActivityController {

    ActivityHelper(Activity activity, LaunchState launchState) {
        super(activity, launchState);
    }
}
