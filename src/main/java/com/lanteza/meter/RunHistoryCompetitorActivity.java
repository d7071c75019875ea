/*
 * Hosts a CompetitorHistoryFragment for the competitor id from the launching intent and titles the
 * screen with CompetitorHistoryPrefs.getTitle().
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class RunHistoryCompetitorActivity extends MeterActivity {
  @Override
  View createContentView() {
    ContentLayout layout = new ContentLayout(this);
    int viewId = AppUtils.newViewId();

    layout.setId(viewId);
    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    Intent intent = getIntent();
    RunHistoryCompetitorArgs args = new RunHistoryCompetitorArgs(intent);

    CompetitorHistoryFragment.CompetitorHistoryPrefs historyPrefs = new CompetitorHistoryFragment.CompetitorHistoryPrefs();
    historyPrefs.setCompetitorId(args.getCompetitorId());

    Fragment fragment = new CompetitorHistoryFragment();
    // Arguments come from build() here, where the other history screens use getArguments().
    fragment.setArguments(historyPrefs.build());
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // add, unlike the replace used by the other history screens, leaves any fragment already in
    // the container in place; commit runs asynchronously after this layout is returned.
    fragmentTransaction.add(viewId, fragment).commit();

    return layout;
  }

  @Override
  void onContentReady() {
    super.onContentReady();

    String titleString = CompetitorHistoryFragment.CompetitorHistoryPrefs.getTitle();
    setTitle(titleString);
  }

  static final class RunHistoryCompetitorArgs extends MeterActivity.ActivityIntent {
    RunHistoryCompetitorArgs() {
      super(RunHistoryCompetitorActivity.class);
    }

    RunHistoryCompetitorArgs(Intent intent) {
      super(intent);
    }

    int getCompetitorId() {
      Intent intent = getIntent();
      String key = prefixKey("competitorID");

      // A missing extra reads as -1; RoutesAllActivity launches this screen with -2.
      return intent.getIntExtra(key, -1);
    }

    void setCompetitorId(int value) {
      Intent intent = getIntent();
      String key = prefixKey("competitorID");

      intent.putExtra(key, value);
    }
  }
}
