/*
 * Hosts a PathsExportTask fragment full-screen with no arguments, and takes its title from
 * RouteHistoryFragment.RouteHistoryPrefs.getTitle().
 */
package com.lanteza.meter;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class RunHistoryPathsActivity extends MeterActivity {
  @Override
  View createContentView() {
    ContentLayout layout = new ContentLayout(this);
    int viewId = AppUtils.newViewId();

    layout.setId(viewId);
    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    PathsExportTask localFragment = new PathsExportTask();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // commit is asynchronous, so the fragment is added after the layout is returned.
    fragmentTransaction.add(viewId, localFragment).commit();

    return layout;
  }

  @Override
  void onContentReady() {
    super.onContentReady();

    String titleString = RouteHistoryFragment.RouteHistoryPrefs.getTitle();
    setTitle(titleString);
  }
}
