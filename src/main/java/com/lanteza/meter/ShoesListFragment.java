/*
 * Builds a shoe list in one or two sections from id lists that loadIds rebuilds from Shoes, with
 * placeholder ids ahead of the active shoes. The arguments choose the mode: set the app's
 * selection, return a picked id to the caller, or browse. adjustItem shows checkmarks in both
 * choosing modes, and applyItem tests the modes in that order. Only saved shoes open on tap or get
 * the long-press menu. The Add item creates a pair and opens it, and a delete that succeeds
 * reloads the ids and rebuilds the table.
 */
package com.lanteza.meter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * The shoes in use, after a None row and, where the caller allows it, an App setting row, then
 * the retired shoes in a second section. With selection requested a tap makes the shoes the
 * app's selected ones; a caller that passes a selected id gets the tapped id back as
 * ShoesListActivity.SelectedShoesExtras; otherwise a tap opens the shoes. A long press offers
 * edit, history and delete.
 */
public final class ShoesListFragment extends GridPaneFragment {

    private Arguments args;
    /**
     * The ids are kept as boxed Integers in raw lists, and idAt unboxes them by section.
     */
    private ArrayList activeIds;
    private ArrayList retiredIds;

    private void loadIds() {
        activeIds = new ArrayList();
        // The placeholder -1 (only when allowed) and 0 come before the active shoes, so an active
        // pair's row is its index in Shoes.getActive() plus one or two.
        if (args.isAllowAppSetting()) {
            activeIds.add(-1);
        }
        activeIds.add(0);
        for (Object shoes : Shoes.getActive()) {
            activeIds.add(((Shoes) shoes).getId());
        }
        retiredIds = new ArrayList();
        for (Object shoes : Shoes.getRetired()) {
            retiredIds.add(((Shoes) shoes).getId());
        }
    }

    private int idAt(int section, int row) {
        // Section 0 reads the active ids, and any other section reads the retired ones.
        return (Integer) (section == 0 ? activeIds : retiredIds).get(row);
    }

    private boolean isPicking() {
        // -2 is the default of getSelectedShoesId, so passing any other id, even 0, turns on
        // picking.
        return args.isAllowAppSetting() || args.getSelectedShoesId() != -2;
    }

    private int getCheckedId() {
        // In set-selection mode the checkmark follows the app's stored selection; otherwise it
        // follows the id the caller passed.
        return args.isSetSelectedShoesId() ? Shoes.getSelectedId() : args.getSelectedShoesId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = new Arguments(getArguments());
        setHasOptionsMenu(true);
    }

    @Override
    void updateCreatedState() {
        super.updateCreatedState();
        loadIds();
        // The table is rebuilt after the ids are reloaded, so rows match the current shoes.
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
                // The pair is created before its screen opens, so it exists even if the user
                // leaves without editing it.
                Shoes shoes = new Shoes();
                shoes.create();
                openShoes(shoes.getId());
                return true;
            }
        });
    }

    private void openShoes(int shoesId) {
        ShoesActivity.ShoesRequest request = new ShoesActivity.ShoesRequest();
        request.setShoesId(shoesId);
        request.setModal(true);
        request.start(requireContext());
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getRowCount() {
        // A second section appears only when retired shoes exist, so section 1 always means
        // retired.
        return retiredIds != null && !retiredIds.isEmpty() ? 2 : 1;
    }

    @Override
    int getColumnWidth(int section) {
        // The list reports zero rows until loadIds has run.
        if (activeIds == null) {
            return 0;
        }
        return section == 0 ? activeIds.size() : retiredIds.size();
    }

    @Override
    String getLabel(int section) {
        return section == 1 ? AppUtils.localize("SettingsShoesRetired") : null;
    }

    @Override
    int getItemSpan(int section, int row) {
        return 0;
    }

    @Override
    TableViewCell adjustItem(int section, int row, TableViewCell cell) {
        if (cell == null) {
            cell = new TableViewCell(requireContext());
            cell.setStyle(TableViewCell.CellStyle.Value1);
            cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
        }
        int shoesId = idAt(section, row);
        cell.setText(Shoes.getDisplayName(shoesId));
        Shoes shoes = Shoes.findById(shoesId);
        // An id with no stored pair gets no distance text.
        cell.setDetailText(shoes != null ? AppUtils.formatDistance(AppUtils.distanceUnit, shoes.getTotalDistance(), false, true, true) : null);
        // Both choosing modes mark the checked id; browsing shows a disclosure only on saved
        // shoes, the only rows a tap can open.
        if (args.isSetSelectedShoesId() || isPicking()) {
            cell.setAccessoryType(shoesId == getCheckedId() ? TableViewCell.AccessoryType.Checkmark : TableViewCell.AccessoryType.None);
        } else {
            cell.setAccessoryType(Shoes.isSavedId(shoesId) ? TableViewCell.AccessoryType.DisclosureIndicator : TableViewCell.AccessoryType.None);
        }
        return cell;
    }

    @Override
    void applyItem(int section, int row, TableViewCell cell) {
        int shoesId = idAt(section, row);
        // Set-selection mode takes priority over picking. The table is rebuilt to move the
        // checkmark, and only a modal screen closes.
        if (args.isSetSelectedShoesId()) {
            Shoes.setSelectedShoesId(shoesId);
            TableView.rebuildIfPresent(getGridView());
            if (args.isModal()) {
                requireActivity().finish();
            }
        } else if (isPicking()) {
            ShoesListActivity.SelectedShoesExtras result = new ShoesListActivity.SelectedShoesExtras();
            result.setSelectedShoesId(shoesId);
            // The caller reads the picked id from the result intent.
            requireActivity().setResult(Activity.RESULT_OK, result.getIntent());
            requireActivity().finish();
        } else if (Shoes.isSavedId(shoesId)) {
            openShoes(shoesId);
        }
    }

    @Override
    boolean canMove(int section, int row, TableViewCell cell) {
        final int shoesId = idAt(section, row);
        // Ids that are not saved get no menu.
        if (!Shoes.isSavedId(shoesId)) {
            return false;
        }
        PopupMenuWrapper popup = new PopupMenuWrapper(requireContext(), cell);
        popup.addItem(0, AppUtils.localize("Edit"));
        popup.addItem(1, AppUtils.localize("History"));
        popup.addItem(2, AppUtils.localize("DeleteRunButton"));
        // Cancel, item 3, has no branch in the listener, so choosing it does nothing.
        popup.addEntry(3, AppUtils.localize("Cancel"));
        popup.setListener(new PopupMenuWrapper.ItemClickListener() {
            @Override
            void onItemSelected(PopupMenuWrapper menu, int itemId) {
                // The pair is looked up again when an item is chosen, so if it has been deleted
                // meanwhile, every choice does nothing.
                Shoes shoes = Shoes.findById(shoesId);
                if (shoes == null) {
                    return;
                }
                if (itemId == 0) {
                    openShoes(shoesId);
                } else if (itemId == 1) {
                    RunHistoryShoesActivity.ShoesIntentArgs history = new RunHistoryShoesActivity.ShoesIntentArgs();
                    history.setShoesId(shoesId);
                    history.setModal(true);
                    history.start(requireContext());
                } else if (itemId == 2) {
                    // The pair is deleted only when unused; otherwise the list is left as it is
                    // and an alert shows the in-use message.
                    if (shoes.deleteIfUnused()) {
                        loadIds();
                        TableView.rebuildIfPresent(getGridView());
                    } else {
                        FadingAlertDialog dialog = new FadingAlertDialog(requireContext());
                        dialog.setTitle(AppUtils.localize("ShoesSng"));
                        dialog.setMessage(AppUtils.localize("ShoesInUseMessage"));
                        dialog.setPositiveButton(AppUtils.localize("OK"));
                        dialog.show();
                    }
                }
            }
        });
        popup.show();
        return true;
    }

    static final class Arguments extends LifecycleFragment.ModalArguments {

        Arguments() {
        }

        Arguments(Bundle bundle) {
            super(bundle);
        }

        static String defaultTitle() {
            return AppUtils.localize("ShoesPlu");
        }

        boolean isSetSelectedShoesId() {
            // The defaults are false here and for allowAppSetting, and -2 for the selected id, the
            // value isPicking treats as no id passed.
            return arguments.getBoolean(key("setSelectedShoesID"), false);
        }

        void setSetSelectedShoesId(boolean value) {
            arguments.putBoolean(key("setSelectedShoesID"), value);
        }

        boolean isAllowAppSetting() {
            return arguments.getBoolean(key("allowAppSetting"), false);
        }

        void setAllowAppSetting(boolean value) {
            arguments.putBoolean(key("allowAppSetting"), value);
        }

        int getSelectedShoesId() {
            return arguments.getInt(key("selectedShoesID"), -2);
        }

        void setSelectedShoesId(int value) {
            arguments.putInt(key("selectedShoesID"), value);
        }
    }
}
