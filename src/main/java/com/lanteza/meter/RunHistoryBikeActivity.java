/*
 * Hosts a BikeRunsFragment full-screen for the bike id from the launching intent and titles the
 * screen with BikePrefs.historyTitle().
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class RunHistoryBikeActivity extends MeterActivity {
  @Override
  View createContentView() {
    ContentLayout layout = new ContentLayout(this);
    // The new id lets the transaction below target this layout as its container.
    int viewId = AppUtils.newViewId();

    layout.setId(viewId);
    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    Intent intent = getIntent();
    RunHistoryBikeArgs args = new RunHistoryBikeArgs(intent);

    BikeRunsFragment.BikePrefs bikePrefs = new BikeRunsFragment.BikePrefs();
    bikePrefs.setBikeId(args.getBikeId());

    Fragment fragment = new BikeRunsFragment();
    fragment.setArguments(bikePrefs.getArguments());
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // commit is asynchronous, so the fragment goes in after this layout is returned; replace
    // removes one already there.
    fragmentTransaction.replace(viewId, fragment).commit();

    return layout;
  }

  @Override
  void onContentReady() {
    super.onContentReady();

    String titleString = BikeRunsFragment.BikePrefs.historyTitle();
    setTitle(titleString);
  }

  static final class RunHistoryBikeArgs extends MeterActivity.ActivityIntent {
    RunHistoryBikeArgs() {
      super(RunHistoryBikeActivity.class);
    }

    RunHistoryBikeArgs(Intent intent) {
      super(intent);
    }

    int getBikeId() {
      Intent intent = getIntent();
      String key = prefixKey("bikeID");

      // A missing extra reads as -2, not the -1 or 0 that the other history screens use.
      return intent.getIntExtra(key, -2);
    }

    void setBikeId(int value) {
      Intent intent = getIntent();
      String key = prefixKey("bikeID");

      intent.putExtra(key, value);
    }
  }
}
