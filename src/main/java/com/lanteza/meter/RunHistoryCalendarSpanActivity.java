/*
 * Hosts a HistoryFragment for one calendar span. The launcher stores the span, date, date
 * components, summary activity id and span title as intent extras, and createContentView reads
 * each back into HistoryArguments. Both dates travel as doubles, and 0 stands for an absent value,
 * so a reader returns null for it.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;

public final class RunHistoryCalendarSpanActivity extends MeterActivity {
  @Override
  View createContentView() {
    ContentLayout layout = new ContentLayout(this);
    int viewId = AppUtils.newViewId();

    layout.setId(viewId);
    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    Intent intent = getIntent();
    RunHistoryCalendarSpanArgs args = new RunHistoryCalendarSpanArgs(intent);

    HistoryFragment.HistoryArguments highlightArgs = new HistoryFragment.HistoryArguments();
    highlightArgs.setSpanUnit(args.getSpan());
    highlightArgs.setDate(args.getDate());
    highlightArgs.setDateComponents(args.getDateComponents());
    highlightArgs.setSummaryActivityId(args.getSummaryActivityId());
    highlightArgs.setSpanTitle(args.getSpanTitle());

    Fragment fragment = new HistoryFragment();
    fragment.setArguments(highlightArgs.getArguments());

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(viewId, fragment).commit();

    return layout;
  }

  @Override
  void onContentReady() {
    super.onContentReady();
    String titleString = HistoryFragment.HistoryArguments.getName();

    setTitle(titleString);
  }

  static final class RunHistoryCalendarSpanArgs extends MeterActivity.ActivityIntent {
    RunHistoryCalendarSpanArgs() {
      super(RunHistoryCalendarSpanActivity.class);
    }

    RunHistoryCalendarSpanArgs(Intent intent) {
      super(intent);
    }

    Timestamp getDate() {
      Intent intent = getIntent();
      String key = prefixKey("date");
      // A stored 0 means no date, so a Timestamp whose double form is exactly 0 cannot round-trip
      // through this extra.
      double date = intent.getDoubleExtra(key, 0);
      Timestamp stamp = null;

      if (date != 0) {
        stamp = Timestamp.fromDouble(date);
      }

      return stamp;
    }

    /**
     * Stored as a Timestamp's double; it comes back in a Calendar from AppUtils.getCalendar() set
     * to that instant, or as null when the extra is 0 or missing.
     */
    Calendar getDateComponents() {
      Intent intent = getIntent();
      String key = prefixKey("dateComponents");
      double dateComponentsValue = intent.getDoubleExtra(key, 0);
      Calendar value = null;

      if (dateComponentsValue != 0) {
        Timestamp dateComponents = Timestamp.fromDouble(dateComponentsValue);

        value = AppUtils.getCalendar();
        value.setTime(dateComponents);
      }

      return value;
    }

    StatsPeriod getSpan() {
      Intent intent = getIntent();
      String key = prefixKey("span");
      // A missing span falls back to StatsPeriod.None's value before fromValue maps it.
      int value = intent.getIntExtra(key, StatsPeriod.None.getValue());

      return StatsPeriod.fromValue(value);
    }

    String getSpanTitle() {
      Intent intent = getIntent();
      String key = prefixKey("spanTitle");

      // Null when never set.
      return intent.getStringExtra(key);
    }

    int getSummaryActivityId() {
      Intent intent = getIntent();
      String key = prefixKey("summaryActivityID");

      return intent.getIntExtra(key, 0);
    }

    void setDate(Timestamp value) {
      Intent intent = getIntent();
      String key = prefixKey("date");
      double date = value.toDouble();

      intent.putExtra(key, date);
    }

    void setDateComponents(Calendar value) {
      Intent intent = getIntent();
      String key = prefixKey("dateComponents");
      // The Calendar is reduced to a Timestamp, and so to a single double.
      Timestamp stamp = new Timestamp(value);
      double date = stamp.toDouble();

      intent.putExtra(key, date);
    }

    void setSpan(StatsPeriod value) {
      Intent intent = getIntent();
      String key = prefixKey("span");

      intent.putExtra(key, value.getValue());
    }

    void setSpanTitle(String value) {
      Intent intent = getIntent();
      String key = prefixKey("spanTitle");

      intent.putExtra(key, value);
    }

    void setSummaryActivityId(int value) {
      Intent intent = getIntent();
      String key = prefixKey("summaryActivityID");

      intent.putExtra(key, value);
    }
  }
}
