/*
 * Hosts an ActivityExportFragment full-screen for the activity id carried in the launching intent,
 * passing it on through SummaryPrefs and titling the screen from SummaryPrefs.getPrefsName().
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class RunHistoryActivityActivity extends MeterActivity {
  @Override
  View createContentView() {
    ContentLayout layout = new ContentLayout(this);
    // A fresh id for each call, given to the layout so the transaction below can target it as the
    // container.
    int viewId = AppUtils.newViewId();

    layout.setId(viewId);
    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    Intent intent = getIntent();
    RunHistoryActivityArgs args = new RunHistoryActivityArgs(intent);

    ActivityExportFragment.SummaryPrefs historyPrefs = new ActivityExportFragment.SummaryPrefs();
    historyPrefs.setSummaryActivityId(args.getActivityId());

    Fragment fragment = new ActivityExportFragment();
    fragment.setArguments(historyPrefs.getArguments());
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // commit is asynchronous, so the fragment is placed after this method has returned the layout;
    // replace removes any fragment already in that container.
    fragmentTransaction.replace(viewId, fragment).commit();

    return layout;
  }

  @Override
  void onContentReady() {
    super.onContentReady();

    String titleString = ActivityExportFragment.SummaryPrefs.getPrefsName();
    setTitle(titleString);
  }

  static final class RunHistoryActivityArgs extends MeterActivity.ActivityIntent {
    RunHistoryActivityArgs() {
      super(RunHistoryActivityActivity.class);
    }

    RunHistoryActivityArgs(Intent intent) {
      super(intent);
    }

    int getActivityId() {
      Intent intent = getIntent();
      String key = prefixKey("activityID");

      // A missing extra reads as 0.
      return intent.getIntExtra(key, 0);
    }

    void setActivityId(int value) {
      Intent intent = getIntent();
      String key = prefixKey("activityID");

      intent.putExtra(key, value);
    }
  }
}
