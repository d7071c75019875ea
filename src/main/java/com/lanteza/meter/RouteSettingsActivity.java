/*
 * The route's values are copied into fields in onBeforeCreate, taken either from RouteStore or
 * from defaults for a new route. The screen edits only those copies. rows is a MarkerTable that
 * maps each section and row to a ROW_ kind. getCell and onCellSelected switch on that kind: text
 * rows open editor dialogs, and the other kinds become switches backed by isOn and setOn. Nothing
 * reaches the store until save. save runs from the Save menu item, or from finish when saveOnExit
 * was requested; the saved flag stops it from running twice.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Edits a route's settings, or a new route's when the route id is not a stored one: its name,
 * the official distance and time, and the ranking, competitor and icon switches. Save writes the
 * route (RouteStore.insertRoute or updateRoute), then attaches it to the given run, makes it the
 * default or the selected route as the caller asked, and hands its id back as
 * RouteSettingsResult. Leaving without Save keeps the route as it was, unless the caller asked
 * for saving on exit.
 */
public final class RouteSettingsActivity extends BaseChartScreen {

    /**
     * Kinds stored in rows. Every kind other than name, official distance and official time is
     * drawn as a switch, so a new kind needs cases in isOn and setOn.
     */
    private static final int ROW_NAME = 0;
    private static final int ROW_OFFICIAL = 1;
    private static final int ROW_OFFICIAL_DISTANCE = 2;
    private static final int ROW_OFFICIAL_TIME = 3;
    private static final int ROW_USE_OFFICIAL_DISTANCE = 4;
    private static final int ROW_RANKING = 5;
    private static final int ROW_COMPETITORS = 6;
    private static final int ROW_MAP_ICONS = 7;
    private static final int ROW_GRAPH_ICONS = 8;

    private RouteSettingsIntent args;
    private MarkerTable rows;
    private int routeId;
    private String name;
    private boolean officialEnabled;
    private double officialDistance;
    private double officialTime;
    private boolean useOfficialDistance;
    private boolean rankingEnabled;
    private boolean competitorsEnabled;
    private boolean showMapIcons;
    private boolean showGraphsIcons;
    /**
     * Set by save. Save from the menu is followed by finish, which checks this flag and so does
     * not save again.
     */
    private boolean saved;

    @Override
    void onBeforeCreate() {
        super.onBeforeCreate();
        args = new RouteSettingsIntent(getIntent());
        // When the extra is absent this is -2; the lookup below then decides between editing an
        // existing route and creating a new one.
        routeId = args.getRouteId();
        RouteStore route = RouteStore.getRoute(routeId);
        if (route != null) {
            name = route.getName();
            officialEnabled = route.isOfficialEnabled();
            officialDistance = route.getOfficialDistance();
            officialTime = route.getOfficialTime();
            useOfficialDistance = route.isUseOfficialDistance();
            rankingEnabled = route.isBmwEnabled();
            competitorsEnabled = route.isCompetitorsEnabled();
            showMapIcons = route.isShowMapIcons();
            showGraphsIcons = route.isShowGraphsIcons();
        } else {
            name = AppUtils.localize("RouteNewRoute");
            officialDistance = AppUtils.routeDistance;
            officialTime = AppUtils.routeTime;
            showMapIcons = true;
            showGraphsIcons = true;
        }
        // Built as three marker-led groups: the name; the four official-workout rows under a
        // titled marker; and the ranking, competitor and icon switches. The value passed with each
        // row is its kind, which indexOfPair later returns.
        rows = MarkerTable.create();
        rows.addMarker();
        rows.addValue(ROW_NAME, AppUtils.localize("RoutesRouteName"));
        rows.addMarkerWith(AppUtils.localize("RouteOfficialWorkout"));
        rows.addValue(ROW_OFFICIAL, AppUtils.localize("RouteOfficialWorkout"));
        rows.addValue(ROW_OFFICIAL_DISTANCE, AppUtils.localize("RouteOfficialDistance"));
        rows.addValue(ROW_OFFICIAL_TIME, AppUtils.localize("RouteOfficialRunTime"));
        rows.addValue(ROW_USE_OFFICIAL_DISTANCE, AppUtils.localize("RouteUseOfficialDistance"));
        rows.addMarker();
        rows.addValue(ROW_RANKING, AppUtils.localize("RouteBestMedianWorst"));
        rows.addValue(ROW_COMPETITORS, AppUtils.localize("Competitors"));
        rows.addValue(ROW_MAP_ICONS, AppUtils.localize("RouteShowMapIcons"));
        rows.addValue(ROW_GRAPH_ICONS, AppUtils.localize("RouteShowGraphsIcons"));
    }

    @Override
    void onContentReady() {
        super.onContentReady();
        getGridView().setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("RoutesRouteSettings"));
    }

    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        // Rebuilds the table whenever the launch state updates, so the cells redraw from the
        // current field values.
        TableView.rebuildIfPresent(getGridView());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(AppUtils.localize("Save"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Save then finish. finish sees saved as true and skips its own save.
                save();
                finish();
                return true;
            }
        });
        return true;
    }

    @Override
    public void finish() {
        // Covers leaving without pressing Save (for example, by going back). The edits are saved
        // only when the caller set saveOnExit.
        if (!saved && args.isSaveOnExit()) {
            save();
        }
        super.finish();
    }

    private void save() {
        // Whether a route exists is checked again at save time. After an insert, routeId holds the
        // new id, so any later save updates that route instead of inserting a second one.
        if (RouteStore.getRoute(routeId) != null) {
            RouteStore.updateRoute(routeId, name, rankingEnabled, competitorsEnabled, showMapIcons, showGraphsIcons, officialEnabled, officialDistance, officialTime, useOfficialDistance);
        } else {
            routeId = RouteStore.insertRoute(name, rankingEnabled, competitorsEnabled, showMapIcons, showGraphsIcons, officialEnabled, officialDistance, officialTime, useOfficialDistance);
        }
        saved = true;
        // This is -1 when the caller gave no run. The route is attached, and a run update is
        // published, only when ActivityStore.hasActivity accepts the id.
        int runId = args.getRouteForRunId();
        if (ActivityStore.hasActivity(runId)) {
            ActivityStore.updateActivity(routeId, runId);
            EventHub.publish("RunUpdateRunNotification", runId);
        }
        if (args.isSetDefaultRoute()) {
            RouteStore.saveDefaultRoute(routeId);
        }
        if (args.isSetSelectedRoute()) {
            // Default and selected are independent caller flags, and both may apply.
            RouteStore.selectRoute(routeId, true);
        }
        EventHub.publish("RoutesUpdatedNotification", routeId);
        RouteSettingsResult result = new RouteSettingsResult();
        result.setSelectedRouteId(routeId);
        // The result intent is set only here. Leaving without any save returns no RESULT_OK or
        // route id from this screen.
        setResult(RESULT_OK, result.getIntent());
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    int getRowHeight(int section) {
        // Each section's height is the number of table entries that match it, so adding rows to a
        // group changes that group's size without further edits.
        return rows.countMatching(section);
    }

    @Override
    int getColumnCount() {
        return rows.size();
    }

    @Override
    String getSubtitle(int section) {
        return (String) rows.getMarkerValue(section);
    }

    @Override
    int getCellKind(int section, int row) {
        return 0;
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        // The kind comes from the table entry at this position, not from the row index, so
        // reordering rows in onBeforeCreate keeps each row's behaviour.
        int kind = rows.indexOfPair(section, row);
        // A new cell is built on every call and the one passed in is ignored.
        cell = new TableViewCell(getThisContext());
        cell.setStyle(TableViewCell.CellStyle.Value1);
        cell.setText(rows.findText(section, row));
        switch (kind) {
            case ROW_NAME:
                cell.setDetailText(name);
                break;
            case ROW_OFFICIAL_DISTANCE:
                cell.setDetailText(AppUtils.formatDistance(AppUtils.distanceUnit, officialDistance, false, true, true));
                break;
            case ROW_OFFICIAL_TIME:
                cell.setDetailText(TimeFormat.format(officialTime, false));
                break;
            // Switch rows return early, so they get no selection highlight or disclosure indicator
            // and are not handled by onCellSelected.
            default:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
                cell.createAccessoryControl(isOn(kind), new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(CheckableSwitch theSwitch, boolean newState) {
                        // A toggle changes only the field; the store changes on save.
                        setOn(kind, newState);
                        return true;
                    }
                });
                return cell;
        }
        // Only the three editor rows reach here; the highlight and disclosure indicator mark them
        // as rows that open a dialog.
        cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
        cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
        return cell;
    }

    private boolean isOn(int kind) {
        switch (kind) {
            case ROW_OFFICIAL:
                return officialEnabled;
            case ROW_USE_OFFICIAL_DISTANCE:
                return useOfficialDistance;
            case ROW_RANKING:
                return rankingEnabled;
            case ROW_COMPETITORS:
                return competitorsEnabled;
            case ROW_MAP_ICONS:
                return showMapIcons;
            default:
                // The default branch returns showGraphsIcons for ROW_GRAPH_ICONS and for any kind
                // not listed.
                return showGraphsIcons;
        }
    }

    private void setOn(int kind, boolean on) {
        switch (kind) {
            case ROW_OFFICIAL:
                officialEnabled = on;
                break;
            case ROW_USE_OFFICIAL_DISTANCE:
                useOfficialDistance = on;
                break;
            case ROW_RANKING:
                rankingEnabled = on;
                break;
            case ROW_COMPETITORS:
                competitorsEnabled = on;
                break;
            case ROW_MAP_ICONS:
                showMapIcons = on;
                break;
            default:
                // As in isOn, the default branch writes showGraphsIcons for ROW_GRAPH_ICONS or any
                // unlisted kind.
                showGraphsIcons = on;
                break;
        }
    }

    @Override
    void onCellSelected(final int section, final int row, TableViewCell cell) {
        int kind = rows.indexOfPair(section, row);
        if (kind == ROW_NAME) {
            // The name dialog accepts only text for which AppUtils.hasText holds. An unchanged
            // result leaves the name and the cell as they were.
            TextInputDialog dialog = new TextInputDialog(getThisContext(), InputType.Title);
            dialog.setTitle(AppUtils.localize("RoutesRouteName"));
            dialog.setListener(new TextInputDialog.TextInputCallback() {
                @Override
                String getInitialText() {
                    return name;
                }

                @Override
                boolean isAcceptable(String text) {
                    return AppUtils.hasText(text);
                }

                @Override
                void onResult(String text, boolean changed) {
                    if (changed) {
                        name = text;
                        TableView.refreshCellIn(getGridView(), section, row);
                    }
                }
            });
            dialog.show();
        } else if (kind == ROW_OFFICIAL_DISTANCE) {
            NumberPickerDialog picker = new NumberPickerDialog(getThisContext());
            picker.setTitle(AppUtils.localize("RouteOfficialDistance"));
            // Three digits before the point and two after, so the picker shows values up to 999.99
            // in the user's distance unit.
            picker.setPlacesLeft(3);
            picker.setPlacesRight(2);
            picker.setListener(new NumberPickerDialog.NumberPickerListener() {
                @Override
                void onPrepare(NumberPickerDialog dialog) {
                    // The stored distance is converted to the current unit before it is shown.
                    dialog.setDoubleValue(AppUtils.convertRouteDistance(AppUtils.distanceUnit, officialDistance));
                }

                @Override
                void onValueSelected(NumberPickerDialog dialog, boolean confirmed) {
                    if (confirmed) {
                        // The picked value is converted back by dividing by the unit factor. For
                        // example, if one stored unit converts to 0.5, a picked 10 is stored as
                        // 20.
                        officialDistance = dialog.getDoubleValue() / AppUtils.convertRouteDistance(AppUtils.distanceUnit, 1.0);
                        TableView.refreshCellIn(getGridView(), section, row);
                    }
                }
            });
            picker.show();
        } else if (kind == ROW_OFFICIAL_TIME) {
            TimeDurationPickerDialog picker = new TimeDurationPickerDialog(getThisContext());
            picker.setTitle(AppUtils.localize("RouteOfficialRunTime"));
            picker.setListener(new TimeDurationPickerDialog.Listener() {
                @Override
                void onCancel(TimeDurationPickerDialog dialog) {
                    // This hook loads the current official time into the picker; a time is stored
                    // only when onConfirm reports confirmed.
                    dialog.setSeconds(officialTime);
                }

                @Override
                void onConfirm(TimeDurationPickerDialog dialog, boolean confirmed) {
                    if (confirmed) {
                        officialTime = dialog.getSeconds();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }
                }
            });
            picker.show();
        }
    }

    /**
     * The launch extras. The route to edit goes in as routeID (setRouteId and setSelectedRouteId
     * are the same), -2 or any id with no stored route making a new one.
     */
    static class RouteSettingsIntent extends MeterActivity.ActivityIntent {
        RouteSettingsIntent() {
            super(RouteSettingsActivity.class);
        }

        RouteSettingsIntent(Intent intent) {
            super(intent);
        }

        int getRouteId() {
            // Keys go through prefixKey, so the same names must be used by the setters and the
            // getters.
            return getIntent().getIntExtra(prefixKey("routeID"), -2);
        }

        void setRouteId(int routeId) {
            getIntent().putExtra(prefixKey("routeID"), routeId);
        }

        void setSelectedRouteId(int routeId) {
            setRouteId(routeId);
        }

        int getRouteForRunId() {
            // This is -1 when no run was set.
            return getIntent().getIntExtra(prefixKey("setRouteForRunID"), -1);
        }

        void setRouteForRunId(int runId) {
            getIntent().putExtra(prefixKey("setRouteForRunID"), runId);
        }

        void setActivityId(int activityId) {
            getIntent().putExtra(prefixKey("activityID"), activityId);
        }

        boolean isSaveOnExit() {
            return getIntent().getBooleanExtra(prefixKey("saveOnExit"), false);
        }

        void setSaveOnExit(boolean saveOnExit) {
            getIntent().putExtra(prefixKey("saveOnExit"), saveOnExit);
        }

        void setDeleteEnabled(boolean enabled) {
            getIntent().putExtra(prefixKey("deleteEnabled"), enabled);
        }

        boolean isSetDefaultRoute() {
            return getIntent().getBooleanExtra(prefixKey("setDefaultRoute"), false);
        }

        void setDefaultRoute(boolean setDefault) {
            getIntent().putExtra(prefixKey("setDefaultRoute"), setDefault);
        }

        boolean isSetSelectedRoute() {
            return getIntent().getBooleanExtra(prefixKey("setSelectedRoute"), false);
        }

        void setSelectedRoute(boolean setSelected) {
            getIntent().putExtra(prefixKey("setSelectedRoute"), setSelected);
        }
    }

    /**
     * The route info screen's form of the launch extras: the run id is the run that the route
     * is attached to on save.
     */
    static final class RouteSettingsArgs extends RouteSettingsIntent {
        /**
         * The run id is kept under the setRouteForRunID extra, so it is the run that save attaches
         * the route to.
         */
        void setRunId(int runId) {
            setRouteForRunId(runId);
        }

        void setEditable(boolean editable) {
            setDeleteEnabled(editable);
        }

        void setShowSummary(boolean showSummary) {
            getIntent().putExtra(prefixKey("showSummary"), showSummary);
        }
    }

    static final class RouteSettingsResult extends MeterActivity.IntentBase {
        RouteSettingsResult() {
        }

        RouteSettingsResult(Intent intent) {
            super(intent);
        }

        int getSelectedRouteId() {
            // This is -2 when the extra is absent, for example when the screen closed without
            // saving.
            return getIntent().getIntExtra(prefixKey("selectedRouteID"), -2);
        }

        void setSelectedRouteId(int routeId) {
            getIntent().putExtra(prefixKey("selectedRouteID"), routeId);
        }
    }
}
