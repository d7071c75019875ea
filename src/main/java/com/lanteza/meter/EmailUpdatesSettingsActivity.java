/*
 * Builds a grouped settings table for automatic email updates with an on/off switch, a row that
 * opens the message settings screen and a row that opens the recipient list editor.
 * updateLaunchState fills the rows table, and every cell, title and table-shape query reads it, so
 * it must run before the table is drawn. The recipient editor is started for result with request
 * code 2, and onActivityResult stores the returned list and rebuilds the table only when it
 * changed.
 */
package com.lanteza.meter;

import android.content.Intent;

public final class EmailUpdatesSettingsActivity extends BaseChartScreen {

    private MarkerTable rows;

    /**
     * Each addValue tags a row with a kind that getCell and onCellSelected switch on: 0 for the
     * switch, 1 for send settings, 2 for recipients; the recipients text added here is replaced in
     * getCell by the stored list.
     */
    private void buildRows() {
        rows = MarkerTable.create();
        rows.addMarkerAt(0);
        rows.addValue(0, AppUtils.getLocalizedString("EmailUpdatesOn"));
        rows.addMarker();
        rows.addValue(1, AppUtils.getLocalizedString("EmailUpdatesSendSettings"));
        rows.addMarkerWith(AppUtils.getLocalizedString("EmailUpdatesRecipients"));
        rows.addValue(2, AppUtils.getLocalizedString("EmailUpdatesNoRecipients"));
    }

    @Override
    int getCellKind(int tableSection, int rowInSection) {
        return rows.indexOfPair(tableSection, rowInSection);
    }

    @Override
    String getTitle(int section) {
        // A sender title appears only on the section whose marker order is 0, and only when
        // sending is allowed and a default body exists; every other case returns null.
        if ((rows.markerOrder(section)==0) && AutoMessageSettings.isSendingAllowed()) {
            String sender = AutoMessageSettings.getDefaultBody();
            if (sender!=null) {
                return AppUtils.formatString(AppUtils.getLocalizedString("EmailUpdatesRegisteredAsFmt"), sender);
            }
        }
        return null;
    }

    @Override
    String getSubtitle(int tableSection) {
        return (String)rows.getMarkerValue(tableSection);
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.getLocalizedString("EmailUpdatesSettings"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 returns the edited recipient list
        if ((requestCode==2) && (resultCode==RESULT_OK)) {
            EmailAddressListEditActivity.ListEditResultWriter result = new EmailAddressListEditActivity.ListEditResultWriter(data);
            String list = result.getAddressList();
            // A missing list is stored as an empty string rather than null, so the equals check
            // below never sees null.
            if (list!=null) {
                list = AutoMessageSettings.normalizeRecipients(list);
            } else {
                list = "";
            }
            // Writing and rebuilding only on a real change leaves settings and table untouched
            // when the same list comes back.
            if (!list.equals(AutoMessageSettings.getToList())) {
                AutoMessageSettings.setToList(list);
                TableView.rebuildIfPresent(getGridView());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rows = null;
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Rows are rebuilt before the table so the redraw reads fresh localized labels.
        buildRows();
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    TableViewCell getCell(int tableSection, int rowInSection, TableViewCell cell) {
        int kind = rows.indexOfPair(tableSection, rowInSection);
        // Styling happens only for a new cell; a reused cell keeps its style, while its text is
        // reset below on every call.
        if (cell==null) {
            // Kinds 1 and 2 open another screen when tapped, so they get a highlight and a
            // disclosure arrow; the switch row gets neither.
            if ((kind==1) || (kind==2)) {
                cell = new TableViewCell(getThisContext());
                cell.setStyle(TableViewCell.CellStyle.Value1);
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
            } else {
                cell = new TableViewCell(getThisContext());
                cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                cell.setAccessoryType(TableViewCell.AccessoryType.None);
            }
        }
        cell.setText(rows.findText(tableSection, rowInSection));
        switch (kind) {
            case 0:
                // The switch starts at the stored enabled value; the listener saves each change at
                // once and returns true for every toggle.
                cell.createAccessoryControl(AutoMessageSettings.isEnabled(), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch sender, boolean newValue) {
                        AutoMessageSettings.setEnabled(newValue);
                        if (newValue) {
                            EmailUpdatesMailbox.notifyUpdated();
                        } else {
                            // Turning updates off also clears the per-run email flag
                            SQLStatement.executeSql("UPDATE register SET emailEveryRun=0 WHERE key=1");
                        }
                        return true;
                    }
                });
                break;
            case 2: {
                String list = AutoMessageSettings.getToList();
                // An empty recipient list shows the placeholder in bold; a non-empty list shows
                // the addresses in the normal title font.
                if (AppUtils.hasText(list)) {
                    cell.applyTitleFont();
                } else {
                    list = AppUtils.getLocalizedString("EmailUpdatesNoRecipients");
                    cell.applyBoldTitleFont();
                }
                cell.setText(list);
            } break;
        }
        return cell;
    }

    @Override
    void onCellSelected(int tableSection, int rowInSection, TableViewCell cell) {
        int kind = rows.indexOfPair(tableSection, rowInSection);
        switch (kind) {
            case 1: {
                MeterActivity.ActivityIntent launcher = new EmailUpdatesMessageActivity.ActivityClassRef();
                launcher.setModal(true);
                launcher.start(getThisContext());
            } break;
            case 2: {
                EmailAddressListEditActivity.ListEditIntentReader toList = new EmailAddressListEditActivity.ListEditIntentReader();
                String email = AutoMessageSettings.getToList();
                toList.setAddressList(email);
                toList.setName(null);
                toList.setModal(true);
                // Code 2 is the request onActivityResult checks; the editor starts from the stored
                // list with no name.
                toList.startForResult(this, 2);
            } break;
        }
    }

    @Override
    int getRowCount() { return rows.maxOrder(); }
    @Override
    int getRowHeight(int pairCount) { return rows.countMatching(pairCount); }
    @Override
    int getColumnCount() { return rows.size(); }

    static final class SettingsLauncher extends MeterActivity.ActivityIntent {
        SettingsLauncher() {
            super(EmailUpdatesSettingsActivity.class);
        }
    }
}
