package com.lanteza.meter;

import android.content.Context;

/** ContentLayout under the name that part of the app calls it by. */
class SafeFrameLayout extends ContentLayout {

    SafeFrameLayout(Context context) {
        super(context);
    }
}
