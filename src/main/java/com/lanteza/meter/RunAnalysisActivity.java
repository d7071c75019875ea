/*
 * Shows one run's analysis as tabs for splits, plus laps/intervals and zones when the user's tier
 * allows them. onCreate reads the run id from the launching intent and builds the tab id list
 * before super.onCreate; createContentView reads both. Each pager position maps to an id through
 * idAt, and every fragment gets the same run id in RunPrefs. Selecting a page stores that id as
 * the display mode, which picks the starting page the next time this view is built.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class RunAnalysisActivity extends MeterActivity {
  private int runId;
  private OptionList tabs;
  private static final int viewPagerId = AppUtils.newViewId();

  /**
   * Keeps the chosen tab id in AppUtils.displayMode and writes it to the runSIZVCDisplay column of
   * the meter row with key 1; storing the id rather than the position keeps it meaningful when
   * some tabs are absent.
   */
  private static void saveDisplayMode(int value) {
    AppUtils.displayMode = value;

    String statement = "UPDATE meter SET runSIZVCDisplay=? WHERE key=1";
    SQLStatement qu = new SQLStatement(statement);

    qu.bindInt(value);
    qu.stepWithRetry(false);
    qu.close();
  }

  @Override
  View createContentView() {
    LinearLayout container = new LinearLayout(getThisContext());
    container.setOrientation(LinearLayout.VERTICAL);

    TabLayout tabView = new TabLayout(getThisContext());

    for (int i = 0; i < tabs.size(); i++) {
      TabLayout.Tab e = tabView.newTab();

      tabView.addTab(e);
    }

    container.addView(tabView);

    SafeViewPager pager = new SafeViewPager(getThisContext());

    pager.setId(viewPagerId);
    pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
      @Override
      public Fragment getItem(int position) {
        int id = tabs.idAt(position);
        RunAnalysisFragment.RunPrefs prefs;
        Fragment fragment = null;

        switch (id) {
          case 0:
            prefs = new RunAnalysisFragment.RunPrefs();
            prefs.setRunId(runId);

            fragment = new SplitsCsvFragment();
            fragment.setArguments(prefs.getArguments());
            break;

          case 1:
            prefs = new RunAnalysisFragment.RunPrefs();
            prefs.setRunId(runId);

            fragment = new IntervalsCsvFragment();
            fragment.setArguments(prefs.getArguments());
            break;

          case 2:
            prefs = new RunAnalysisFragment.RunPrefs();
            prefs.setRunId(runId);

            fragment = new ZoneSetsFragment();
            fragment.setArguments(prefs.getArguments());
            break;
        }
        return fragment;
      }

      @Override
      public int getCount() {
        return tabs.size();
      }

      @Override
      public CharSequence getPageTitle(int position) {
        int id = tabs.idAt(position);
        String titleId = null;

        switch (id) {
          case 0:
            titleId = AppUtils.getString("SplitsTitle");
            break;

          case 1:
            titleId = AppUtils.getString("LapsIntervalsTitle");
            break;

          case 2:
            titleId = AppUtils.getString("Zones");
            break;
        }
        return titleId;
      }
    });

    // Only page selection is acted on; the scroll callbacks are empty.
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int i, float v, int i1) {
      }

      @Override
      public void onPageScrollStateChanged(int i) {
      }

      @Override
      public void onPageSelected(int position) {
        int id = tabs.idAt(position);

        saveDisplayMode(id);
      }
    });

    // Maps the stored tab id back to a position. Example: without the Intervals tier, tabs is 0,
    // 2, so a stored 2 opens position 1, while a stored 1 gives a negative index and the pager
    // stays on its first page.
    int index = tabs.orderOf(AppUtils.displayMode);
    if (index >= 0) {
      pager.setCurrentItem(index);
    }

    tabView.setupWithViewPager(pager);

    container.addView(pager);

    return container;
  }

  @Override
  public void onCreate(Bundle bundle) {
    Intent intent = getIntent();
    RunAnalysisArgs args = new RunAnalysisArgs(intent);

    runId = args.getRunId();

    // Tab ids follow the same numbering that getItem, getPageTitle and saveDisplayMode use.
    tabs = OptionList.create();
    tabs.add(0);
    if (FeatureGate.checkTier(Feature.Intervals)) {
      tabs.add(1);
    }
    if (FeatureGate.checkTier(Feature.Zones)) {
      tabs.add(2);
    }

    super.onCreate(bundle);

    String titleString = AppUtils.getString("Analysis");
    setTitle(titleString);
  }

  static final class RunAnalysisArgs extends MeterActivity.ActivityIntent {
    RunAnalysisArgs() {
      super(RunAnalysisActivity.class);
    }

    RunAnalysisArgs(Intent intent) {
      super(intent);
    }

    /**
     * Reads -1 when the extra is missing; the key goes through prefixKey, so setRunId is the way
     * to fill it.
     */
    int getRunId() {
      Intent intent = getIntent();
      String key = prefixKey("runID");

      return intent.getIntExtra(key, -1);
    }

    void setRunId(int value) {
      Intent intent = getIntent();
      String key = prefixKey("runID");

      intent.putExtra(key, value);
    }
  }
}
