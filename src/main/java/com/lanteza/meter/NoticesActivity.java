package com.lanteza.meter;

import android.view.View;
import android.widget.ScrollView;

/**
 * The About screen's Notices: the licence notices of the libraries the app ships with, read from
 * the notices.txt asset.
 */
public final class NoticesActivity extends MeterActivity {

    @Override
    View createContentView() {
        ScrollView scrollView = new ScrollView(this);
        ThemedTextView textView = new ThemedTextView(this);
        textView.setStyle(AppUtils.textStyle(14.0F, true));
        int margin = AppUtils.dpToPx(16);
        textView.setPadding(margin, margin, margin, margin);
        String notices = AppUtils.readAsset("notices.txt");
        textView.setText(notices != null ? notices : "");
        scrollView.addView(textView);
        return scrollView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("Notices"));
    }

    static final class NoticesEntry extends MeterActivity.ActivityIntent {
        NoticesEntry() {
            super(NoticesActivity.class);
        }
    }
}
