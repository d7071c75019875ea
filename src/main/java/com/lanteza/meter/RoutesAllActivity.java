/*
 * Shows an "All" routes screen as a grouped table with History and Competitors rows, which carry
 * run counts, and a Share row that exists only when the export feature is visible. onContentReady
 * builds the rows in a MarkerTable. getCell and onCellSelected map each section and row back to a
 * row id through indexOfPair and switch on that id. Tapping Share, when export is allowed, opens a
 * menu whose choices show the shared progress dialog. Its completion callback then runs
 * loadRunIds, builds a RouteExport, and opens, shares or emails the CSV, or shows a no-data alert
 * when no file was produced.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class RoutesAllActivity extends BaseChartScreen {
  /**
   * Table model built in onContentReady; the ids 0, 1 and 2 passed to addValue there are the
   * numbers that the switches in getCell and onCellSelected test.
   */
  private MarkerTable sections;
  /**
   * Id passed to RouteStore.buildRouteUrl for the CSV link in the share and email flows;
   * onContentReady sets it to -1.
   */
  private int selectedId;
  /**
   * Shared by the open, share and email flows: each menu choice stores a new dialog here, and the
   * method its completion callback runs releases the dialog and clears this field.
   */
  private CancellableProgressDialog progressDialog;
  /**
   * Tier checks, read apart from FeatureGate.isVisible: a row that is visible but not enabled is
   * still drawn, with its title color reset, and tapping it opens the upgrade screen.
   */
  private boolean competitorsEnabled, exportEnabled;

  @Override
  int getCellKind(int section, int row) {
    return sections.indexOfPair(section, row);
  }

  @Override
  void onContentReady() {
    super.onContentReady();

    TableView gridView = getGridView();
    gridView.setStyle(TableView.TableStyle.Grouped);

    selectedId = -1;

    sections = MarkerTable.create();
    sections.addMarker();
    sections.addValue(0, AppUtils.getString("History"));
    sections.addValue(1, AppUtils.getString("Competitors"));
    // isVisible decides only whether the Share row exists; whether tapping it works is decided by
    // exportEnabled below.
    if (FeatureGate.isVisible(Feature.Export)) {
      sections.addMarker();
      sections.addValue(2, AppUtils.getString("Share"));
    }

    competitorsEnabled = FeatureGate.checkTier(Feature.Competitors);
    exportEnabled = FeatureGate.checkTier(Feature.Export);

    String titleString = AppUtils.getString("All");
    setTitle(titleString);
  }

  @Override
  void updateLaunchState() {
    super.updateLaunchState();

    TableView gridView = getGridView();
    TableView.rebuildIfPresent(gridView);
  }

  @Override
  TableViewCell getCell(int section, int row, TableViewCell reuseCell) {
    int index = sections.indexOfPair(section, row);
    TableViewCell cell = reuseCell;

    // The history and competitor rows show a run count, the share row is a plain cell
    if (cell == null) {
      if (index != 0 && index != 1) {
        cell = new TableViewCell(getThisContext());
      } else {
        cell = new TotalCountCell(getThisContext());
      }
    }

    // These defaults are applied on every call, not only to new cells, because a reused cell may
    // come from the Share row, whose centered text and missing indicator would otherwise carry
    // over.
    cell.setText((String)sections.getValueByPair(section, row));
    cell.updateTitleColor();
    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
    cell.setTextGravity(Gravity.START);

    // Rows 0 and 1 cast to TotalCountCell, so a reuse cell offered for them must have been created
    // for row 0 or 1; the two countRuns calls share their first and third arguments and differ
    // only in the second, 0 versus -2.
    switch (index) {
      case 0:
        ((TotalCountCell)cell).setTotalCellCount(RouteStore.countRuns(-1, 0, false));
        break;

      case 1:
        ((TotalCountCell)cell).setTotalCellCount(RouteStore.countRuns(-1, -2, false));
        // The row stays tappable without the tier; only its title color changes here.
        if (!competitorsEnabled) {
          cell.resetTitleColor();
        }
        break;

      case 2:
        // The Share row is drawn like a centered button, with no disclosure indicator.
        cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
        cell.setAccessoryType(TableViewCell.AccessoryType.None);
        if (!exportEnabled) {
          cell.resetTitleColor();
        }
        break;
    }

    return cell;
  }

  @Override
  void onCellSelected(int section, int row, TableViewCell cell) {
    int index = sections.indexOfPair(section, row);
    Context context = getThisContext();
    String dismissal;
    boolean modal;

    switch (index) {
      // Opens run history for route id -1 as a modal screen.
      case 0: {
        RunHistoryRouteActivity.RouteIntentArgs args = new RunHistoryRouteActivity.RouteIntentArgs();
        args.setRouteId(-1);
        modal = true;

        args.setModal(modal);
        args.start(context);
        break;
      }

      case 1:
        // With the competitor tier, competitor history opens with id -2; without it the row leads
        // to the upgrade screen for that feature, with the "back" dismissal kind.
        if (competitorsEnabled) {
          RunHistoryCompetitorActivity.RunHistoryCompetitorArgs args = new RunHistoryCompetitorActivity.RunHistoryCompetitorArgs();
          args.setCompetitorId(-2);
          modal = true;

          args.setModal(modal);
          args.start(context);
        } else {
          UpgradeActivity.UpgradeBuilder args = new UpgradeActivity.UpgradeBuilder();
          args.setFeature(Feature.Competitors);
          dismissal = "back";
          modal = true;

          args.setDismissalKind(dismissal);
          args.setModal(modal);
          args.start(context);
        }
        break;

      case 2:
        // With export enabled but AppUtils.isFeatureLocked() true, the tap does nothing; with
        // export not enabled it opens the upgrade screen instead.
        if (exportEnabled) {
          if (!AppUtils.isFeatureLocked()) {
            // Popup anchored at the tapped cell; its own listener acts only on top-level entry 1,
            // Open In, so entry 2, Cancel, runs nothing here.
            PopupMenuWrapper popup = new PopupMenuWrapper(context, cell);

            popup.setListener(new PopupMenuWrapper.ItemClickListener() {
              @Override
              public void onItemSelected(PopupMenuWrapper button, int itemId) {
                // For Open In the CSV is built only after the progress dialog reports completion,
                // inside openRouteData.
                if (itemId == 1) {
                  progressDialog = new CancellableProgressDialog(getThisContext());

                  progressDialog.setTitle(AppUtils.getString("GeneratingRouteData"));
                  progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                    @Override
                    public void onComplete() {
                      openRouteData();
                    }
                  });

                  progressDialog.show();
                }
              }
            });

            // The Share and Email submenus offer the same choices keyed by FileType codes; Cancel
            // carries FileType.None's code, which fromCode maps back so the listener can skip it.
            SubMenuWrapper share = popup.addSubMenu(AppUtils.getString("Share"));

            share.addItem(FileType.CSVFile.getCode(), AppUtils.getString("CSVFileAttachment"));
            share.addItem(FileType.CSVURL.getCode(), AppUtils.getString("CSVFileURL"));
            share.addEntry(FileType.None.getCode(), AppUtils.getString("Cancel"));

            share.setListener(new SubMenuWrapper.ItemListener() {
              @Override
              public void onItemSelected(SubMenuWrapper sheet, int value) {
                FileType type = FileType.fromCode(value);

                // The chosen type is captured by the callback and reaches shareRouteData only
                // after the dialog completes.
                if (type != FileType.None) {
                  progressDialog = new CancellableProgressDialog(getThisContext());

                  progressDialog.setTitle(AppUtils.getString("GeneratingRouteData"));
                  progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                    @Override
                    public void onComplete() {
                      shareRouteData(type);
                    }
                  });

                  progressDialog.show();
                }
              }
            });

            SubMenuWrapper email = popup.addSubMenu(AppUtils.getString("Email"));

            email.addItem(FileType.CSVFile.getCode(), AppUtils.getString("CSVFileAttachment"));
            email.addItem(FileType.CSVURL.getCode(), AppUtils.getString("CSVFileURL"));
            email.addEntry(FileType.None.getCode(), AppUtils.getString("Cancel"));

            email.setListener(new SubMenuWrapper.ItemListener() {
              @Override
              public void onItemSelected(SubMenuWrapper sheet, int value) {
                FileType type = FileType.fromCode(value);

                if (type != FileType.None) {
                  progressDialog = new CancellableProgressDialog(getThisContext());

                  progressDialog.setTitle(AppUtils.getString("GeneratingRouteData"));
                  progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                    @Override
                    public void onComplete() {
                      emailRouteData(type);
                    }
                  });

                  progressDialog.show();
                }
              }
            });

            // These ids 1 and 2 are the itemId values that the popup listener above compares
            // against.
            popup.addEntry(1, AppUtils.getString("OpenIn"));
            popup.addEntry(2, AppUtils.getString("Cancel"));

            popup.show();
          }
        } else {
          UpgradeActivity.UpgradeBuilder args = new UpgradeActivity.UpgradeBuilder();
          args.setFeature(Feature.Export);
          dismissal = "back";
          modal = true;

          args.setDismissalKind(dismissal);
          args.setModal(modal);
          args.start(context);
        }
        break;
    }
  }

  @Override
  int getRowCount() {
    return sections.maxOrder();
  }

  @Override
  int getRowHeight(int sectionIndex) {
    return sections.countMatching(sectionIndex);
  }

  @Override
  int getColumnCount() {
    return sections.size();
  }

  /**
   * Collects the ids of runs to export, meaning rows of run whose competitorID, pathOnly and
   * import are all 0. A current run that is valid and not in Review is left out through the
   * runID<>? bind; for example, run 42 while recording yields every other id. A run in Review
   * first has its id replaced by -1, and which query runs then depends on isValidRunId(-1). The
   * raw HashSet drops any repeated id.
   */
  private Set loadRunIds() {
    Set values = new HashSet();
    int runId = RunModel.getRunId();
    // A run still under review is not part of the export
    if (ActivityStore.isValidRunId(runId) && (RunModel.getState() == RecordingState.Review)) {
      runId = -1;
    }
    String statement;
    SQLStatement qu;

    if (ActivityStore.isValidRunId(runId)) {
      statement = "SELECT runID FROM run WHERE competitorID=0 AND pathOnly=0 AND import=0 AND runID<>?";
      qu = new SQLStatement(statement);
      qu.bindInt(runId);
    } else {
      statement = "SELECT runID FROM run WHERE competitorID=0 AND pathOnly=0 AND import=0";
      qu = new SQLStatement(statement);
    }
    // runId is reused as the row variable; the statement is closed once step returns false.
    while (qu.step()) {
      runId = qu.columnInt();
      values.add(runId);
    }
    qu.close();

    return values;
  }

  /**
   * Runs from the Open In progress callback; unlike shareRouteData and emailRouteData, it builds
   * the export before releasing the dialog.
   */
  private void openRouteData() {
    ApplicationLog.logPair("RouteInfoActivity openRouteData", "csvFile");

    Set runIds = loadRunIds();
    String fileName = buildCsvFileName();
    RouteExport routeData = new RouteExport(runIds, fileName);

    if (progressDialog != null) {
      progressDialog.releaseContext();
      progressDialog = null;
    }

    // A null file means the export produced nothing, so an alert replaces the viewer;
    // setKeepFile(true) is called before the file is handed to AppUtils.openFile.
    if (routeData.getFile() != null) {
      routeData.setKeepFile(true);
      Context context = getThisContext();
      AppUtils.openFile(context, routeData.getFile(), "text/csv");

    } else {
      FadingAlertDialog alert = new FadingAlertDialog(getThisContext());

      alert.setTitle(AppUtils.getString("NoRouteDataTitle"));
      alert.setMessage(AppUtils.getString("NoRouteDataMessage"));
      alert.setPositiveButton(AppUtils.getString("OK"));

      alert.show();
    }
  }

  /**
   * Fills the single %s with csv, so every export from this screen uses the same Route-All name
   * with a csv extension.
   */
  private String buildCsvFileName() {
    String format = "Route-All.%s";

    return AppUtils.format(format, "csv");
  }

  /**
   * Releases the dialog before any work. CSVFile shares the file itself as text/csv, with its name
   * as the body. CSVURL hands the data to UploadFile and shares a plain-text link built from
   * selectedId. data stays null for FileType.None or when no file was produced, which leads to the
   * no-data alert.
   */
  private void shareRouteData(FileType type) {
    if (progressDialog != null) {
      progressDialog.releaseContext();
      progressDialog = null;
    }

    AppUtils.ShareData data = null;

    if (type == FileType.CSVFile) {
      ApplicationLog.logPair("RoutesAllActivity shareRouteData", "csvFile");

      Set runIds = loadRunIds();
      String fileName = buildCsvFileName();
      RouteExport routeData = new RouteExport(runIds, fileName);

      if (routeData.getFile() != null) {
        data = new AppUtils.ShareData();

        data.mimeType = "text/csv";

        data.subject = buildShareSubject();
        data.body = routeData.getFileName();
        data.file = routeData.getFile();
      }
    } else if (type == FileType.CSVURL) {
      ApplicationLog.logPair("RoutesAllActivity shareRouteData", "csvURL");

      Set runIds = loadRunIds();
      String fileName = buildCsvFileName();
      RouteExport routeData = new RouteExport(runIds, fileName);

      if (routeData.getFile() != null) {
        // The CSV goes to UploadFile under its file name before the link to it is built;
        // sendPendingUploads and resumeAll follow in that order.
        UploadFile.sendDataFile(routeData.getFileName(), routeData.getData());
        UploadFile.sendPendingUploads();
        UploadFile.resumeAll();

        data = new AppUtils.ShareData();

        data.mimeType = "text/plain";
        data.subject = buildShareSubject();
        // For the link share the subject doubles as the body.
        data.body = data.subject;
        data.text = RouteStore.buildRouteUrl(selectedId, "csv");
      }
    }
    if (data != null) {
      Context context = getThisContext();

      AppUtils.share(context, data);
    } else {
      FadingAlertDialog alert = new FadingAlertDialog(getThisContext());

      alert.setTitle(AppUtils.getString("NoRouteDataTitle"));
      alert.setMessage(AppUtils.getString("NoRouteDataMessage"));
      alert.setPositiveButton(AppUtils.getString("OK"));

      alert.show();
    }
  }

  /**
   * Three space-separated parts: the app name, the CSVHeaderRoute string and the All string.
   */
  private String buildShareSubject() {
    String format = "%s %s %s";
    String name = AppUtils.getAppName();
    String category = AppUtils.getString("CSVHeaderRoute");
    String segment = AppUtils.getString("All");

    return AppUtils.format(format, name, category, segment);
  }

  /**
   * Same flow as shareRouteData, but for email. CSVFile attaches the file, with a body holding
   * only a newline and the app URL trailer. CSVURL uploads the data and puts the formatted link
   * before that trailer, leaving file null so nothing is attached.
   */
  private void emailRouteData(FileType type) {
    if (progressDialog != null) {
      progressDialog.releaseContext();
      progressDialog = null;
    }

    boolean emailOK = false;
    String body = null, subject = null;
    File file = null;

    if (type == FileType.CSVFile) {
      ApplicationLog.logPair("RoutesAllActivity emailRouteData", "csvFile");

      Set runIds = loadRunIds();
      String fileName = buildCsvFileName();
      RouteExport routeData = new RouteExport(runIds, fileName);

      if (routeData.getFile() != null) {
        file = routeData.getFile();
        subject = buildShareSubject();
        body = AppUtils.format("\n%s", AppUtils.getAppUrlTrailer());
        emailOK = true;
      }
    } else if (type == FileType.CSVURL) {
      ApplicationLog.logPair("RoutesAllActivity emailRouteData", "csvURL");

      Set runIds = loadRunIds();
      String fileName = buildCsvFileName();
      RouteExport routeData = new RouteExport(runIds, fileName);

      if (routeData.getFile() != null) {
        UploadFile.sendDataFile(routeData.getFileName(), routeData.getData());
        UploadFile.sendPendingUploads();
        UploadFile.resumeAll();

        subject = buildShareSubject();

        String routeUrl = RouteStore.buildRouteUrl(selectedId, "csv");
        ApplicationLog.logFormatted("RouteInfoActivity emailRouteData", "%s", routeUrl);
        String emailFmt = AppUtils.getString("EmailCSVFileURLFmt");

        // EmailCSVFileURLFmt receives the route URL as its one argument, and the trailer follows
        // on its own line.
        body = AppUtils.format(emailFmt, routeUrl) + AppUtils.format("\n%s", AppUtils.getAppUrlTrailer());
        emailOK = true;
      }
    }
    if (emailOK) {
      // On tablets the subject and body are shown in an alert instead of going to an email app; on
      // phones sendEmail gets a null recipient argument.
      if (AppUtils.isTablet) {
        FadingAlertDialog alert = new FadingAlertDialog(getThisContext());

        alert.setTitle(subject);
        alert.setMessage(body);
        alert.setPositiveButton(AppUtils.getString("OK"));

        alert.show();
      } else {
        Context context = getThisContext();

        AppUtils.sendEmail(context, null, subject, body, file);
      }
    } else {
      FadingAlertDialog alert = new FadingAlertDialog(getThisContext());

      alert.setTitle(AppUtils.getString("NoRouteDataTitle"));
      alert.setMessage(AppUtils.getString("NoRouteDataMessage"));
      alert.setPositiveButton(AppUtils.getString("OK"));

      alert.show();
    }
  }

  /**
   * Intent builder that starts this screen.
   */
  static final class RoutesAllLauncher extends MeterActivity.ActivityIntent {
    RoutesAllLauncher() {
      super(RoutesAllActivity.class);
    }
  }
}
