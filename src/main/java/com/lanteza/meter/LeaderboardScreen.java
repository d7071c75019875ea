/*
 * Builds and shows a dialog with the leaderboard of the route that RunModel reports as current.
 * buildLeaderboard ranks that route's runs through RouteStore, wraps each run id in an ActionEvent
 * with a rank or competitor icon, and puts the entries into a MarkerTable. show() stores that
 * table in leaderboardModel before it creates the TableView, and the view's delegate answers every
 * section, row and cell query from the table. reset() drops both the view and the table, so the
 * next show() builds them again. Pressing Done calls RunModel.applyLeaderboardSelection.
 */
package com.lanteza.meter;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Dialog showing the leaderboard of the current route: the best, median and
 * worst runs, the current run and competitors.
 */
final class LeaderboardScreen extends FadingAlertDialog {

  private TableView leaderboardView;
  /**
   * Rebuilt by reload() on every show(); it is null after reset(), and the delegate callbacks read
   * it without a null check.
   */
  private MarkerTable leaderboardModel;

  LeaderboardScreen(Context ctx) {
    super(ctx);
  }

  /**
   * Live leaderboard of this route - runs, competitors
   */
  private static MarkerTable buildLeaderboard() {
    MarkerTable result = MarkerTable.create();
    int curRunId = RunModel.getRouteId();
    if (RouteStore.isRouteId(curRunId)) {
      RouteStore route = RouteStore.getRoute(curRunId);
      if (route != null) {

        UserActivity activity = RunModel.getCurrentActivity();
        // Without isBmwEnabled the ranking is a fresh LapColumnIndexes, and its indexes are passed
        // to findRunIds unchanged.
        LapColumnIndexes ranking = route.isBmwEnabled() ? RouteStore.getRunRanking(curRunId, activity.isSpeedBased(), true) : new LapColumnIndexes();
        int currentRunId = RunModel.getRunId();
        ArrayList runIds = RouteStore.findRunIds(curRunId, activity.isSpeedBased(), ranking.getSpeedIndex(), ranking.getTimeIndex(), ranking.getAltitudeIndex(), currentRunId, route.isCompetitorsEnabled());
        ArrayList list = new ArrayList();

        if (runIds != null) {
          for (Object r: runIds) {
            int runId = (Integer) r;

            // Get run info
            ActionEvent info = new ActionEvent(HistoryType.Leaderboard, runId);
            // Runs for which the ActionEvent finds no run are left out of the list.
            if (info.getRun() != null) {

              // A competitor id of 0 marks one of the user's own runs. The first matching branch
              // wins, so if the current run is also the speed index it gets the Current icon, not
              // Best.
              if (info.getRun().getCompetitorId() == 0) {
                if (runId == currentRunId) {
                  info.setIcon(ActionEvent.iconFor(RankType.Current));
                } else if (runId == ranking.getSpeedIndex()) {
                  info.setIcon(ActionEvent.iconFor(RankType.Best));
                } else if (runId == ranking.getTimeIndex()) {
                  info.setIcon(ActionEvent.iconFor(RankType.Median));
                } else if (runId == ranking.getAltitudeIndex()) {
                  info.setIcon(ActionEvent.iconFor(RankType.Worst));
                }
              } else {
                // Competitor runs take the competitor's pin drawable; if there is no competitor,
                // no icon is set.
                Competitor competitor = info.getCompetitor();
                if (competitor != null) {
                  info.setIcon(competitor.getPinDrawable());
                }
              }
              info.refresh();
              list.add(info);
            }
          }
        }
        // add the leaderboard data to the model
        if ((route.isBmwEnabled() || route.isCompetitorsEnabled()) && !list.isEmpty()) {
          result.addMarker();
          for (int i = 0; i < list.size(); i++) {
            // Every entry is added with 0, the same value the cell delegate tests as the type of a
            // row.
            result.addValue(0, list.get(i));
          }
        }
      }
    }
    return result;
  }

  private void reload() {
    leaderboardModel = buildLeaderboard();
  }

  static boolean hasLeaderboard() {
    // Builds the whole table only to test its size, so each call repeats the route and run
    // lookups.
    return buildLeaderboard().size() > 0;
  }

  @Override
  void reset() {
    if (leaderboardView != null) {
      // Clears the view's data before the reference is dropped, then the model is dropped and the
      // base dialog is reset.
      leaderboardView.clearData();
      leaderboardView = null;
    }
    leaderboardModel = null;
    super.reset();
  }

  @Override
  public void show() {
    Context ctx = getContext();
    if (ctx == null) return;

    // Init dialog info
    setTitle(AppUtils.localizedString("Leaderboard"));
    // Has to run before the delegate is attached, because every delegate callback reads
    // leaderboardModel.
    reload();

    // Init table view
    leaderboardView = new TableView(ctx);
    leaderboardView.setDelegate(new TableView.TableDelegate() {
      @Override
      TableViewCell cellAt(int section, int row, TableViewCell cell) {
        // The value from indexOfPair decides the kind of cell. Only type 0 creates and fills a
        // PickerDialog, and any other type returns the passed cell, which may be null.
        int type = leaderboardModel.indexOfPair(section, row);
        if (cell == null) {
          if (type == 0) {
            Context ctx = LeaderboardScreen.this.getContext();
            if (ctx != null) {
              cell = new PickerDialog(ctx);
              cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
            }
          }
          if (cell != null) cell.setAccessoryType(TableViewCell.AccessoryType.None);
        }
        if (cell != null) {
          if (type == 0) {
            ActionEvent value = (ActionEvent) leaderboardModel.getValueByPair(section, row);
            // Reused cells are filled again on every call, so a recycled PickerDialog always shows
            // the entry of its current row.
            if (value != null) ((PickerDialog) cell).setSelected(value);
          }
        }
        return cell;
      }

      @Override
      int customViewTypeCount() {
        return leaderboardModel.maxOrder();
      }

      @Override
      int numberOfRows(int section) {
        int result = leaderboardModel.countMatching(section);
        return result;
      }

      @Override
      int numberOfSections() {
        int result = leaderboardModel.size();
        return result;
      }

      @Override
      int rowViewType(int section, int row) {
        return leaderboardModel.indexOfPair(section, row);
      }
    });
    // Called after the delegate is set, so the view builds from the freshly loaded model.
    TableView.rebuildIfPresent(leaderboardView);

    FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // Side and bottom margins come from AppUtils, and there is no top margin.
    lps.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, AppUtils.bottomMargin);
    ContentLayout fl = new ContentLayout(ctx);
    fl.addView(leaderboardView, lps);
    setBodyView(fl);

    // Add buttons
    setNegativeButton(AppUtils.localizedString("Cancel"));
    setPositiveButton(AppUtils.localizedString("Done"));
    setListener(new DialogListener() {
      @Override
      void onPositive() {
        // Only Done applies the selection; Cancel gets no listener action here.
        RunModel.applyLeaderboardSelection();
      }
    });
    super.show();
  }
}
