/*
 * Shows one route as a grouped table: a block of navigation rows (settings, history, summary,
 * optional dashboard), a leaderboard of ranked runs, and the route's official workout or path. The
 * route id is read from the launching intent in onContentReady; updateLaunchState fills tableModel
 * through loadRows and rebuilds the grid, and every table hook then reads a row's kind and value
 * back from tableModel. When the export tier allows it, the options menu offers CSV export by
 * share, email or open-in. Each export choice first shows a progress dialog whose completion
 * callback builds a RouteExport from collectRunIds and releases the dialog. A long press on a run
 * row offers deletion, after which the rows are rebuilt.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Every overridden table hook reads tableModel, so none of them can run before loadRows has
 * created it in updateLaunchState.
 */
public final class RouteInfoActivity extends BaseChartScreen {

    /**
     * Wraps an Intent that carries the route id under a prefixed extra key; the no-argument
     * constructor targets this activity for launching, and the Intent constructor reads an
     * incoming one.
     */
    static final class RouteIntent extends MeterActivity.ActivityIntent {
        RouteIntent() {
            super(RouteInfoActivity.class);
        }

        RouteIntent(Intent intent) {
            super(intent);
        }

        /**
         * Yields -2 when the extra was never set, so a screen started without setRouteId works
         * with that sentinel id and every RouteStore lookup receives it.
         */
        int getRouteId() {
            return getIntent().getIntExtra(
                    prefixKey("routeID"),
                    -2);
        }

        void setRouteId(int routeId) {
            getIntent().putExtra(
                    prefixKey("routeID"),
                    routeId);
        }
    }

    /**
     * Set once in onContentReady; every query, export name and child screen in this class uses it.
     */
    private int routeId;
    /**
     * One ActionEvent per run id from RouteStore.findRunIds, kept in that order; rebuilt by each
     * loadRows call, and its order becomes the paging list handed to RunInfoActivity in
     * onCellSelected.
     */
    private ArrayList leaderboardEntries;
    /**
     * Holds the official run when it is not a path; kind 5 rows display it, while path officials
     * are looked up again in getCell.
     */
    private ActionEvent bestEntry;
    /**
     * Created when an export starts; each completion handler releases it and sets it back to null
     * before doing its work.
     */
    private CancellableProgressDialog progressDialog;
    /**
     * Holds the sections and rows; each row carries a cell kind plus either a label string or an
     * ActionEvent.
     */
    private MarkerTable tableModel;
    /**
     * Both tier flags are read once in onContentReady and are not rechecked while the screen
     * lives.
     */
    private boolean exportAllowed;
    private boolean dashboardsAllowed;

    /**
     * For example, routeId 12 gives "Route-12.csv"; this name is used for the attachment and for
     * the uploaded file alike.
     */
    private String routeCsvFileName() {
        return AppUtils.format("Route-%d.%s", routeId,
                "csv");
    }

    /**
     * Joins the app name, the localized route header and the route name with single spaces; it
     * serves as the subject of both email and share.
     */
    private String routeDataTitle() {
        return AppUtils.format("%s %s %s",
                AppUtils.getAppName(), AppUtils.getString("CSVHeaderRoute"), RouteStore.getRouteName(routeId));
    }

    /**
     * CSVFile attaches the exported file and puts a newline plus the app link in the body; CSVURL
     * uploads the data and puts a link built from routeId in the body, with no attachment. If the
     * export produced no file, or the format is neither type, ready stays false and the no-data
     * alert is shown.
     */
    private void emailRouteData(FileType format) {
        FadingAlertDialog alert;
        File attachment;
        String subject;
        String body;
        boolean ready;
        // The dialog is released before any export work, so it closes whether the export succeeds
        // or not.
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }
        attachment = null;
        subject = null;
        body = null;
        ready = false;
        if (format == FileType.CSVFile) {
            ApplicationLog.logPair("RouteInfoActivity emailRouteData",
                    "csvFileAttachment");
            RouteExport routeExport = new RouteExport(
                    collectRunIds(), routeCsvFileName());
            if (routeExport.getFile() != null) {
                attachment = routeExport.getFile();
                subject = routeDataTitle();
                String appLink = AppUtils.getAppLink();
                String format2 = AppUtils.format("\n%s", appLink);
                body = format2;
                ready = true;
            }
        } else if (format == FileType.CSVURL) {
            ApplicationLog.logPair("RouteInfoActivity emailRouteData",
                    "csvFileURL");
            RouteExport routeExport = new RouteExport(
                    collectRunIds(), routeCsvFileName());
            if (routeExport.getFile() != null) {
                // The data is queued, then pending uploads are sent and resumed; the emailed URL
                // is built from routeId alone, not from anything these upload calls return.
                UploadFile.sendDataFile(
                        routeExport.getFileName(), routeExport.getData());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = routeDataTitle();
                String url = RouteStore.buildRouteUrl(routeId, "csv");
                ApplicationLog.logFormatted("RouteInfoActivity emailRouteData",
                        "%s", url);
                String appName2 = AppUtils.getString("EmailCSVFileURLFmt");
                String appLink2 = AppUtils.getAppLink();
                String codestring = AppUtils.format("\n%s", appLink2);
                // The localized format gets the URL in its placeholder, and a newline with the app
                // link is appended after it.
                String str5 = AppUtils.format(appName2, url).concat(codestring);
                ready = true;
                body = str5;
                attachment = null;
            }
        }
        if (ready) {
            // With inline dialogs on, the subject and body are shown in an in-app alert instead of
            // handing them to the email client.
            if (AppUtils.useInlineDialogs) {
                alert = new FadingAlertDialog(getThisContext());
                alert.setTitle(subject);
                alert.setMessage(body);
                String ok = AppUtils.getString("OK");
                alert.setPositiveButton(ok);
                alert.show();
            } else {
                AppUtils.sendEmail(getThisContext(),
                        null, subject, body, attachment);
            }
        } else {
            alert = new FadingAlertDialog(getThisContext());
            String standingTitle = AppUtils.getString("NoRouteDataTitle");
            alert.setTitle(standingTitle);
            String leaderboardTitle = AppUtils.getString("NoRouteDataMessage");
            alert.setMessage(leaderboardTitle);
            String routeSettingsTitle = AppUtils.getString("OK");
            alert.setPositiveButton(routeSettingsTitle);
            alert.show();
        }
    }

    /**
     * Shows the progress dialog and defers the work to its completion callback, which routes to
     * emailRouteData or shareRouteData with the chosen type; both of those release the dialog.
     */
    private void prepareAndSend(
            final ShareTarget target,
            final FileType type) {
        progressDialog = new CancellableProgressDialog(getThisContext());
        String generatingLabel = AppUtils.getString("GeneratingRouteData");
        progressDialog.setTitle(generatingLabel);
        CancellableProgressDialog.ProgressCallback callback;
        callback = new CancellableProgressDialog.ProgressCallback() {
            @Override
            void onComplete() {
                if (target == ShareTarget.Email) {
                    emailRouteData(type);
                } else if (target == ShareTarget.Share) {
                    shareRouteData(type);
                }
            }
        };
        progressDialog.setListener(callback);
        progressDialog.show();
    }

    /**
     * Static, taking the context as a parameter, so the anonymous menu listeners and
     * onCellSelected can call it the same way; opens the upgrade screen modally for the given
     * feature with origin "back".
     */
    private static void launchUpgrade(Feature feature, Context context) {
        UpgradeActivity.UpgradeBuilder upgrade = new UpgradeActivity.UpgradeBuilder();
        upgrade.setFeature(feature);
        upgrade.setOrigin("back");
        upgrade.setModal(true);
        upgrade.start(context);
    }

    /**
     * Unlike email and share, builds the export before releasing the progress dialog; on success
     * the file is marked readable and opened with the text/csv type, otherwise the no-data alert
     * appears.
     */
    private void openRouteDataFile() {
        ApplicationLog.logPair("RouteInfoActivity openRouteData", "csvFile");
        RouteExport routeExport = new RouteExport(
                collectRunIds(), routeCsvFileName());
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }
        if (routeExport.getFile() != null) {
            routeExport.setReadable(true);
            AppUtils.openFile(
                    getThisContext(),
                    routeExport.getFile(),
                    "text/csv");
            return;
        }
        FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
        String alertTitle = AppUtils.getString("NoRouteDataTitle");
        alert.setTitle(alertTitle);
        String alertMessage = AppUtils.getString("NoRouteDataMessage");
        alert.setMessage(alertMessage);
        String positive = AppUtils.getString("OK");
        alert.setPositiveButton(positive);
        alert.show();
    }

    // Cell kinds: 0 history, 1 settings, 2 summary, 3 dashboard, 4 leaderboard entry,
    // 5 official run, 6 official path, 7 no official workout.
    private void loadRows() {
        // A fresh model on every call keeps rebuilds from stacking rows; when the route is not
        // found the model stays empty and the screen shows no sections.
        this.tableModel = MarkerTable.create();
        RouteStore route = RouteStore.getRoute(routeId);
        if (route == null) {
            return;
        }
        UserActivity activity = RouteStore.getRouteActivity(routeId);
        int officialRunId = RouteStore.getOfficialRunIdById(routeId);
        boolean official_isPath = false;
        // Only a valid official id that is not a path fills bestEntry, with the Official rank
        // icon; a path official is drawn from PathStore in getCell instead.
        if (ActivityStore.isValidRunId(officialRunId)) {
            official_isPath = ActivityStore.isPathActivity(officialRunId);
            if (!official_isPath) {
                bestEntry = new ActionEvent(HistoryType.Best, officialRunId);
                bestEntry.setImage(ActionEvent.getRankIcon(RankType.Official));
            }
        }
        boolean isSpeed = activity.isSpeedBased();
        // Always false here, so the ranking query never ignores track options.
        boolean ignoreTrackOptions = false;
        LapColumnIndexes routeBests;
        // Without ranking enabled, a default-constructed LapColumnIndexes supplies the three ids
        // passed to findRunIds and compared in the icon loop below.
        if (route.isBmwEnabled()) {
            routeBests = RouteStore.getRunRanking(routeId, isSpeed, ignoreTrackOptions);
        } else {
            routeBests = new LapColumnIndexes();
        }
        // The current run id is passed to findRunIds and later compared with each entry to give it
        // the Current icon.
        int currentRunId = ActivityStore.getCurrentRunId(routeId, 0);
        ArrayList<Integer> indices = RouteStore.findRunIds(routeId, isSpeed,
                routeBests.getSpeedIndex(),
                routeBests.getTimeIndex(),
                routeBests.getAltitudeIndex(),
                currentRunId,
                route.isCompetitorsEnabled());
        leaderboardEntries = new ArrayList();
        if (indices != null) {
            // Icon priority: a competitor run gets its competitor's pin, or none if no competitor
            // is found; otherwise current beats best (speed index), then median (time index), then
            // worst (altitude index). A run that is both current and best gets only the Current
            // icon. Entries whose run is null are still added, with no image.
            for (Integer i : indices) {
                int runId = i;
                ActionEvent entry = new ActionEvent(HistoryType.Best, runId);
                RunCache.Run run = entry.getRun();
                if (run != null) {
                    int competitorId = run.getCompetitorId();
                    if (competitorId != 0) {
                        Competitor competitor = entry.getCompetitor();
                        if (competitor != null) {
                            entry.setImage(competitor.getPinDrawable());
                        }
                    } else if (runId == currentRunId) {
                        entry.setImage(ActionEvent.getRankIcon(RankType.Current));
                    } else if (runId == routeBests.getSpeedIndex()) {
                        entry.setImage(ActionEvent.getRankIcon(RankType.Best));
                    } else if (runId == routeBests.getTimeIndex()) {
                        entry.setImage(ActionEvent.getRankIcon(RankType.Median));
                    } else if (runId == routeBests.getAltitudeIndex()) {
                        entry.setImage(ActionEvent.getRankIcon(RankType.Worst));
                    }
                }
                leaderboardEntries.add(entry);
            }
        }
        // The navigation section exists only for ids RouteStore.isRouteId accepts, and its header
        // marker carries no label, unlike the later sections.
        if (RouteStore.isRouteId(routeId)) {
            tableModel.addMarker();
            tableModel.addValue(1, AppUtils.getString("RoutesRouteSettings"));
            tableModel.addValue(0, AppUtils.getString("History"));
            tableModel.addValue(2, AppUtils.getString("Summary"));
            // Visibility uses FeatureGate.isVisible, while the tap and title handling use
            // dashboardsAllowed from checkTier, so a row can be shown yet lead to the upgrade
            // screen.
            if (FeatureGate.isVisible(Feature.Dashboards)) {
                tableModel.addValue(3, AppUtils.getString("Dashboard"));
            }
        }
        // The leaderboard needs ranking or competitors enabled and at least one entry; each row's
        // value is the ActionEvent itself.
        if ((route.isBmwEnabled() || route.isCompetitorsEnabled())
                && !leaderboardEntries.isEmpty()) {
            String leaderboardTitle = AppUtils.getString("Leaderboard");
            tableModel.addMarkerWith(leaderboardTitle);
            for (int i = 0; i < leaderboardEntries.size(); i++) {
                tableModel.addValue(4, leaderboardEntries.get(i));
            }
        }
        if (route.isOfficialEnabled()) {
            // The section appears when the route has runs or any path exists; any path at all
            // picks the path wording, e.g. 3 runs and 0 paths gives the plain
            // "RouteOfficialWorkout" label.
            if ((SelectRunTableFragment.countRuns(routeId) > 0) || (PathStore.getPathCount() > 0)) {
                String label = AppUtils.getString(
                        PathStore.getPathCount() > 0 ? "RouteOfficialWorkoutPath" : "RouteOfficialWorkout");
                tableModel.addMarkerWith(label);
                // A valid official id yields kind 6 for a path, stored without data, or kind 5 for
                // a run, which shows bestEntry; with no official id a kind 7 row shows the "none"
                // label.
                if (ActivityStore.isValidRunId(officialRunId)) {
                    int cell = official_isPath
                            ? 6
                            : 5;
                    tableModel.addValueNoData(cell);
                } else {
                    String stringNone = AppUtils.getString("StatsItemNone");
                    tableModel.addValue(7, stringNone);
                }
            }
        }
    }

    /**
     * CSVFile shares the exported file as text/csv, titled with the file name; CSVURL uploads the
     * data and shares the route URL as text/plain, titled with the subject. If data stays null,
     * the no-data alert is shown.
     */
    private void shareRouteData(FileType format) {
        AppUtils.ShareData data;
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }
        data = null;
        if (format == FileType.CSVFile) {
            ApplicationLog.logPair("RouteInfoActivity shareRouteData",
                    "csvFileAttachment");
            RouteExport routeExport = new RouteExport(
                    collectRunIds(), routeCsvFileName());
            if (routeExport.getFile() != null) {
                data = new AppUtils.ShareData();
                // These local names are aliases of the same ShareData object; each one sets one
                // field of it.
                AppUtils.ShareData attachment = data;
                attachment.file = routeExport.getFile();
                AppUtils.ShareData csvMime = data;
                csvMime.mimeType = "text/csv";
                AppUtils.ShareData routeTitle = data;
                routeTitle.subject = routeDataTitle();
                AppUtils.ShareData fileName = data;
                fileName.title = routeExport.getFileName();
            }
        } else if (format == FileType.CSVURL) {
            ApplicationLog.logPair("RouteInfoActivity shareRouteData",
                    "csvFileURL");
            RouteExport routeExport = new RouteExport(
                    collectRunIds(), routeCsvFileName());
            if (routeExport.getFile() != null) {
                UploadFile.sendDataFile(
                        routeExport.getFileName(), routeExport.getData());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                data = new AppUtils.ShareData();
                AppUtils.ShareData downloadUrl = data;
                downloadUrl.url = RouteStore.buildRouteUrl(routeId, "csv");
                AppUtils.ShareData textMime = data;
                textMime.mimeType = "text/plain";
                AppUtils.ShareData downloadSubject = data;
                downloadSubject.subject = routeDataTitle();
                AppUtils.ShareData downloadLabel = data;
                downloadLabel.title = data.subject;
            }
        }
        if (data != null) {
            AppUtils.shareData(getThisContext(), data);
        } else {
            FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
            String alertTitle = AppUtils.getString("NoRouteDataTitle");
            alert.setTitle(alertTitle);
            String message = AppUtils.getString("NoRouteDataMessage");
            alert.setMessage(message);
            String positive = AppUtils.getString("OK");
            alert.setPositiveButton(positive);
            alert.show();
        }
    }

    /**
     * Returns the kind stored for this section and row, using the numbering listed above loadRows.
     */
    @Override
    int getCellKind(int section, int row) {
        return tableModel.indexOfPair(section, row);
    }

    /**
     * Collects the route's own runs: no competitor, not path-only, not imported. A valid current
     * run is excluded unless recording is in Review, where current becomes -1 and the
     * single-parameter query is used. For example, run 7 still recording is left out, but the same
     * run in Review is included.
     */
    private Set collectRunIds() {
        Set ids = new HashSet();
        int current = RunModel.getRunId();
        if (ActivityStore.isValidRunId(current) && RunModel.getState() == RecordingState.Review) {
            current = -1;
        }
        SQLStatement statement;
        if (ActivityStore.isValidRunId(current)) {
            statement = new SQLStatement(
                    "SELECT runID FROM run WHERE competitorID=0 AND pathOnly=0 AND import=0 AND routeID=? AND runID<>?");
            statement.bindInt(routeId);
            statement.bindInt(current);
        } else {
            statement = new SQLStatement(
                    "SELECT runID FROM run WHERE competitorID=0 AND pathOnly=0 AND import=0 AND routeID=?");
            statement.bindInt(routeId);
        }
        // A HashSet drops duplicate ids and keeps no order, so the export receives the ids
        // unordered.
        while (statement.step()) {
            ids.add(statement.columnInt());
        }
        // Closed only after every row has been stepped, so the set is complete before it is
        // returned.
        statement.close();
        return ids;
    }

    @Override
    String getSubtitle(int section) {
        // The cast expects a String marker value; the navigation section comes from addMarker
        // without a label.
        return (String) tableModel.getMarkerValue(section);
    }

    @Override
    void onContentReady() {
        // The superclass setup runs first, and only then is the grid styled, routeId read and the
        // tier flags stored.
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        routeId = new RouteIntent(getIntent()).getRouteId();
        String routeKey = AppUtils.getString("RoutesRouteRoute");
        setTitle(routeKey);
        exportAllowed = FeatureGate.checkTier(Feature.Export);
        dashboardsAllowed = FeatureGate.checkTier(Feature.Dashboards);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the export tier, builds a Share submenu containing a share picker and an email
        // picker (each with CSV attachment, CSV URL and a Cancel item), plus Open In and Cancel;
        // the Cancel items have no listener.
        if (exportAllowed) {
            String shareLabel = AppUtils.getString("Share");
            SubMenu shareMenu = menu.addSubMenu(shareLabel);
            shareMenu.getItem().setIcon(
                    AppUtils.loadIcon("icon_share.png", ThemeColors.iconColor));
            shareMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            String sharePickerLabel = AppUtils.getString("Share");
            SubMenu sharePicker = shareMenu.addSubMenu(sharePickerLabel);
            sharePicker.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            String csvAttachmentLabel = AppUtils.getString("CSVFileAttachment");
            android.view.MenuItem shareCsvFileItem = sharePicker.add(csvAttachmentLabel);
            shareCsvFileItem.setOnMenuItemClickListener(
                    new android.view.MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            prepareAndSend(ShareTarget.Share, FileType.CSVFile);
                            return true;
                        }
                    });
            String csvUrlLabel = AppUtils.getString("CSVFileURL");
            android.view.MenuItem shareCsvUrlItem = sharePicker.add(csvUrlLabel);
            shareCsvUrlItem.setOnMenuItemClickListener(
                    new android.view.MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            prepareAndSend(ShareTarget.Share, FileType.CSVURL);
                            return true;
                        }
                    });
            String cancelLabel = AppUtils.getString("Cancel");
            sharePicker.add(cancelLabel);
            String emailLabel = AppUtils.getString("Email");
            SubMenu emailMenu = shareMenu.addSubMenu(emailLabel);
            emailMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            String emailCsvAttachmentLabel = AppUtils.getString("CSVFileAttachment");
            android.view.MenuItem emailCsvFileItem = emailMenu.add(emailCsvAttachmentLabel);
            emailCsvFileItem.setOnMenuItemClickListener(
                    new android.view.MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            prepareAndSend(ShareTarget.Email, FileType.CSVFile);
                            return true;
                        }
                    });
            String emailCsvUrlLabel = AppUtils.getString("CSVFileURL");
            android.view.MenuItem emailCsvUrlItem = emailMenu.add(emailCsvUrlLabel);
            emailCsvUrlItem.setOnMenuItemClickListener(
                    new android.view.MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            prepareAndSend(ShareTarget.Email, FileType.CSVURL);
                            return true;
                        }
                    });
            String emailCancelLabel = AppUtils.getString("Cancel");
            emailMenu.add(emailCancelLabel);
            String openInLabel = AppUtils.getString("OpenIn");
            android.view.MenuItem openInItem = shareMenu.add(openInLabel);
            openInItem.setOnMenuItemClickListener(
                    new android.view.MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            progressDialog = new CancellableProgressDialog(getThisContext());
                            String generatingLabel = AppUtils.getString("GeneratingRouteData");
                            progressDialog.setTitle(generatingLabel);
                            CancellableProgressDialog.ProgressCallback callback;
                            callback = new CancellableProgressDialog.ProgressCallback() {
                                @Override
                                void onComplete() {
                                    openRouteDataFile();
                                }
                            };
                            progressDialog.setListener(callback);
                            progressDialog.show();
                            return true;
                        }
                    });
            String cancelText = AppUtils.getString("Cancel");
            shareMenu.add(cancelText);
        } else {
            // Without the export tier, a single Export item opens the upgrade screen for the
            // Export feature.
            String exportLabel = AppUtils.getString("Export");
            android.view.MenuItem exportItem = menu.add(exportLabel);
            exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            exportItem.setOnMenuItemClickListener(
                    new android.view.MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {
                            launchUpgrade(Feature.Export, getThisContext());
                            return true;
                        }
                    });
        }
        return true;
    }

    @Override
    void updateLaunchState() {
        // The superclass update runs first; the rows are then rebuilt and the grid refreshed so
        // the size hooks and getCell agree with the new model.
        super.updateLaunchState();
        loadRows();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    int getRowCount() {
        // These size hooks answer directly from tableModel as loadRows filled it, so they change
        // only after a reload.
        return tableModel.maxOrder();
    }

    @Override
    int getRowHeight(int row) {
        return tableModel.countMatching(row);
    }

    @Override
    int getColumnCount() {
        return tableModel.size();
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        // A new cell is built by kind only when none is passed in; a passed-in cell is used as is,
        // and the casts below to TotalCountCell and PickerDialog rely on it matching the kind.
        int kind = tableModel.indexOfPair(section, row);
        if (cell == null) {
            switch (kind) {
                case 0:
                    cell = new TotalCountCell(getThisContext());
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                case 1:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                case 2:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                case 3:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                case 4:
                    // Kinds 4 and 5 use PickerDialog cells because they show an ActionEvent
                    // through setSelected, which onCellSelected and onCellLongClicked read back
                    // with getSelected.
                    cell = new PickerDialog(getThisContext());
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                case 5:
                    cell = new PickerDialog(getThisContext());
                    cell.setAccessoryType(TableViewCell.AccessoryType.DetailDisclosureButton);
                    break;
                case 6:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Subtitle);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DetailDisclosureButton);
                    break;
                case 7:
                // Kind 7 and any unlisted kind share this Value1 fallback.
                default:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
            }
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
        }
        // Text, title colour and detail are reset first so a reused cell keeps nothing from the
        // row it showed before.
        cell.setText(null);
        cell.updateTitleColor();
        cell.setDetailText(null);
        if (kind == 0) {
            // The History row shows RouteStore.countRuns(routeId, 0, false) as its total.
            cell.setText((String) tableModel.getValueByPair(section, row));
            ((TotalCountCell) cell).setTotalCellCount(
                    RouteStore.countRuns(routeId, 0, false));
        } else if (kind == 1) {
            cell.setText(
                    (String) tableModel.getValueByPair(section, row));
            // The route is fetched again at each bind so its detail text shows the current route
            // name.
            RouteStore route = RouteStore.getRoute(routeId);
            if (route != null) {
                cell.setDetailText(route.getName());
            }
        } else if (kind == 2) {
            cell.setText(
                    (String) tableModel.getValueByPair(section, row));
        } else if (kind == 3) {
            cell.setText(
                    (String) tableModel.getValueByPair(section, row));
            // When the tier check failed, resetTitleColor is applied after the updateTitleColor
            // call above.
            if (!dashboardsAllowed) {
                cell.resetTitleColor();
            }
        } else if (kind == 4) {
            ActionEvent event = (ActionEvent) tableModel.getValueByPair(section, row);
            if (event != null) {
                ((PickerDialog) cell).setSelected(event);
            }
        } else if (kind == 5) {
            ActionEvent event2 = bestEntry;
            if (event2 != null) {
                ((PickerDialog) cell).setSelected(event2);
            }
        } else if (kind == 6) {
            // The path is found again from the official id at every bind; the Official icon
            // matches the one set on bestEntry.
            int officialRunId = RouteStore.getOfficialRunIdById(routeId);
            PathStore path = PathStore.getPathById(officialRunId);
            cell.setText(path.getName());
            cell.setDetailText(path.formatLabel());
            cell.setImage(ActionEvent.getRankIcon(RankType.Official));
        } else if (kind == 7) {
            cell.setText(
                    (String) tableModel.getValueByPair(section, row));
            cell.applyBoldTitleFont();
            cell.setImage(ActionEvent.getRankIcon(RankType.Official));
        }
        return cell;
    }

    @Override
    void onCellSelected(int section, int row, TableViewCell cell) {
        int kind = tableModel.indexOfPair(section, row);
        if (kind == 0) {
            RunHistoryRouteActivity.RouteIntentArgs routeHistory = new RunHistoryRouteActivity.RouteIntentArgs();
            routeHistory.setRouteId(routeId);
            routeHistory.setModal(true);
            routeHistory.start(getThisContext());
        } else if (kind == 1) {
            // Opens the route settings read-only: no run (-1), not editable, no summary.
            RouteSettingsActivity.RouteSettingsArgs settings = new RouteSettingsActivity.RouteSettingsArgs();
            settings.setRouteId(routeId);
            settings.setRunId(-1);
            settings.setEditable(false);
            settings.setShowSummary(false);
            settings.setModal(true);
            settings.start(getThisContext());
        } else if (kind == 2) {
            RunSummariesRoutesActivity.RoutesIntentArgs remaining = new RunSummariesRoutesActivity.RoutesIntentArgs();
            remaining.setRouteId(routeId);
            remaining.setModal(true);
            remaining.start(getThisContext());
        } else if (kind == 3) {
            // A tap opens the upgrade screen only when the tier check failed; when dashboards are
            // allowed this method does nothing for the row.
            if (!dashboardsAllowed) {
                launchUpgrade(Feature.Dashboards, getThisContext());
            }
        } else if (kind == 4) {
            // Builds the leaderboard's run ids in display order, skipping null runs, so
            // RunInfoActivity can page from the tapped run; e.g. runs [4, 9, 2] with 9 tapped open
            // at index 1. If the id is not in that list, a one-id list opens at index 0.
            ActionEvent selected = ((PickerDialog) cell).getSelected();
            // A leaderboard entry with no run does nothing on tap.
            if (selected.getRun() == null) {
                return;
            }
            int selectedRunId = selected.getRun().getRunId();
            ArrayList runIds = new ArrayList();
            for (Iterator idIter = leaderboardEntries.iterator(); idIter.hasNext(); ) {
                RunCache.Run entryRun = ((ActionEvent) idIter.next()).getRun();
                if (entryRun != null) {
                    runIds.add(entryRun.getRunId());
                }
            }
            int selectedIndex = AppUtils.indexOf(selectedRunId, runIds);
            if (selectedIndex >= 0) {
                RunInfoActivity.RunInfoIntent detailX = new RunInfoActivity.RunInfoIntent();
                detailX.setRunIndex(selectedIndex);
                detailX.setRunIds(runIds);
                detailX.setModal(true);
                detailX.start(getThisContext());
            } else {
                ArrayList externalIds = new ArrayList();
                externalIds.add(selectedRunId);
                RunInfoActivity.RunInfoIntent detailY = new RunInfoActivity.RunInfoIntent();
                detailY.setRunIndex(0);
                detailY.setRunIds(externalIds);
                detailY.setModal(true);
                detailY.start(getThisContext());
            }
        } else if (kind == 5 || kind == 6 || kind == 7) {
            // Picks the official-workout chooser by what exists: runs and paths open the combined
            // picker, runs only open the run picker, paths only open the path picker, and with
            // neither nothing opens. Except for the kind 7 "none" row, the current official is
            // preselected by its type.
            int runCount = SelectRunTableFragment.countRuns(routeId);
            int pathCount = PathStore.getPathCount();
            int officialRunId = RouteStore.getOfficialRunIdById(routeId);
            if (runCount > 0 && pathCount > 0) {
                SelectRunPathActivity.SelectRunPathArgs both = new SelectRunPathActivity.SelectRunPathArgs();
                if (kind != 7) {
                    if (ActivityStore.isPathActivity(officialRunId)) {
                        both.setSelectedPathId(officialRunId);
                    } else {
                        both.setSelectedRunId(officialRunId);
                    }
                }
                both.setSelectRunsFromRouteId(routeId);
                both.setSetOfficialForRouteId(routeId);
                both.setModal(true);
                both.start(getThisContext());
            } else if (runCount > 0) {
                SelectRunActivity.SelectRunArgs run = new SelectRunActivity.SelectRunArgs();
                run.setSelectedRunId(RouteStore.getOfficialRunIdById(routeId));
                if (kind != 7
                        && !ActivityStore.isPathActivity(officialRunId)) {
                    run.setSelectedRunId(officialRunId);
                }
                run.setSelectRunsFromRouteId(routeId);
                run.setSetOfficialForRouteId(routeId);
                run.setModal(true);
                run.start(getThisContext());
            } else if (pathCount > 0) {
                PathsActivity.PathExtras paths = new PathsActivity.PathExtras();
                paths.setSelectPath(true);
                if (kind != 7
                        && ActivityStore.isPathActivity(officialRunId)) {
                    paths.setSelectedPathId(officialRunId);
                }
                paths.setSetOfficialForRouteId(routeId);
                paths.setModal(true);
                paths.start(getThisContext());
            }
        }
    }

    @Override
    boolean onCellLongClicked(int section, int row, TableViewCell cell) {
        int runId = -1;
        String toDelete = null;
        int kind = tableModel.indexOfPair(section, row);
        if (kind == 4
                || kind == 5) {
            ActionEvent selected = ((PickerDialog) cell).getSelected();
            if (selected.getRun() != null) {
                int selectedRunId = selected.getRun().getRunId();
                // The warning text is localized through the selected run's terms, so its wording
                // follows that run's activity.
                String toDelete2 = ActivityStore.getTerms(selectedRunId).localize("Delete%sWarning");
                runId = selectedRunId;
                toDelete = toDelete2;
            }
        } else if (kind == 6) {
            int officialRunId = RouteStore.getOfficialRunIdById(routeId);
            toDelete = AppUtils.getString("DeletePathWarning");
            runId = officialRunId;
        }
        // Final copies are needed because the anonymous listeners below read them.
        final int targetRunId = runId;
        boolean ready = ActivityStore.isValidRunId(targetRunId);
        final String deleteWarning = toDelete;
        if (ready) {
            // Delete is position 0 and Cancel position 1; only Delete acts, and only after the
            // confirmation alert's positive button.
            PopupMenuWrapper menu = new PopupMenuWrapper(getThisContext(), cell);
            String deleteLabel = AppUtils.getString("Delete");
            menu.addItem(0, deleteLabel);
            String cancelLabel = AppUtils.getString("Cancel");
            menu.addEntry(1, cancelLabel);
            menu.setListener(
                    new PopupMenuWrapper.ItemClickListener() {
                        @Override
                        void onItemSelected(PopupMenuWrapper sheet, int position) {
                            if (position == 0) {
                                FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                                String warningTitle = AppUtils.getString("AreYouSureTitle");
                                alert.setTitle(warningTitle);
                                alert.setMessage(deleteWarning);
                                String alertCancelLabel = AppUtils.getString("Cancel");
                                alert.setNegativeButton(alertCancelLabel);
                                String confirmLabel = AppUtils.getString("OK");
                                alert.setPositiveButton(confirmLabel);
                                FadingAlertDialog.DialogListener listener;
                                listener = new FadingAlertDialog.DialogListener() {
                                    @Override
                                    void onPositive() {
                                        // Deletes with origin "routeInfo", then rebuilds the rows
                                        // and refreshes the grid so the deleted run disappears
                                        // from the leaderboard and the official section.
                                        ActivityStore.deleteRun(targetRunId, "routeInfo");
                                        loadRows();
                                        TableView.rebuildIfPresent(getGridView());
                                    }
                                };
                                alert.setListener(listener);
                                alert.show();
                            }
                        }
                    });
            menu.show();
        }
        // Returns whether a valid run id was found, so a long press on rows without a target is
        // reported as not handled.
        return ready;
    }
}
