package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * The splash screen: the app's name centred on the background while the app starts.
 */
final class LaunchScreenView extends FrameLayout {
    LaunchScreenView(Context context) {
        super(context);
        setBackgroundColor(ThemeColors.backgroundColor);

        ThemedTextView title = new ThemedTextView(context);
        title.setStyle(AppUtils.boldFont(28f, true));
        title.setText(AppUtils.getAppName());
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
