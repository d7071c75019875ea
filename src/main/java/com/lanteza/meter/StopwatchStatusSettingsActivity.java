/*
 * Lists each status icon that reports itself available, with an on/off switch and a long-press
 * menu that moves it up or down, followed by a separate row that resets all icons. Every edit
 * works on the shared list from StatusItemStore.getIcons and is saved with saveIcons. A reorder or
 * reset then calls loadItems and rebuilds the table. Unavailable icons stay in the stored list but
 * get no row, so moves skip over them through findAvailable.
 */
package com.lanteza.meter;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;

public final class StopwatchStatusSettingsActivity extends BaseChartScreen {
    /**
     * Carries no extras; callers only need it to start this activity.
     */
    static final class StatusSettingsIntent extends MeterActivity.ActivityIntent {
        StatusSettingsIntent() { super(StopwatchStatusSettingsActivity.class); }
    }

    /**
     * Rebuilt from the store by loadItems after every structural change and dropped in onDestroy.
     */
    private MarkerTable statusItems;

    private void loadItems() {
        // A marker at 0 comes first, then one row per available icon in stored order, keyed by its
        // type code and holding the StatusItem itself.
        statusItems = MarkerTable.create();
        statusItems.addMarkerAt(0);

        ArrayList icons = StatusItemStore.getIcons();
        for (int i = 0; i < icons.size(); i++) {
            StatusItem item = (StatusItem) icons.get(i);
            // Rows depend only on isAvailable, not isEnabled, so flipping a switch never changes
            // the row set.
            if (item.isAvailable()) {
                statusItems.addValue(item.getType().getCode(), item);
            }
        }
        statusItems.addMarker();
        // The reset row is keyed 1000; getCell and onCellSelected detect it by that code.
        statusItems.addValue(1000, AppUtils.getString("FacebookResetAutoPostSettings"));
    }

    // ---- table view ----
    @Override
    int getCellKind(int indexPath, int table) {
        // Returns the key stored for this position: an icon's type code, or 1000 for the reset
        // row.
        return statusItems.indexOfPair(indexPath, table);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.getString("SettingsStatusIcons"));
    }

    @Override
    protected void onDestroy() {
        statusItems = null;
        super.onDestroy();
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Loads the rows before asking the table to rebuild, so the table reads the new
        // statusItems.
        loadItems();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int indexPath, int table, TableViewCell previousCell) {
        final int code = statusItems.indexOfPair(indexPath, table);
        TableViewCell cell;
        if (previousCell != null) {
            cell = previousCell;
        } else if (code == 1000) {
            cell = new TotalCountCell(getThisContext());
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableViewCell.AccessoryType.None);
        } else {
            cell = new TableViewCell(getThisContext());
            cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
            cell.setAccessoryType(TableViewCell.AccessoryType.None);
        }

        if (code != 1000) {
            // The stored value is a StatusItem for icon rows; the null check skips decoration when
            // nothing is stored at this position.
            StatusItem item = (StatusItem) statusItems.getValueByPair(indexPath, table);
            if (item != null) {
                cell.setText(item.getDisplayName());
                Drawable icon = AppUtils.loadIcon(item.getIconName());
                if (icon != null) {
                    cell.setImage(icon);
                    // The tint is applied only when loadIcon returns an image.
                    cell.setImageColorFilter(ThemeColors.statusIconTint);
                }
                
                final TableViewCell longPressCell = cell;
                cell.setTextOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View longClickView) {
                        // Reads the live list at press time, so positions reflect any earlier
                        // moves, and edits made here go straight into the store's list.
                        ArrayList toutesLesIcons = StatusItemStore.getIcons();
                        int count = toutesLesIcons.size();
                        // If the item is no longer in the list, from is -1; both move entries are
                        // then left out and only Cancel is shown.
                        final int from = toutesLesIcons.indexOf(item);
                        final int above = findAvailable(toutesLesIcons, from, -1);
                        final int below = findAvailable(toutesLesIcons, from, 1);
                        PopupMenuWrapper menu = new PopupMenuWrapper(getThisContext(), longPressCell);
                        // Each move entry appears only if there is an available icon in that
                        // direction.
                        if (count > 1 && from >= 0 && above >= 0) {
                            menu.addItem(0, AppUtils.getString("MoveUp"));
                        }
                        if (count > 1 && from >= 0 && below >= 0) {
                            menu.addItem(1, AppUtils.getString("MoveDown"));
                        }
                        menu.addEntry(2, AppUtils.getString("Cancel"));
                        menu.setListener(new PopupMenuWrapper.ItemClickListener() {
                            @Override
                            void onItemSelected(PopupMenuWrapper sheet, int item) {
                                // Moving is remove, then insert one shown icon away. For [A, B, C],
                                // moving A down removes it to give [B, C], then inserts at 1 to
                                // give [B, A, C].
                                if (item == 0) {
                                    // Moving up inserts at above, which the removal does not
                                    // shift: for [A, X, B] with X unavailable, moving B up removes
                                    // it to give [A, X] and inserts at 0 to give [B, A, X].
                                    Object movedItem = toutesLesIcons.get(from);
                                    toutesLesIcons.remove(from);
                                    toutesLesIcons.add(above, movedItem);
                                } else if (item == 1) {
                                    Object movedItem = toutesLesIcons.get(from);
                                    toutesLesIcons.remove(from);
                                    toutesLesIcons.add(below, movedItem);
                                }

                                if (item == 0 || item == 1) {
                                    // Saves, then reloads rows and rebuilds the table after a
                                    // move; Cancel (2) falls through and changes nothing.
                                    StatusItemStore.saveIcons();
                                    loadItems();
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            }
                        });
                        menu.show();
                        return true;
                    }
                });
                // The switch writes the enabled flag and saves at once; no reload is needed
                // because the row set does not depend on it.
                cell.createAccessoryControl(item.isEnabled(), new SwitchCell.ToggleListener() {
                    @Override
                    boolean onToggle(SwitchCell switchCell, boolean isOn) {
                        item.setEnabled(isOn);
                        StatusItemStore.saveIcons();
                        return true;
                    }
                });
            }
        } else {
            // The reset row shows its localized label, centered, with no icon or switch.
            cell.setText(statusItems.findText(indexPath, table));
            cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
        }
        return cell;
    }

    @Override
    void onCellSelected(int indexPath, int table, TableViewCell cell) {
        int code = statusItems.indexOfPair(indexPath, table);
        // Only the reset row reacts to a tap, and it asks for confirmation first; choosing No
        // leaves everything unchanged.
        if (code == 1000) {
            FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
            dialog.setTitle(AppUtils.getString("AreYouSureTitle"));
            dialog.setNegativeButton(AppUtils.getString("No"));
            dialog.setPositiveButton(AppUtils.getString("Yes"));
            dialog.setListener(new FadingAlertDialog.DialogListener() {
                @Override
                void onPositive() {
                    // After the reset, the rows are reloaded and the table rebuilt, because
                    // availability and order may both change.
                    StatusItemStore.reset();
                    loadItems();
                    TableView.rebuildIfPresent(getGridView());
                }
            });
            dialog.show();
        }
    }

    // ---- adapter ----
    @Override
    int getRowCount() {
        // Sizing passes straight through to statusItems, so it always matches the latest
        // loadItems.
        return statusItems.maxOrder();
    }

    @Override
    int getRowHeight(int indexPath) {
        return statusItems.countMatching(indexPath);
    }

    @Override
    int getColumnCount() {
        return statusItems.size();
    }

    private static int findAvailable(ArrayList icons, int from, int step) {
        // Walks from the neighbor of from in the step direction and returns the first available
        // index, or -1 at either end; for example, from 0 with step -1 returns -1 at once.
        for (int i = from + step; i >= 0 && i < icons.size(); i += step) {
            if (((StatusItem) icons.get(i)).isAvailable()) {
                return i;
            }
        }
        return -1;
    }

}
