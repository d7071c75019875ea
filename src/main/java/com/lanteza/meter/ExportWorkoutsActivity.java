/*
 * Exports every stored run in a chosen date range into a single zip, in a chosen format: CSV, FIT,
 * GPX, KML or TCX. A grouped table lets the user set the start date, end date and format; its last
 * row calls startExport. startExport collects matching run ids, counts duplicate file names and
 * opens the system create-document picker. onActivityResult passes the chosen uri to
 * writeExportTo, which opens the ZipOutputStream and shows a progress dialog whose onComplete
 * starts exportNextWorkout. exportNextWorkout and exportWorkout then alternate, one run per step,
 * until the list ends or exportCancelled is set. Either way resetExportState and closeZipOutput
 * end the run.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ExportWorkoutsActivity extends BaseChartScreen {

    /**
     * The date range and format are static, so a choice made here is still there the next time the
     * screen opens in the same process.
     */
    private static Timestamp startDate;
    private static Timestamp endDate;
    private static FileType exportFormat;
    private MarkerTable settingsTable;
    private OptionList formatOptions;
    private DateFormat displayDateFormat;
    private DateFormat fileDateFormat;
    /**
     * Position in workoutIds of the next run to export. It is also the value given to the progress
     * bar.
     */
    private int exportIndex;
    private ArrayList workoutIds;
    /**
     * Maps each generated file name to a FileNameCounter. Names shared by several runs get a
     * running number.
     */
    private Map fileNameCounters;
    private HorizontalProgressDialog progressDialog;
    private ZipOutputStream zipOutput;
    private boolean exportCancelled;
    /**
     * An 8 KiB buffer reused by every addFileToZip copy.
     */
    private final byte[] copyBuffer;

    public ExportWorkoutsActivity() {
        copyBuffer = new byte[0x2000];
    }

    /**
     * Clears the field before closing. A close that throws still leaves zipOutput null, and a
     * second call does nothing.
     */
    private void closeZipOutput() throws IOException {
        if (zipOutput != null) {
            ZipOutputStream zos = zipOutput;
            zipOutput = null;
            zos.close();
        }
    }

    /**
     * Pairs with the MeterApplication.beforeStartup call in startExport. Every path that ends an
     * export goes through here.
     */
    private void resetExportState() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        MeterApplication.afterStartup();
    }

    /**
     * Writes one zip entry and copies the file into it chunk by chunk until read returns -1. Any
     * failure sets exportCancelled, closes the zip, deletes the export file and shows the error.
     * The following exportNextWorkout call then sees the flag and ends the export state.
     */
    private void addFileToZip(File file, String entryName) {
        try {
            ZipEntry entry = new ZipEntry(entryName);
            zipOutput.putNextEntry(entry);

            FileInputStream fis = new FileInputStream(file);
            try {
                int bytesRead;
                while ((bytesRead = fis.read(copyBuffer, 0, copyBuffer.length)) >= 0) {
                    zipOutput.write(copyBuffer, 0, bytesRead);
                }
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            exportCancelled = true;
            try {
                closeZipOutput();
            } catch (Exception ignored) {
            }
            deleteExportFile();
            showErrorAlert(e);
        }
    }

    /**
     * One step of the export chain. A cancellation tears down the zip. Each remaining id is handed
     * to exportWorkout through the callback given to requestAdLoad. Once the list is used up, the
     * zip is closed and a summary dialog names the zip and the export location.
     */
    private void exportNextWorkout() {
        if (exportCancelled) {
            resetExportState();
            try {
                closeZipOutput();
            } catch (Exception ignored) {
            }
            deleteExportFile();
        } else if (exportIndex < workoutIds.size()) {
            int workoutId = (int) workoutIds.get(exportIndex);
            String fileName = ActivityStore.buildFileName(workoutId, getFileExtension(), ActivityTab.Run);
            FileNameCounter counter = (FileNameCounter) fileNameCounters.get(fileName);
            // startExport registered a counter for every name it built with the same arguments, so
            // each id in workoutIds finds one here.
            if (counter != null) {
                // Several workouts share this file name: append a running number.
                if (counter.count > 1) {
                    // Inserts the number before the extension. With three runs named "x.tcx", the
                    // indices 1, 2 and 3 give "x" + formatted index + ".tcx". Only the first two
                    // dot-separated parts are kept.
                    String[] tokens = fileName.split(Pattern.quote("."));
                    String baseName;
                    baseName = tokens[0] + AppUtils.formatInteger(++counter.index) + "." + tokens[1];
                    fileName = baseName;
                }

                progressDialog.setMessage(fileName);
                // The index moves forward before the callback runs, so the progress bar shows the
                // count of runs started.
                progressDialog.setProgress(++exportIndex);
                // fileName may be reassigned above, so an effectively final copy is needed for the
                // anonymous callback to capture.
                String exportFileName = fileName;
                requestAdLoad(0.1, new AsyncRunner.DoneCallback() {
                    @Override
                    void onResult(Object result) {
                        exportWorkout(workoutId, exportFileName);
                    }
                });
            }
        } else {
            resetExportState();
            try {
                closeZipOutput();
                FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localize("ExportWorkouts"));
                String msgFormat = AppUtils.localize("ExportWorkoutsMessageFmt");
                String message;
                message = AppUtils.format(msgFormat, getZipFileName(), AppUtils.exportLocationName());
                dialog.setBody(message);
                dialog.setPositiveButton(AppUtils.localize("OK"));
                dialog.show();
            } catch (Exception e) {
                deleteExportFile();
                showErrorAlert(e);
            }
        }
    }

    private void exportWorkout(int runId, String fileName) {
        String entryName = buildExportBaseName() + "/" + fileName;
        switch (exportFormat) {
            case GPXFile:
                GpxExporter gpxExporter = new GpxExporter(runId, true, false, false);
                File gpxFile = gpxExporter.getOutputFile();
                if (gpxFile != null) {
                    addFileToZip(gpxFile, entryName);
                }
                // Each exporter is released or reset right after its file is copied, before the
                // next run is started.
                gpxExporter.release();
                break;
            case KMLFile:
                RunKmlWriter kmlWriter = new RunKmlWriter(runId, ActivityContext.OnDone, true, false, false);
                File kmlFile = kmlWriter.getOutputFile();
                if (kmlFile != null) {
                    addFileToZip(kmlFile, entryName);
                }
                kmlWriter.release();
                break;
            case CSVFile:
                CsvExporter csvExporter = new CsvExporter(runId, false, false);
                File csvFile = csvExporter.getOutputFile();
                if (csvFile != null) {
                    addFileToZip(csvFile, entryName);
                }
                csvExporter.release();
                break;
            case FITFile:
                RunFitExporter fitExporter = new RunFitExporter(runId);
                fitExporter.setOutputToExternal(false);
                if (fitExporter.generate()) {
                    File fitFile = fitExporter.getOutputFile();
                    if (fitFile != null) {
                        addFileToZip(fitFile, entryName);
                    }
                }
                fitExporter.reset();
                break;
            case TCXFile:
                RunTcx tcxExporter = new RunTcx(runId);
                tcxExporter.setExternalStorage(false);
                tcxExporter.setWithExtensions(true);
                if (tcxExporter.generate()) {
                    File tcxFile = tcxExporter.getFile();
                    if (tcxFile != null) {
                        addFileToZip(tcxFile, entryName);
                    }
                }
                tcxExporter.reset();
                break;
        }

        // Continues the chain whether or not a file was added. After a failed addFileToZip this
        // call runs the cancellation branch.
        exportNextWorkout();
    }

    /**
     * endBound is one day after endDate, so runs starting during the end day are included. A run
     * starting exactly at endBound also passes the <= 0 test. File names are counted here, before
     * any export, so exportNextWorkout knows in advance which names repeat.
     */
    private void startExport() {
        Calendar cal = AppUtils.newCalendar();
        cal.setTime(endDate);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Timestamp endBound = new Timestamp(cal.getTime());
        exportIndex = 0;
        workoutIds = new ArrayList();
        fileNameCounters = new HashMap();

        for (RunCache.Run run : (ArrayList<RunCache.Run>) RunCache.getRuns()) {
            if (run.getStartTime().compareWith(startDate) >= 0 && run.getStartTime().compareWith(endBound) <= 0) {
                workoutIds.add(run.getRunId());
                String fileName = ActivityStore.buildFileName(run.getRunId(), getFileExtension(), ActivityTab.Run);
                FileNameCounter counter = (FileNameCounter) fileNameCounters.get(fileName);
                if (counter == null) {
                    counter = new FileNameCounter();
                    counter.count++;
                    fileNameCounters.put(fileName, counter);
                } else {
                    counter.count++;
                }
            }
        }

        // An empty range only shows a dialog. beforeStartup is not called, so no resetExportState
        // is needed.
        if (workoutIds.isEmpty()) {
            FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
            dialog.setTitle(AppUtils.localize("NoWorkouts"));
            dialog.setPositiveButton(AppUtils.localize("OK"));
            dialog.show();
        } else {
            MeterApplication.beforeStartup();
            exportCancelled = false;

            try {
                // Removes any zip left at the export path from an earlier run before the picker
                // opens. The picker is launched only when an export directory path is available.
                deleteExportFile();
                if (getZipFilePath() != null) {
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("application/zip");
                    intent.putExtra("android.intent.extra.TITLE", getZipFileName());
                    // Request code 3 is the value onActivityResult checks to route the picked uri
                    // to writeExportTo.
                    startActivityForResult(intent, 3);
                }
            } catch (Exception e) {
                exportCancelled = true;
                resetExportState();
                try {
                    closeZipOutput();
                } catch (Exception ignored) {
                }
                deleteExportFile();
                showErrorAlert(e);
            }
        }
    }

    /**
     * A null uri or a stream that cannot be opened shows an alert and ends the export state. Otherwise the progress
     * dialog starts the chain through onComplete.
     */
    private void writeExportTo(Uri uri) {
        // Row value 3 of settingsTable is the localized export label, which serves as the title of
        // these alerts.
        String dialogTitle = (String) settingsTable.getValue(3);
        if (uri == null) {
            FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
            dialog.setTitle(dialogTitle);
            dialog.setBody(AppUtils.localize("SupportErrorNoFileSelected"));
            dialog.setPositiveButton(AppUtils.localize("OK"));
            dialog.show();
            resetExportState();
        } else {
            try {
                OutputStream outputStream = getContentResolver().openOutputStream(uri);
                if (outputStream == null) {
                    FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                    dialog.setTitle(dialogTitle);
                    dialog.setBody(AppUtils.localize("SupportErrorCannotOpenFile"));
                    dialog.setPositiveButton(AppUtils.localize("OK"));
                    dialog.show();
                    resetExportState();
                } else {
                    // The output stream returned by the content resolver is buffered and owned by
                    // zipOutput from here on. closeZipOutput closes it.
                    zipOutput = new ZipOutputStream(new BufferedOutputStream(outputStream));
                    progressDialog = new HorizontalProgressDialog(getThisContext());
                    progressDialog.setTitle(AppUtils.localize("ExportWorkouts"));
                    progressDialog.setMessage(" ");
                    progressDialog.setListener(new HorizontalProgressDialog.ProgressListener() {
                        @Override
                        void onComplete() {
                            exportNextWorkout();
                        }

                        @Override
                        void onCancelled() {
                            // Only sets the flag. The step in progress finishes, and the next
                            // exportNextWorkout call does the teardown.
                            exportCancelled = true;
                        }
                    });
                    // The bar's maximum is the number of selected runs, which matches the final
                    // value of exportIndex.
                    progressDialog.setMaxValue(workoutIds.size());
                    progressDialog.show();
                }
            } catch (Exception e) {
                // A failure after the progress dialog was created releases its context before the
                // export state is reset.
                if (progressDialog != null) {
                    progressDialog.releaseContext();
                    progressDialog = null;
                }
                resetExportState();
                FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(dialogTitle);
                dialog.setBody(e.getLocalizedMessage());
                dialog.setPositiveButton(AppUtils.localize("OK"));
                dialog.show();
            }
        }
    }

    /**
     * The extension is used both for per-run file names and, upper-cased, for the export folder
     * and zip name. It is empty only when exportFormat matches none of the five cases.
     */
    private String getFileExtension() {
        switch (exportFormat) {
            case GPXFile:
                return "gpx";
            case KMLFile:
                return "kml";
            case CSVFile:
                return "csv";
            case FITFile:
                return "fit";
            case TCXFile:
                return "tcx";
        }
        return "";
    }

    /**
     * Deletes whatever file sits at the computed zip path and ignores the result of delete.
     */
    private void deleteExportFile() {
        String filePath = getZipFilePath();
        if (filePath != null) {
            File file = new File(filePath);
            file.delete();
        }
    }

    private void showErrorAlert(Exception error) {
        // Logs the exception's toString and shows its localized message in an alert.
        ApplicationLog.logFormatted("ExportWorkouts.showExceptionAlert", "%s", new Object[]{error.toString()});
        FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
        dialog.setTitle(AppUtils.localize("ExportWorkoutsError"));
        dialog.setBody(error.getLocalizedMessage());
        dialog.setPositiveButton(AppUtils.localize("OK"));
        dialog.show();
    }

    /**
     * Both dates use the yyyyMMdd pattern, so the name depends on the chosen range and format but
     * not on the current time.
     */
    private String buildExportBaseName() {
        return AppUtils.format("%s-%s-%s-%s", new Object[]{AppUtils.exportNamePrefix(), fileDateFormat.format(startDate), fileDateFormat.format(endDate), getFileExtension().toUpperCase()});
    }

    /**
     * Creates the directory if it is missing and ignores the result of mkdirs. It returns null
     * when no export path is available.
     */
    private String getExportDirectory() {
        String exportPath = AppUtils.exportDirectoryPath(true);
        if (exportPath != null) {
            File dir = new File(exportPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        return exportPath;
    }

    private String getZipFileName() {
        return buildExportBaseName() + ".zip";
    }

    /**
     * Null when there is no export directory. Callers skip deletion and the picker in that case.
     */
    private String getZipFilePath() {
        String directory = getExportDirectory();
        if (directory == null) {
            return null;
        }

        return directory + "/" + getZipFileName();
    }

    @Override
    int getCellKind(int section, int row) {
        return settingsTable.indexOfPair(section, row);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        TableView grid = getGridView();
        grid.setStyle(TableView.TableStyle.Grouped);

        // Runs only while the static startDate is unset. The first visit defaults the range to
        // span the earliest and latest run start, normalized through normalizeDate. With no runs
        // it uses the AppUtils defaults. The format defaults to TCX.
        if (startDate == null) {
            Timestamp minDate = null;
            Timestamp maxDate = null;

            for (RunCache.Run run : (ArrayList<RunCache.Run>) RunCache.getRuns()) {
                if (minDate == null) {
                    minDate = run.getStartTime();
                    maxDate = run.getStartTime();
                } else {
                    if (run.getStartTime().compareWith(minDate) < 0) {
                        minDate = run.getStartTime();
                    }
                    if (run.getStartTime().compareWith(maxDate) > 0) {
                        maxDate = run.getStartTime();
                    }
                }
            }

            Timestamp start;
            Timestamp end;
            if (minDate == null) {
                start = AppUtils.defaultStartDate();
                end = AppUtils.defaultEndDate();
            } else {
                Calendar cal = AppUtils.newCalendar();
                start = AppUtils.normalizeDate(cal, minDate);
                end = AppUtils.normalizeDate(cal, maxDate);
            }

            startDate = start;
            endDate = end;
            exportFormat = FileType.TCXFile;
        }

        formatOptions = OptionList.create();
        formatOptions.addText(FileType.CSVFile.getCode(), AppUtils.localize("CSVFormat"));
        formatOptions.addText(FileType.FITFile.getCode(), AppUtils.localize("FITFormat"));
        formatOptions.addText(FileType.GPXFile.getCode(), AppUtils.localize("GPXFormat"));
        formatOptions.addText(FileType.KMLFile.getCode(), AppUtils.localize("KMLFormat"));
        formatOptions.addText(FileType.TCXFile.getCode(), AppUtils.localize("TCXFormat"));
        formatOptions.refresh();
        displayDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        // A fixed pattern with the app's default locale keeps file names in the same form. The
        // LONG date instance above is only for display.
        fileDateFormat = new SimpleDateFormat("yyyyMMdd", AppUtils.defaultLocale);
        setTitle(AppUtils.localize("ExportWorkouts"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker ends the export state.
        if (requestCode == 3) {
            if (resultCode == RESULT_OK && data != null) {
                writeExportTo(data.getData());
            } else {
                resetExportState();
            }
        }
    }

    @Override
    void updateLaunchState() {
        // settingsTable is built only when an export directory path exists. Section 0 holds the
        // start date, end date and format rows, and section 1 holds the export action, with pair
        // indices 0 to 3.
        super.updateLaunchState();
        String exportPath = AppUtils.exportDirectoryPath(true);
        if (exportPath != null) {
            settingsTable = MarkerTable.create();
            settingsTable.addMarker();
            settingsTable.addValue(0, AppUtils.localize("CSVHeaderStartDate"));
            settingsTable.addValue(1, AppUtils.localize("CSVHeaderEndDate"));
            settingsTable.addValue(2, AppUtils.localize("ExportFileFormat"));
            settingsTable.addMarker();
            settingsTable.addValue(3, AppUtils.localize("ExportWorkouts"));
            TableView.rebuildIfPresent(getGridView());
        } else {
            FadingAlertDialog alertDialog = new FadingAlertDialog(getThisContext());
            alertDialog.setTitle(AppUtils.localize("ExportWorkoutsError"));
            alertDialog.setBody(AppUtils.localize("ExportWorkoutsNoExternalStorage"));
            alertDialog.setPositiveButton(AppUtils.localize("OK"));
            alertDialog.show();
        }
    }

    @Override
    TableViewCell getCell(final int section, final int row, TableViewCell cell) {
        int pairIndex = settingsTable.indexOfPair(section, row);
        // New cells are configured only when none is passed in. Text and detail are set again on
        // every call, so a reused cell always shows current values.
        if (cell == null) {
            switch (pairIndex) {
                case 0:
                case 1:
                case 2:
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
                case 3:
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;
                default:
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;
            }
        }

        cell.setText(settingsTable.findText(section, row));
        switch (pairIndex) {
            case 0:
                cell.setDetailText(displayDateFormat.format(startDate));
                break;
            case 1:
                cell.setDetailText(displayDateFormat.format(endDate));
                break;
            case 2:
                cell.setDetailText(formatOptions.textById(exportFormat.getCode()));
                break;
            case 3:
                // The export action row has no detail and is centred to look like a button.
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }
        return cell;
    }

    @Override
    void onCellSelected(int section, int row, final TableViewCell cell) {
        // Rows 0 and 1 open a date-only picker seeded with the current static date. Row 2 opens
        // the format list with the current code selected. Each confirmed change updates the static
        // field and refreshes only that cell. Row 3 starts the export.
        int pairIndex = settingsTable.indexOfPair(section, row);
        switch (pairIndex) {
            case 0:
                DateTimePickerDialog dateDialog = new DateTimePickerDialog(getThisContext());
                dateDialog.setTitle((CharSequence) settingsTable.getValueByPair(section, row));
                dateDialog.setHideTime(true);
                dateDialog.setListener(new DateTimePickerDialog.DialogCallback() {
                    @Override
                    void onShow(DateTimePickerDialog dialog) {
                        dialog.setDate(startDate);
                    }

                    @Override
                    void onConfirmed(DateTimePickerDialog dialog, boolean confirmed) {
                        if (confirmed) {
                            startDate = dialog.getDate();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                dateDialog.show();
                return;
            case 1:
                DateTimePickerDialog endDateDialog = new DateTimePickerDialog(getThisContext());
                endDateDialog.setTitle((CharSequence) settingsTable.getValueByPair(section, row));
                endDateDialog.setHideTime(true);
                endDateDialog.setListener(new DateTimePickerDialog.DialogCallback() {
                    @Override
                    void onShow(DateTimePickerDialog dialog) {
                        dialog.setDate(endDate);
                    }

                    @Override
                    void onConfirmed(DateTimePickerDialog dialog, boolean confirmed) {
                        if (confirmed) {
                            endDate = dialog.getDate();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                endDateDialog.show();
                return;
            case 2:
                ItemPickerDialog formatDialog = new ItemPickerDialog(getThisContext());
                formatDialog.setTitle(AppUtils.localize("ExportFileFormat"));
                formatDialog.addItems(formatOptions);
                formatDialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(int itemId) {
                        exportFormat = FileType.fromCode(itemId);
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return exportFormat.getCode();
                    }
                });
                formatDialog.show();
                return;
            case 3:
                startExport();
        }
    }

    /**
     * The table's dimensions come from settingsTable through these three overrides.
     */
    @Override
    int getRowCount() {
        return settingsTable.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        return settingsTable.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return settingsTable.size();
    }

    /**
     * count is how many selected runs produce the same file name. index is how many of those have
     * been numbered so far.
     */
    private static final class FileNameCounter {
        private int count;
        private int index;
    }

    /**
     * Descriptor that launches ExportWorkoutsActivity through the MeterActivity.ActivityIntent
     * base.
     */
    final static class ExportWorkoutsActivityDescriptor extends MeterActivity.ActivityIntent {
        ExportWorkoutsActivityDescriptor() {
            super(ExportWorkoutsActivity.class);
        }
    }
}
