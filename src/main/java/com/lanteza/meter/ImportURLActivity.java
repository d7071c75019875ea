/*
 * Lets the user enter a URL, keeps it in shared preferences, and imports the file it points to.
 * onContentReady loads the saved URL and builds a two-section table; the value stored with each
 * row (0 for the URL row, 1 for the Import row) drives getCell and onCellSelected. Editing the URL
 * row stores a non-empty entry in both the field and preferences. Tapping Import imports a file:
 * URL at once, or downloads an http/https URL and imports the result after a delay, unless
 * onDestroy has set the destroyed flag by then.
 */
package com.lanteza.meter;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;

import java.io.File;

// Imports a file from a user-entered URL, either a local file or an HTTP/HTTPS download.
public final class ImportURLActivity extends BaseChartScreen {
    /**
     * Intent wrapper that targets this screen and defines no extras of its own.
     */
    static final class ImportUrlRoute extends MeterActivity.ActivityIntent {
        ImportUrlRoute() {
            super(ImportURLActivity.class);
        }
    }

    /**
     * Last URL entered, read from and written to preferences under the same key; stays null until
     * one is saved.
     */
    private String importUrl;
    private MarkerTable table;
    /**
     * The download in progress, if any; replaced on each Import tap, cancelled and cleared in
     * onDestroy.
     */
    private UrlDownloader downloader;
    /**
     * Set in onDestroy and checked by the delayed import callback, which runs through a separate
     * AsyncRunner that nothing here cancels.
     */
    private boolean destroyed;

    /**
     * Reports the value stored with each table position, so the URL row is kind 0 and the Import
     * row kind 1.
     */
    @Override
    int getCellKind(int section, int row) {
        return table.indexOfPair(section, row);
    }

    @Override
    void onContentReady() {
        super.onContentReady();

        getGridView().setStyle(TableView.TableStyle.Grouped);

        // When preferences are unavailable, importUrl keeps its current value.
        SharedPreferences defaults = AppUtils.getPreferences();
        if (defaults != null) {
            importUrl = defaults.getString("kUserDefaultsImportURLKey", null);
        }

        // Each addMarker starts a section and addValue adds a row whose value becomes the cell
        // kind. The text given is the label that findText returns for that row.
        table = MarkerTable.create();
        table.addMarker();
        table.addValue(0, AppUtils.getString("URL"));
        table.addMarker();
        table.addValue(1, AppUtils.getString("Import"));

        setTitle(AppUtils.getString("Import"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
    }

    /**
     * Rebuilds the table view, if one exists, so it shows the current URL and rows.
     */
    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cachedCell) {
        TableViewCell c = cachedCell;
        int kind = table.indexOfPair(section, row);
        // The per-kind style is applied only to a newly created cell; a cached cell keeps its
        // style and only has its text set below.
        if (c == null) {
            c = new TableViewCell(getThisContext());
            c.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            c.setAccessoryType(TableViewCell.AccessoryType.None);

            switch (kind) {
                case 0:
                    c = new TableViewCell(getThisContext());
                    c.setSelectionStyle(TableViewCell.SelectionStyle.None);
                    c.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;

                case 1:
                    c = new TableViewCell(getThisContext());
                    c.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    c.setAccessoryType(TableViewCell.AccessoryType.None);
                    break;

                default:
                    c = new TableViewCell(getThisContext());
                    c.setStyle(TableViewCell.CellStyle.Value1);
                    c.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    c.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    break;
            }
        }

        switch (kind) {
            case 0:
                // With a saved URL the row shows it in the regular title style; otherwise it shows
                // the bold URL label as a prompt.
                if (AppUtils.hasText(importUrl)) {
                    c.setText(importUrl);
                    c.updateTitleColor();
                    c.applyTitleFont();
                } else {
                    c.setText(table.findText(section, row));
                    c.resetTitleColor();
                    c.applyBoldTitleFont();
                }
                break;

            case 1:
                c.setText(table.findText(section, row));
                c.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }

        return c;
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        int kind = table.indexOfPair(section, row);
        switch (kind) {
            case 0:
                // The dialog accepts any text; onSave drops cancelled or empty input.
                InputDialog alert = new InputDialog(getThisContext(), InputType.URL);
                alert.setTitle(table.findText(section, row));
                alert.setCallback(new InputDialog.InputCallback() {
                    @Override
                    boolean isAcceptable(String value) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        return importUrl;
                    }

                    // Run when saving data from an InputDialog.
                    @Override
                    void onSave(String value, boolean ok) {
                        if (!ok) {
                            return;
                        }

                        // An empty entry leaves the stored URL as it was, so the dialog cannot
                        // clear it.
                        if (value.isEmpty()) {
                            return;
                        }

                        importUrl = value;

                        // apply() commits to disk asynchronously; the field is already updated, so
                        // the refresh below shows the new URL.
                        SharedPreferences defaults = AppUtils.getPreferences();
                        if (defaults != null) {
                            SharedPreferences.Editor editor = defaults.edit();
                            editor.putString("kUserDefaultsImportURLKey", importUrl);
                            editor.apply();
                        }

                        TableView.refreshCellIn(getGridView(), section, row);
                    }
                });
                alert.show();
                break;

            case 1:
                // Local files are imported directly; HTTP/HTTPS URLs are
                // downloaded first and imported once the download completes.
                if (AppUtils.hasText(importUrl)) {
                    Uri uri = Uri.parse(importUrl);
                    String scheme = uri.getScheme();
                    // A URL with no scheme, or a scheme other than file, http or https, does
                    // nothing.
                    if (scheme != null) {
                        if (scheme.equals("file")) {
                            String path = uri.getPath();
                            if (path != null) {
                                FileImporter.ImportItem item = new FileImporter.ImportItem();
                                item.setFile(new File(path));
                                FileImporter.importItem(item, getThisContext());
                            }
                        } else if (scheme.equals("http") || scheme.equals("https")) {
                            // Cancels the earlier download before starting a new one.
                            if (downloader != null) {
                                downloader.cancel();
                            }

                            downloader = new UrlDownloader(getThisContext());
                            downloader.download(importUrl, new UrlDownloader.DownloadListener() {
                                @Override
                                void onStart(UrlDownloader finished) {

                                }

                                @Override
                                void onComplete(final UrlDownloader finished) {
                                    AsyncRunner runner = new AsyncRunner();
                                    // Defers the import by the 0.5 delay passed to postAfter. The
                                    // callback can fire after the screen is destroyed, which is
                                    // why it checks the flag first.
                                    runner.postAfter(0.5, new AsyncRunner.DoneCallback() {
                                        @Override
                                        void onResult(Object value) {
                                            if (destroyed) {
                                                return;
                                            }
                                            FileImporter.ImportItem item = new FileImporter.ImportItem();
                                            item.setFile(finished.getFile());
                                            // uri was parsed when Import was tapped, so a later
                                            // edit of importUrl does not change it.
                                            item.setUri(uri);
                                            item.setDisplayName(finished.getDisplayName());
                                            FileImporter.importItem(item, getThisContext());
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    /**
     * The row count, row heights and column count all come from the table: maxOrder, countMatching
     * and size.
     */
    @Override
    int getRowCount() {
        return table.maxOrder();
    }

    @Override
    int getRowHeight(int row) {
        return table.countMatching(row);
    }

    @Override
    int getColumnCount() {
        return table.size();
    }
}
