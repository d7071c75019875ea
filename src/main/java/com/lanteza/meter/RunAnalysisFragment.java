/*
 * Shows one run and offers its data for export as CSV. onCreate reads the run id from the
 * arguments through RunPrefs, picks the run's UserActivity from ActivityStore or the selected one,
 * and caches the flags the getters return. addExportMenu builds the Share, Email and Open In
 * entries, or an upgrade prompt when Export isn't unlocked. Each export entry shows a
 * CancellableProgressDialog kept in progressDialog, and its completion runs emailRunData,
 * shareRunData or openRunData. Each of these releases that dialog, asks loadRunData for a
 * CsvWriter, then hands the file or an uploaded copy to another app, or shows a no-data alert.
 */
package com.lanteza.meter;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;

public class RunAnalysisFragment extends LifecycleFragment {
    /**
     * Source of format strings and of the run's display flags; it is assigned in onCreate, so it
     * is null before then.
     */
    private UserActivity strings;
    private int runId;
    private boolean tableBlack;
    private boolean hasTimeData;
    private boolean hasDistance;
    private boolean showLaps;

    private boolean showGraph;
    private boolean hasSplits;
    /**
     * The export progress dialog on screen; every export handler releases and clears it before
     * building data, so a finished export leaves it null.
     */
    private CancellableProgressDialog progressDialog;

    /**
     * Typed accessors over the argument bundle; every key goes through key(), so values must be
     * stored under the same key() names, as setRunId does.
     */
    static final class RunPrefs extends ModalArguments {
        RunPrefs() {}

        int getRunId() {
            // Returns -1 when no run id was passed.
            return arguments.getInt(key("runID"), -1);
        }

        boolean isTableBlack() {
            // Bundle.getBoolean gives false for an absent flag; isFriendsOnly behaves the same.
            return arguments.getBoolean(key("tableBlack"));
        }

        void setRunId(int runId) {
            arguments.putInt(key("runID"), runId);
        }

        /**
         * The sensor type (ZoneSetType id) of the zone set the zones tab opens on, heart rate
         * unless set.
         */
        int getDefaultZone() {
            return arguments.getInt(key("defaultZone"), ZoneSetType.HeartRate.getId());
        }

        boolean isFriendsOnly() {
            return arguments.getBoolean(key("friendsOnly"));
        }

        /**
         * Wraps an existing bundle, as onCreate does with getArguments(), so reads see what the
         * caller stored.
         */
        RunPrefs(Bundle bundle) {
            super(bundle);
        }
    }

    /**
     * Runs when the progress dialog completes. Compression is requested only for URL exports, and
     * then only when AppUtils.canExportFile is true, so attachment exports always get an
     * uncompressed file. In dialog mode nothing is sent: an alert shows the run name and export
     * title instead.
     */
    private void emailRunData(final FileType fileType) {
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }

        CsvWriter csvWriter = loadRunData(fileType != FileType.File && AppUtils.canExportFile, true);

        if (csvWriter != null && csvWriter.getFile() != null) {
            if (AppUtils.isDialogMode) {
                FadingAlertDialog alert = new FadingAlertDialog(getContext());

                alert.setTitle(getRunName());
                alert.setMessage(getExportTitle(fileType));
                alert.setPositiveButton(AppUtils.translate("OK"));
                alert.show();
            } else {
                File csvFile = null;

                // An attachment export passes the CSV file to the mail composer. A URL export
                // uploads the bytes under the writer's file name, pushes pending uploads and
                // resumes transfers, then mails with no attachment because csvFile stays null.
                if (fileType == FileType.File) {
                    ApplicationLog.logPair("RunAnalysisFragment emailRunData", "csvFile");
                    csvFile = csvWriter.getFile();
                } else {
                    ApplicationLog.logPair("RunAnalysisFragment emailRunData", "csvFileURL");
                    UploadFile.sendDataFile(csvWriter.getFileName(), csvWriter.getBytes());

                    UploadFile.sendPendingUploads();
                    UploadFile.resumeAll();
                }

                AppUtils.sendEmail(getContext(), null, getRunName(), getExportTitle(fileType), csvFile);
            }
        } else {
            // Reached when loadRunData returns null or a writer without a file.
            FadingAlertDialog alert = new FadingAlertDialog(getContext());

            alert.setTitle(AppUtils.translate("NoDataTitle"));
            alert.setMessage(getStrings().getFormatter().format( "No%sDataMessage"));
            alert.setPositiveButton(AppUtils.translate("OK"));
            alert.show();
        }
    }

    /**
     * Keeps the dialog in progressDialog so the chosen handler can release it; completion runs
     * emailRunData for Email and shareRunData for Share, and any other target does nothing.
     */
    private void prepareRunData(final ShareTarget target, final FileType fileType) {
        progressDialog = new CancellableProgressDialog(getContext());
        progressDialog.setTitle(getStrings().format("Generating%sData"));
        progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
            @Override
            void onComplete() {
                if (target == ShareTarget.Email) {
                    emailRunData(fileType);
                } else if (target == ShareTarget.Share) {
                    shareRunData(fileType);
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Requests an uncompressed CSV in external storage, whatever the export settings.
     */
    private void openRunData() {
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }

        ApplicationLog.logPair("RunAnalysisFragment openRunData", "csvFile");

        CsvWriter csvWriter = loadRunData(false, true);

        if (csvWriter != null && csvWriter.getFile() != null) {
            // The writer is flagged to delete its file on close before the file goes to a viewer
            // as text/csv.
            csvWriter.setDeleteOnClose(true);

            AppUtils.openFile(getContext(), csvWriter.getFile(), "text/csv");
        } else {
            FadingAlertDialog alert = new FadingAlertDialog(getContext());

            alert.setTitle(AppUtils.translate("NoDataTitle"));
            // Unlike the email and share paths, this message comes from
            // UserActivity.getSelectedText rather than this fragment's strings.
            alert.setMessage(UserActivity.getSelectedText("No%sDataMessage"));
            alert.setPositiveButton(AppUtils.translate("OK"));
            alert.show();
        }
    }

    /**
     * Follows the same compression rule as emailRunData. An attachment share sends the CSV as
     * text/csv with the run name as title and the file name as extra. A URL share uploads the
     * bytes first, then shares getPlainText() as text/plain with the run name as both title and
     * extra.
     */
    private void shareRunData(final FileType fileType) {
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }

        CsvWriter csvWriter = loadRunData(fileType != FileType.File && AppUtils.canExportFile, true);

        if (csvWriter != null && csvWriter.getFile() != null) {
            AppUtils.ShareData data;

            if (fileType == FileType.File) {
                data = new AppUtils.ShareData();
                data.file = csvWriter.getFile();
                data.mimeType = "text/csv";
                data.title = getRunName();
                data.extra = csvWriter.getFileName();
            } else {
                UploadFile.sendDataFile(csvWriter.getFileName(), csvWriter.getBytes());

                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();

                data = new AppUtils.ShareData();

                data.text = getPlainText();
                data.mimeType = "text/plain";
                data.extra = data.title = getRunName();
            }

            AppUtils.startShare(getContext(), data);
        } else {
            FadingAlertDialog alert = new FadingAlertDialog(getContext());

            alert.setTitle(AppUtils.translate("NoDataTitle"));
            alert.setMessage(getStrings().getFormatter().format("No%sDataMessage"));
            alert.setPositiveButton(AppUtils.translate("OK"));
            alert.show();
        }
    }

    /**
     * Opens the upgrade screen for the feature, dismissible with back.
     */
    private static void showUpgradeScreen(final Feature feature, Context context) {
        UpgradeActivity.UpgradeBuilder upgradeBuilder = new UpgradeActivity.UpgradeBuilder();

        upgradeBuilder.setFeature(feature);
        upgradeBuilder.setDismissalKind("back");
        upgradeBuilder.setDismissible(true);
        upgradeBuilder.start(context);
    }

    UserActivity getStrings() {
        return strings;
    }

    /**
     * With the Export tier, a Share submenu holds Share and Email submenus, each with attachment
     * and URL entries, plus an Open In entry; the Cancel items get no listener. Without the tier,
     * a single Export item opens the upgrade screen. Each listener returns true to mark the click
     * handled.
     */
    void addExportMenu(Menu menu) {
        if (FeatureGate.checkTier(Feature.Export)) {
            SubMenu exportMenu = menu.addSubMenu(AppUtils.translate("Share"));

            exportMenu.getItem().setIcon(AppUtils.loadIcon("icon_share.png", ThemeColors.iconTint));
            exportMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            SubMenu shareMenu = exportMenu.addSubMenu(AppUtils.translate("Share"));

            shareMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareMenu.add(AppUtils.translate("CSVFileAttachment")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    prepareRunData(ShareTarget.Share, FileType.File);
                    return true;
                }
            });
            shareMenu.add(AppUtils.translate("CSVFileURL")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    prepareRunData(ShareTarget.Share, FileType.URL);
                    return true;
                }
            });
            shareMenu.add(AppUtils.translate("Cancel"));

            SubMenu emailMenu = exportMenu.addSubMenu(AppUtils.translate("Email"));

            emailMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            emailMenu.add(AppUtils.translate("CSVFileAttachment")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    prepareRunData(ShareTarget.Email, FileType.File);
                    return true;
                }
            });
            emailMenu.add(AppUtils.translate("CSVFileURL")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    prepareRunData(ShareTarget.Email, FileType.URL);
                    return true;
                }
            });
            emailMenu.add(AppUtils.translate("Cancel"));

            exportMenu.add(AppUtils.translate("OpenIn")).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Same progress-dialog setup as prepareRunData, but completion runs
                    // openRunData.
                    progressDialog = new CancellableProgressDialog(getContext());
                    progressDialog.setTitle(getStrings().format("Generating%sData"));
                    progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                        @Override
                        void onComplete() {
                            openRunData();
                        }
                    });
                    progressDialog.show();
                    return true;
                }
            });
            exportMenu.add(AppUtils.translate("Cancel"));
        } else {
            MenuItem menuItem = menu.add(AppUtils.translate("Export"));

            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    showUpgradeScreen(Feature.Export, getContext());
                    return true;
                }
            });
        }
    }

    /**
     * Returns null here, which every export handler above treats as having no data.
     */
    CsvWriter loadRunData(boolean compress, boolean external) {
        return null;
    }

    String getExportTitle(FileType fileType) { return null; }
    String getRunName() { return null; }
    boolean getHasSplits() { return hasSplits; }
    int getRunId() { return runId; }
    boolean getTableBlack() { return tableBlack; }
    boolean getShowLaps() { return showLaps; }
    boolean getHasDistance() {return hasDistance;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // runId must be read first, because the store lookups and data checks below all key on it;
        // it is -1 when the arguments lack one.
        RunPrefs runPrefs = new RunPrefs(getArguments());

        runId = runPrefs.getRunId();

        if (ActivityStore.exists(runId)) {
            strings = ActivityStore.getActivity(runId);
        } else {
            strings = UserActivity.getSelected();
        }

        tableBlack = ActivityStore.isTableBlack(runId);

        // Each flag is true when either the activity or a per-run data check reports data;
        // hasSplits comes only from TemperatureData.hasTemperatureData.
        hasTimeData = strings.hasTimeData() || RunStepData.hasStepData(runId);
        hasDistance = strings.hasDistance() || RunHeartRateData.checkHeartRateData(runId);
        showLaps = strings.showLaps();
        showGraph = strings.showGraph();
        hasSplits = TemperatureData.hasTemperatureData(runId);
    }

    boolean getShowGraph() { return showGraph; }
    boolean getHasTimeData() { return hasTimeData; }
    String getPlainText() {return null; }
}
