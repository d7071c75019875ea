/*
 * Shows the friends list as this activity's content. createContentView builds a full-screen
 * ContentLayout and places a FriendsFragment in it. onContentReady then sets the localized title.
 * The nested intent classes all open this activity.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts the friends list.
 */
public final class FriendsTabActivity extends MeterActivity {

    static class FriendsTabIntent extends MeterActivity.ActivityIntent {
        FriendsTabIntent() {
            super(FriendsTabActivity.class);
        }
    }

    static final class FriendsTabRequest extends FriendsTabIntent {
    }

    static final class FriendsIntent extends FriendsTabIntent {
    }

    @Override
    View createContentView() {
        ContentLayout layout = new ContentLayout(this);
        // The fragment is attached by container id, so the layout gets a fresh generated id before
        // addContentFragment uses it.
        int viewId = AppUtils.generateViewId();
        layout.setId(viewId);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addContentFragment(viewId, new FriendsFragment());
        return layout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("TabFriends"));
    }
}
