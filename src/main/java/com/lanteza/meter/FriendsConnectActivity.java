/*
 * Shows the friends sign-in and invitation fragment as a screen of its own. launch posts an action
 * that runs on the current activity and starts this screen modally from it, skipping the start
 * when this screen is already the one running. createContentView builds a full-size container with
 * a freshly generated view id and adds the fragment into it with modal arguments, and
 * onContentReady then sets the localized title.
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts the friends sign-in and invitation screen.
 */
public final class FriendsConnectActivity extends MeterActivity {

    static final class FriendsConnectIntent extends MeterActivity.ActivityIntent {
        FriendsConnectIntent() {
            super(FriendsConnectActivity.class);
        }
    }

    /**
     * Opens the screen modally over whichever activity runs, unless that is this screen itself.
     */
    static void launch() {
        MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
            @Override
            void runOn(MeterActivity activity) {
                // Without this check a second launch while the screen is showing would stack
                // another copy on top of it.
                if (activity instanceof FriendsConnectActivity) {
                    return;
                }
                FriendsConnectIntent intent = new FriendsConnectIntent();
                intent.setModal(true);
                intent.start(activity);
            }
        });
    }

    static void start() {
        launch();
    }

    @Override
    View createContentView() {
        ContentLayout layout = new ContentLayout(this);
        // The container needs its own generated id because addContentFragment is given that id to
        // place the fragment.
        int viewId = AppUtils.generateViewId();
        layout.setId(viewId);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FriendsConnectFragment.InvitationPrefs prefs = new FriendsConnectFragment.InvitationPrefs();
        prefs.setModal(true);
        FriendsConnectFragment fragment = new FriendsConnectFragment();
        fragment.setArguments(prefs.getArguments());
        addContentFragment(viewId, fragment);
        return layout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("TabFriends"));
    }
}
