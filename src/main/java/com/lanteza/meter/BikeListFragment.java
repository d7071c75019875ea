/*
 * A one-section table of bike ids. onCreate parses the fragment arguments into args, and
 * updateCreatedState fills ids through loadIds and rebuilds the grid. adjustItem and applyItem
 * then index ids by row to draw and act on each entry. canMove serves as the long-press hook,
 * opening a popup whose delete reloads ids on success. Every row method needs args set, and all
 * but getColumnWidth need ids loaded.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * The bikes, after a None row and, where the caller allows it, an App setting row. With selection
 * requested a tap makes the bike the app's selected one; a caller that passes a selected id gets
 * the tapped id back as BikesListActivity.BikeSelectionExtras; otherwise a tap opens the bike.
 * A long press offers edit, history and delete.
 */
public final class BikeListFragment extends GridPaneFragment {

    private Arguments args;
    /**
     * Boxed Integer ids in row order; null until the first loadIds, which getColumnWidth reports
     * as zero rows.
     */
    private ArrayList ids;

    /**
     * Rebuilt from scratch on each call. With App setting allowed and bikes 5 and 7 it holds [-1,
     * 0, 5, 7]; without it, [0, 5, 7].
     */
    private void loadIds() {
        ids = new ArrayList();
        if (args.getAllowAppSetting()) {
            ids.add(-1);
        }
        ids.add(0);
        for (Object bike : Bike.getBikes()) {
            ids.add(((Bike) bike).getId());
        }
    }

    /**
     * getSelectedBikeId gives -2 when the caller passed no id, so allowing App setting or passing
     * any id, even -1 or 0, turns picking on.
     */
    private boolean isPicking() {
        return args.getAllowAppSetting() || args.getSelectedBikeId() != -2;
    }

    /**
     * Outside selection mode this is the caller's id, which is -2 when App setting was allowed but
     * no id was passed.
     */
    private int getCheckedId() {
        if (args.getSelectionRequested()) {
            return Bike.getActiveBikeId();
        }
        return args.getSelectedBikeId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = new Arguments(getArguments());
        setHasOptionsMenu(true);
    }

    /**
     * ids are reloaded on every update so the rows follow the current bikes.
     */
    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        loadIds();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(AppUtils.localize("Add"));
        item.setIcon(AppUtils.loadIcon("icon_add.png", ThemeColors.iconTint));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The bike is saved before the editor opens so it already has the id passed to it.
                Bike bike = new Bike();
                bike.saveNew();
                openBike(bike.getId());
                return true;
            }
        });
    }

    private void openBike(int bikeId) {
        BikeActivity.BikeExtras extras = new BikeActivity.BikeExtras();
        extras.setBikeId(bikeId);
        extras.setModal(true);
        extras.start(requireContext());
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getColumnWidth(int section) {
        return ids != null ? ids.size() : 0;
    }

    @Override
    int getItemSpan(int section, int row) {
        return 0;
    }

    @Override
    TableViewCell adjustItem(int section, int row, TableViewCell cell) {
        // A cell is built and styled only when none is passed in. Text, detail and accessory are
        // set on every call so that a reused cell shows this row's values.
        if (cell == null) {
            cell = new TableViewCell(requireContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
        }
        int bikeId = (Integer) ids.get(row);
        cell.setText(Bike.getBikeName(bikeId));
        Bike bike = Bike.getBikeById(bikeId);
        cell.setDetailText(bike != null ? AppUtils.formatDistance(AppUtils.distanceUnit, bike.getTotalDistance(), false, true, true) : null);
        // Checkmarks mark the chosen id in either selection mode. Otherwise only real bikes get a
        // disclosure indicator, since only they open on tap.
        if (args.getSelectionRequested() || isPicking()) {
            cell.setAccessoryType(bikeId == getCheckedId() ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
        } else {
            cell.setAccessoryType(Bike.isRealBike(bikeId) ? TableViewCell.AccessoryType.DisclosureIndicator : TableViewCell.AccessoryType.None);
        }
        return cell;
    }

    @Override
    void applyItem(int section, int row, TableViewCell cell) {
        int bikeId = (Integer) ids.get(row);
        // Selection requested takes priority over picking: when a selected id was passed and
        // selection was also requested, the tap changes the app's selected bike and returns no
        // result.
        if (args.getSelectionRequested()) {
            Bike.setSelectedBikeId(bikeId);
            // The rebuild redraws the checkmarks; a screen that is not modal stays open.
            TableView.rebuildIfPresent(getGridView());
            if (args.isModal()) {
                requireActivity().finish();
            }
        } else if (isPicking()) {
            BikesListActivity.BikeSelectionExtras result = new BikesListActivity.BikeSelectionExtras();
            result.setSelectedBikeId(bikeId);
            // The returned id may be -1 or 0 as well as a bike's id.
            requireActivity().setResult(Activity.RESULT_OK, result.getIntent());
            requireActivity().finish();
        } else if (Bike.isRealBike(bikeId)) {
            openBike(bikeId);
        }
    }

    @Override
    boolean canMove(int section, int row, TableViewCell cell) {
        final int bikeId = (Integer) ids.get(row);
        // Ids that isRealBike rejects get no popup and false.
        if (!Bike.isRealBike(bikeId)) {
            return false;
        }
        PopupMenuWrapper popup = new PopupMenuWrapper(requireContext(), cell);
        popup.addItem(0, AppUtils.localize("Edit"));
        popup.addItem(1, AppUtils.localize("History"));
        popup.addItem(2, AppUtils.localize("DeleteRunButton"));
        popup.addEntry(3, AppUtils.localize("Cancel"));
        popup.setListener(new PopupMenuWrapper.ItemClickListener() {
            @Override
            void onItemSelected(PopupMenuWrapper menu, int itemId) {
                // The bike is looked up again when an item is picked; if it is gone by then,
                // nothing happens. Cancel, id 3, has no branch here.
                Bike bike = Bike.getBikeById(bikeId);
                if (bike == null) {
                    return;
                }
                if (itemId == 0) {
                    openBike(bikeId);
                } else if (itemId == 1) {
                    RunHistoryBikeActivity.RunHistoryBikeArgs history = new RunHistoryBikeActivity.RunHistoryBikeArgs();
                    history.setBikeId(bikeId);
                    history.setModal(true);
                    history.start(requireContext());
                } else if (itemId == 2) {
                    // When deleteIfEmpty returns false, the bike and ids are left as they are and
                    // the in-use message is shown instead.
                    if (bike.deleteIfEmpty()) {
                        loadIds();
                        TableView.rebuildIfPresent(getGridView());
                    } else {
                        FadingAlertDialog dialog = new FadingAlertDialog(requireContext());
                        dialog.setTitle(AppUtils.localize("BikeSng"));
                        dialog.setMessage(AppUtils.localize("BikeInUseMessage"));
                        dialog.setPositiveButton(AppUtils.localize("OK"));
                        dialog.show();
                    }
                }
            }
        });
        popup.show();
        return true;
    }

    /**
     * Reads and writes the fragment's argument bundle under key(...) names, with defaults of
     * false, false and -2 when a value is absent.
     */
    static final class Arguments extends LifecycleFragment.ModalArguments {

        Arguments() {
        }

        Arguments(Bundle bundle) {
            super(bundle);
        }

        static String getTitle() {
            return AppUtils.localize("BikePlu");
        }

        boolean getSelectionRequested() {
            return arguments.getBoolean(key("setSelectedBikeID"), false);
        }

        void setSelectionRequested(boolean value) {
            arguments.putBoolean(key("setSelectedBikeID"), value);
        }

        boolean getAllowAppSetting() {
            return arguments.getBoolean(key("allowAppSetting"), false);
        }

        void setAllowAppSetting(boolean value) {
            arguments.putBoolean(key("allowAppSetting"), value);
        }

        int getSelectedBikeId() {
            return arguments.getInt(key("selectedBikeID"), -2);
        }

        void setSelectedBikeId(int value) {
            arguments.putInt(key("selectedBikeID"), value);
        }
    }
}
