/*
 * Notification settings screen shown as a grouped table. loadSettings builds a MarkerTable in
 * which each row carries one of the row constants. getCell and onCellSelected look up that
 * constant for a section and row and act on it. Switch rows write NotificationSettings directly
 * from their toggles, label rows open the detail screen, and the reset row asks for confirmation.
 * The table is built in updateLaunchState, and every table query reads it, so that step has to
 * come before the table asks for rows.
 */
package com.lanteza.meter;

import android.view.Gravity;

/**
 * NotifySettingsActivity represents notification settings.
 */
public final class NotifySettingsActivity extends BaseChartScreen {

    /**
     * Null until updateLaunchState runs and again after onDestroy.
     */
    private MarkerTable settings;

    /**
     * Row identifiers stored with each row. They are separate from display position because the
     * optional Today section shifts the later sections, so each value must be distinct.
     */
    private static final int NOTIFICATIONS_SWITCH = 0;
    private static final int NOTIFICATIONS_TIME_LABEL = 1;
    private static final int NOTIFICATIONS_DISTANCE_LABEL = 2;
    private static final int NOTIFICATIONS_BEGINSPLIT_SWITCH = 3;
    private static final int NOTIFICATIONS_ENDSPLIT_LABEL = 4;
    private static final int NOTIFICATIONS_BEGININTERVAL_SWITCH = 5;
    private static final int NOTIFICATIONS_ENDINTERVAL_LABEL = 6;
    private static final int NOTIFICATIONS_TARGET_SWITCH = 7;
    private static final int GeoFencesLabel = 8;
    private static final int NOTIFICATIONS_RESET_LABEL = 9;

    @Override
    void onCellSelected(int section, int row, TableViewCell cell) {

        // Only the label rows and the reset row act on a tap. Switch rows change through their
        // toggles, and the Today row has no case here.
        switch (settings.indexOfPair(section, row)) {

            case NOTIFICATIONS_TIME_LABEL: {
                // Opens the detail screen for this message type, titled with the row's own text
                // and editable.
                NotifyDetailActivity.AutoMessageExtras extras = new NotifyDetailActivity.AutoMessageExtras();
                extras.setAutoMessageType(ActivityContext.AtTimeInterval);
                extras.putTitle((String)settings.getValueByPair(section, row));
                extras.setEditable(true);
                extras.start(getThisContext());
                break;
            }
            case NOTIFICATIONS_DISTANCE_LABEL: {
                NotifyDetailActivity.AutoMessageExtras extras = new NotifyDetailActivity.AutoMessageExtras();
                extras.setAutoMessageType(ActivityContext.AtDistanceInterval);
                extras.putTitle((String)settings.getValueByPair(section, row));
                extras.setEditable(true);
                extras.start(getThisContext());
                break;
            }
            case NOTIFICATIONS_ENDSPLIT_LABEL: {
                NotifyDetailActivity.AutoMessageExtras extras = new NotifyDetailActivity.AutoMessageExtras();
                extras.setAutoMessageType(ActivityContext.EndSplit);
                extras.putTitle((String)settings.getValueByPair(section, row));
                extras.setEditable(true);
                extras.start(getThisContext());
                break;
            }
            case NOTIFICATIONS_ENDINTERVAL_LABEL: {
                NotifyDetailActivity.AutoMessageExtras extras = new NotifyDetailActivity.AutoMessageExtras();
                extras.setAutoMessageType(ActivityContext.EndInterval);
                extras.putTitle((String)settings.getValueByPair(section, row));
                extras.setEditable(true);
                extras.start(getThisContext());
                break;
            }
            case NOTIFICATIONS_RESET_LABEL: {
                FadingAlertDialog confirm = new FadingAlertDialog(getThisContext());
                confirm.setTitle(AppUtils.localize("AreYouSureTitle"));
                confirm.setNegativeButton(AppUtils.localize("No"));
                confirm.setPositiveButton(AppUtils.localize("Yes"));
                // Only Yes acts: it restores the defaults and rebuilds the table so the cells show
                // the new values.
                confirm.setListener(new FadingAlertDialog.DialogListener() {

                    @Override
                    void onPositive() {
                        NotificationSettings.resetDefaults();
                        TableView.rebuildIfPresent(getGridView());
                    }
                });
                confirm.show();
                break;
            }
        }
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("Notifications"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settings = null;
    }

    private void loadSettings() {

        // A fresh table is built each time, so repeated calls don't duplicate rows.
        settings = MarkerTable.create();
        // The Today section appears only when the feature is allowed. The notification rows then
        // move to the second section.
        if (FeatureGate.isAllowed(Feature.Today)) {
            settings.addMarker();
            settings.addValue(GeoFencesLabel, AppUtils.localize("Today"));
        }

        // Notification settings section
        settings.addMarker();
        settings.addValue(NOTIFICATIONS_SWITCH, AppUtils.localize("Notifications"));
        settings.addValue(NOTIFICATIONS_TIME_LABEL, AppUtils.localize("AutoMessageAtTimeInterval"));
        settings.addValue(NOTIFICATIONS_DISTANCE_LABEL, AppUtils.localize("AutoMessageAtDistanceInterval"));
        settings.addValue(NOTIFICATIONS_BEGINSPLIT_SWITCH, AppUtils.localize("AnnouncementsSettingBeginSplit"));
        settings.addValue(NOTIFICATIONS_ENDSPLIT_LABEL, AppUtils.localize("AnnouncementsSettingEndSplit"));
        settings.addValue(NOTIFICATIONS_BEGININTERVAL_SWITCH, AppUtils.localize("AnnouncementsSettingBeginInterval"));
        settings.addValue(NOTIFICATIONS_ENDINTERVAL_LABEL, AppUtils.localize("AnnouncementsSettingEndInterval"));
        settings.addValue(NOTIFICATIONS_TARGET_SWITCH, AppUtils.localize("NotificationsTarget"));

        // The last section holds the reset row alone.
        settings.addMarker();
        settings.addValue(NOTIFICATIONS_RESET_LABEL, AppUtils.localize("ResetButtonRunViewLabel"));
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Order matters: the rows exist before the table rebuilds, and only then are values
        // refreshed.
        loadSettings();
        TableView.rebuildIfPresent(getGridView());
        refreshSettings();
    }

    private void refreshSettings() {

    }

    /**
     * Returns the cell for a settings row.
     */
    @Override
    TableViewCell getCell(int section, int row, TableViewCell reuseView) {

        TableViewCell cell;
        // Navigation rows get a Value1 cell with a disclosure indicator, and the rest get a plain
        // cell. A reused cell keeps the style it was made with, because nothing here resets it.
        switch (settings.indexOfPair(section, row)) {

            case NOTIFICATIONS_TIME_LABEL:
            case NOTIFICATIONS_DISTANCE_LABEL:
            case NOTIFICATIONS_ENDSPLIT_LABEL:
            case NOTIFICATIONS_ENDINTERVAL_LABEL:
            case GeoFencesLabel:
                if (reuseView == null) {
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                }
                else {
                    cell = reuseView;
                }
                break;
            default:
                if (reuseView == null) {
                    cell = new TableViewCell(getThisContext());
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.None);
                }
                else {
                    cell = reuseView;
                }
                break;
        }
        // The text is set on every call, for both new and reused cells.
        cell.setText(settings.findText(section, row));
        // Fills each row: switches get a toggle bound to the current setting, and label rows get
        // detail text.
        switch (settings.indexOfPair(section, row)) {

            case NOTIFICATIONS_SWITCH: {
                cell.createAccessoryControl(NotificationSettings.isEnabled(), new CheckableSwitch.OnToggleListener() {

                    @Override
                    boolean onToggle(CheckableSwitch control, boolean isChecked) {
                        NotificationSettings.setEnabled(isChecked);
                        // Only the master switch calls refreshSettings after saving.
                        refreshSettings();
                        // Each toggle saves its setting immediately and returns true.
                        return true;
                    }
                });
                break;
            }
            case NOTIFICATIONS_TIME_LABEL: {
                cell.setDetailText(AppUtils.formatTimeInterval(NotificationSettings.getTimeInterval()));
                break;
            }
            case NOTIFICATIONS_DISTANCE_LABEL: {
                cell.setDetailText(AppUtils.formatDistance(NotificationSettings.getDistanceInterval(),
                        AppUtils.distanceUnit));
                break;
            }
            case NOTIFICATIONS_BEGINSPLIT_SWITCH: {
                cell.createAccessoryControl(NotificationSettings.isBeginSplit(), new CheckableSwitch.OnToggleListener() {

                    @Override
                    boolean onToggle(CheckableSwitch control, boolean isChecked) {
                        NotificationSettings.setBeginSplit(isChecked);
                        return true;
                    }
                });
                break;
            }
            case NOTIFICATIONS_ENDSPLIT_LABEL: {
                // Shows a localized On or Off.
                cell.setDetailText(AppUtils.localize(NotificationSettings.isEndSplit() ? "On" : "Off"));
                break;
            }
            case NOTIFICATIONS_BEGININTERVAL_SWITCH: {
                cell.createAccessoryControl(NotificationSettings.isBeginInterval(), new CheckableSwitch.OnToggleListener() {

                    @Override
                    boolean onToggle(CheckableSwitch control, boolean isChecked) {
                        NotificationSettings.setBeginInterval(isChecked);
                        return true;
                    }
                });
                break;
            }
            case NOTIFICATIONS_ENDINTERVAL_LABEL: {
                cell.setDetailText(NotificationSettings.kindLabel(
                        NotificationSettings.getEndIntervalKind()));
                break;
            }
            case NOTIFICATIONS_TARGET_SWITCH: {
                cell.createAccessoryControl(NotificationSettings.isTargetEnabled(), new CheckableSwitch.OnToggleListener() {

                    @Override
                    boolean onToggle(CheckableSwitch control, boolean isChecked) {
                        NotificationSettings.setTarget(isChecked);
                        return true;
                    }
                });
                break;
            }
            case NOTIFICATIONS_RESET_LABEL: {
                // The reset row's text is centred.
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
            }
        }
        return cell;
    }

    @Override
    int getRowCount() {
        // These four queries all read settings, so they need loadSettings to have run.
        return settings.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        return settings.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return settings.size();
    }

    @Override
    int getCellKind(int section, int row) {
        return settings.indexOfPair(section, row);
    }

    /**
     * Binds the launch descriptor to this activity class.
     */
    static final class SettingsActivityDescriptor extends MeterActivity.ActivityIntent {

        SettingsActivityDescriptor() {
            super(NotifySettingsActivity.class);
        }
    }
}
