/*
 * Shows the automatic email message settings as a grouped table of eleven rows whose kinds run
 * from 0 to 10, split into four groups by markers. populateRows fills listModel, and getCell and
 * onCellSelected both turn a section and row into that kind number through indexOfPair. Kinds 0–7
 * show their current setting and open a detail screen, 8 and 9 carry on/off switches, and 10 asks
 * before resetting every auto-send setting. listModel is refilled in updateLaunchState, which then
 * rebuilds the table, and is set to null in onDestroy.
 */
package com.lanteza.meter;

import android.view.Gravity;

final public class EmailUpdatesMessageActivity extends BaseChartScreen
{
    /**
     * Holds each row's kind and label. It is null until populateRows runs and null again after
     * onDestroy, and every table callback reads it.
     */
    private MarkerTable listModel;

    /**
     * Launch intent bound to this activity's class; it takes no arguments, so callers only create
     * and start it.
     */
    static final class ActivityClassRef extends MeterActivity.ActivityIntent
    {
        ActivityClassRef() {
           super(EmailUpdatesMessageActivity.class);
        }
    }
    
    /**
     * Makes a new model on each call, so rows are never added twice. The kind numbers given here
     * must match the cases in getCell and onCellSelected.
     */
    private void populateRows()
    {
            listModel = MarkerTable.create();

            // Each marker starts a group. This first group holds kinds 0–7, and the later markers
            // put kinds 8, 9 and 10 in groups of their own.
            listModel.addMarker();

            listModel.addValue(0, AppUtils.localize("AutoMessageOnStart"));
            listModel.addValue(1, AppUtils.localize("AutoMessageOnStop"));
            listModel.addValue(2, AppUtils.localize("AutoMessageOnContinue"));
            listModel.addValue(3, AppUtils.localize("AutoMessageOnDone"));
            
            listModel.addValue(4, AppUtils.localize("AutoMessageAtTimeInterval"));
            listModel.addValue(5, AppUtils.localize("AutoMessageAtDistanceInterval"));
            
            listModel.addValue(6, AppUtils.localize("AutoMessageEndSplit"));
            listModel.addValue(7, AppUtils.localize("LapIntervalTitle"));

            listModel.addMarker();
            
            listModel.addValue(8, AppUtils.localize("AutoMessagePromptOnDone"));

            listModel.addMarker();

            listModel.addValue(9, AppUtils.localize("AutoMessageIncludeSystem"));
            
            listModel.addMarker();
            
            listModel.addValue(10, AppUtils.localize("EmailUpdatesResetAutoSendSettings"));
    }

    /**
     * Gives the same kind number that getCell and onCellSelected switch on.
     */
    @Override
    int getCellKind(int section, int row)
    {
        //  determine what kind of cell to query
        return (listModel.indexOfPair(section, row));
    }

    /**
     * These three counts all come from listModel, so they match whatever populateRows last built.
     */
    @Override
    int getColumnCount() {
        return listModel.size();
    }

    @Override
    int getRowCount() {
        return listModel.maxOrder();
    }

    @Override
    int getRowHeight(int section) {
        return listModel.countMatching(section);
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();

        // The grouped style is what shows the marker groups from populateRows as separate blocks.
        TableView view = getGridView();
        view.setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("EmailUpdatesSend"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        listModel = null;
    }

    /**
     * Rows are rebuilt before the table refresh, because the refresh reads listModel through the
     * count methods and getCell.
     */
    @Override
    void updateLaunchState()
    {
        super.updateLaunchState();

        populateRows();
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * Builds a cell only when none is passed in. Text and detail are set again on every call, so a
     * reused cell shows current values. For example, kind 5 shows
     * AutoMessageSettings.getDistanceInterval() formatted in AppUtils.distanceUnit.
     */
    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell)
    {
        int kind = listModel.indexOfPair(section, row);

        // Style, accessory and selection style are set only here. A reused cell keeps what it had
        // when it was made.
        if (cell == null)
        {
            switch (kind)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Kinds 0–7 get a value-style cell with a detail button, since selecting them
                    // opens a detail screen.
                    cell = new TableViewCell(getThisContext());
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DetailDisclosureButton);
                    break;
                case 8:
                case 9:
                    cell = new TableViewCell(getThisContext());
                    // Switch rows turn off selection highlight, because the change happens through
                    // the switch and not by selecting the row.
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                    break;
                default:
                    cell = new TableViewCell(getThisContext());
                    break;
            }
        }

        // The label comes from the same pair lookup as the kind, so it always matches the row.
        cell.setText(listModel.findText(section, row));

        switch (kind)
        {
            case 0:
                cell.setDetailText(AutoMessageSettings.isSendOnStart() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 1:
                cell.setDetailText(AutoMessageSettings.isSendOnStop() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 2:
                cell.setDetailText(AutoMessageSettings.isSendOnContinue() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 3:
                cell.setDetailText(AutoMessageSettings.isSendOnDone() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 4:
                // The time interval is shown through formatDuration, while the distance below is
                // shown in the app's current unit.
                cell.setDetailText(AppUtils.formatDuration(AutoMessageSettings.getTimeInterval()));
                break;
            case 5:
                cell.setDetailText(AppUtils.formatDistance(AutoMessageSettings.getDistanceInterval(), AppUtils.distanceUnit));  // display units here
                break;
            case 6:
                cell.setDetailText(AutoMessageSettings.isSendEndSplit() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            case 7:
                cell.setDetailText(AutoMessageSettings.isSendEndInterval() ? AppUtils.localize("On") : AppUtils.localize("Off"));
                break;
            
            // The switch starts at the stored value. Its listener writes each toggle straight to
            // AutoMessageSettings and returns true.
            case 8:
                cell.createAccessoryControl(AutoMessageSettings.isPromptOnDone(),
                                                                   new CheckableSwitch.OnToggleListener() {
                                                                    @Override
                                                                    boolean onToggle(CheckableSwitch sw, boolean checked)
                                                                    {
                                                                        AutoMessageSettings.setPromptOnDone(checked);
                                                                        return(true);
                                                                    }
                                                                    });
                break;
            case 9:
                cell.createAccessoryControl(AutoMessageSettings.isIncludeSystem(),
                                                                   new CheckableSwitch.OnToggleListener() {
                                                                    @Override
                                                                    boolean onToggle(CheckableSwitch sw, boolean checked)
                                                                    {
                                                                        AutoMessageSettings.setIncludeSystem(checked);
                                                                        return(true);
                                                                    }
                                                                    });
                break;
            case 10:
                // The reset row is centred to set it apart from the setting rows. It has no detail
                // text or accessory.
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
        }

        return cell;
    }

    /**
     * Kinds 0–7 open the message detail screen, and kind 10 asks for confirmation. Kinds 8 and 9
     * do nothing here, because their switches handle changes.
     */
    @Override
    void onCellSelected(int section, int row, TableViewCell cell)
    {
        int kind = listModel.indexOfPair(section, row);

        switch (kind)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                EmailUpdatesMessageDetailActivity.MessageDetailIntent intent = new EmailUpdatesMessageDetailActivity.MessageDetailIntent();

                // Maps each kind to its ActivityContext message type in the same order as the
                // rows. For example, kind 4 becomes AtTimeInterval.
                switch (kind)
                {
                    case 0:
                        intent.setMessageType(ActivityContext.OnStart);
                        break;
                    case 1:
                        intent.setMessageType(ActivityContext.OnStop);
                        break;
                    case 2:
                        intent.setMessageType(ActivityContext.OnContinue);
                        break;
                    case 3:
                        intent.setMessageType(ActivityContext.OnDone);
                        break;
                    case 4:
                        intent.setMessageType(ActivityContext.AtTimeInterval);
                        break;
                    case 5:
                        intent.setMessageType(ActivityContext.AtDistanceInterval);
                        break;
                    case 6:
                        intent.setMessageType(ActivityContext.EndSplit);
                        break;
                    case 7:
                        intent.setMessageType(ActivityContext.EndInterval);
                        break;
                }

                // The detail screen's title is this row's label, cast to String from the stored
                // value.
                intent.setTitle((String) listModel.getValueByPair(section, row));
                intent.setAnimated(true);

                intent.start(getThisContext());
                break;
            case 10:
                final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());

                dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
                dialog.setMessage(AppUtils.localize("EmailUpdatesResetAutoSendSettingsMessage"));
                dialog.setNegativeButton(AppUtils.localize("Cancel"));
                dialog.setPositiveButton(AppUtils.localize("OK"));

                // Only the positive button is given an action, so Cancel leaves the settings as
                // they are.
                dialog.setListener(new FadingAlertDialog.DialogListener() {
                    @Override
                    void onPositive() {
                        AutoMessageSettings.resetToDefaults();

                        // The outer instance is named because this runs inside the listener. The
                        // rebuild makes rows 0–9 show the default values.
                        TableView.rebuildIfPresent(EmailUpdatesMessageActivity.this.getGridView());
                    }
                });

                dialog.show();
                break;
        }
    }
}
