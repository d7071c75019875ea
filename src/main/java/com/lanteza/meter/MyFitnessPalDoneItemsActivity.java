/*
 * Shows a grouped table of switches for the five links the done message carries. onContentReady
 * reads each link's current flag for the OnDone context into links, in the same order as labels.
 * getCell shows a label with a switch set from links, and each toggle updates that one flag, then
 * saves all five together.
 */
package com.lanteza.meter;

/**
 * The links that the MyFitnessPal message on done carries: map, GPX, TCX, FIT and CSV, each with
 * a switch.
 */
public final class MyFitnessPalDoneItemsActivity extends BaseChartScreen {

    static final class MyFitnessPalDoneItemsIntent extends MeterActivity.ActivityIntent {

        MyFitnessPalDoneItemsIntent() {
            super(MyFitnessPalDoneItemsActivity.class);
        }
    }

    /**
     * Index i here matches index i in links and the argument order of setLinks: map, GPX, TCX,
     * FIT, CSV.
     */
    private static final MetricField[] labels = {MetricField.MapLink, MetricField.GPXLink, MetricField.TCXLink, MetricField.FITLink, MetricField.CSVLink};

    private boolean[] links;

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        ActivityContext done = ActivityContext.OnDone;
        // getCell reads links[row], so this must run before any cell is built.
        links = new boolean[] {BaseFirmwareHelper.hasMapLink(done), BaseFirmwareHelper.hasGpxLink(done),
                BaseFirmwareHelper.hasTcxLink(done), BaseFirmwareHelper.hasFitLink(done), BaseFirmwareHelper.hasCsvLink(done)};
        setTitle(AppUtils.localize("MyFitnessPalDoneMessage"));
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        TableView.rebuildIfPresent(getGridView());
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
    int getRowHeight(int column) {
        return labels.length;
    }

    @Override
    int getCellKind(int column, int row) {
        return 0;
    }

    @Override
    boolean canSelect(int column, int row) {
        return false;
    }

    @Override
    TableViewCell getCell(int column, final int row, TableViewCell cell) {
        if (cell == null) {
            cell = new TableViewCell(getThisContext());
            // A cell passed in is reused, so only a new one gets this style; text and switch are
            // set on every call.
            cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
        }
        cell.setText(AppUtils.metricTitle(labels[row]));
        cell.createAccessoryControl(links[row], new CheckableSwitch.OnToggleListener() {
            @Override
            boolean onToggle(CheckableSwitch theSwitch, boolean newState) {
                links[row] = newState;
                // All five flags are written at once, so links must hold every link's current
                // state, not just this row's.
                BaseFirmwareHelper.setLinks(ActivityContext.OnDone, links[0], links[1], links[2], links[3], links[4]);
                return true;
            }
        });
        return cell;
    }
}
