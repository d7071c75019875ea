/*
 * Hosts one run-selection table in a full-screen frame. createContentView copies the selected run
 * id, the route filter id, the official-route id and the modal flag from the launching intent into
 * a SelectRunTableFragment state, then commits that fragment into a container with a newly
 * generated id. onContentReady then sets the localized title. SelectRunBundle and SelectRunArgs
 * both read and write the same prefixed "selectedRunID" extra, and the args type also carries two
 * route extras.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public final class SelectRunActivity extends MeterActivity {

    /**
     * Reads and writes through getIntent and tolerates its being null: the getter then returns -1
     * and the setter does nothing.
     */
    static final class SelectRunBundle extends MeterActivity.IntentBase {

        SelectRunBundle() {}

        SelectRunBundle(Intent intent) {
            super(intent);
        }

        /**
         * Returns -1 both when there is no intent and when the extra was never written, so callers
         * cannot tell those two cases apart.
         */
        int getSelectedRunId() {
            Intent intent = getIntent();
            if (intent != null)
                return intent.getIntExtra(prefixKey("selectedRunID"), -1);
            return -1;
        }

        void setSelectedRunId(int value) {
            Intent intent = getIntent();
            if (intent != null)
                intent.putExtra(prefixKey("selectedRunID"), value);
        }

    }

    static final class SelectRunArgs extends MeterActivity.ActivityIntent {

        SelectRunArgs() {super(SelectRunActivity.class);}

        SelectRunArgs(Intent intent) {super(intent);}

        int getSelectedRunId() {return this.getIntent().getIntExtra(this.prefixKey("selectedRunID"), -1);}

        void setSelectedRunId(int value) {this.getIntent().putExtra(this.prefixKey("selectedRunID"), value);}

        /**
         * An absent route extra reads as -2. This keeps it apart from the -1 default used for the
         * run id.
         */
        int getSelectRunsFromRouteId() {return this.getIntent().getIntExtra(this.prefixKey("selectRunsFromRouteID"), -2);}

        void setSelectRunsFromRouteId(int value) {this.getIntent().putExtra(this.prefixKey("selectRunsFromRouteID"), value);}

        int getSetOfficialForRouteId() {return this.getIntent().getIntExtra(this.prefixKey("setOfficialForRouteID"), -2);}

        void setSetOfficialForRouteId(int value) {this.getIntent().putExtra(this.prefixKey("setOfficialForRouteID"), value);}
    }

    @Override
    View createContentView() {
        View contentView = new SafeFrameLayout(this);
        // The id must be set on the view before the transaction below, because replace() looks up
        // its container by this id.
        int containerId = AppUtils.generateViewId();
        contentView.setId(containerId);
        // The container fills the screen in both directions.
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The args wrap the activity's own intent, so any extras the caller set come through to
        // the fragment state unchanged.
        SelectRunArgs runArgs = new SelectRunArgs(this.getIntent());
        SelectRunTableFragment.SelectRunState state = new SelectRunTableFragment.SelectRunState();
        state.setSelectedRunId(runArgs.getSelectedRunId());
        state.setRouteId(runArgs.getSelectRunsFromRouteId());
        state.setOfficialRouteId(runArgs.getSetOfficialForRouteId());
        state.setModal(runArgs.isModal());

        Fragment fragment = new SelectRunTableFragment();
        fragment.setArguments(state.getArguments());
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
        return contentView;
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        this.setTitle(AppUtils.localize("SelectWorkout"));
    }
}
