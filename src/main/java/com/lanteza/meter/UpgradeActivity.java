/*
 * Shows the upgrade offer in a full-screen activity. UpgradeBuilder carries the feature, the
 * dismissal kind and the modal flag as intent extras. createContentView copies them into the
 * arguments of an UpgradeFragment, which it places in a new container.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts the upgrade screen for the feature taken from the intent, in a full-size container.
 */
public final class UpgradeActivity extends MeterActivity {

    /**
     * The feature to offer and how the screen may be left ("back" or "none").
     */
    static class UpgradeBuilder extends MeterActivity.ActivityIntent {
        UpgradeBuilder() {
            super(UpgradeActivity.class);
        }

        UpgradeBuilder(Intent intent) {
            super(intent);
        }

        Feature getFeature() {
            // A missing extra reads as Feature.None.
            return Feature.fromValue(getIntent().getIntExtra(prefixKey("featureID"), Feature.None.getValue()));
        }

        void setFeature(Feature feature) {
            getIntent().putExtra(prefixKey("featureID"), feature.getValue());
        }

        String getDismissalKind() {
            String kind = getIntent().getStringExtra(prefixKey("dismissalKind"));
            // A missing extra reads as "none".
            return kind != null ? kind : "none";
        }

        void setDismissalKind(String kind) {
            putStringExtra("dismissalKind", kind);
        }

        /**
         * This setter and the ones below all write the same dismissal kind extra, so whichever is
         * called last wins.
         */
        void setBackTarget(String kind) {
            setDismissalKind(kind);
        }

        void setBackLabel(String kind) {
            setDismissalKind(kind);
        }

        void setReturnTo(String kind) {
            setDismissalKind(kind);
        }

        void setOrigin(String kind) {
            setDismissalKind(kind);
        }

        void setSource(String kind) {
            setDismissalKind(kind);
        }

        void setTeaseFrom(String kind) {
            setDismissalKind(kind);
        }

        /**
         * The flag is passed unchanged to setModal.
         */
        void setDismissible(boolean modal) {
            setModal(modal);
        }

        void show(Context context) {
            start(context);
        }
    }

    /**
     * The upgrade screen as a tab's content.
     */
    static final class UpgradeIntent extends UpgradeBuilder {
    }

    @Override
    View createContentView() {
        ContentLayout layout = new ContentLayout(this);
        // The container gets a freshly generated id so that addContentFragment can place the
        // fragment into it.
        int viewId = AppUtils.generateViewId();
        layout.setId(viewId);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        UpgradeBuilder intent = new UpgradeBuilder(getIntent());
        UpgradeFragment.UpgradeArguments args = new UpgradeFragment.UpgradeArguments();
        args.setFeature(intent.getFeature());
        args.setDismissalKind(intent.getDismissalKind());
        // The values are read back from this activity's own intent, so whatever the builder set
        // before starting reaches the fragment.
        args.setModal(intent.isModal());

        UpgradeFragment fragment = new UpgradeFragment();
        fragment.setArguments(args.getArguments());
        addContentFragment(viewId, fragment);
        return layout;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        setTitle(AppUtils.localize("Upgrade"));
    }
}
