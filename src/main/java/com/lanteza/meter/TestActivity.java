package com.lanteza.meter;

import android.view.View;

/**
 * The Support screen's Test row: an empty developer screen to try things on.
 */
public final class TestActivity extends MeterActivity {

    @Override
    View createContentView() {
        ThemedTextView label = new ThemedTextView(this);
        label.setText("Test");
        return label;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle("Test");
    }

    static final class TestActivityRoute extends MeterActivity.ActivityIntent {
        TestActivityRoute() {
            super(TestActivity.class);
        }
    }
}
