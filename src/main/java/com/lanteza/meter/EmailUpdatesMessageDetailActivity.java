/*
 * The screen reads its trigger and title from the launching intent and loads the trigger's item
 * list once, in onContentReady. From then on the in-memory list is the working copy, and it is
 * written back as CSV after each add, move or delete. The table has three sections, keyed by the
 * row-kind constants: the send setting, a sample text for the trigger, and the items. Time and
 * distance triggers show their interval and open a picker, while the other triggers show an on/off
 * switch. Changes go to AutoMessageSettings as they happen; item edits rebuild the table, and
 * interval picks refresh only the setting cell.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Edits one automatic e-mail: whether it is sent (or at which interval), a sample of the message,
 * and the ordered items it carries, stored per trigger in AutoMessageSettings. Items are added
 * from the menu; a long press moves or deletes one.
 */
public final class EmailUpdatesMessageDetailActivity extends BaseChartScreen {

    /**
     * Gives typed access to the extras of the screen's launching intent. Every key passes through
     * prefixKey, so the code that writes an extra and the code that reads it must both use this
     * wrapper.
     */
    static final class MessageDetailIntent extends MeterActivity.ActivityIntent {

        MessageDetailIntent() {
            super(EmailUpdatesMessageDetailActivity.class);
        }

        MessageDetailIntent(Intent intent) {
            super(intent);
        }

        ActivityContext getMessageType() {
            // Without the extra, Unknown's code is read, so a screen launched without
            // setMessageType edits the Unknown trigger, which saveItems does not store.
            return ActivityContext.fromCode(getIntent().getIntExtra(prefixKey("messageType"), ActivityContext.Unknown.getCode()));
        }

        void setMessageType(ActivityContext value) {
            getIntent().putExtra(prefixKey("messageType"), value.getCode());
        }

        String getTitle() {
            return getIntent().getStringExtra(prefixKey("title"));
        }

        void setTitle(String value) {
            getIntent().putExtra(prefixKey("title"), value);
        }

        boolean isAnimated() {
            return getIntent().getBooleanExtra(prefixKey("animated"), false);
        }

        void setAnimated(boolean value) {
            getIntent().putExtra(prefixKey("animated"), value);
        }
    }

    /** Row kinds: the send setting, the sample, and one row per item. */
    private static final int SETTING = 0;
    private static final int SAMPLE = 1;
    private static final int ITEM = 2;

    /**
     * Set once from the intent; every settings read and write below is routed by it.
     */
    private ActivityContext trigger;
    /**
     * Raw list of MetricField values in display order; saveItems writes the whole list back after
     * each change.
     */
    private ArrayList items;
    private OptionList timeOptions;
    private OptionList distanceOptions;

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        MessageDetailIntent intent = new MessageDetailIntent(getIntent());
        trigger = intent.getMessageType();
        // A null parse result is replaced by an empty list below, so getRowHeight and the item
        // handlers never meet null.
        items = MetricField.parseList(AutoMessageSettings.getItemsFor(trigger));
        if (items == null) {
            items = new ArrayList();
        }
        timeOptions = AppUtils.createTimeIntervalOptions(true);
        distanceOptions = AppUtils.createDistanceIntervalOptions(true, AppUtils.distanceUnit);
        setTitle(intent.getTitle());
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Redraws the whole table after the base class has run, so every cell is read again from
        // AutoMessageSettings.
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem add = menu.add(AppUtils.localize("Add"));
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                CategoryPickerDialog dialog = new CategoryPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localize("AutoMessageAddItem"));
                // Only the kinds that validOf keeps are offered, and nothing checks the list, so
                // the same kind can be added twice.
                dialog.setItems(MetricField.validOf(MetricField.values()));
                dialog.setSelectListener(new CategoryPickerDialog.SelectListener() {
                    @Override
                    void onSelected(MetricField kind) {
                        // Appended at the end, then stored and redrawn at once.
                        items.add(kind);
                        saveItems();
                    }
                });
                dialog.show();
                return true;
            }
        });
        return true;
    }

    /**
     * Writes the items back to the trigger's list and shows them.
     */
    private void saveItems() {
        // The whole list is written each time, replacing the trigger's stored CSV.
        String csv = MetricField.toCsv(items);
        switch (trigger) {
            case OnStart:
                AutoMessageSettings.setSendOnStartItems(csv);
                break;
            case OnStop:
                AutoMessageSettings.setSendOnStopItems(csv);
                break;
            case OnContinue:
                AutoMessageSettings.setSendOnContinueItems(csv);
                break;
            case OnDone:
                AutoMessageSettings.setSendOnDoneItems(csv);
                break;
            case AtTimeInterval:
                AutoMessageSettings.setTimeIntervalItems(csv);
                break;
            case AtDistanceInterval:
                AutoMessageSettings.setDistanceIntervalItems(csv);
                break;
            case EndSplit:
                AutoMessageSettings.setSendEndSplitItems(csv);
                break;
            case EndInterval:
                AutoMessageSettings.setSendEndIntervalItems(csv);
                break;
            // Any other trigger, such as Unknown, stores nothing, but the table is still rebuilt
            // from the in-memory list.
            default:
                break;
        }
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * Time and distance triggers never call this, because getCell shows their interval instead of
     * a switch; EndInterval takes the default branch.
     */
    private boolean isSendOn() {
        switch (trigger) {
            case OnStart:
                return AutoMessageSettings.isSendOnStart();
            case OnStop:
                return AutoMessageSettings.isSendOnStop();
            case OnContinue:
                return AutoMessageSettings.isSendOnContinue();
            case OnDone:
                return AutoMessageSettings.isSendOnDone();
            case EndSplit:
                return AutoMessageSettings.isSendEndSplit();
            default:
                return AutoMessageSettings.isSendEndInterval();
        }
    }

    /**
     * Uses the same trigger cases as isSendOn, with EndInterval on the default branch; the
     * switch's listener calls it on each toggle.
     */
    private void setSendOn(boolean on) {
        switch (trigger) {
            case OnStart:
                AutoMessageSettings.setSendOnStart(on);
                break;
            case OnStop:
                AutoMessageSettings.setSendOnStop(on);
                break;
            case OnContinue:
                AutoMessageSettings.setSendOnContinue(on);
                break;
            case OnDone:
                AutoMessageSettings.setSendOnDone(on);
                break;
            case EndSplit:
                AutoMessageSettings.setSendEndSplit(on);
                break;
            default:
                AutoMessageSettings.setSendEndInterval(on);
                break;
        }
    }

    @Override
    int getColumnCount() {
        return 3;
    }

    @Override
    int getRowCount() {
        return 3;
    }

    @Override
    int getRowHeight(int section) {
        // Gives the number of rows in a section: with three items the ITEM section has three rows,
        // while the setting and sample sections have one row each.
        return section == ITEM ? items.size() : 1;
    }

    @Override
    int getCellKind(int section, int row) {
        // The kind is the section number, so SETTING cells form a kind of their own; the Value1
        // style below is set only when such a cell is first made.
        return section;
    }

    @Override
    String getSubtitle(int section) {
        return section == ITEM ? AppUtils.localize("SettingsStatistics") : null;
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        if (cell == null) {
            cell = new TableViewCell(getThisContext());
            if (section == SETTING) {
                cell.setStyle(TableViewCell.CellStyle.Value1);
            }
        }
        switch (section) {
            case SETTING:
                cell.setText(new MessageDetailIntent(getIntent()).getTitle());
                if (trigger == ActivityContext.AtTimeInterval) {
                    // Time options are keyed by minutes, so the stored interval's minutes pick its
                    // label.
                    cell.setDetailText(timeOptions.textById(AutoMessageSettings.getTimeInterval().getMinutes()));
                } else if (trigger == ActivityContext.AtDistanceInterval) {
                    // Distance options are keyed by the interval's code instead.
                    cell.setDetailText(distanceOptions.textById(AutoMessageSettings.getDistanceInterval().getCode()));
                } else {
                    // Each toggle stores the new state for this trigger straight away.
                    cell.createAccessoryControl(isSendOn(), new CheckableSwitch.OnToggleListener() {
                        @Override
                        boolean onToggle(CheckableSwitch theSwitch, boolean newState) {
                            setSendOn(newState);
                            return true;
                        }
                    });
                }
                break;
            case SAMPLE:
                // The sample text comes from an e-mail job built for this trigger each time the
                // cell is drawn.
                cell.setText(EmailJobBuilder.create(MessageChannel.Email, trigger).getSampleText());
                break;
            default:
                // row indexes items directly; getRowHeight keeps it below items.size().
                cell.setText(AppUtils.metricTitle((MetricField) items.get(row)));
                break;
        }
        return cell;
    }

    @Override
    boolean canSelect(int section, int row) {
        // Only the setting row of the two interval triggers is selectable; the other triggers use
        // the switch.
        return section == SETTING
                && (trigger == ActivityContext.AtTimeInterval || trigger == ActivityContext.AtDistanceInterval);
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        // Ignores selections that canSelect would refuse.
        if (!canSelect(section, row)) {
            return;
        }
        final boolean byTime = trigger == ActivityContext.AtTimeInterval;
        OptionPicker picker = new OptionPicker(getThisContext());
        picker.setTitle(AppUtils.localize(byTime ? "AutoMessageTimeInterval" : "AutoMessageDistanceInterval"));
        picker.addItems(byTime ? timeOptions : distanceOptions);
        picker.setListener(new OptionPicker.ItemListener() {
            @Override
            void onItemSelected(int id) {
                if (byTime) {
                    // The picked id is minutes for time and a code for distance, the same keys
                    // getCell looks up.
                    AutoMessageSettings.setTimeInterval(ReminderInterval.fromMinutes(id));
                } else {
                    AutoMessageSettings.setDistanceInterval(DistanceInterval.fromCode(id));
                }
                // Only the setting cell is redrawn, since the interval changes no other row.
                TableView.refreshCellIn(getGridView(), section, row);
            }

            @Override
            Integer getSelectedIndex() {
                // Returns the stored interval's id, the value the options are keyed by, not a
                // position in the list.
                return byTime ? AutoMessageSettings.getTimeInterval().getMinutes() : AutoMessageSettings.getDistanceInterval().getCode();
            }
        });
        picker.show();
    }

    @Override
    boolean onCellLongClicked(int section, final int row, TableViewCell cell) {
        // Only item rows get the menu; a row at or past the list's end gets none.
        if (section != ITEM || row >= items.size()) {
            return false;
        }
        // Captured when the menu opens, and used only to decide which move entries appear.
        final int size = items.size();
        PopupMenuWrapper sheet = new PopupMenuWrapper(getThisContext(), cell);
        // Move up is offered only from the second row and move down only before the last, so the
        // insert below stays in range.
        if (row > 0) {
            sheet.addItem(0, AppUtils.localize("MoveUp"));
        }
        if (row < size - 1) {
            sheet.addItem(1, AppUtils.localize("MoveDown"));
        }
        sheet.addItem(2, AppUtils.localize("Delete"));
        sheet.addEntry(3, AppUtils.localize("Cancel"));
        sheet.setListener(new PopupMenuWrapper.ItemClickListener() {
            @Override
            void onItemSelected(PopupMenuWrapper actionSheet, int index) {
                if (index == 3) {
                    return;
                }
                // Every choice but cancel removes the item first, and delete stops there. A move
                // puts it back: with four items, row 1 moved down is removed, leaving three, then
                // added at index 2, after the item that was at row 2. Row 2 moved up goes to index
                // 1.
                Object kind = items.remove(row);
                if (index == 0) {
                    items.add(row - 1, kind);
                } else if (index == 1) {
                    items.add(row + 1, kind);
                }
                // Stores the new order and rebuilds, so rows have their new positions before the
                // next long press.
                saveItems();
            }
        });
        sheet.show();
        return true;
    }
}
