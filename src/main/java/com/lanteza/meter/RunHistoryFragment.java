/*
 * Lists runs as a single-section grid and offers exporting, deleting and adding runs. The runs
 * list is replaced by clearRuns and grows only through addRunIfValid. reloadRuns empties it and
 * asks the grid to rebuild, both in updateCreatedState and on a RunCacheUpdatedNotification while
 * running. Export menu items call startExport, whose progress dialog callback calls
 * emailRunHistory or shareRunHistory. Those two, like openRunHistoryFile, gather the listed run
 * ids into a RouteExport, release the progress dialog, then deliver the file or its uploaded link,
 * or show a no-data alert.
 */
package com.lanteza.meter;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RunHistoryFragment extends GridPaneFragment {

    /**
     * Holds ActionEvent objects in display order, one per grid row; the export and detail paths
     * read run ids from it in this order.
     */
    private ArrayList runs;
    /**
     * Set once in onCreate from FeatureGate, so it decides which export menu the fragment builds
     * for as long as it exists.
     */
    private boolean canExport;
    /**
     * Set by startExport and by the Open In item; each export method releases it and sets it to
     * null once its RouteExport is built.
     */
    private CancellableProgressDialog progressDialog;

    private void reloadRuns() {
        // Leaves the list empty; addRunIfValid is the only method here that adds runs back.
        clearRuns();
        TableView grid = getGridView();
        TableView.rebuildIfPresent(grid);
    }

    private void shareRunHistory(FileType format) {
        // Collecting into a set means a run id listed twice is exported once.
        Set historyFilter = new HashSet();
        for (Object next : runs) {
            ActionEvent item = (ActionEvent) next;
            RunCache.Run run = item.getRun();
            historyFilter.add(run.getRunId());
        }
        String fileName = getExportFileName();
        RouteExport exporter = new RouteExport(historyFilter, fileName);
        // The dialog is released only after RouteExport has been constructed, so it stays showing
        // while the exporter is built.
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }
        File file = exporter.getFile();
        // A null file means nothing was exported, which leads to the no-data alert below.
        if (file != null) {
            String subject = getExportSubject();
            AppUtils.ShareData shareData = null;
            // CSVFile shares the file with the CSV text as its body. CSVURL uploads the bytes and
            // shares a link made from the https base URL and the export file name. Any other type
            // leaves shareData null, so nothing is shared.
            if (format == FileType.CSVFile) {
                shareData = new AppUtils.ShareData();
                shareData.file = exporter.getFile();
                shareData.mimeType = "text/csv";
                shareData.subject = subject;
                shareData.body = exporter.getContent();
            } else if (format == FileType.CSVURL) {
                // The upload is queued and resumed before the link is built; the link uses
                // fileName, the same name passed to RouteExport.
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                String baseUrl = AppUtils.getBaseUrl("https");
                String url = AppUtils.format("%s/%s", baseUrl, fileName);
                shareData = new AppUtils.ShareData();
                shareData.url = url;
                shareData.mimeType = "text/plain";
                shareData.subject = subject;
                shareData.body = subject;
            }
            if (shareData != null) {
                Context dialogContext = requireContext();
                AppUtils.startShare(dialogContext, shareData);
            }
        } else {
            Context dialogContext = requireContext();
            FadingAlertDialog dialog = new FadingAlertDialog(dialogContext);
            String title = AppUtils.localize("NoDataTitle");
            dialog.setTitle(title);
            String message = UserActivity.getSelectedText("No%sDataMessage");
            dialog.setMessage(message);
            String okText = AppUtils.localize("OK");
            dialog.setPositiveButton(okText);
            dialog.show();
        }
    }

    /**
     * Opens the upgrade screen modally for the given feature, with "back" as its source.
     */
    private static void openUpgrade(Feature feature, Context dialogContext) {
        UpgradeActivity.UpgradeBuilder dialog = new UpgradeActivity.UpgradeBuilder();
        dialog.setFeature(feature);
        dialog.setSource("back");
        dialog.setModal(true);
        dialog.start(dialogContext);
    }

    /**
     * Collects ids and releases the progress dialog in the same way as shareRunHistory. Only
     * delivery differs: an in-app alert when AppUtils.useEmailDialog is set, otherwise an email
     * built through AppUtils.sendEmail.
     */
    private void emailRunHistory(FileType type) {
        Set historyFilter = new HashSet();
        for (Object runItem : runs) {
            ActionEvent item = (ActionEvent) runItem;
            RunCache.Run run = item.getRun();
            historyFilter.add(run.getRunId());
        }
        String fileName = getExportFileName();
        RouteExport exporter = new RouteExport(historyFilter, fileName);
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }
        File attachment = exporter.getFile();
        if (attachment != null) {
            // This branch only shows an alert titled with the export subject. It holds the
            // signature, plus the file link for CSVURL, and has a null message for other types;
            // nothing is uploaded or sent here.
            if (AppUtils.useEmailDialog) {
                String message = null;
                if (type == FileType.CSVFile) {
                    String signature = AppUtils.getSignature();
                    message = AppUtils.format("\n%s", signature);
                } else if (type == FileType.CSVURL) {
                    String baseUrl = AppUtils.getBaseUrl("https");
                    String fileUrl = AppUtils.format("%s/%s", baseUrl, fileName);
                    String infoMsg = AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), fileUrl);
                    String signature = AppUtils.getSignature();
                    message = infoMsg + AppUtils.format("\n%s", signature);
                }
                FadingAlertDialog dialog = new FadingAlertDialog(requireContext());
                String subject = getExportSubject();
                dialog.setTitle(subject);
                dialog.setMessage(message);
                String okText = AppUtils.localize("OK");
                dialog.setPositiveButton(okText);
                dialog.show();
            } else {
                String subject = getExportSubject();
                String body = null;
                // CSVFile attaches the file with a signature body. CSVURL uploads the data and
                // puts the link in the body with no attachment. Any other type sends with neither
                // body nor attachment.
                if (type == FileType.CSVFile) {
                    Logger.logPair("RunHistoryVC exportRunHistory", "csvFileAttachment");
                    String signature = AppUtils.getSignature();
                    body = AppUtils.format("\n%s", signature);
                    attachment = exporter.getFile();
                } else if (type == FileType.CSVURL) {
                    UploadFile.sendDataFile(exporter.getFileName(), exporter.getBytes());
                    UploadFile.sendPendingUploads();
                    UploadFile.resumeAll();
                    String baseUrl = AppUtils.getBaseUrl("https");
                    String fileUrl = AppUtils.format("%s/%s", baseUrl, fileName);
                    Logger.logFormatted("RunHistoryVC exportRunHistory", "%s", fileUrl);
                    String infoMsg = AppUtils.format(AppUtils.localize("EmailCSVFileURLFmt"), fileUrl);
                    String signature = AppUtils.getSignature();
                    body = infoMsg + AppUtils.format("\n%s", signature);
                    attachment = null;
                } else {
                    attachment = null;
                }
                AppUtils.sendEmail(requireContext(), null, subject, body, attachment);
            }
        } else {
            FadingAlertDialog dialog = new FadingAlertDialog(requireContext());
            String title = AppUtils.localize("NoDataTitle");
            dialog.setTitle(title);
            String message = UserActivity.getSelectedText("No%sDataMessage");
            dialog.setMessage(message);
            String okText = AppUtils.localize("OK");
            dialog.setPositiveButton(okText);
            dialog.show();
        }
    }

    /**
     * target and type are final so the callback can read them. The callback runs only when the
     * progress dialog reports completion, and a target other than Email or Share does nothing.
     */
    private void startExport(final ShareTarget target, final FileType type) {
        progressDialog = new CancellableProgressDialog(requireContext());
        String title = AppUtils.localize("GeneratingRouteData");
        progressDialog.setTitle(title);
        progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {

            @Override
            void onComplete() {
                ShareTarget shareTarget = target;
                if (shareTarget == ShareTarget.Email) {
                    emailRunHistory(type);
                } else if (shareTarget == ShareTarget.Share) {
                    shareRunHistory(type);
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Builds the export the same way as the other paths, then opens the file through
     * AppUtils.openFile with MIME type text/csv, or shows the no-data alert.
     */
    private void openRunHistoryFile() {
        Logger.logPair("RunHistoryVC openRunHistory", "csvFile");
        Set historyFilter = new HashSet();
        for (Object next : runs) {
            ActionEvent item = (ActionEvent) next;
            RunCache.Run run = item.getRun();
            historyFilter.add(run.getRunId());
        }
        String fileName = getExportFileName();
        RouteExport exporter = new RouteExport(historyFilter, fileName);
        if (progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }
        File file = exporter.getFile();
        if (file != null) {
            exporter.setHeaderIncluded(true);
            Context dialogContext = requireContext();
            AppUtils.openFile(dialogContext, exporter.getFile(), "text/csv");
        } else {
            Context dialogContext = requireContext();
            FadingAlertDialog dialog = new FadingAlertDialog(dialogContext);
            String title = AppUtils.localize("NoDataTitle");
            dialog.setTitle(title);
            String message = UserActivity.getSelectedText("No%sDataMessage");
            dialog.setMessage(message);
            String okText = AppUtils.localize("OK");
            dialog.setPositiveButton(okText);
            dialog.show();
        }
    }

    /**
     * Returns null here; getLabel uses it only for section 0.
     */
    String getHeaderTitle() {
        return null;
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        reloadRuns();
    }

    /**
     * A run added or changed while the list shows (an import) is listed at once; a list not
     * showing reloads when it starts.
     */
    @Override
    public void onNotification(String notification, Object parg) {
        super.onNotification(notification, parg);
        // The test calls equals on the notification name, so that argument must not be null.
        if (notification.equals("RunCacheUpdatedNotification") && isRunning()) {
            reloadRuns();
        }
    }

    @Override
    TableViewCell adjustItem(int section, int column, TableViewCell cell) {
        // column indexes the run in the single list. prepare runs on every bind, not only when a
        // new cell is made.
        ActionEvent item = (ActionEvent) runs.get(column);
        item.prepare();
        // A recycled cell must be a PickerDialog, or this cast throws ClassCastException.
        PickerDialog result = (PickerDialog) cell;
        if (result == null) {
            Context dialogContext = requireContext();
            result = new PickerDialog(dialogContext);
        }
        result.setSelected(item);
        return result;
    }

    @Override
    void applyItem(int section, int column, TableViewCell cell) {
        // Passes every listed run id, boxed and in display order, together with the tapped index,
        // so the opened screen gets the whole list and the chosen position.
        ArrayList runIds = new ArrayList();
        for (Object next : runs) {
            ActionEvent item = (ActionEvent) next;
            RunCache.Run run = item.getRun();
            int runId = run.getRunId();
            Integer boxed = runId;
            runIds.add(boxed);
        }
        RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
        intent.setRunIndex(column);
        intent.setRunIds(runIds);
        intent.setModal(true);
        intent.start(requireContext());
    }

    @Override
    boolean canMove(int section, final int column, TableViewCell cell) {
        // Unlike RouteListFragment, delete is item 1 and cancel is item 0; the listener below
        // tests for 1.
        PopupMenuWrapper popup = new PopupMenuWrapper(requireContext(), cell);
        popup.addItem(1, AppUtils.localize("DeleteRunButton"));
        String cancelText = AppUtils.localize("Cancel");
        popup.addEntry(0, cancelText);
        PopupMenuWrapper.ItemClickListener listener = new PopupMenuWrapper.ItemClickListener() {

            @Override
            void onItemSelected(PopupMenuWrapper menu, int index) {
                if (index == 1) {
                    // column is final so this listener can read it. The run is looked up when the
                    // item is chosen, not when the popup opens.
                    ActionEvent action = (ActionEvent) runs.get(column);
                    int runId = action.getRun().getRunId();
                    // A run whose activity is not stored gets no dialog and is not deleted.
                    if (ActivityStore.isActivityStored(runId)) {
                        UserActivity activity = ActivityStore.getActivity(runId);
                        FadingAlertDialog dialog = new FadingAlertDialog(RunHistoryFragment.this.requireContext());
                        dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                        String messageFmt = activity.localize("Delete%sWarning");
                        dialog.setMessage(messageFmt);
                        dialog.setNegativeButton(AppUtils.localize("Cancel"));
                        String okText = AppUtils.localize("OK");
                        dialog.setPositiveButton(okText);
                        dialog.setListener(new FadingAlertDialog.DialogListener() {

                            @Override
                            void onPositive() {
                                // Deletes the activity, then reloads the whole list so the rows
                                // match the store.
                                ActivityStore.deleteActivity(runId, "runHistory");
                                reloadRuns();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        };
        popup.setListener(listener);
        popup.show();
        // Every row gets the popup; no row is excluded, unlike row 0 in RouteListFragment.
        return true;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getColumnWidth(int column) {
        return runs.size();
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getItemSpan(int section, int column) {
        return 0;
    }

    @Override
    String getLabel(int section) {
        String result = null;
        // Only section 0 has a label.
        if (section == 0) {
            result = getHeaderTitle();
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        canExport = FeatureGate.checkTier(Feature.Export);
        setHasOptionsMenu(true);
        // Registers this fragment for RunCacheUpdatedNotification, which arrives in
        // onNotification.
        NotificationCenter.subscribe("RunCacheUpdatedNotification", this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Share or export entries appear only when at least one run is listed; the Add item is
        // added in every case.
        if (runs != null && !runs.isEmpty()) {
            // With the Export feature allowed, a Share submenu holds Share and Email submenus,
            // each offering a CSV attachment or a CSV link, plus an Open In item. Without it, a
            // single Export item opens the upgrade screen.
            if (canExport) {
                String title = AppUtils.localize("Share");
                SubMenu submenu = menu.addSubMenu(title);
                MenuItem shareItem = submenu.getItem();
                shareItem.setIcon(AppUtils.loadIcon("icon_share.png", ThemeColors.iconTint));
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                String shareSubmenuTitle = AppUtils.localize("Share");
                SubMenu shareSubmenu = submenu.addSubMenu(shareSubmenuTitle);
                MenuItem fileItem = shareSubmenu.getItem();
                fileItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                String csvAttachmentTitle = AppUtils.localize("CSVFileAttachment");
                MenuItem csvAttachmentItem = shareSubmenu.add(csvAttachmentTitle);
                csvAttachmentItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        startExport(ShareTarget.Share, FileType.CSVFile);
                        return true;
                    }
                });
                String csvUrlTitle = AppUtils.localize("CSVFileURL");
                MenuItem csvUrlItem = shareSubmenu.add(csvUrlTitle);
                csvUrlItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        startExport(ShareTarget.Share, FileType.CSVURL);
                        return true;
                    }
                });
                String shareCancelTitle = AppUtils.localize("Cancel");
                // The Cancel entries have no click listener attached.
                shareSubmenu.add(shareCancelTitle);
                String emailTitle = AppUtils.localize("Email");
                SubMenu emailSubmenu = submenu.addSubMenu(emailTitle);
                MenuItem emailItem = emailSubmenu.getItem();
                emailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                String emailCsvAttachmentTitle = AppUtils.localize("CSVFileAttachment");
                MenuItem emailCsvAttachmentItem = emailSubmenu.add(emailCsvAttachmentTitle);
                emailCsvAttachmentItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        startExport(ShareTarget.Email, FileType.CSVFile);
                        return true;
                    }
                });
                String emailCsvUrlTitle = AppUtils.localize("CSVFileURL");
                MenuItem emailCsvUrlItem = emailSubmenu.add(emailCsvUrlTitle);
                emailCsvUrlItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        startExport(ShareTarget.Email, FileType.CSVURL);
                        return true;
                    }
                });
                String emailCancelTitle = AppUtils.localize("Cancel");
                emailSubmenu.add(emailCancelTitle);
                String openInTitle = AppUtils.localize("OpenIn");
                MenuItem menuItem = submenu.add(openInTitle);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        Context dialogContext = RunHistoryFragment.this.requireContext();
                        // Open In bypasses startExport and sets up its own progress dialog, whose
                        // completion opens the CSV file.
                        progressDialog = new CancellableProgressDialog(dialogContext);
                        String title = AppUtils.localize("GeneratingRouteData");
                        progressDialog.setTitle(title);
                        progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {

                            @Override
                            void onComplete() {
                                openRunHistoryFile();
                            }
                        });
                        progressDialog.show();
                        return true;
                    }
                });
                String cancelTitle = AppUtils.localize("Cancel");
                submenu.add(cancelTitle);
            } else {
                String title = AppUtils.localize("Export");
                MenuItem exportItem = menu.add(title);
                exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                exportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        RunHistoryFragment.openUpgrade(Feature.Export, RunHistoryFragment.this.requireContext());
                        return true;
                    }
                });
            }
        }
        String addTitle = AppUtils.localize("Add");
        MenuItem item = menu.add(addTitle);
        item.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.iconTint));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The intent is started without a run index or run ids.
                RunInfoActivity.RunInfoIntent intent = new RunInfoActivity.RunInfoIntent();
                Context dialogContext = RunHistoryFragment.this.requireContext();
                intent.start(dialogContext);
                return true;
            }
        });
    }

    /**
     * Adds a run only if it exists and has a stored activity, and skips the run RunModel currently
     * holds unless the state is Review. For example, while RunModel.getRunId() is 7 and the state
     * is not Review, run 7 is left out.
     */
    void addRunIfValid(ActionEvent item) {
        RunCache.Run run = item.getRun();
        if (run != null) {
            int runId = run.getRunId();
            if (ActivityStore.isActivityStored(runId)) {
                if (runId != RunModel.getRunId() || RunModel.getState() == RecordingState.Review) {
                    runs.add(item);
                }
            }
        }
    }

    /**
     * Returns null here. All three export paths pass the result to RouteExport as the file name,
     * and CSVURL appends it to the base URL.
     */
    String getExportFileName() {
        return null;
    }

    /**
     * Returns null here; the result becomes the share subject, the email subject or the alert
     * title.
     */
    String getExportSubject() {
        return null;
    }

    /**
     * First loads a rank for every run, keyed by run id together with its route id. It then gives
     * each run its rank unless that rank is ComparisonRank.None. If no run receives a rank,
     * including when the list is empty, every entry is marked unranked instead.
     */
    void updateRunStates() {
        SensorDataMap ranks = new SensorDataMap();
        for (Object next : runs) {
            ActionEvent entry = (ActionEvent) next;
            RunCache.Run run = entry.getRun();
            int runId = run.getRunId();
            int activityKey = run.getRouteId();
            ranks.load(runId, activityKey);
        }
        boolean noneRanked = true;
        for (Object next : runs) {
            ActionEvent entry = (ActionEvent) next;
            RunCache.Run run = entry.getRun();
            int runId = run.getRunId();
            ComparisonRank rank = ranks.valueFor(runId);
            if (rank != ComparisonRank.None) {
                entry.setRank(ActionEvent.fromRank(rank));
                noneRanked = false;
            }
        }
        if (noneRanked) {
            for (Object next : runs) {
                ActionEvent entry = (ActionEvent) next;
                entry.setUnranked(true);
            }
        }
    }

    /**
     * Replaces the list rather than clearing it, so any earlier reference to the old list keeps
     * its contents.
     */
    void clearRuns() {
        runs = new ArrayList();
    }
}
