/*
 * Shows a dialog holding a grouped table of three bad-GPS-time settings: an on/off switch, a time
 * limit and a percentage of time. A MarkerTable built in the constructor supplies the row texts,
 * and SettingsTableDelegate maps each section and row to that setting's index 0, 1 or 2 to build
 * cells and handle taps. Each change writes the new value both to a static field in AppUtils and
 * to the settings row with key 1, then redraws the affected cell. The Done button only notifies
 * the optional DismissListener.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class BadGpsSettingsPane extends FadingAlertDialog {
    /**
     * Optional; notified when Done is pressed and cleared by reset.
     */
    private DismissListener dismissListener;
    /**
     * Created anew on each show and used by the pickers to redraw the edited cell.
     */
    private TableView table;
    /**
     * Supplies sections, row counts and texts; built only in the constructor and dropped by reset.
     */
    private MarkerTable model;

    class DoneButtonListener extends FadingAlertDialog.DialogListener {
        DoneButtonListener() {
        }

        @Override
        void onPositive() {
            // With no listener set, pressing Done notifies no one.
            if (BadGpsSettingsPane.this.dismissListener != null) {
                BadGpsSettingsPane.this.dismissListener.onDismiss();
            }
        }
    }

    class SettingsTableDelegate extends TableView.TableDelegate {

        class EnabledToggleListener extends SwitchCell.ToggleListener {
            EnabledToggleListener() {
            }

            @Override
            boolean onToggle(SwitchCell switchCell, boolean on) {
                // The new switch state is kept in memory and in the settings row before true is
                // returned.
                AppUtils.badGPSTimeEnabled = on;
                SQLStatement sQLStatement = new SQLStatement("UPDATE settings SET badGPSTimeEnabled=? WHERE key=1");
                sQLStatement.bindBoolean(on);
                sQLStatement.step();
                sQLStatement.close();
                return true;
            }
        }

        SettingsTableDelegate() {
        }

        @Override
        int numberOfSections() {
            return BadGpsSettingsPane.this.model.size();
        }

        @Override
        int customViewTypeCount() {
            return 1;
        }

        @Override
        int numberOfRows(int i) {
            return BadGpsSettingsPane.this.model.countMatching(i);
        }

        @Override
        int rowViewType(int section, int row) {
            // Every row reports view type 0, matching the single custom view type declared above.
            return 0;
        }

        @Override
        TableViewCell cellAt(int section, int row, TableViewCell cell) {
            // The setting index, 0 to 2, selects both the cell style and the detail shown.
            int indexOfPair = BadGpsSettingsPane.this.model.indexOfPair(section, row);
            // A cell passed in is reused as it is; style and accessory are set only on a new cell,
            // and with no owner context no cell is made and null is returned.
            if (cell == null) {
                // The two picker rows get a value detail and a disclosure indicator; the switch
                // row is a plain cell.
                if (indexOfPair == 1 || indexOfPair == 2) {
                    Context context = BadGpsSettingsPane.this.getOwnerContext();
                    if (context == null) {
                        cell = null;
                    } else {
                        cell = new TableViewCell(context);
                        cell.setStyle(TableViewCell.CellStyle.Value1);
                        cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                        cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    }
                } else {
                    Context context = BadGpsSettingsPane.this.getOwnerContext();
                    if (context == null) {
                        cell = null;
                    } else {
                        cell = new TableViewCell(context);
                    }
                }
            }
            if (cell != null) {
                cell.setText(BadGpsSettingsPane.this.model.findText(section, row));
                switch (indexOfPair) {
                    case 0:
                        // The switch starts from AppUtils.badGPSTimeEnabled and writes changes
                        // through EnabledToggleListener.
                        cell.createAccessoryControl(AppUtils.badGPSTimeEnabled, new EnabledToggleListener());
                        break;
                    case 1:
                        cell.setDetailText(TimeFormat.format(AppUtils.badGPSTimeTimeLimit, false));
                        break;
                    case 2:
                        // Example: a stored percentage of 25 is shown as "25%", the doubled
                        // percent sign printing one literal percent.
                        cell.setDetailText(AppUtils.formatString("%d%%", Integer.valueOf(AppUtils.badGPSTimePercentTime)));
                        break;
                    default:
                        break;
                }
            }
            return cell;
        }

        @Override
        void onRowClick(int section, int row, TableViewCell cell) {
            // Index 1 opens a duration picker and index 2 a number picker; a tap on the switch
            // row, index 0, does nothing here.
            int indexOfPair = BadGpsSettingsPane.this.model.indexOfPair(section, row);
            if (indexOfPair != 1) {
                if (indexOfPair == 2) {
                    Context context = BadGpsSettingsPane.this.getOwnerContext();
                    if (context != null) {
                        // Set up with two places left and none right, and preset to the current
                        // value in onPrepare.
                        NumberPickerDialog numberPickerDialog = new NumberPickerDialog(context);
                        numberPickerDialog.setTitle(AppUtils.getString("SettingsBadGPSTimePercentTime"));
                        numberPickerDialog.setPlacesLeft(2);
                        numberPickerDialog.setPlacesRight(0);
                        numberPickerDialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                            @Override
                            void onValueSelected(NumberPickerDialog picker, boolean confirmed) {
                                // Only a confirmed choice is stored; otherwise the stored
                                // percentage stays.
                                if (confirmed) {
                                    AppUtils.badGPSTimePercentTime = picker.getIntValue();
                                    SQLStatement sQLStatement = new SQLStatement("UPDATE settings SET badGPSTimePercentTime=? WHERE key=1");
                                    sQLStatement.bindInt(AppUtils.badGPSTimePercentTime);
                                    sQLStatement.step();
                                    sQLStatement.close();
                                    // Redraws only the tapped row so its detail text shows the new
                                    // value.
                                    TableView.refreshCellIn(BadGpsSettingsPane.this.table, section, row);
                                }
                            }

                            @Override
                            void onPrepare(NumberPickerDialog picker) {
                                picker.setIntValue(AppUtils.badGPSTimePercentTime);
                            }
                        });
                        numberPickerDialog.show();
                    }
                }
            } else {
                Context context2 = BadGpsSettingsPane.this.getOwnerContext();
                if (context2 != null) {
                    TimeDurationPickerDialog timeDurationPickerDialog = new TimeDurationPickerDialog(context2);
                    timeDurationPickerDialog.setTitle(AppUtils.getString("SettingsBadGPSTimeTimeLimit"));
                    timeDurationPickerDialog.setListener(new TimeDurationPickerDialog.Listener() {
                        @Override
                        void onCancel(TimeDurationPickerDialog picker) {
                            // Cancelling puts the picker back to the stored limit, discarding what
                            // was dialed.
                            picker.setSeconds(AppUtils.badGPSTimeTimeLimit);
                        }

                        @Override
                        void onConfirm(TimeDurationPickerDialog picker, boolean modified) {
                            // When modified is false nothing is stored or redrawn.
                            if (!modified) {
                                return;
                            }
                            AppUtils.badGPSTimeTimeLimit = picker.getSeconds();
                            SQLStatement sQLStatement = new SQLStatement("UPDATE settings SET badGPSTimeTimeLimit=? WHERE key=1");
                            sQLStatement.bindDouble(AppUtils.badGPSTimeTimeLimit);
                            sQLStatement.step();
                            sQLStatement.close();
                            TableView.refreshCellIn(BadGpsSettingsPane.this.table, section, row);
                        }
                    });
                    timeDurationPickerDialog.show();
                }
            }
        }
    }

    abstract static class DismissListener {
        abstract void onDismiss();
    }

    BadGpsSettingsPane(Context context) {
        super(context);
        initModel();
    }

    private void initModel() {
        // One marker followed by three values with indices 0, 1 and 2, the indices that cellAt and
        // onRowClick compare indexOfPair against.
        this.model = MarkerTable.create();
        this.model.addMarker();
        this.model.addValue(0, AppUtils.getString("SettingsBadGPSTimeEnabled"));
        this.model.addValue(1, AppUtils.getString("SettingsBadGPSTimeTimeLimit"));
        this.model.addValue(2, AppUtils.getString("SettingsBadGPSTimePercentTime"));
    }

    @Override
    void reset() {
        // Releases listener, table data and model before the base class resets, so the dialog
        // keeps no references to them.
        this.dismissListener = null;
        if (this.table != null) {
            this.table.clearData();
            this.table = null;
        }
        this.model = null;
        super.reset();
    }

    void setListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void show() {
        // Without an owner context nothing is built and the dialog is not shown.
        Context context = getOwnerContext();
        if (context != null) {
            setTitle(AppUtils.getString("SettingsBadGPSTimeEnabled"));
            this.table = new TableView(context);
            this.table.setStyle(TableView.TableStyle.Grouped);
            this.table.setDelegate(new SettingsTableDelegate());
            TableView.rebuildIfPresent(this.table);
            // The view fills the content area inside the margins.
            ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Example: with marginStart 16 and marginBottom 8 the table is inset 16 on both sides,
            // 8 at the bottom and 0 at the top.
            layoutParams.setMargins(AppUtils.marginStart, 0, AppUtils.marginStart, AppUtils.marginBottom);
            ViewGroup contentLayout = new ContentLayout(context);
            contentLayout.addView(this.table, layoutParams);
            setContentPanel(contentLayout);
            setPositiveButton(AppUtils.getString("Done"));
            // Done is the only button; its listener forwards to dismissListener.
            setButtonListener(new DoneButtonListener());
            super.show();
        }
    }
}
