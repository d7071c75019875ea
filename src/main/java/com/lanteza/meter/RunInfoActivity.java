/*
 * Shows one saved workout, or builds a new manual one, as a grouped table whose rows are chosen by
 * integer row kinds. A saved run is read from the run table and ActivityStore into the fields of
 * this activity; a new run starts from intent extras and the chosen route's defaults. Two
 * MarkerTables are built from those fields: action rows for viewing and data rows for editing.
 * rows points at whichever one isEditing selects, and every table callback resolves a (section,
 * row) pair to a kind through it. Each edit dialog updates a field, records an edit-flag bit and,
 * for saved runs only, writes back through saveRun. New runs stay in memory until the Save menu
 * item calls createRun.
 */
package com.lanteza.meter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Row kinds used across the class: 0 is the summary block, 1 to 9 are actions, 12 is weather, 13
 * is the map, 14 is the graphs, 15 is delete, and 20 to 65 are value rows. buildActionRows,
 * buildDataRows, getCell, configureCell, configureDetailCell and onCellSelected must agree on
 * these numbers. Adding a kind means touching all of them, plus isValueRow and isNonSelectable.
 */
public final class RunInfoActivity extends BaseChartScreen {
    /**
     * Pixel height of the map preview, converted once from 300 dp. MapCell.ensureMap uses it as
     * the layout height, with the width set to match the parent.
     */
    private static final int mapHeight = AppUtils.dpToPx(300.0F);
    /**
     * Pixel height of one graph strip, converted from 150 dp. GraphCell multiplies it by the
     * number of graph types, so three graphs get a 450 dp tall list.
     */
    private static final int graphHeight = AppUtils.dpToPx(150.0F);
    /**
     * Set from ActivityStore.isOwnRun on each load. It selects the short six-row data layout, and
     * in the action rows it chooses Trim and Duplicate over Analyze and the weather section.
     */
    private boolean ownRun;
    /**
     * Looked up again and again through UserActivity.getById for units, speed versus pace, labels
     * and calorie estimates. Changing it through the activity picker changes how every distance
     * and speed row is formatted.
     */
    private int activityId;
    /**
     * Zero gets special treatment: the detail text is dimmed, and a blank name is replaced by the
     * localized CompetitorMe. For a new run the competitor row appears only while editing or once
     * a nonzero id is picked.
     */
    private int competitorId;
    /**
     * Start instant of the run. It is formatted through dateFormat in timeZone when a zone is
     * known, and written as a UTC date by saveRun.
     */
    private Timestamp startDate;
    private TimeZone timeZone;
    /**
     * Distance in the stored base unit. Dialogs convert it to display units with distanceInUnits
     * and divide back on save, and speed, pace, step length and calories are derived from it.
     */
    private double distance;
    private double ascent;
    private double descent;
    private double calories;
    /**
     * Moving time in seconds, as set from TimeDurationPickerDialog.getSeconds. Average speed,
     * average pace, average step cadence and calorie estimates divide by it, so rows that need it
     * are only added when it is above zero.
     */
    private double runTime;
    private double stoppedTime;
    /**
     * fastestSpeed and fastestPace are kept as a pair: loadRun sets both to -1.0 when no stored
     * fastest values exist, and each edit dialog derives one from the other.
     */
    private double fastestSpeed;
    private double fastestPace;
    private int steps;
    private int maxStepCadence;
    private int avgHeartRate;
    private int maxHeartRate;
    private int avgWheelRpm;
    private int maxWheelRpm;
    private int avgCycleCadence;
    private int maxCycleCadence;
    private int avgPower;
    private int maxPower;
    private int adjustedPower;
    private int avgPowerBalance;
    /**
     * Kept in a unit one thousand times larger than the value shown in its edit dialog. The dialog
     * shows powerOutput / 1000 rounded and stores the entered integer times 1000, so 245300 shows
     * as 245 and saving 245 stores 245000.
     */
    private double powerOutput;
    /**
     * loadRun replaces a stored value that fails AppUtils.isValidNumber with 0.0, so formatting
     * and row visibility never see that value.
     */
    private double powerIntensity;
    private int powerScore;
    private int peakPower20Sec;
    private int peakPower1Min;
    private int peakPower5Min;
    private int peakPower10Min;
    private int peakPower20Min;
    private int peakPower1Hr;
    /**
     * True when no run index came in the intent. While set, edits stay in memory, flag bits go to
     * editFlags, and back and up navigation are ignored, so only the Cancel and Save menu items
     * leave the screen.
     */
    private boolean isNewRun;
    /**
     * Picks which table rows shows and which menu items onCreateOptionsMenu builds. It is changed
     * only through setEditing, which rebuilds both tables.
     */
    private boolean isEditing;
    /**
     * Position of runId inside runIds. The previous and next handlers move it by one within 0 and
     * size - 1 and then reload the run at the new index.
     */
    private int runIndex;
    private ArrayList runIds;
    /**
     * Created by the export menu listeners right before its completion callback runs shareRunData,
     * emailRunData or openRunData. Each of those releases it and sets it back to null, and
     * onDestroy cancels one that is still open.
     */
    private CancellableProgressDialog progressDialog;
    /**
     * The table the grid actually shows: the action rows while viewing, or the same object as
     * defaultRows while editing.
     */
    private MarkerTable rows;
    /**
     * Always the data rows, even while rows holds the action rows. The summary block reads section
     * 0 of it, and getRowCount takes the larger maxOrder of both tables.
     */
    private MarkerTable defaultRows;
    /**
     * GraphType values that have data for this run, rebuilt by refreshTitleAndRows. GraphCell
     * sizes its list and creates one graph view per entry, so hasGraphs and the graph cell both
     * need it to be set first.
     */
    private ArrayList graphItems;
    /**
     * Set when the trim screen is opened. The next refreshTitleAndRows clears it and reloads the
     * run, so trimmed values replace the ones loaded before.
     */
    private boolean needsTrim;
    /**
     * Feature-gate results cached once in setupListeners. configureCell uses them to grey out
     * rows, and onCellSelected uses them to choose between the real action and openUpgrade.
     */
    private boolean hasCompetitors;
    private boolean hasBikes;
    private boolean hasShoes;
    private boolean hasStopDetection;
    private boolean hasWorkoutExplorer;
    private boolean hasExport;
    private boolean hasShare;
    private boolean hasCalendarSync;
    private boolean hasWeather;
    private boolean hasRflkt;
    private boolean hasStrava;
    private boolean hasHealth;
    private boolean hasTrimRun;
    /**
     * -1 for a new run until createRun stores it. For a saved run it is the key for every
     * ActivityStore call and for the SQL updates.
     */
    private int runId;
    /**
     * Set to -2 before a saved run is loaded, then overwritten by the routeID column. For a new
     * run it comes from the intent or the selected route, and RouteStore.isRouteId decides whether
     * the official track and route defaults apply.
     */
    private int routeId;
    private String routeTitle;
    private int bikeId;
    private int shoesId;
    private String notes;
    /**
     * Held in the pathname column: loadRun reads it there and saveRun writes it back. It is the
     * value of the name row, kind 64, for own runs.
     */
    private String routeName;
    /**
     * May hold an empty snapshot. hasWeatherData tells empty from filled, and saveWeather stores
     * null for an empty one.
     */
    private WeatherSnapshot weather;
    private boolean useIndoors;
    private boolean caloriesUseElevation;
    /**
     * Bit set of user-edited values for a new run; saved runs keep their flags in ActivityStore,
     * read through getEditFlags. Bits set by the dialogs: 1 start date, 2 run time, 4 stopped
     * time, 8 distance, 16 ascent, 32 calories, 64 fastest, 128 notes, 256 descent. Higher bits
     * mark the heart-rate, cadence and power fields.
     */
    private int editFlags;
    private DateFormat dateFormat;
    /**
     * A single listener handles the three map notifications and UploadSucceededNotification.
     * setupListeners subscribes it for the map events; the upload event is subscribed only when
     * the workout explorer upload starts, and onDestroy removes every subscription with
     * unsubscribeAll.
     */
    private NotificationListener mapListener;

    /**
     * True only for an outdoor, saved run that is not own and whose ElevationProfile exists and
     * has at least one sample. buildActionRows uses it to decide whether the Trim row appears.
     */
    private boolean canTrim() {
        if (!this.useIndoors && !this.ownRun && !this.isNewRun) {
            ElevationProfile profile = ElevationProfile.forRun(this.runId);
            if (profile != null && profile.getCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the edited in-memory values of a saved run, then updates its fastest values and
     * competitor and invalidates the cached run. After that it re-syncs an existing calendar
     * event, saves the detailed stats and publishes RunUpdateRunNotification. The invalidation
     * comes before the publish, so handlers of the notification run after the cache is cleared.
     */
    private void saveRun() {
        // Values are bound in placeholder order: the ten SET values first, then runID last for the
        // WHERE clause. Reordering the columns here means reordering the bind calls below to
        // match.
        SQLStatement statement = new SQLStatement("UPDATE run SET activityID=?, startTime=?, runTime=?, stoppedTime=?, distance=?, ascent=?, descent=?, calories=?, notes=?, pathname=? WHERE runID=?");
        statement.bindInt(this.activityId);
        statement.bindUtcDate(this.startDate);
        statement.bindDouble(this.runTime);
        statement.bindDouble(this.stoppedTime);
        statement.bindDouble(this.distance);
        statement.bindDouble(this.ascent);
        statement.bindDouble(this.descent);
        statement.bindDouble(this.calories);
        statement.bindString(this.notes);
        // routeName goes into pathname, the same column loadRun reads it back from, so renaming an
        // own run persists through this statement.
        statement.bindString(this.routeName);
        statement.bindInt(this.runId);
        statement.step();
        statement.close();
        // Fastest speed and pace and the competitor are not in the run UPDATE above, so they are
        // written through separate ActivityStore calls.
        ActivityStore.updateFastest(this.fastestSpeed, this.fastestPace, this.runId);
        ActivityStore.updateCompetitor(this.competitorId, this.runId);
        ActivityStore.invalidateRun(this.runId);
        this.syncRunToCloud();
        this.saveRunStats(this.runId);
        EventHub.publish("RunUpdateRunNotification", this.runId);
    }

    /**
     * Used by the Cancel menu item of a new run. Nothing was written for a new run, so finishing
     * simply discards the form.
     */
    private void closeActivity() {
        this.finish();
    }

    /**
     * Re-syncs the calendar event only when the run already has one with a non-empty title and
     * CalendarSettings allows calendar use. Runs without an event are not given one here.
     */
    private void syncRunToCloud() {
        String eventTitle = ActivityStore.getCalendarEventTitle(this.runId);
        if (eventTitle != null && !eventTitle.isEmpty() && CalendarSettings.canUseCalendar(true)) {
            ActivityStore.syncCalendarEvent(this.runId, false, true);
        }
    }

    /**
     * Clears an edit-flag bit: in memory for a new run, in ActivityStore for a saved one. For
     * example, editFlags 38 (32 | 4 | 2) with flag 32 gives ~32 & 38 = 6.
     */
    private void clearEditFlag(int flag) {
        if (this.isNewRun) {
            this.editFlags = ~flag & this.editFlags;
        } else {
            ActivityStore.clearRunFlags(flag, this.runId);
        }
    }

    /**
     * Stores distance / steps as the run's step length, for example 5000 / 6250 = 0.8. It does
     * nothing when either value is zero, which avoids dividing by zero and keeps an old length.
     * Only the StepLength field is saved, and the run cache is invalidated so readers pick up the
     * new value.
     */
    private void updateStepLength() {
        if (this.distance > 0.0 && this.steps > 0) {
            ItemSet fields = ItemSet.of(FieldKey.StepLength);
            ActivityStore record = new ActivityStore();
            record.setStepLength(this.distance / this.steps);
            record.saveFields(this.runId, fields);
            ActivityStore.invalidateRun(this.runId);
        }
    }

    /**
     * Must run before any load, because the row builders and configureCell read the gate fields
     * and the date rows need dateFormat. Only the three map notifications are subscribed here; the
     * upload notification is added later from the explorer action.
     */
    private void setupListeners() {
        // Medium-length date with short time. The same formatter is shared by the summary and the
        // date cells, and they change its time zone.
        this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        this.hasCompetitors = FeatureGate.isAllowed(Feature.Competitors);
        this.hasBikes = FeatureGate.isAllowed(Feature.Bikes);
        this.hasShoes = FeatureGate.isAllowed(Feature.Shoes);
        this.hasStopDetection = FeatureGate.isAllowed(Feature.StopDetection);
        this.hasWorkoutExplorer = FeatureGate.isAllowed(Feature.WorkoutExplorer);
        this.hasExport = FeatureGate.isAllowed(Feature.Export);
        this.hasShare = FeatureGate.isAllowed(Feature.Share);
        this.hasCalendarSync = FeatureGate.isAllowed(Feature.CalendarSync);
        this.hasWeather = FeatureGate.isAllowed(Feature.Weather);
        this.hasRflkt = FeatureGate.isAllowed(Feature.Rflkt);
        this.hasStrava = FeatureGate.isAllowed(Feature.Strava);
        this.hasHealth = FeatureGate.isAllowed(Feature.Health);
        this.hasTrimRun = FeatureGate.isAllowed(Feature.TrimRun);
        // Dispatches by notification name. An unknown name does nothing, so subscribing this
        // listener to another notification has no effect unless a case is added here.
        this.mapListener = new NotificationListener() {
            @Override
            public void onNotification(String name, Object payload) {
                switch (name) {
                    case "MapTypeChangedNotification":
                        RunInfoActivity.this.onMapTypeChanged();
                        break;
                    case "MapVendorChangedNotification":
                        RunInfoActivity.this.onMapVendorChanged();
                        break;
                    case "MapChinaGPSOffsetChangedNotification":
                        RunInfoActivity.this.onMapChinaGPSOffsetChanged();
                        break;
                    case "UploadSucceededNotification":
                        RunInfoActivity.this.onUploadSucceeded(payload);
                        break;
                    default:
                        break;
                }
            }
        };
        EventHub.subscribe("MapVendorChangedNotification", this.mapListener);
        EventHub.subscribe("MapTypeChangedNotification", this.mapListener);
        EventHub.subscribe("MapChinaGPSOffsetChangedNotification", this.mapListener);
    }

    /**
     * Runs when an upload reports success. Only an output name ending in .kml or .kml.gz leads to
     * opening the run's KML path with a file intent; other payloads are ignored and leave the
     * subscription in place.
     */
    private void onUploadSucceeded(Object payload) {
        // The payload is cast without a type check, so a payload that is not a JSONObject would
        // throw ClassCastException here.
        JSONObject object = (JSONObject) payload;
        if (object != null) {
            String output = object.optString("Output", "");
            // optString with an empty default means a payload without Output matches neither
            // suffix and falls through doing nothing.
            if (output.endsWith(".kml") || output.endsWith(".kml.gz")) {
                String path = ActivityStore.buildRunPath(this.runId, "kml");
                Intent intent = AppUtils.buildFileIntent(path);
                try {
                    AppUtils.startFileIntent(this, intent, path);
                } catch (ActivityNotFoundException e) {
                    AppUtils.reportError(this.getThisContext(), e);
                }
                // Unsubscribing after a KML result stops later uploads from opening the file
                // again. The map subscriptions of the same listener are untouched.
                EventHub.unsubscribe("UploadSucceededNotification", this.mapListener);
            }
        }
    }

    /**
     * One-time setup for a newly created cell: text, selection style, accessory and enabled state
     * per kind. getCell calls it only when no reused cell is passed in, so values that change
     * later belong in configureDetailCell instead.
     */
    private void configureCell(TableViewCell cell, int section, int row) {
        int kind = this.rows.indexOfPair(section, row);
        // The cell is enabled first and then disabled per feature gate. A reused cell therefore
        // never keeps a disabled state from an earlier setup.
        cell.markEnabled();
        // Kind 15 skips the switch and goes straight to the centered styling below. Case 11 also
        // reaches it, through its break, when health or calendar sync is allowed.
        if (kind != 15) {
            switch (kind) {
                case 0:
                    // The summary row gets an empty RowContainer here; configureDetailCell fills
                    // it from defaultRows on every bind.
                    cell.setContentView(new RowContainer(this.getThisContext()));
                    return;
                case 1: {
                    cell.setText(this.rows.findText(section, row));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    ImageView view = new ImageView(this.getThisContext());
                    // The share row gets a tinted icon as its accessory view instead of a
                    // disclosure indicator.
                    view.setImageDrawable(AppUtils.loadIcon("icon_share.png"));
                    view.setColorFilter(ThemeColors.linkColor);
                    cell.setAccessoryView(view);
                    if (!this.hasExport) {
                        cell.markDisabled();
                    }
                    return;
                }
                case 2:
                case 3:
                    cell.setText(this.rows.findText(section, row));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    if (!this.hasExport) {
                        cell.markDisabled();
                    }
                    return;
                case 4: {
                    // Builds the detail text of the Post row. The Friends label comes first when
                    // FriendsStore is enabled, then the email updates label.
                    String services = AppUtils.joinWith(FriendsStore.isEnabled() ? AppUtils.joinWith("", ", ", AppUtils.localize("Friends")) : "", ", ",
                            AppUtils.localize("TabEmailUpdates"));
                    String detail;
                    // For Walk, the label added when BaseFirmwareHelper.isConnected() goes before
                    // the final tab label; for other activity types it is appended after it.
                    if (AppUtils.getActivityType() == ActivityType.Walk) {
                        detail = AppUtils.joinWith(BaseFirmwareHelper.isConnected() ? AppUtils.joinWith(services, ", ", AppUtils.localize("TabMyFitnessPal")) : services, ", ",
                                AppUtils.localize("TabStrava"));
                    } else {
                        detail = AppUtils.joinWith(services, ", ", AppUtils.localize("TabStrava"));
                        if (BaseFirmwareHelper.isConnected()) {
                            detail = AppUtils.joinWith(detail, ", ", AppUtils.localize("TabMyFitnessPal"));
                        }
                    }
                    cell.setText(this.rows.findText(section, row));
                    cell.setDetailText(detail);
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    // Only this row follows the share gate; rows 1 to 3 follow the export gate.
                    if (!this.hasShare) {
                        cell.markDisabled();
                    }
                    return;
                }
                case 5:
                    cell.setText(this.rows.findText(section, row));
                    cell.setDetailText(AppUtils.localize("SplitsIntervalsZonesTitle"));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    // The Analyze row has no gate, so it is never disabled here.
                    return;
                case 6:
                    cell.setText(this.rows.findText(section, row));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    if (!this.hasTrimRun) {
                        cell.markDisabled();
                    }
                    return;
                case 7:
                    cell.setText(this.rows.findText(section, row));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    if (!this.hasCompetitors) {
                        cell.markDisabled();
                    }
                    return;
                case 8:
                    cell.setText(this.rows.findText(section, row));
                    cell.setDetailText(AppUtils.localize("WorkoutExplorerSubtitle"));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    if (!this.hasWorkoutExplorer) {
                        cell.markDisabled();
                    }
                    return;
                case 9:
                    cell.setText(this.rows.findText(section, row));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    return;
                case 10:
                    cell.setText(this.rows.findText(section, row));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    if (!this.hasCalendarSync) {
                        cell.markDisabled();
                    }
                    return;
                case 11:
                    cell.setText(this.rows.findText(section, row));
                    cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                    // Case 11 keeps its default look when neither health nor calendar sync is
                    // allowed; otherwise it breaks out and gets the centered button styling.
                    if (!this.hasHealth && !this.hasCalendarSync) {
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
        // centered button row (delete)
        cell.setText((String) this.rows.getValueByPair(section, row));
        // The delete row's title is the value stored for the pair in rows, centered on a
        // header-colored background.
        cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
        cell.setTextColor(ThemeColors.textColor);
        cell.setBackgroundColor(ThemeColors.headerBackground);
    }

    /**
     * Text form of a value row, for the summary container, which needs plain strings. It returns
     * null for unknown kinds and for missing date, plan, competitor or temperature. It follows
     * configureDetailCell case by case, except that run and stopped time and average speed pass
     * true where the table cell passes false to the formatter.
     */
    private String getDetailValue(int kind) {
        String off = "Off";
        switch (kind) {
            case 20:
            case 21:
                if (this.startDate != null) {
                    if (this.timeZone != null) {
                        // setTimeZone changes the shared dateFormat, so later formatting in
                        // configureDetailCell also uses this zone until another one is set.
                        this.dateFormat.setTimeZone(this.timeZone);
                    }
                    return this.dateFormat.format(this.startDate);
                }
                break;
            case 22:
                return this.routeTitle;
            case 23: {
                TrainingPlans plan = this.getPlan();
                if (plan != null) {
                    return plan.getName().getString();
                }
                break;
            }
            case 24:
                // getById is dereferenced directly here and in the other unit-based cases, so the
                // activity id is expected to resolve.
                return UserActivity.getById(this.activityId).getName();
            case 25:
                return TimeFormat.format(this.runTime, true);
            case 26:
                return TimeFormat.format(this.stoppedTime, true);
            case 27:
                return AppUtils.formatDistance(UserActivity.getById(this.activityId).getUnits(), this.distance, false, true, false);
            case 28: {
                UserActivity activity = UserActivity.getById(this.activityId);
                if (activity.usesSpeed()) {
                    // Speed or pace is chosen by the activity. Both are derived from distance and
                    // runTime at call time rather than stored.
                    return AppUtils.formatSpeed(activity.getUnits(), AppUtils.speedOf(this.distance, this.runTime), true);
                }
                return AppUtils.formatPace(activity.getUnits(), AppUtils.paceOf(this.distance, this.runTime), true);
            }
            case 29: {
                UserActivity activity = UserActivity.getById(this.activityId);
                if (activity.usesSpeed()) {
                    return AppUtils.formatSpeed(activity.getUnits(), this.fastestSpeed, true);
                }
                return AppUtils.formatPace(activity.getUnits(), this.fastestPace, true);
            }
            case 30:
                return AppUtils.formatElevation(UserActivity.getById(this.activityId).getUnits(), this.ascent, true, false);
            case 31:
                return AppUtils.formatElevation(UserActivity.getById(this.activityId).getUnits(), this.descent, true, false);
            case 32:
                // The second argument is true when AppUtils.useCalories is off, so the formatter
                // gets the choice between calories and the other energy unit.
                return AppUtils.formatCalories(this.calories, !AppUtils.useCalories);
            case 33:
                return AppUtils.formatSteps(this.steps, false);
            case 34:
                return AppUtils.formatCadence(this.maxStepCadence, true);
            case 35:
                // Average steps per minute: steps / runTime * 60, rounded. For 6000 steps over
                // 1800 s this gives 200. buildDataRows adds this row only when runTime and steps
                // are both above zero.
                return AppUtils.formatCadence((int) Math.round(this.steps / this.runTime * 60.0), true);
            case 36: {
                double stepLength = 0.0;
                if (this.distance > 0.0 && this.steps > 0) {
                    // Step length stays 0.0 unless both distance and steps are positive, so no
                    // division by zero reaches the formatter.
                    stepLength = this.distance / this.steps;
                }
                return AppUtils.formatStepLength(UserActivity.getById(this.activityId).getUnits(), stepLength, true);
            }
            case 37:
                return AppUtils.formatHeartRate(this.maxHeartRate, true);
            case 38:
                return AppUtils.formatHeartRate(this.avgHeartRate, true);
            case 39:
                return AppUtils.formatCycleCadence(this.maxCycleCadence, true);
            case 40:
                return AppUtils.formatCycleCadence(this.avgCycleCadence, true);
            case 41:
                return AppUtils.formatPower(this.maxPower, true);
            case 42:
                return AppUtils.formatPower(this.avgPower, true);
            case 43:
                return AppUtils.formatPower(this.adjustedPower, true);
            case 44:
                return AppUtils.formatPowerBalance(this.avgPowerBalance, true);
            case 45:
                return AppUtils.formatPowerOutput(this.powerOutput, true);
            case 46:
                // Variability is computed on each call from adjustedPower and avgPower; it is not
                // stored.
                return AppUtils.formatPowerVariability(AppUtils.computeVariability(this.adjustedPower, this.avgPower));
            case 47:
                return AppUtils.formatPowerIntensity(this.powerIntensity);
            case 48:
                return AppUtils.formatPowerScore(this.powerScore);
            case 49:
                // Each peak power value is followed by the fixed duration label of its window, for
                // example " (5:00)" for the five-minute peak.
                return AppUtils.formatPower(this.peakPower20Sec, true).concat(" (0:20)");
            case 50:
                return AppUtils.formatPower(this.peakPower1Min, true).concat(" (1:00)");
            case 51:
                return AppUtils.formatPower(this.peakPower5Min, true).concat(" (5:00)");
            case 52:
                return AppUtils.formatPower(this.peakPower10Min, true).concat(" (10:00)");
            case 53:
                return AppUtils.formatPower(this.peakPower20Min, true).concat(" (20:00)");
            case 54:
                return AppUtils.formatPower(this.peakPower1Hr, true).concat(" (1:00:00)");
            case 55: {
                Competitor competitor = Competitor.findById(this.competitorId);
                if (competitor != null) {
                    String name = competitor.getName();
                    // Competitor id 0 with a blank name shows the localized CompetitorMe text.
                    // Other ids show the name as stored, even if blank.
                    if (this.competitorId == 0 && AppUtils.isBlank(name)) {
                        name = AppUtils.localize("CompetitorMe");
                    }
                    return name;
                }
                break;
            }
            case 56:
                return Bike.getBikeName(this.bikeId);
            case 57:
                return Shoes.getDisplayName(this.shoesId);
            case 58: {
                WeatherSnapshot weather = this.weather;
                // Whether a temperature is set is judged only on the Celsius value; the Fahrenheit
                // value is then shown when useCelsius is off.
                if (weather != null && AppUtils.isTemperatureSet(weather.getTempC())) {
                    if (AppUtils.useCelsius) {
                        return AppUtils.format("%d %s", this.weather.getTempC(), "\u2103");
                    }
                    return AppUtils.format("%d %s", this.weather.getTempF(), "\u2109");
                }
                break;
            }
            case 59:
                // On and Off are localized keys; off is a local only so the same key literal is
                // shared by the three toggle cases.
                return AppUtils.localize(ActivityStore.isStopDetection(this.runId) ? "On" : off);
            case 60:
                return AppUtils.localize(this.useIndoors ? "Yes" : "No");
            case 61:
                return AppUtils.localize(ActivityStore.isUseSteps(this.runId) ? "On" : off);
            case 62:
                return AppUtils.localize(ActivityStore.isUseStepDistance(this.runId) ? "On" : off);
            case 63:
                return this.notes;
            case 64:
                return this.routeName;
            case 65: {
                // Row 65 joins three values: the last sample's wheel count from getPeakPowerTime,
                // the distance getWheelSpeed derives from it (formatted as -1 when there is no
                // wheel size), and the value from getLastSampleTime.
                long revolutions = this.getPeakPowerTime();
                String wheelDistance = AppUtils.formatDistance(UserActivity.getById(this.activityId).getUnits(), this.getWheelSpeed(revolutions), false, true, false);
                long lastSampleTime = this.getLastSampleTime();
                return AppUtils.format("%d (%s), %d", revolutions, wheelDistance, lastSampleTime);
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Asks before deleting. Only the positive button deletes the run through ActivityStore and
     * closes the screen; Cancel leaves everything unchanged.
     */
    private void confirmDelete() {
        String message = ActivityStore.getTerms(this.runId).localize("Delete%sWarning");
        FadingAlertDialog dialog = new FadingAlertDialog(this.getThisContext());
        dialog.setTitle(AppUtils.localize("AreYouSureTitle"));
        dialog.setMessage(message);
        dialog.setNegativeButton(AppUtils.localize("Cancel"));
        dialog.setPositiveButton(AppUtils.localize("OK"));
        dialog.setListener(new FadingAlertDialog.DialogListener() {
            @Override
            void onPositive() {
                ActivityStore.delete(RunInfoActivity.this.runId, "runInfo");
                RunInfoActivity.this.finish();
            }
        });
        dialog.show();
    }

    /**
     * Full refresh after a load or reload: sets the title, rebuilds graphItems, reloads the run if
     * a trim was pending, rebuilds both tables, updates the visible map and graph cells and
     * reloads the grid. graphItems must be built before the tables, because buildActionRows checks
     * hasGraphs.
     */
    private void refreshTitleAndRows() {
        if (this.isNewRun) {
            UserActivity activity = UserActivity.getById(this.activityId);
            if (activity != null) {
                this.setTitle(AppUtils.format(AppUtils.localize("AddRunFmt"), activity.getName()));
            }
        } else {
            String title;
            if (AppUtils.showRunId) {
                ItemSet fields = ItemSet.of(FieldKey.HasLocationRecords);
                ActivityStore record = ActivityStore.loadFields(this.runId, fields);
                if (record != null) {
                    // With showRunId on, the title gets the run id and an L when location records
                    // exist, for example WorkoutInfo (123L). It falls back to the plain title if
                    // the record cannot be loaded.
                    title = AppUtils.format("%s (%d%s)", AppUtils.localize("WorkoutInfo"), this.runId, record.hasLocationRecords() ? "L" : "");
                } else {
                    title = null;
                }
            } else {
                title = null;
            }
            this.setTitle(title == null ? AppUtils.localize("WorkoutInfo") : title);
        }
        this.graphItems = new ArrayList<>();
        UserActivity activity = UserActivity.getById(this.activityId);
        if (activity != null) {
            // Each configured graph type is resolved to its speed or pace form for this activity.
            // It is kept only when WorkoutSync reports data for the run, so the list can be empty.
            for (DisplaySettings settings : (List<DisplaySettings>) GraphsManager.getDisplaySettings()) {
                GraphType type = MetricGraphView.resolveSpeedOrPace(settings.graphType, activity.usesSpeed());
                if (WorkoutSync.hasData(type, this.runId)) {
                    this.graphItems.add(type);
                }
            }
        }
        // The flag is consumed before reloading, so the reload happens once per trim screen visit.
        if (this.needsTrim) {
            this.needsTrim = false;
            this.loadRunById(this.runId);
        }
        // defaultRows always gets a new data table, so the summary block follows field changes
        // even while the action table is showing.
        MarkerTable dataRows = this.defaultRows = this.buildDataRows();
        this.rows = !this.isEditing ? this.buildActionRows() : dataRows;
        // The map and graphs are refreshed in their existing cells before reloadData, and those
        // helpers return quietly when the cells are not on screen.
        this.refreshMap();
        this.refreshGraphs();
        TableView.reloadData(this.getGridView());
    }

    /**
     * Distance covered by the given wheel revolutions at the run's stored wheel size. Returns -1.0
     * when the run has no data, the record cannot be loaded, or the wheel size is not positive.
     */
    private double getWheelSpeed(long revolutions) {
        if (ActivityStore.hasRunData(this.runId)) {
            ItemSet fields = ItemSet.of(FieldKey.WheelSize);
            ActivityStore record = ActivityStore.loadFields(this.runId, fields);
            if (record != null && record.getWheelSize() > 0.0) {
                return AppUtils.computeDistance(revolutions, record.getWheelSize());
            }
        }
        return -1.0;
    }

    /**
     * Builds the chosen export and hands it to email or a share dialog. File types produce a local
     * file to attach. URL types upload the bytes through UploadFile and send only subject and body
     * text. Any generation failure, or a type not listed, sets noData and shows the no-data alert.
     * Expects progressDialog to be set, because every path releases it.
     */
    private void emailRunData(FileType type) {
        boolean noData = false;
        String subject = null;
        String body = null;
        File file = null;
        if (type == FileType.RunURL) {
            Logger.logPair("RunInfoActivity emailRunData", "runURL");
            // The run link is built from a KML writer in urlMode without a local file; the
            // uploaded KML backs the shared link.
            RunKmlWriter writer = new RunKmlWriter(this.runId, ActivityContext.OnDone, true, AppUtils.urlMode, false);
            if (writer.getOutputFile() != null) {
                // Upload order: queue this file, push pending uploads, then resume any paused
                // ones. The same three calls follow every URL export.
                UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.GPXFile) {
            Logger.logPair("RunInfoActivity emailRunData", "gpxFile");
            GpxExporter exporter = new GpxExporter(this.runId, true, false, true);
            if (exporter.getFile() != null) {
                file = exporter.getFile();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.GPXURL) {
            Logger.logPair("RunInfoActivity emailRunData", "gpxFileURL");
            GpxExporter exporter = new GpxExporter(this.runId, true, AppUtils.urlMode, false);
            if (exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.KMLFile) {
            Logger.logPair("RunInfoActivity emailRunData", "kmlFile");
            RunKmlWriter writer = new RunKmlWriter(this.runId, ActivityContext.OnDone, true, false, true);
            if (writer.getOutputFile() != null) {
                file = writer.getOutputFile();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.KMLURL) {
            Logger.logPair("RunInfoActivity emailRunData", "kmlFileURL");
            RunKmlWriter writer = new RunKmlWriter(this.runId, ActivityContext.OnDone, true, AppUtils.urlMode, false);
            if (writer.getOutputFile() != null) {
                UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.CSVFile) {
            Logger.logPair("RunInfoActivity emailRunData", "csvFile");
            CsvExporter exporter = new CsvExporter(this.runId, false, true);
            if (exporter.getOutputFile() != null) {
                file = exporter.getOutputFile();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.CSVURL) {
            Logger.logPair("RunInfoActivity emailRunData", "csvFileURL");
            CsvExporter exporter = new CsvExporter(this.runId, AppUtils.urlMode, false);
            if (exporter.getOutputFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.TCXFile) {
            Logger.logPair("RunInfoActivity emailRunData", "tcxFile");
            RunTcx exporter = new RunTcx(this.runId);
            exporter.setExternalStorage(true);
            exporter.setWithExtensions(true);
            if (exporter.generate() && exporter.getFile() != null) {
                file = exporter.getFile();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.TCXURL) {
            Logger.logPair("RunInfoActivity emailRunData", "tcxFileURL");
            RunTcx exporter = new RunTcx(this.runId);
            exporter.setExternalStorage(false);
            exporter.setWithExtensions(true);
            exporter.setGzip(AppUtils.urlMode);
            if (exporter.generate() && exporter.getFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.FITFile) {
            Logger.logPair("RunInfoActivity emailRunData", "fitFile");
            RunFitExporter exporter = new RunFitExporter(this.runId);
            exporter.setOutputToExternal(true);
            exporter.setCompressOutput(AppUtils.urlMode);
            if (exporter.generate() && exporter.getOutputFile() != null) {
                file = exporter.getOutputFile();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.FITURL) {
            Logger.logPair("RunInfoActivity emailRunData", "fitFileURL");
            RunFitExporter exporter = new RunFitExporter(this.runId);
            exporter.setOutputToExternal(false);
            exporter.setCompressOutput(AppUtils.urlMode);
            if (exporter.generate() && exporter.getOutputFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.LocationsCSVFile) {
            Logger.logPair("RunInfoActivity emailRunData", "locationsCSVFile");
            CsvExporter exporter = new CsvExporter(this.runId, false, true, ActivityTab.Locations);
            if (exporter.getOutputFile() != null) {
                file = exporter.getOutputFile();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Locations);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.LocationsCSVURL) {
            Logger.logPair("RunInfoActivity emailRunData", "locationsCSVURL");
            CsvExporter exporter = new CsvExporter(this.runId, AppUtils.urlMode, false, ActivityTab.Locations);
            if (exporter.getOutputFile() != null) {
                UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Locations);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
        } else if (type == FileType.LocationsGPXFile) {
            Logger.logPair("RunInfoActivity emailRunData", "locationsGPXFile");
            GpxLocationsWriter writer = new GpxLocationsWriter(this.runId, false, true);
            if (writer.getFile() != null) {
                file = writer.getFile();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Locations);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
            // The locations writer is released whether or not a file was produced.
            writer.release();
        } else if (type == FileType.LocationsGPXURL) {
            Logger.logPair("RunInfoActivity emailRunData", "locationsGPXURL");
            GpxLocationsWriter writer = new GpxLocationsWriter(this.runId, AppUtils.urlMode, false);
            if (writer.getFile() != null) {
                UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                subject = ActivityStore.buildFileName(this.runId, ActivityTab.Locations);
                body = ActivityStore.buildEmailBody(this.runId, type);
            } else {
                noData = true;
            }
            writer.release();
        } else {
            noData = true;
        }
        // progressDialog is released and cleared on each of the three outcomes, so a dialog from
        // this export never outlives it.
        if (noData) {
            this.progressDialog.releaseContext();
            this.progressDialog = null;
            ActivityTypeInfo terms = ActivityStore.getTerms(this.runId);
            FadingAlertDialog dialog = new FadingAlertDialog(this.getThisContext());
            dialog.setTitle(AppUtils.localize("NoDataTitle"));
            dialog.setMessage(terms.localize("No%sDataMessage"));
            dialog.setPositiveButton(AppUtils.localize("OK"));
            dialog.show();
        } else if (AppUtils.useAlertForShare) {
            this.progressDialog.releaseContext();
            this.progressDialog = null;
            FadingAlertDialog dialog = new FadingAlertDialog(this.getThisContext());
            dialog.setTitle(subject);
            dialog.setMessage(body);
            dialog.setPositiveButton(AppUtils.localize("OK"));
            dialog.show();
        } else {
            this.progressDialog.releaseContext();
            this.progressDialog = null;
            // file stays null for URL exports, so the share dialog only gets subject and body
            // text.
            AppUtils.showShareDialog(this, null, subject, body, file);
        }
    }

    /**
     * Builds the viewing table, one addMarker per section: the summary; Share, Email, Open In and
     * Post; the run actions; then optional weather, map and graph sections. For example, an own
     * run with neither map nor graphs has three sections.
     */
    private MarkerTable buildActionRows() {
        MarkerTable adapter = MarkerTable.create();
        adapter.addMarker();
        adapter.addValueNoData(0);
        adapter.addMarker();
        adapter.addValue(1, AppUtils.localize("Share"));
        adapter.addValue(2, AppUtils.localize("Email"));
        adapter.addValue(3, AppUtils.localize("OpenIn"));
        adapter.addValue(4, AppUtils.localize("Post"));
        adapter.addMarker();
        // Own runs get Trim and Duplicate, others get Analyze, Trim and DuplicateCompete. The
        // Duplicate row is gated by isAllowed for own runs and by isVisible for the others.
        if (this.ownRun) {
            if (this.canTrim()) {
                adapter.addValue(6, this.getActivityOrDefault().localize("Trim%s"));
            }
            if (FeatureGate.isAllowed(Feature.Export)) {
                adapter.addValue(7, AppUtils.localize("Duplicate"));
            }
        } else {
            adapter.addValue(5, AppUtils.localize("Analyze"));
            if (this.canTrim()) {
                adapter.addValue(6, this.getActivityOrDefault().localize("Trim%s"));
            }
            if (FeatureGate.isVisible(Feature.Export)) {
                adapter.addValue(7, AppUtils.localize("DuplicateCompete"));
            }
        }
        adapter.addValue(8, AppUtils.localize("WorkoutExplorer"));
        // The support optimization row appears only when RunDataMaintenance records are enabled.
        if (RunDataMaintenance.isRecordsEnabled()) {
            adapter.addValue(9, AppUtils.localize("SupportOptimization"));
        }
        // The weather section is added only for runs that are not own.
        if (!this.ownRun) {
            adapter.addMarker();
            adapter.addValueNoData(12);
        }
        // Map and graph sections are added only when there is something to draw; hasMap builds the
        // route series on each call.
        if (this.hasMap()) {
            adapter.addMarker();
            adapter.addValueNoData(13);
        }
        if (this.hasGraphs()) {
            adapter.addMarker();
            adapter.addValueNoData(14);
        }
        return adapter;
    }

    /**
     * Builds the editing and summary table. Own runs get a fixed six-row section. Other runs get
     * one section of value rows, each added when editing or when its value is nonzero, plus a
     * delete section for saved runs. An unknown activity id leaves a single empty section.
     */
    private MarkerTable buildDataRows() {
        MarkerTable adapter = MarkerTable.create();
        adapter.addMarker();
        // Own runs always show name, date, distance, ascent, descent and notes, with no delete
        // section.
        if (this.ownRun) {
            adapter.addValue(64, AppUtils.localize("nameLabel"));
            adapter.addValue(21, AppUtils.localize("dateLabel"));
            adapter.addValue(27, AppUtils.localize("distanceLabel"));
            adapter.addValue(30, AppUtils.localize("ascentLabel"));
            adapter.addValue(31, AppUtils.localize("descentLabel"));
            adapter.addValue(63, AppUtils.localize("notesLabel"));
        } else {
            UserActivity activity = UserActivity.getById(this.activityId);
            if (activity != null) {
                adapter.addValue(20, AppUtils.localize("startedLabel"));
                adapter.addValue(22, AppUtils.localize("routeLabel"));
                if (this.getPlan() != null) {
                    adapter.addValue(23, AppUtils.localize("planLabel"));
                }
                adapter.addValue(24, AppUtils.localize("activityLabel"));
                adapter.addValue(25, activity.localize("%sTimeLower"));
                adapter.addValue(26, AppUtils.localize("stoppedTimeLabel"));
                adapter.addValue(27, AppUtils.localize("distanceLabel"));
                if (activity.usesSpeed()) {
                    adapter.addValue(28, AppUtils.localize("averageSpeedLabel"));
                    adapter.addValue(29, AppUtils.localize("fastestSpeedLabel"));
                } else {
                    adapter.addValue(28, AppUtils.localize("averagePaceLabel"));
                    adapter.addValue(29, AppUtils.localize("fastestPaceLabel"));
                }
                adapter.addValue(30, AppUtils.localize("ascentLabel"));
                adapter.addValue(31, AppUtils.localize("descentLabel"));
                // The calories row needs a shoe-using activity or heart-rate, step or power data,
                // and then either edit mode or at least 1.0 stored. Nonzero values below 1.0 stay
                // hidden while viewing.
                if ((activity.usesShoes() || RunHeartRateData.checkHeartRateData(this.runId) || RunStepData.hasStepData(this.runId) || RunSensorData.hasPowerData(this.runId))
                        && (this.isEditing || this.calories >= 1.0)) {
                    adapter.addValue(32, AppUtils.localize(AppUtils.useCalories ? "caloriesLabel" : "energyBurnLabel"));
                }
                if (activity.usesSteps()) {
                    if (this.isEditing || this.steps > 0) {
                        adapter.addValue(33, AppUtils.localize("stepsLabel"));
                    }
                    if (this.isEditing || this.maxStepCadence > 0) {
                        adapter.addValue(34, AppUtils.localize("maxStepCadenceLabel"));
                    }
                    // Average cadence and step length are derived, so they are not added in edit
                    // mode unless their inputs make them computable.
                    if (this.runTime > 0.0 && this.steps > 0) {
                        adapter.addValue(35, AppUtils.localize("avgStepCadenceLabel"));
                    }
                    if (this.distance > 0.0 && this.steps > 0) {
                        adapter.addValue(36, AppUtils.localize("stepLengthLabel"));
                    }
                }
                if (activity.usesHeartRate() || RunHeartRateData.checkHeartRateData(this.runId)) {
                    if (this.isEditing || this.maxHeartRate > 0) {
                        adapter.addValue(37, AppUtils.localize("maxHeartRateLabel"));
                    }
                    if (this.isEditing || this.avgHeartRate > 0) {
                        adapter.addValue(38, AppUtils.localize("avgHeartRateLabel"));
                    }
                }
                if (activity.usesCycleCadence()) {
                    if (this.isEditing || this.maxCycleCadence > 0) {
                        adapter.addValue(39, AppUtils.localize("maxCycleCadenceLabel"));
                    }
                    if (this.isEditing || this.avgCycleCadence > 0) {
                        adapter.addValue(40, AppUtils.localize("avgCycleCadenceLabel"));
                    }
                }
                if (activity.usesPower()) {
                    if (this.isEditing || this.maxPower > 0) {
                        adapter.addValue(41, AppUtils.localize("maxPowerLabel"));
                    }
                    if (this.isEditing || this.avgPower > 0) {
                        adapter.addValue(42, AppUtils.localize("avgPowerLabel"));
                    }
                    if (this.isEditing || this.adjustedPower > 0) {
                        adapter.addValue(43, AppUtils.localize("adjustedPowerLabel"));
                    }
                    if (this.isEditing || this.avgPowerBalance > 0) {
                        adapter.addValue(44, AppUtils.localize("avgPowerBalanceLabel"));
                    }
                    if (this.isEditing || this.powerOutput > 0.0) {
                        adapter.addValue(45, AppUtils.localize("powerOutputLabel"));
                    }
                    if (this.isEditing || this.getPowerVariability() > 0.0) {
                        adapter.addValue(46, AppUtils.localize("powerVariabilityLabel"));
                    }
                    if (this.isEditing || this.powerIntensity > 0.0) {
                        adapter.addValue(47, AppUtils.localize("powerIntensityLabel"));
                    }
                    if (this.isEditing || this.powerScore > 0) {
                        adapter.addValue(48, AppUtils.localize("powerScoreLabel"));
                    }
                    if (this.isEditing || this.peakPower20Sec > 0) {
                        adapter.addValue(49, AppUtils.localize("peakPowerLabel"));
                    }
                    if (this.isEditing || this.peakPower1Min > 0) {
                        // Rows 50 to 54 are added without a title, so only row 49 shows the peak
                        // power label above the group of peak values.
                        adapter.addValueNoData(50);
                    }
                    if (this.isEditing || this.peakPower5Min > 0) {
                        adapter.addValueNoData(51);
                    }
                    if (this.isEditing || this.peakPower10Min > 0) {
                        adapter.addValueNoData(52);
                    }
                    if (this.isEditing || this.peakPower20Min > 0) {
                        adapter.addValueNoData(53);
                    }
                    if (this.isEditing || this.peakPower1Hr > 0) {
                        adapter.addValueNoData(54);
                    }
                }
                // The wheel-count row needs tier 1 or tier 2 and a positive last-sample count.
                if ((AppUtils.isTierActive(1) || AppUtils.isTierActive(2)) && this.getPeakPowerTime() > 0L) {
                    adapter.addValue(65, AppUtils.localize("peakPowerLabel").toLowerCase());
                }
                if (this.isEditing || this.competitorId != 0) {
                    adapter.addValue(55, AppUtils.localize("competitorLabel"));
                }
                // Cycling lists bike before shoes; other types list shoes first. Each row appears
                // with a stored id, or while editing if at least one item exists.
                if (AppUtils.getActivityType() == ActivityType.Cycle) {
                    if (this.bikeId != 0 || this.isEditing && Bike.getBikeCount() > 0) {
                        adapter.addValue(56, AppUtils.localize("bikeLabel"));
                    }
                    if (this.shoesId != 0 || this.isEditing && Shoes.count() > 0) {
                        adapter.addValue(57, AppUtils.localize("shoesLabel"));
                    }
                } else {
                    if (this.shoesId != 0 || this.isEditing && Shoes.count() > 0) {
                        adapter.addValue(57, AppUtils.localize("shoesLabel"));
                    }
                    if (this.bikeId != 0 || this.isEditing && Bike.getBikeCount() > 0) {
                        adapter.addValue(56, AppUtils.localize("bikeLabel"));
                    }
                }
                // The temperature row is used only when showsTemperature holds. While viewing it
                // needs a set Celsius value; while editing it is always present so a value can be
                // entered.
                if (this.showsTemperature()) {
                    if (!this.isEditing) {
                        WeatherSnapshot weather = this.weather;
                        if (weather != null && AppUtils.isTemperatureSet(weather.getTempC())) {
                            adapter.addValue(58, AppUtils.localize("temperatureLabel"));
                        }
                    } else {
                        adapter.addValue(58, AppUtils.localize("temperatureLabel"));
                    }
                }
                // Stop detection, indoors and the step toggles exist only in edit mode; the step
                // toggles also need a step-using activity.
                if (this.isEditing) {
                    adapter.addValue(59, AppUtils.localize("stopDetectionLabel"));
                    adapter.addValue(60, AppUtils.localize("useIndoorsLabel"));
                    if (activity.usesSteps()) {
                        adapter.addValue(61, AppUtils.localize("useStepsLabel"));
                        adapter.addValue(62, AppUtils.localize("useStepDistanceLabel"));
                    }
                }
                adapter.addValue(63, AppUtils.localize("notesLabel"));
                // New runs have nothing to delete, so the delete section is added only for saved
                // runs.
                if (!this.isNewRun) {
                    adapter.addMarker();
                    adapter.addValue(15, AppUtils.localize("DeleteRunButton"));
                }
            }
        }
        return adapter;
    }

    /**
     * Edit flags from memory for a new run, from ActivityStore for a saved one. loadRouteDefaults
     * and recalcCalories read them through this method so both cases behave the same.
     */
    private int getEditFlags() {
        return this.isNewRun ? this.editFlags : ActivityStore.getEditFlagsFor(this.runId);
    }

    /**
     * Reads graphItems, which refreshTitleAndRows sets, so it should not be called before the
     * first refresh.
     */
    private boolean hasGraphs() {
        return !this.graphItems.isEmpty();
    }

    /**
     * Indoor runs have no map. Otherwise the run's route series must exist with at least one point
     * and non-empty bounds.
     */
    private boolean hasMap() {
        if (!this.useIndoors) {
            RouteChartSeries series = RouteChartSeries.create(this.runId);
            if (series != null && series.getData().getSize() > 0 && !series.getBounds().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a non-null snapshot that reports itself not empty. The weather cell uses it to
     * choose the card over the plain label.
     */
    private boolean hasWeatherData() {
        WeatherSnapshot weather = this.weather;
        return weather != null && !weather.isEmpty();
    }

    /**
     * Stores the in-memory new run and returns its id. saveRun creates the row from the core
     * values and editFlags; fastest values, competitor, notes, stats and weather follow as
     * separate writes. Then the calendar is synced if enabled, the run is compacted if due, and
     * RunUpdateRunNotification is published.
     */
    private int createRun() {
        int newRunId = ActivityStore.saveRun(this.routeId, this.activityId, this.startDate, this.runTime, this.stoppedTime, this.distance, this.ascent, this.descent, this.calories, this.editFlags, true, true, true, true, this.bikeId, this.shoesId, true);
        ActivityStore.updateFastest(this.fastestSpeed, this.fastestPace, newRunId);
        ActivityStore.updateCompetitor(this.competitorId, newRunId);
        // Notes are not among ActivityStore.saveRun's arguments, so a separate UPDATE writes them
        // to the new row.
        SQLStatement statement = new SQLStatement("UPDATE run SET notes=? WHERE runID=?");
        statement.bindString(this.notes);
        statement.bindInt(newRunId);
        statement.step();
        statement.close();
        this.saveRunStats(newRunId);
        this.saveWeather(newRunId);
        // New runs get a calendar event when sync is enabled, while saved runs are only re-synced
        // when they already have one.
        if (CalendarSettings.isSyncEnabled() && CalendarSettings.canUseCalendar(true)) {
            ActivityStore.syncCalendarEvent(newRunId, false, true);
        }
        if (RunDataMaintenance.shouldCompact()) {
            // Compaction opens databases that are closed right after, as the maintenance menu also
            // does.
            new RunDataMaintenance(newRunId).compactRun();
            RunCompactTask.closeDatabases();
        }
        EventHub.publish("RunUpdateRunNotification", newRunId);
        return newRunId;
    }

    /**
     * Value rows are exactly kinds 20 to 65. They get the Value2 style and their title from the
     * table, and getDetailValue or configureDetailCell supply the values.
     */
    private boolean isValueRow(int kind) {
        switch (kind) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
                return true;
            default:
                return false;
        }
    }

    /**
     * Derived rows cannot be tapped: average speed or pace, variability, wheel count, step
     * cadence, step length and the two step toggles. Plan and activity rows are locked only while
     * the activity belongs to a training plan; without a plan they stay selectable.
     */
    private boolean isNonSelectable(int kind) {
        if (kind != 23 && kind != 24) {
            if (kind == 28 || kind == 46 || kind == 65 || kind == 35 || kind == 36 || kind == 61 || kind == 62) {
                return true;
            }
        } else if (this.getPlan() != null) {
            return true;
        }
        return false;
    }

    /**
     * True only when the weather feature is not allowed but hasRflkt is. In that case a plain
     * temperature row replaces the weather card, and new runs still get a snapshot to hold it.
     */
    private boolean showsTemperature() {
        return !this.hasWeather && this.hasRflkt;
    }

    /**
     * Walks the cached sensor samples backwards from the last one and returns the first
     * accumulated wheel revolution value the check accepts. Returns -1 when the run has no data,
     * the cache is empty, or no sample passes.
     */
    private long getLastSampleTime() {
        boolean hasData = ActivityStore.hasRunData(this.runId);
        long result = -1L;
        if (hasData) {
            RunSensorData data = RunSensorData.getCached(this.runId);
            if (data != null && data.getCount() > 0) {
                for (int i = data.getCount() - 1; i >= 0; i--) {
                    RunSummary sample = data.getSamples()[i];
                    if (AppUtils.isValidTime(sample.accumWheelRevs) && !AppUtils.isValidTime(-1L)) {
                        return sample.accumWheelRevs;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Runs on every bind, new or reused, so it sets every value that can change: the title for
     * value rows, then the detail text or content for the kind.
     */
    private void configureDetailCell(TableViewCell cell, int section, int row) {
        int kind = this.rows.indexOfPair(section, row);
        if (this.isValueRow(kind)) {
            // The detail style is reset before setting text, so dimming from an earlier kind bound
            // to a reused cell does not carry over.
            cell.resetDetailStyle();
            cell.setText(this.rows.findText(section, row));
        }
        if (kind == 0) {
            // summary block built from the data rows of the first section
            RowContainer container = (RowContainer) cell.getContentView();
            container.clearRows();
            // The summary lists every row of section 0 of the data table, whether or not editing
            // is on.
            int count = this.defaultRows.countMatching(0);
            for (int i = 0; i < count; i++) {
                String title = (String) this.defaultRows.getValueByPair(0, i);
                int rowKind = this.defaultRows.indexOfPair(0, i);
                RowContainer.Row summaryRow = container.addRow(title, this.getDetailValue(rowKind));
                if (summaryRow != null) {
                    // Two summary values are dimmed: the route when its id is not a real route,
                    // and the competitor when it is 0.
                    if (rowKind != 22) {
                        if (rowKind == 55 && this.competitorId == 0) {
                            summaryRow.getValueView().setTextColor(TableViewCell.detailTextColor(TableViewCell.CellStyle.Value2));
                        }
                    } else if (!RouteStore.isRouteId(this.routeId)) {
                        summaryRow.getValueView().setTextColor(TableViewCell.detailTextColor(TableViewCell.CellStyle.Value2));
                    }
                }
            }
            return;
        }
        if (kind == 6) {
            double trimmedTime = ActivityStore.getTrimmedTime(this.runId);
            // Shows the trimmed time when positive, otherwise clears the detail text.
            cell.setDetailText(trimmedTime > 0.0 ? TimeFormat.format(trimmedTime, true) : "");
            return;
        }
        String off = "Off";
        switch (kind) {
            case 12:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // With weather data the cell shows the card and no title text. Without it the cell
                // falls back to a plain Weather label, enabled when a snapshot exists even if
                // empty and disabled when it is null.
                if (this.hasWeatherData()) {
                    cell.setText(null);
                    this.configureWeatherCell(cell);
                    break;
                }
                // Clearing the content view removes a weather card left from an earlier bind
                // before showing the plain label.
                cell.setContentView(null);
                cell.setStyle(TableViewCell.CellStyle.Default);
                cell.setText(AppUtils.localize("Weather"));
                if (this.weather != null) {
                    cell.markEnabled();
                    break;
                }
                cell.markDisabled();
                break;
            case 13:
                this.configureMapCell(cell);
                break;
            case 14:
                this.configureGraphsCell(cell);
                break;
            case 20:
            case 21: {
                TimeZone zone = this.timeZone;
                if (zone != null) {
                    this.dateFormat.setTimeZone(zone);
                }
                Timestamp date = this.startDate;
                if (date != null) {
                    cell.setDetailText(this.dateFormat.format(date));
                }
                break;
            }
            case 22:
                cell.setDetailText(this.routeTitle);
                if (!RouteStore.isRouteId(this.routeId)) {
                    cell.dimDetailText();
                }
                break;
            case 23: {
                TrainingPlans plan = this.getPlan();
                if (plan != null) {
                    cell.setDetailText(plan.getName().getString());
                }
                break;
            }
            case 24:
                cell.setDetailText(UserActivity.getById(this.activityId).getName());
                break;
            case 25:
                // The table shows run and stopped time with false as the second argument, while
                // the summary passes true.
                cell.setDetailText(TimeFormat.format(this.runTime, false));
                break;
            case 26:
                cell.setDetailText(TimeFormat.format(this.stoppedTime, false));
                break;
            case 27:
                cell.setDetailText(AppUtils.formatDistance(UserActivity.getById(this.activityId).getUnits(), this.distance, false, true, false));
                break;
            case 28: {
                UserActivity activity = UserActivity.getById(this.activityId);
                if (activity.usesSpeed()) {
                    cell.setDetailText(AppUtils.formatSpeed(activity.getUnits(), AppUtils.speedOf(this.distance, this.runTime), false));
                    break;
                }
                // Pace is formatted with true and speed with false in this cell.
                cell.setDetailText(AppUtils.formatPace(activity.getUnits(), AppUtils.paceOf(this.distance, this.runTime), true));
                break;
            }
            case 29: {
                UserActivity activity = UserActivity.getById(this.activityId);
                if (activity.usesSpeed()) {
                    cell.setDetailText(AppUtils.formatSpeed(activity.getUnits(), this.fastestSpeed, true));
                    break;
                }
                cell.setDetailText(AppUtils.formatPace(activity.getUnits(), this.fastestPace, true));
                break;
            }
            case 30:
                cell.setDetailText(AppUtils.formatElevation(UserActivity.getById(this.activityId).getUnits(), this.ascent, true, false));
                break;
            case 31:
                cell.setDetailText(AppUtils.formatElevation(UserActivity.getById(this.activityId).getUnits(), this.descent, true, false));
                break;
            case 32:
                cell.setDetailText(AppUtils.formatCalories(this.calories, !AppUtils.useCalories));
                break;
            case 33:
                cell.setDetailText(AppUtils.formatSteps(this.steps, false));
                break;
            case 34:
                cell.setDetailText(AppUtils.formatCadence(this.maxStepCadence, true));
                break;
            case 35:
                cell.setDetailText(AppUtils.formatCadence((int) Math.round(this.steps / this.runTime * 60.0), true));
                break;
            case 36: {
                double stepLength = 0.0;
                if (this.distance > 0.0 && this.steps > 0) {
                    stepLength = this.distance / this.steps;
                }
                cell.setDetailText(AppUtils.formatStepLength(UserActivity.getById(this.activityId).getUnits(), stepLength, true));
                break;
            }
            case 37:
                cell.setDetailText(AppUtils.formatHeartRate(this.maxHeartRate, true));
                break;
            case 38:
                cell.setDetailText(AppUtils.formatHeartRate(this.avgHeartRate, true));
                break;
            case 39:
                cell.setDetailText(AppUtils.formatCycleCadence(this.maxCycleCadence, true));
                break;
            case 40:
                cell.setDetailText(AppUtils.formatCycleCadence(this.avgCycleCadence, true));
                break;
            case 41:
                cell.setDetailText(AppUtils.formatPower(this.maxPower, true));
                break;
            case 42:
                cell.setDetailText(AppUtils.formatPower(this.avgPower, true));
                break;
            case 43:
                cell.setDetailText(AppUtils.formatPower(this.adjustedPower, true));
                break;
            case 44:
                cell.setDetailText(AppUtils.formatPowerBalance(this.avgPowerBalance, true));
                break;
            case 45:
                cell.setDetailText(AppUtils.formatPowerOutput(this.powerOutput, true));
                break;
            case 46:
                cell.setDetailText(AppUtils.formatPowerVariability(AppUtils.computeVariability(this.adjustedPower, this.avgPower)));
                break;
            case 47:
                cell.setDetailText(AppUtils.formatPowerIntensity(this.powerIntensity));
                break;
            case 48:
                cell.setDetailText(AppUtils.formatPowerScore(this.powerScore));
                break;
            case 49:
                cell.setDetailText(AppUtils.formatPower(this.peakPower20Sec, true).concat(" (0:20)"));
                break;
            case 50:
                cell.setDetailText(AppUtils.formatPower(this.peakPower1Min, true).concat(" (1:00)"));
                break;
            case 51:
                cell.setDetailText(AppUtils.formatPower(this.peakPower5Min, true).concat(" (5:00)"));
                break;
            case 52:
                cell.setDetailText(AppUtils.formatPower(this.peakPower10Min, true).concat(" (10:00)"));
                break;
            case 53:
                cell.setDetailText(AppUtils.formatPower(this.peakPower20Min, true).concat(" (20:00)"));
                break;
            case 54:
                cell.setDetailText(AppUtils.formatPower(this.peakPower1Hr, true).concat(" (1:00:00)"));
                break;
            case 55: {
                Competitor competitor = Competitor.findById(this.competitorId);
                if (competitor != null) {
                    String name = competitor.getName();
                    if (this.competitorId == 0 && AppUtils.isBlank(name)) {
                        cell.setDetailText(AppUtils.localize("CompetitorMe"));
                    } else {
                        cell.setDetailText(name);
                    }
                }
                // Competitor id 0 is dimmed even when a name is shown, matching the summary block.
                if (this.competitorId == 0) {
                    cell.dimDetailText();
                }
                break;
            }
            case 56:
                cell.setDetailText(Bike.getBikeName(this.bikeId));
                break;
            case 57:
                cell.setDetailText(Shoes.getDisplayName(this.shoesId));
                break;
            case 58: {
                WeatherSnapshot weather = this.weather;
                if (weather != null && AppUtils.isTemperatureSet(weather.getTempC())) {
                    if (AppUtils.useCelsius) {
                        cell.setDetailText(AppUtils.format("%d %s", this.weather.getTempC(), "\u2103"));
                        break;
                    }
                    cell.setDetailText(AppUtils.format("%d %s", this.weather.getTempF(), "\u2109"));
                    break;
                }
                // A missing temperature clears the text, so a reused cell does not show an old
                // value.
                cell.setDetailText(null);
                break;
            }
            case 59:
                cell.setDetailText(AppUtils.localize(ActivityStore.isStopDetection(this.runId) ? "On" : off));
                break;
            case 60:
                cell.setDetailText(AppUtils.localize(this.useIndoors ? "Yes" : "No"));
                break;
            case 61:
                cell.setDetailText(AppUtils.localize(ActivityStore.isUseSteps(this.runId) ? "On" : off));
                break;
            case 62:
                cell.setDetailText(AppUtils.localize(ActivityStore.isUseStepDistance(this.runId) ? "On" : off));
                break;
            case 63:
                cell.setDetailText(this.notes);
                break;
            case 64:
                cell.setDetailText(this.routeName);
                break;
            default:
                break;
        }
    }

    /**
     * Makes sure the graphs cell holds a GraphCell; any other content view is replaced. If the
     * list already exists its data is rebuilt now; otherwise ensureGraphs creates it, and data
     * arrives later when a graph lays out and calls refreshGraphs.
     */
    private void configureGraphsCell(TableViewCell cell) {
        View view = cell.getContentView();
        GraphCell graphCell;
        if (view == null) {
            graphCell = new GraphCell(this.getThisContext());
            cell.setContentView(graphCell);
        } else if (view instanceof GraphCell) {
            graphCell = (GraphCell) view;
        } else {
            graphCell = new GraphCell(this.getThisContext());
            cell.setContentView(graphCell);
        }
        if (graphCell.getGraphs() != null) {
            this.updateGraphs(cell);
        } else {
            graphCell.ensureGraphs();
        }
    }

    /**
     * Same pattern as the graphs cell: the map view is created once. Its data is filled through
     * updateMap now, or through onMapReady once a newly created map is ready.
     */
    private void configureMapCell(TableViewCell cell) {
        View view = cell.getContentView();
        MapCell mapCell;
        if (view == null) {
            mapCell = new MapCell(this.getThisContext());
            cell.setContentView(mapCell);
        } else if (view instanceof MapCell) {
            mapCell = (MapCell) view;
        } else {
            mapCell = new MapCell(this.getThisContext());
            cell.setContentView(mapCell);
        }
        if (mapCell.getMap() != null) {
            this.updateMap(cell);
        } else {
            mapCell.ensureMap();
        }
    }

    /**
     * Reads one run into the fields. The column calls take values in SELECT order, so the SELECT
     * list and the calls below must stay aligned. Then it reads the fastest values, recomputes
     * descent, loads the detailed stats, may start an elevation lookup, and loads or creates the
     * weather snapshot.
     */
    private void loadRun() {
        SQLStatement statement = SQLStatement.prepare("SELECT routeID, activityID, competitorID, startTime, startTimeZone, runTime, stoppedTime, distance, ascent, descent, calories, caloriesUseElevation, notes, pathname FROM run WHERE runID = ?");
        statement.bindInt(this.runId);
        statement.step();
        // The order here follows the SELECT list: routeID, activityID, competitorID, then time and
        // distance values, ending with notes and pathname.
        this.routeId = statement.columnInt();
        this.activityId = statement.columnInt();
        this.competitorId = statement.columnInt();
        this.startDate = statement.columnUtcDate();
        this.timeZone = statement.columnTimeZone();
        this.runTime = statement.columnDouble();
        this.stoppedTime = statement.columnDouble();
        this.distance = statement.columnDouble();
        this.ascent = statement.columnDouble();
        this.descent = statement.columnDouble();
        this.calories = statement.columnDouble();
        this.caloriesUseElevation = statement.columnBoolean();
        this.notes = statement.columnString();
        this.routeName = statement.columnString();
        // The prepared statement is deactivated rather than closed once all columns are read.
        statement.deactivate();
        this.routeTitle = RouteStore.getRouteName(this.routeId);
        // When no fastest values are stored, speed and pace both become -1.0 rather than zero.
        ActivityStore.FastestValues fastest = ActivityStore.getFastest(this.runId, true);
        if (fastest != null) {
            this.fastestSpeed = fastest.getSpeed();
            this.fastestPace = fastest.getPace();
        } else {
            this.fastestSpeed = -1.0;
            this.fastestPace = -1.0;
        }
        // The descent column read above is replaced with ActivityStore.computeDescent for the run.
        this.descent = ActivityStore.computeDescent(this.runId, true);
        // Fields requested for the stats record; saveRunStats writes the same list except
        // AltitudeAdjust, so a field added here usually belongs there too.
        ItemSet fields = ItemSet.ofAll(FieldKey.Steps, FieldKey.MaxStepsPM, FieldKey.AvgHeartRate, FieldKey.MaxHeartRate, FieldKey.AvgWheelRPM, FieldKey.MaxWheelRPM,
                FieldKey.AvgCrankRPM, FieldKey.MaxCrankRPM, FieldKey.AvgPower, FieldKey.MaxPower, FieldKey.AdjustedPower, FieldKey.AvgPowerBalance,
                FieldKey.PowerOutput, FieldKey.PowerIntensity, FieldKey.PowerScore, FieldKey.PeakPower20Sec, FieldKey.PeakPower1Min, FieldKey.PeakPower5Min,
                FieldKey.PeakPower10Min, FieldKey.PeakPower20Min, FieldKey.PeakPower1Hr, FieldKey.BikeID, FieldKey.ShoesID, FieldKey.UseIndoors,
                FieldKey.AltitudeAdjust, FieldKey.BitsEnd);
        ActivityStore record = ActivityStore.loadFields(this.runId, fields);
        if (record != null) {
            this.steps = record.getStepCount();
            this.maxStepCadence = record.getMaxStepCadence();
            this.avgHeartRate = record.getAvgHeartRate();
            this.maxHeartRate = record.getMaxHeartRate();
            this.avgWheelRpm = record.getAvgWheelRpm();
            this.maxWheelRpm = record.getMaxWheelRpm();
            this.avgCycleCadence = record.getAvgCrankRpm();
            this.maxCycleCadence = record.getMaxCrankRpm();
            this.avgPower = record.getAvgPower();
            this.maxPower = record.getMaxPower();
            this.adjustedPower = record.getAdjustedPower();
            this.avgPowerBalance = record.getAvgPowerBalance();
            this.powerOutput = record.getPowerOutput();
            // A stored intensity that fails isValidNumber is loaded as 0.0.
            this.powerIntensity = AppUtils.isValidNumber(record.getPowerIntensity()) ? record.getPowerIntensity() : 0.0;
            this.powerScore = record.getPowerScore();
            this.peakPower20Sec = record.getPeakPower20Sec();
            this.peakPower1Min = record.getPeakPower1Min();
            this.peakPower5Min = record.getPeakPower5Min();
            this.peakPower10Min = record.getPeakPower10Min();
            this.peakPower20Min = record.getPeakPower20Min();
            this.peakPower1Hr = record.getPeakPower1Hr();
            this.bikeId = record.getBikeId();
            this.shoesId = record.getShoesId();
            this.useIndoors = record.getUseIndoors();
            // Only the plain Yes choice starts a lookup. On success the lookup stores
            // YesWithAdjustment and an adjustment value in the run row instead.
            if (record.getAltitudeAdjust() == AdjustmentChoice.Yes) {
                this.lookupElevation();
            }
        }
        // Weather is taken from the store. When none is stored and the weather feature is allowed,
        // an empty snapshot is created so the weather row has something to edit.
        if ((this.weather = ActivityStore.findWeather(this.runId)) == null && this.hasWeather) {
            this.weather = new WeatherSnapshot();
        }
    }

    /**
     * Switches the screen to another saved run: sets runId and ownRun, loads the fields, fills a
     * missing power output from sensor data, and refreshes the menu. updatePowerOutput must follow
     * loadRun because it tests the loaded powerOutput.
     */
    private void loadRunById(int id) {
        this.runId = id;
        this.ownRun = ActivityStore.isOwnRun(id);
        this.loadRun();
        this.updatePowerOutput();
        this.refreshMenu();
    }

    /**
     * Shows the weather card only when the snapshot has data. The card view is reused when present
     * and replaces any other content.
     */
    private void configureWeatherCell(TableViewCell cell) {
        if (this.hasWeatherData()) {
            View view = cell.getContentView();
            WeatherCardView card;
            if (view == null) {
                card = new WeatherCardView(this.getThisContext());
                cell.setContentView(card);
            } else if (view instanceof WeatherCardView) {
                card = (WeatherCardView) view;
            } else {
                card = new WeatherCardView(this.getThisContext());
                cell.setContentView(card);
            }
            card.setWeather(this.weather);
        }
    }

    private void onMapChinaGPSOffsetChanged() {
        // The China GPS offset, map type and map vendor handlers all rebuild the map view, so the
        // new setting is applied when the map is created again.
        this.refreshMapCell();
    }

    private void onMapTypeChanged() {
        this.refreshMapCell();
    }

    private void onMapVendorChanged() {
        this.refreshMapCell();
    }

    /**
     * Moves to the run at runIndex - 1 and does nothing at index 0. The load and refresh redraw
     * the whole screen.
     */
    private void showPreviousRun() {
        int index = this.runIndex;
        if (index > 0) {
            index--;
            this.runIndex = index;
            this.loadRunById((Integer) this.runIds.get(index));
            this.refreshTitleAndRows();
        }
    }

    /**
     * Builds a local file for the type, keeps it with setKeepFile(true), and opens it with a MIME
     * type through AppUtils.openFile. Every failure or unsupported type ends in the no-data alert.
     * URL types are not handled here and fall to the final else of the non-KML branch.
     */
    private void openRunData(FileType type) {
        File file;
        String mimeType;
        if (type == FileType.GPXFile) {
            Logger.logPair("RunInfoActivity openRunData", "gpxFile");
            GpxExporter exporter = new GpxExporter(this.runId, true, false, true);
            if (exporter.getFile() != null) {
                exporter.setKeepFile(true);
                file = exporter.getFile();
                mimeType = "application/gpx+xml";
            } else {
                file = null;
                mimeType = null;
            }
        } else if (type != FileType.KMLFile) {
            // The CSV MIME type is set before branching, so both CSV cases inherit it; the other
            // branches replace it or clear it to null on failure.
            mimeType = "text/csv";
            if (type == FileType.CSVFile) {
                Logger.logPair("RunInfoActivity openRunData", "csvFile");
                CsvExporter exporter = new CsvExporter(this.runId, false, true);
                if (exporter.getOutputFile() == null) {
                    file = null;
                    mimeType = null;
                } else {
                    exporter.setKeepFile(true);
                    file = exporter.getOutputFile();
                }
            } else if (type == FileType.TCXFile) {
                Logger.logPair("RunInfoActivity openRunData", "tcxFile");
                RunTcx exporter = new RunTcx(this.runId);
                exporter.setExternalStorage(true);
                exporter.setWithExtensions(true);
                if (exporter.generate() && exporter.getFile() != null) {
                    exporter.setKeepFile(true);
                    file = exporter.getFile();
                    mimeType = "application/tcx+xml";
                } else {
                    file = null;
                    mimeType = null;
                }
            } else if (type == FileType.FITFile) {
                Logger.logPair("RunInfoActivity openRunData", "fitFile");
                RunFitExporter exporter = new RunFitExporter(this.runId);
                exporter.setOutputToExternal(true);
                if (exporter.generate() && exporter.getOutputFile() != null) {
                    exporter.setKeepFile(true);
                    file = exporter.getOutputFile();
                    mimeType = "application/octet-stream+fit";
                } else {
                    file = null;
                    mimeType = null;
                }
            } else if (type == FileType.LocationsCSVFile) {
                Logger.logPair("RunInfoActivity openRunData", "locationsCSVFile");
                CsvExporter exporter = new CsvExporter(this.runId, false, true, ActivityTab.Locations);
                if (exporter.getOutputFile() != null) {
                    exporter.setKeepFile(true);
                    file = exporter.getOutputFile();
                } else {
                    file = null;
                    mimeType = null;
                }
            } else if (type == FileType.LocationsGPXFile) {
                Logger.logPair("RunInfoActivity openRunData", "locationsGPXFile");
                GpxLocationsWriter writer = new GpxLocationsWriter(this.runId, false, true);
                if (writer.getFile() != null) {
                    writer.setKeepFile(true);
                    file = writer.getFile();
                    mimeType = "application/gpx+xml";
                } else {
                    file = null;
                    mimeType = null;
                }
                writer.release();
            } else {
                file = null;
                mimeType = null;
            }
        } else {
            // The KML case sits in the outer else because the surrounding test excludes only
            // KMLFile.
            Logger.logPair("RunInfoActivity openRunData", "kmlFile");
            RunKmlWriter writer = new RunKmlWriter(this.runId, ActivityContext.OnDone, true, false, true);
            if (writer.getOutputFile() != null) {
                writer.setKeepFile(true);
                file = writer.getOutputFile();
                mimeType = "application/vnd.google-earth.kml+xml";
            } else {
                file = null;
                mimeType = null;
            }
        }
        // The progress dialog is released when present; this method checks for null, while
        // shareRunData and emailRunData do not.
        CancellableProgressDialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.releaseContext();
            this.progressDialog = null;
        }
        if (file != null) {
            AppUtils.openFile(this.getThisContext(), file, mimeType);
        } else {
            ActivityTypeInfo terms = ActivityStore.getTerms(this.runId);
            FadingAlertDialog alert = new FadingAlertDialog(this.getThisContext());
            alert.setTitle(AppUtils.localize("NoDataTitle"));
            alert.setMessage(terms.localize("No%sDataMessage"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * Copies distance, ascent and descent from the official run of a real route, skipping each
     * value the user already edited. For example, with flags 8 the typed distance is kept while
     * ascent and descent still come from the route. Nothing changes when the route has no official
     * run data.
     */
    private void loadRouteDefaults(int route) {
        if (RouteStore.isRouteId(route)) {
            int officialRunId = RouteStore.getOfficialRunIdById(route);
            if (ActivityStore.hasRunData(officialRunId)) {
                int flags = this.getEditFlags();
                if ((flags & 8) == 0) {
                    // A null official distance leaves the current distance unchanged.
                    Double routeDistance = RouteStore.getOfficialDistanceById(route);
                    if (routeDistance != null) {
                        this.distance = routeDistance;
                    }
                }
                if ((flags & 0x10) == 0) {
                    ActivityStore record = ActivityStore.loadFields(officialRunId, ItemSet.of(FieldKey.Ascent));
                    if (record != null) {
                        this.ascent = record.getAscent();
                    }
                }
                if ((flags & 0x100) == 0) {
                    this.descent = ActivityStore.computeDescent(officialRunId, true);
                }
            }
        }
    }

    /**
     * Plan of the training plan activity matching activityId, or null when the activity is not
     * part of a plan.
     */
    private TrainingPlans getPlan() {
        TrainingPlans.PlanActivityLocation entry = TrainingPlans.findPlanActivity(this.activityId);
        return entry != null ? entry.getPlan() : null;
    }

    /**
     * Closes any progress dialog, then starts the share options screen if the run offers any;
     * otherwise it shows the NoShare alert.
     */
    private void showShareOptions() {
        CancellableProgressDialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.releaseContext();
            this.progressDialog = null;
        }
        ShareActivity.ShareOptions options = ShareActivity.buildOptions(this.runId);
        if (options.hasOptions()) {
            MeterActivity.ActivityIntent intent = options.getIntent();
            if (intent != null) {
                intent.start(this.getThisContext());
            }
        } else {
            FadingAlertDialog alert = new FadingAlertDialog(this.getThisContext());
            alert.setTitle(AppUtils.localize("NoShareTitle"));
            alert.setMessage(AppUtils.localize("NoShareMessage"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * Same computation as row 46, used here only to decide whether that row is added.
     */
    private double getPowerVariability() {
        return AppUtils.computeVariability(this.adjustedPower, this.avgPower);
    }

    private void showNextRun() {
        // Moves to runIndex + 1 only while it stays within runIds; at the last index nothing
        // happens.
        if (this.runIndex < this.runIds.size() - 1) {
            int index = ++this.runIndex;
            this.loadRunById((Integer) this.runIds.get(index));
            this.refreshTitleAndRows();
        }
    }

    /**
     * Rebuilds both tables without reloading the grid; callers reload it themselves afterwards.
     */
    private void rebuildRows() {
        MarkerTable dataRows = this.defaultRows = this.buildDataRows();
        this.rows = !this.isEditing ? this.buildActionRows() : dataRows;
    }

    /**
     * Rebuilds the visible map after a map setting changes. It looks up the cell for kind 13,
     * removes any existing map view and creates a new one, so configureMapView runs again with the
     * current settings. It does nothing when there is no map or the row is off screen.
     */
    private void refreshMapCell() {
        if (!this.hasMap()) {
            return;
        }
        RowPosition position = this.rows.getKeyAt(13);
        if (position == null) {
            return;
        }
        TableViewCell cell = TableView.findCellIn(this.getGridView(), position.getSection(), position.getRow());
        if (cell == null) {
            return;
        }
        // The content view is cast to MapCell without a type check.
        MapCell mapCell = (MapCell) cell.getContentView();
        if (mapCell == null) {
            mapCell = new MapCell(this.getThisContext());
            cell.setContentView(mapCell);
        }
        if (mapCell.getMap() != null) {
            mapCell.clear();
        }
        mapCell.ensureMap();
    }

    /**
     * Writes the detailed stats of a run id through one partial-field save. createRun passes the
     * new id and saveRun passes runId. The field list and setters must match each other.
     */
    private void saveRunStats(int id) {
        ItemSet fields = ItemSet.ofAll(FieldKey.Steps, FieldKey.MaxStepsPM, FieldKey.AvgHeartRate, FieldKey.MaxHeartRate, FieldKey.AvgWheelRPM, FieldKey.MaxWheelRPM,
                FieldKey.AvgCrankRPM, FieldKey.MaxCrankRPM, FieldKey.AvgPower, FieldKey.MaxPower, FieldKey.AdjustedPower, FieldKey.AvgPowerBalance,
                FieldKey.PowerOutput, FieldKey.PowerIntensity, FieldKey.PowerScore, FieldKey.PeakPower20Sec, FieldKey.PeakPower1Min, FieldKey.PeakPower5Min,
                FieldKey.PeakPower10Min, FieldKey.PeakPower20Min, FieldKey.PeakPower1Hr, FieldKey.BikeID, FieldKey.ShoesID, FieldKey.UseIndoors, FieldKey.BitsEnd);
        ActivityStore record = new ActivityStore();
        record.setSteps(this.steps);
        record.setMaxStepCadence(this.maxStepCadence);
        record.setAvgHeartRate(this.avgHeartRate);
        record.setMaxHeartRate(this.maxHeartRate);
        record.setAvgWheelRpm(this.avgWheelRpm);
        record.setMaxWheelRpm(this.maxWheelRpm);
        record.setAvgCrankRpm(this.avgCycleCadence);
        record.setMaxCrankRpm(this.maxCycleCadence);
        record.setAvgPower(this.avgPower);
        record.setMaxPower(this.maxPower);
        record.setAdjustedPower(this.adjustedPower);
        record.setAvgPowerBalance(this.avgPowerBalance);
        record.setPowerOutput(this.powerOutput);
        record.setPowerIntensity(this.powerIntensity);
        record.setPowerScore(this.powerScore);
        record.setPeakPower20Sec(this.peakPower20Sec);
        record.setPeakPower1Min(this.peakPower1Min);
        record.setPeakPower5Min(this.peakPower5Min);
        record.setPeakPower10Min(this.peakPower10Min);
        record.setPeakPower20Min(this.peakPower20Min);
        record.setPeakPower1Hr(this.peakPower1Hr);
        record.setBikeId(this.bikeId);
        record.setShoesId(this.shoesId);
        record.setUseIndoors(this.useIndoors);
        record.saveFields(id, fields);
    }

    /**
     * Stores a filled snapshot together with its Celsius temperature, or stores null when the
     * snapshot is missing or empty. Either way it publishes RunUpdateRunNotification.
     */
    private void saveWeather(int id) {
        WeatherSnapshot weather = this.weather;
        if (weather != null && !weather.isEmpty()) {
            ActivityStore.setWeather(this.weather, id);
            ActivityStore.setTemperature(this.weather.getTempC(), id);
        } else {
            ActivityStore.setWeather(null, id);
        }
        EventHub.publish("RunUpdateRunNotification", id);
    }

    /**
     * Rebuilds both tables for the new mode, reloads the grid and asks for a new options menu, so
     * Edit and Done swap.
     */
    private void setEditing(boolean editing, boolean animated) {
        this.isEditing = editing;
        MarkerTable dataRows = this.defaultRows = this.buildDataRows();
        this.rows = !editing ? this.buildActionRows() : dataRows;
        TableView.reloadData(this.getGridView());
        this.invalidateOptionsMenu();
    }

    /**
     * Builds share data for the chosen type and passes it to shareWithIntent. File types attach
     * the file, with the file name as body. URL types upload the bytes and share a link with
     * subject and body set to the export name. RunURL uses buildLink, the other URL types use
     * buildUrl. A null result shows the no-data alert.
     */
    private void shareRunData(FileType type) {
        AppUtils.ShareData data;
        if (type != FileType.RunURL) {
            if (type == FileType.GPXFile) {
                Logger.logPair("RunInfoActivity shareRunData", "gpxFile");
                GpxExporter exporter = new GpxExporter(this.runId, true, false, true);
                if (exporter.getFile() == null) {
                    data = null;
                } else {
                    data = new AppUtils.ShareData();
                    data.file = exporter.getFile();
                    data.mimeType = "application/gpx+xml";
                    data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                    data.body = exporter.getFileName();
                }
            } else if (type == FileType.GPXURL) {
                Logger.logPair("RunInfoActivity shareRunData", "gpxFileURL");
                GpxExporter exporter = new GpxExporter(this.runId, true, AppUtils.urlMode, false);
                if (exporter.getFile() != null) {
                    UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                    UploadFile.sendPendingUploads();
                    UploadFile.resumeAll();
                    data = new AppUtils.ShareData();
                    // Link URLs are built with the https scheme and an extension matching the
                    // export format.
                    data.url = ActivityStore.buildUrl(this.runId, "https", "gpx", ActivityTab.Run);
                    data.mimeType = "text/plain";
                    data.body = data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                } else {
                    data = null;
                }
            } else if (type == FileType.KMLFile) {
                Logger.logPair("RunInfoActivity shareRunData", "kmlFile");
                RunKmlWriter writer = new RunKmlWriter(this.runId, ActivityContext.OnDone, true, false, true);
                if (writer.getOutputFile() != null) {
                    data = new AppUtils.ShareData();
                    data.file = writer.getOutputFile();
                    data.mimeType = "application/vnd.google-earth.kml+xml";
                    data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                    data.body = writer.getFileName();
                } else {
                    data = null;
                }
            } else if (type == FileType.KMLURL) {
                Logger.logPair("RunInfoActivity shareRunData", "kmlFileURL");
                RunKmlWriter writer = new RunKmlWriter(this.runId, ActivityContext.OnDone, true, AppUtils.urlMode, false);
                if (writer.getOutputFile() != null) {
                    UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                    UploadFile.sendPendingUploads();
                    UploadFile.resumeAll();
                    data = new AppUtils.ShareData();
                    data.url = ActivityStore.buildUrl(this.runId, "https", "kml", ActivityTab.Run);
                    data.mimeType = "text/plain";
                    data.body = data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                } else {
                    data = null;
                }
            } else if (type == FileType.CSVFile) {
                Logger.logPair("RunInfoActivity shareRunData", "csvFile");
                CsvExporter exporter = new CsvExporter(this.runId, false, true);
                if (exporter.getOutputFile() != null) {
                    data = new AppUtils.ShareData();
                    data.file = exporter.getOutputFile();
                    data.mimeType = "text/csv";
                    data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                    data.body = exporter.getFileName();
                } else {
                    data = null;
                }
            } else if (type == FileType.CSVURL) {
                Logger.logPair("RunInfoActivity shareRunData", "csvFileURL");
                CsvExporter exporter = new CsvExporter(this.runId, AppUtils.urlMode, false);
                if (exporter.getOutputFile() != null) {
                    UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                    UploadFile.sendPendingUploads();
                    UploadFile.resumeAll();
                    data = new AppUtils.ShareData();
                    data.url = ActivityStore.buildUrl(this.runId, "https", "csv", ActivityTab.Run);
                    data.mimeType = "text/plain";
                    data.body = data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                } else {
                    data = null;
                }
            } else if (type == FileType.TCXFile) {
                Logger.logPair("RunInfoActivity shareRunData", "tcxFile");
                RunTcx exporter = new RunTcx(this.runId);
                exporter.setExternalStorage(true);
                exporter.setWithExtensions(true);
                if (exporter.generate() && exporter.getFile() != null) {
                    data = new AppUtils.ShareData();
                    data.file = exporter.getFile();
                    data.mimeType = "application/tcx+xml";
                    data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                    data.body = exporter.getFileName();
                } else {
                    data = null;
                }
            } else if (type == FileType.TCXURL) {
                Logger.logPair("RunInfoActivity shareRunData", "tcxFileURL");
                RunTcx exporter = new RunTcx(this.runId);
                exporter.setExternalStorage(false);
                exporter.setWithExtensions(true);
                exporter.setGzip(AppUtils.urlMode);
                if (exporter.generate() && exporter.getFile() != null) {
                    UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                    UploadFile.sendPendingUploads();
                    UploadFile.resumeAll();
                    data = new AppUtils.ShareData();
                    data.url = ActivityStore.buildUrl(this.runId, "https", "tcx", ActivityTab.Run);
                    data.mimeType = "text/plain";
                    data.body = data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                } else {
                    data = null;
                }
            } else if (type == FileType.FITFile) {
                Logger.logPair("RunInfoActivity shareRunData", "fitFile");
                RunFitExporter exporter = new RunFitExporter(this.runId);
                exporter.setOutputToExternal(true);
                exporter.setCompressOutput(AppUtils.urlMode);
                if (exporter.generate() && exporter.getOutputFile() != null) {
                    data = new AppUtils.ShareData();
                    data.file = exporter.getOutputFile();
                    data.mimeType = "application/octet-stream+fit";
                    data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                    data.body = exporter.getFileName();
                } else {
                    data = null;
                }
            } else if (type != FileType.FITURL) {
                if (type == FileType.LocationsCSVFile) {
                    Logger.logPair("RunInfoActivity shareRunData", "locationsCSVFile");
                    CsvExporter exporter = new CsvExporter(this.runId, false, true, ActivityTab.Locations);
                    if (exporter.getOutputFile() == null) {
                        data = null;
                    } else {
                        data = new AppUtils.ShareData();
                        data.file = exporter.getOutputFile();
                        data.mimeType = "text/csv";
                        data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Locations);
                        data.body = exporter.getFileName();
                    }
                } else if (type == FileType.LocationsCSVURL) {
                    Logger.logPair("RunInfoActivity shareRunData", "locationsCSVURL");
                    CsvExporter exporter = new CsvExporter(this.runId, AppUtils.urlMode, false, ActivityTab.Locations);
                    if (exporter.getOutputFile() != null) {
                        UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                        UploadFile.sendPendingUploads();
                        UploadFile.resumeAll();
                        data = new AppUtils.ShareData();
                        data.url = ActivityStore.buildUrl(this.runId, "https", "csv", ActivityTab.Locations);
                        data.mimeType = "text/plain";
                        data.body = data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Locations);
                    } else {
                        data = null;
                    }
                } else if (type == FileType.LocationsGPXFile) {
                    Logger.logPair("RunInfoActivity shareRunData", "locationsGPXFile");
                    GpxLocationsWriter writer = new GpxLocationsWriter(this.runId, false, true);
                    if (writer.getFile() != null) {
                        data = new AppUtils.ShareData();
                        data.file = writer.getFile();
                        data.mimeType = "application/gpx+xml";
                        data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Locations);
                        data.body = writer.getFileName();
                    } else {
                        data = null;
                    }
                    writer.release();
                } else if (type != FileType.LocationsGPXURL) {
                    data = null;
                } else {
                    Logger.logPair("RunInfoActivity shareRunData", "locationsGPXURL");
                    GpxLocationsWriter writer = new GpxLocationsWriter(this.runId, AppUtils.urlMode, false);
                    if (writer.getFile() != null) {
                        UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                        UploadFile.sendPendingUploads();
                        UploadFile.resumeAll();
                        data = new AppUtils.ShareData();
                        data.url = ActivityStore.buildUrl(this.runId, "https", "gpx", ActivityTab.Locations);
                        data.mimeType = "application/gpx+xml";
                        data.body = data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Locations);
                    } else {
                        data = null;
                    }
                    writer.release();
                }
            } else {
                Logger.logPair("RunInfoActivity shareRunData", "fitFileURL");
                RunFitExporter exporter = new RunFitExporter(this.runId);
                exporter.setOutputToExternal(false);
                exporter.setCompressOutput(AppUtils.urlMode);
                if (exporter.generate() && exporter.getOutputFile() != null) {
                    UploadFile.sendDataFile(exporter.getFileName(), exporter.getFileBytes());
                    UploadFile.sendPendingUploads();
                    UploadFile.resumeAll();
                    data = new AppUtils.ShareData();
                    data.url = ActivityStore.buildUrl(this.runId, "https", "fit", ActivityTab.Run);
                    data.mimeType = "text/plain";
                    data.body = data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
                } else {
                    data = null;
                }
            }
        } else {
            Logger.logPair("RunInfoActivity shareRunData", "runURL");
            RunKmlWriter writer = new RunKmlWriter(this.runId, ActivityContext.OnDone, true, AppUtils.urlMode, false);
            if (writer.getOutputFile() != null) {
                UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                UploadFile.sendPendingUploads();
                UploadFile.resumeAll();
                data = new AppUtils.ShareData();
                data.url = ActivityStore.buildLink(this.runId, "https", "kml", ActivityTab.Run);
                data.mimeType = "text/plain";
                data.body = data.subject = ActivityStore.buildFileName(this.runId, ActivityTab.Run);
            } else {
                data = null;
            }
        }
        // Called only from the progress dialog's completion, which the menu listener set up, so
        // progressDialog is expected to be set here.
        this.progressDialog.releaseContext();
        this.progressDialog = null;
        if (data != null) {
            AppUtils.shareWithIntent(this.getThisContext(), data);
        } else {
            ActivityTypeInfo terms = ActivityStore.getTerms(this.runId);
            FadingAlertDialog alert = new FadingAlertDialog(this.getThisContext());
            alert.setTitle(AppUtils.localize("NoDataTitle"));
            alert.setMessage(terms.localize("No%sDataMessage"));
            alert.setPositiveButton(AppUtils.localize("OK"));
            alert.show();
        }
    }

    /**
     * Opens the upgrade screen for a feature, modal, returning to the previous screen. The gated
     * actions in onCellSelected call it when their gate is off.
     */
    private static void openUpgrade(Feature feature, Context context) {
        UpgradeActivity.UpgradeBuilder builder = new UpgradeActivity.UpgradeBuilder();
        builder.setFeature(feature);
        builder.setReturnTo("back");
        builder.setModal(true);
        builder.start(context);
    }

    /**
     * Reads acceptedWheelRevs from the last cached sensor sample, or -1 when there is no run data,
     * cache or sample. Row 65 is added only when this is positive.
     */
    private long getPeakPowerTime() {
        if (ActivityStore.hasRunData(this.runId)) {
            RunSensorData data = RunSensorData.getCached(this.runId);
            if (data != null) {
                RunSummary sample = data.getLastSample();
                if (sample != null) {
                    return sample.acceptedWheelRevs;
                }
            }
        }
        return -1L;
    }

    /**
     * Asks an elevation service about the first recorded location. The request runs only when the
     * feature is allowed, the run has compact location samples, and an altitude series exists. The
     * loop stops at the first valid altitude and starts a single lookup; if no altitude is valid,
     * nothing is requested.
     */
    private void lookupElevation() {
        if (FeatureGate.isAllowed(Feature.ElevationLookup)) {
            CadenceSensorCheck locations = CadenceSensorCheck.getCompact(this.runId);
            if (locations != null && locations.getSize() > 0) {
                RunStatsSnapshot[] snapshots = locations.getSamples();
                int i = 0;
                RunStatsSnapshot first = snapshots[0];
                double latitude = first.latitude;
                double longitude = first.longitude;
                RunAltitude series = RunAltitude.forRun(this.runId);
                if (series != null) {
                    int count = series.getCount();
                    for (; i < count; i++) {
                        double altitude = series.getSamples()[i].altitude;
                        if (AppUtils.isValidAltitude(altitude)) {
                            ElevationLookup lookup = new ElevationLookup();
                            lookup.setListener(new ElevationLookup.ElevationListener() {
                                @Override
                                void onError(ElevationLookup source, Exception e) {
                                    Logger.logFormatted("RunInfoActivity elevationLookupFailed", "%s", String.valueOf(e));
                                }

                                @Override
                                void onElevation(ElevationLookup source, double elevation) {
                                    // The recorded altitude from the loop is captured by the
                                    // listener, so the adjustment is measured against the same
                                    // sample the loop accepted.
                                    double recorded = altitude;
                                    // Adjustment is service elevation minus recorded altitude: a
                                    // lookup of 312 against a recorded 300 stores +12.
                                    double adjustment = elevation - recorded;
                                    Logger.logFormatted("RunInfoActivity elevationLookupSucceeded",
                                            "altitude=%f, elevation=%f, adjustment=%f", recorded, elevation, adjustment);
                                    SQLStatement statement = SQLStatement.prepare("UPDATE run SET altitudeAdjust=?, altitudeAdjustment=? WHERE runID=?");
                                    statement.bindInt(AdjustmentChoice.YesWithAdjustment.getCode());
                                    statement.bindDouble(adjustment);
                                    statement.bindInt(RunInfoActivity.this.runId);
                                    statement.step();
                                    statement.deactivate();
                                    // The cache is invalidated after the update, so later reads of
                                    // the run see the new adjustment.
                                    ActivityStore.invalidateRun(RunInfoActivity.this.runId);
                                }
                            });
                            lookup.lookup(latitude, longitude);
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    private void refreshMenu() {
        this.invalidateOptionsMenu();
    }

    /**
     * Re-estimates calories unless the user has entered them (bit 32). A saved run first tries the
     * stored value, following its own elevation setting. Without a stored value, the estimate is
     * the calories-per-second rate times runTime, built from speed, weight, activity type and
     * climb rate. The field changes only when the difference reaches the threshold, and a saved
     * run is then written back.
     */
    private void recalcCalories() {
        if ((this.getEditFlags() & 0x20) == 0) {
            double value;
            boolean needsEstimate;
            if (!this.isNewRun) {
                ItemSet fields = ItemSet.of(FieldKey.CaloriesUseElevation);
                ActivityStore record = ActivityStore.loadFields(this.runId, fields);
                // When the record cannot be loaded, elevation is assumed to be used.
                boolean useElevation = record != null ? record.usesElevationForCalories() : true;
                Double stored = ActivityStore.findCalories(this.runId, !useElevation);
                if (stored != null) {
                    value = stored;
                    needsEstimate = false;
                } else {
                    needsEstimate = true;
                    value = 0.0;
                }
            } else {
                needsEstimate = true;
                value = 0.0;
            }
            // An estimate needs positive time and distance; otherwise value stays 0.0 and is
            // compared against the current calories.
            if (needsEstimate && this.runTime > 0.0 && this.distance > 0.0) {
                double speed = AppUtils.speedOf(this.distance, this.runTime);
                double climbRate = this.ascent > 0.0 ? AppUtils.speedOf(this.ascent, this.runTime) : 0.0;
                value = EnergyCalculator.caloriesFromDistance(speed, AppUtils.weight, UserActivity.getById(this.activityId).getType(), climbRate) * this.runTime;
            }
            // The threshold is 1.0 when counting calories and 0.2388 otherwise; 0.2388 times
            // 4.1868 is about 1.0, so both mean roughly one displayed unit. A stored 412.0 against
            // a current 411.5 changes nothing.
            if (Math.abs(value - this.calories) >= (AppUtils.useCalories ? 1.0 : 0.2388)) {
                this.calories = value;
                if (!this.isNewRun) {
                    this.saveRun();
                }
            }
        }
    }

    /**
     * Refreshes the graph data in the visible graphs cell, found through row kind 13's sibling
     * kind 14. It does nothing without graph types or when the row is off screen.
     */
    private void refreshGraphs() {
        if (!this.hasGraphs()) {
            return;
        }
        RowPosition position = this.rows.getKeyAt(14);
        if (position == null) {
            return;
        }
        TableViewCell cell = TableView.findCellIn(this.getGridView(), position.getSection(), position.getRow());
        if (cell == null) {
            return;
        }
        this.updateGraphs(cell);
    }

    /**
     * For each graph in the cell's list, replaces the data with a new WorkoutSync data set for
     * that graph's type and this run. It returns early when the cell holds no GraphCell or its
     * list does not exist yet; an unexpected view type is logged.
     */
    private void updateGraphs(TableViewCell cell) {
        int i = 0;
        View view = cell.getContentView();
        if (view == null) {
            return;
        }
        if (!(view instanceof GraphCell)) {
            Logger.logFormatted("RunInfoActivity.updateGraphs", "graphs cell is %s", view.getClass().getSimpleName());
            return;
        }
        SegmentedList graphs = ((GraphCell) view).getGraphs();
        if (graphs == null) {
            return;
        }
        int count = graphs.getCount();
        for (; i < count; i++) {
            MetricGraphView graph = graphs.getChild(i);
            if (graph != null) {
                graphs.setChildData(WorkoutSync.buildDataSet(graph.getType(), this.runId, -1.0, -1.0, -1.0, false), i);
            }
        }
    }

    /**
     * Fills the visible map cell with the current tracks, and does nothing when there is no map or
     * the row is off screen.
     */
    private void refreshMap() {
        if (!this.hasMap()) {
            return;
        }
        RowPosition position = this.rows.getKeyAt(13);
        if (position == null) {
            return;
        }
        TableViewCell cell = TableView.findCellIn(this.getGridView(), position.getSection(), position.getRow());
        if (cell == null) {
            return;
        }
        this.updateMap(cell);
    }

    /**
     * Activity of this run, or the selected activity when the id no longer resolves. The Trim
     * label uses it so the text can always be localized.
     */
    private UserActivity getActivityOrDefault() {
        UserActivity activity = UserActivity.getById(this.activityId);
        return activity == null ? UserActivity.getSelected() : activity;
    }

    /**
     * The preview shows the recorded tracks only: no user location, the camera on the route, in the
     * saved map type.
     */
    private void configureMapView(MapViewBase map) {
        map.setShowUserLocation(false);
        map.setTrackingMode(TrackingMode.TrackRoute);
        map.setMapType(MapViewBase.getMapType());
        map.setMapStyle(StopwatchSettings.isBlackBackground());
    }

    /**
     * Draws the run's track and, for a real route with data, the official run's track on the map,
     * then fits the region to the chart bounds. Returns early when the cell has no map yet;
     * onMapReady calls this again once the map exists.
     */
    private void updateMap(TableViewCell cell) {
        View view = cell.getContentView();
        if (view == null) {
            return;
        }
        if (!(view instanceof MapCell)) {
            Logger.logFormatted("RunInfoActivity.updateMap", "map cell is %s", view.getClass().getSimpleName());
            return;
        }
        MapViewBase map = ((MapCell) view).getMap();
        if (map == null) {
            return;
        }
        TrackPoints currentTrack = RouteChartSeries.create(this.runId);
        boolean hasRoute = RouteStore.isRouteId(this.routeId);
        SeriesDescriptor currentPath = null;
        int officialRunId;
        TrackPoints officialTrack;
        if (hasRoute) {
            officialRunId = RouteStore.getOfficialRunIdById(this.routeId);
            if (ActivityStore.hasRunData(officialRunId)) {
                officialTrack = RouteChartSeries.create(officialRunId);
            } else {
                officialTrack = null;
            }
        } else {
            officialRunId = -1;
            officialTrack = null;
        }
        if (currentTrack != null) {
            currentPath = RunChartSeries.currentPath(currentTrack, "RunInfoActivity current path");
            // A path is enabled only when its total distance is below 25.0; 30.0 would disable it.
            currentPath.setEnabled(currentTrack.getData().getTotalDistance() < 25.0);
        }
        RunChartSeries chart = new RunChartSeries();
        chart.setHighlighted(currentPath);
        if (currentPath != null) {
            chart.selectPath(currentPath);
        }
        if (officialTrack != null) {
            SeriesDescriptor officialPath = RunChartSeries.officialPath(officialTrack, "RunInfoActivity official path");
            officialPath.setEnabled(officialTrack.getData().getTotalDistance() < 25.0);
            chart.selectPath(officialPath);
        }
        // Session chart settings come from this run when it has a track, otherwise from the
        // official run.
        if (currentPath != null) {
            SessionReset.applyChart(this.runId, chart, false);
        } else if (officialTrack != null) {
            SessionReset.applyChart(officialRunId, chart, false);
        }
        map.onMapRegionChanged(chart.buildBounds(true), chart);
    }

    /**
     * Sets an edit-flag bit: in memory for a new run, in ActivityStore for a saved one. For
     * example, editFlags 8 with flag 16 gives 24.
     */
    private void setFlagsOrClear(int flag) {
        if (this.isNewRun) {
            this.editFlags = flag | this.editFlags;
        } else {
            ActivityStore.setFlags(flag, this.runId);
        }
    }

    /**
     * For a saved run with no positive powerOutput but with power data, takes the last cached
     * sample's avgScore as power output and saves that single field.
     */
    private void updatePowerOutput() {
        if (!this.isNewRun && this.powerOutput <= 0.0 && RunSensorData.hasPowerData(this.runId)) {
            RunSensorData data = RunSensorData.getCached(this.runId);
            if (data != null) {
                RunSummary sample = data.getLastSample();
                if (sample != null) {
                    this.powerOutput = sample.avgScore;
                    ItemSet fields = ItemSet.of(FieldKey.PowerOutput);
                    ActivityStore record = new ActivityStore();
                    record.setPowerOutput(this.powerOutput);
                    record.saveFields(this.runId, fields);
                }
            }
        }
    }

    @Override
    int getCellKind(int section, int row) {
        // The grid asks for a cell kind per position; it is the kind stored in rows for that pair.
        return this.rows.indexOfPair(section, row);
    }

    /**
     * Entry point once the content is ready. A non-negative runIndex means a saved run from
     * runIds; otherwise a new run is set up from the extras and shown in edit mode. setupListeners
     * runs first because loading and row building read its gates and formatter.
     */
    @Override
    void onContentReady() {
        super.onContentReady();
        this.getGridView().setStyle(TableView.TableStyle.Grouped);
        this.setupListeners();
        RunInfoIntent extras = new RunInfoIntent(this.getIntent());
        if ((this.runIndex = extras.getRunIndex()) >= 0) {
            this.isNewRun = false;
            // routeId is set to -2 before the load; loadRun replaces it with the stored route.
            this.routeId = -2;
            // runIds is stored and indexed in one expression, so runIndex must be within the list
            // the caller passed.
            this.loadRunById((Integer) (this.runIds = extras.getRunIds()).get(this.runIndex));
            // A caller may open the saved run straight in edit mode.
            if (extras.isEditing()) {
                this.setEditing(true, false);
            }
        } else {
            this.isNewRun = true;
            this.runId = -1;
            this.ownRun = false;
            int requestedRouteId = extras.getRouteId();
            int route;
            // A non-negative requested route wins; otherwise the currently selected route is used.
            if (RouteStore.isNonNegativeId(requestedRouteId)) {
                route = requestedRouteId;
            } else {
                route = RouteStore.getSelectedRouteId();
            }
            this.routeId = route;
            this.routeTitle = RouteStore.isNonNegativeId(route) ? RouteStore.getRouteName(this.routeId) : null;
            int activity = extras.getActivityId();
            // Activity id 0 means none was passed: the activity of the route's first run is used,
            // and if that is a placeholder the selected activity replaces it.
            if (activity == 0) {
                activity = RouteStore.getFirstRunActivityId(this.routeId);
                UserActivity workoutActivity = UserActivity.getById(activity);
                if (workoutActivity != null && workoutActivity.isPlaceholder()) {
                    UserActivity fallback = UserActivity.getSelected();
                    if (fallback != null) {
                        activity = fallback.getId();
                    }
                }
            }
            this.activityId = activity;
            this.competitorId = 0;
            Timestamp date = extras.getStartDate();
            // Missing extras fall back to now and the device's default time zone.
            this.startDate = date == null ? Timestamp.now() : date;
            TimeZone zone = extras.getTimeZone();
            this.timeZone = zone == null ? TimeZone.getDefault() : zone;
            this.bikeId = 0;
            this.shoesId = 0;
            this.useIndoors = false;
            this.notes = "";
            this.routeName = "";
            // A snapshot is created when the weather card or the temperature row may be edited.
            if (this.hasWeather || this.showsTemperature()) {
                this.weather = new WeatherSnapshot();
            }
            this.editFlags = 0;
            // This fills distance, ascent and descent from the chosen route's official run.
            // editFlags is still 0 here, so every available value is taken.
            this.loadRouteDefaults(this.routeId);
            // New runs always open in edit mode, because only the data rows can fill the form.
            this.setEditing(true, false);
            AppUtils.applyTheme(this, false);
            AppUtils.applyOrientation(this, false);
            AppUtils.applyWindowFlags(this, false);
        }
    }

    @Override
    void navigateUp() {
        // Up navigation is ignored for a new run, so unsaved input is left only through Cancel or
        // Save.
        if (!this.isNewRun) {
            super.navigateUp();
        }
    }

    @Override
    void onResumeState() {
        super.onResumeState();
        // Both lifecycle hooks may show the rate prompt when ReviewPrompt reports a request is due
        // for their context key.
        if (ReviewPrompt.isRequestDue("reviewRequestContextWorkoutInfoAppear")) {
            ReviewPrompt.showRatePromptIn(this);
        }
    }

    @Override
    void onStopState() {
        super.onStopState();
        if (ReviewPrompt.isRequestDue("reviewRequestContextWorkoutInfoDisappear")) {
            ReviewPrompt.showRatePrompt();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing. Request codes match the row kinds that launched
        // them: 22 route, 24 activity, 55 competitor, 56 bike, 57 shoes.
        if (resultCode == RESULT_OK) {
            if (requestCode != 22) {
                if (requestCode != 24) {
                    switch (requestCode) {
                        case 55: {
                            int selected = new CompetitorsActivity.CompetitorSelection(data).getCompetitorId();
                            // A result of -1, or the current competitor, changes nothing.
                            // Otherwise the field is updated and, for a saved run, stored and
                            // announced.
                            if (selected != -1 && selected != this.competitorId) {
                                this.competitorId = selected;
                                if (!this.isNewRun) {
                                    ActivityStore.updateCompetitor(selected, this.runId);
                                    EventHub.publish("RunUpdateRunNotification", this.runId);
                                }
                            }
                            break;
                        }
                        case 56: {
                            int selected = new BikesListActivity.BikeSelectionExtras(data).getSelectedBikeId();
                            // Bike and shoes pickers return -2 for no change; any other id
                            // different from the current one is taken and, for a saved run, saved
                            // as a single field.
                            if (selected != -2 && selected != this.bikeId) {
                                this.bikeId = selected;
                                if (!this.isNewRun) {
                                    ItemSet fields = ItemSet.of(FieldKey.BikeID);
                                    ActivityStore record = new ActivityStore();
                                    record.setBikeId(this.bikeId);
                                    record.saveFields(this.runId, fields);
                                    EventHub.publish("RunUpdateRunNotification", this.runId);
                                }
                            }
                            break;
                        }
                        case 57: {
                            int selected = new ShoesListActivity.SelectedShoesExtras(data).getSelectedShoesId();
                            if (selected != -2 && selected != this.shoesId) {
                                this.shoesId = selected;
                                if (!this.isNewRun) {
                                    ItemSet fields = ItemSet.of(FieldKey.ShoesID);
                                    ActivityStore record = new ActivityStore();
                                    record.setShoesId(this.shoesId);
                                    record.saveFields(this.runId, fields);
                                    EventHub.publish("RunUpdateRunNotification", this.runId);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // The picked activity is applied and, for saved runs, written through saveRun.
                    this.activityId = new ActivitiesActivity.AssignActivityIntent(data).getAssignActivityID();
                    if (!this.isNewRun) {
                        this.saveRun();
                    }
                    EventHub.publish("RunUpdateRunNotification", this.runId);
                    // For a saved run with data, the stored activity is read back. If it differs
                    // from the picked one, the field takes the stored id, calories are
                    // re-estimated and the calendar is re-synced.
                    if (ActivityStore.hasRunData(this.runId) && !this.isNewRun) {
                        UserActivity activity = ActivityStore.getActivity(this.runId);
                        if (this.activityId != activity.getId()) {
                            this.activityId = activity.getId();
                            this.recalcCalories();
                            this.syncRunToCloud();
                            EventHub.publish("RunUpdateRunNotification", this.runId);
                        }
                    }
                }
            } else {
                int selected = new SelectRouteActivity.SelectRouteReader(data).getSelectedRouteId();
                // Only selectable ids that differ from the current route are applied. A new run
                // takes the route's defaults; a saved run stores the route and re-syncs its
                // calendar event.
                if (RouteStore.isSelectableId(selected) && selected != this.routeId) {
                    this.routeId = selected;
                    if (this.isNewRun) {
                        this.loadRouteDefaults(selected);
                    } else {
                        ActivityStore.setRouteId(selected, this.runId);
                        this.syncRunToCloud();
                        EventHub.publish("RunUpdateRunNotification", this.runId);
                    }
                    // The title is looked up after routeId changes, so the route row shows the new
                    // name on its next bind.
                    this.routeTitle = RouteStore.getRouteName(this.routeId);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored for a new run, as with up navigation.
        if (!this.isNewRun) {
            super.onBackPressed();
        }
    }

    /**
     * Three menus: Cancel and Save for a new run, Done while editing, and navigation plus Edit
     * while viewing. setEditing and loadRunById invalidate the menu so it is built again for the
     * current state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.isNewRun) {
            MenuItem cancelItem = menu.add(AppUtils.localize("Cancel"));
            cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RunInfoActivity.this.closeActivity();
                    return true;
                }
            });
            MenuItem saveItem = menu.add(AppUtils.localize("Save"));
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Save stores the run and closes the screen; the returned id is not used here.
                    RunInfoActivity.this.createRun();
                    RunInfoActivity.this.finish();
                    return true;
                }
            });
        } else if (this.isEditing) {
            MenuItem doneItem = menu.add(AppUtils.localize("Done"));
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            doneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RunInfoActivity.this.setEditing(false, true);
                    return true;
                }
            });
        } else {
            ArrayList ids = this.runIds;
            int size;
            if (ids != null) {
                size = ids.size();
            } else {
                size = 0;
            }
            // Shown when more than one run exists and the index is not the last; its handler calls
            // showNextRun, which moves to runIndex + 1.
            if (size > 1 && this.runIndex != size - 1) {
                MenuItem previousItem = menu.add(AppUtils.localize("Previous"));
                previousItem.setIcon(AppUtils.loadTintedIcon("run_prev.png", ThemeColors.textColor));
                previousItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                previousItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        RunInfoActivity.this.showNextRun();
                        return true;
                    }
                });
            }
            MenuItem editItem = menu.add(AppUtils.localize("Edit"));
            editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    RunInfoActivity.this.setEditing(true, true);
                    return true;
                }
            });
            // Shown when more than one run exists and the index is not the first; its handler
            // calls showPreviousRun, which moves to runIndex - 1.
            if (size > 1 && this.runIndex != 0) {
                MenuItem nextItem = menu.add(AppUtils.localize("Next"));
                nextItem.setIcon(AppUtils.loadTintedIcon("run_next.png", ThemeColors.textColor));
                nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                nextItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        RunInfoActivity.this.showPreviousRun();
                        return true;
                    }
                });
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // unsubscribeAll drops every subscription of this listener, including the upload one from
        // the explorer action, so no notification reaches a destroyed screen.
        NotificationListener listener = this.mapListener;
        if (listener != null) {
            EventHub.unsubscribeAll(listener);
            this.mapListener = null;
        }
        this.runIds = null;
        // A progress dialog still open is cancelled, and references are released before the
        // superclass tears down.
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.cancel();
            this.progressDialog = null;
        }
        this.rows = null;
        this.defaultRows = null;
        this.graphItems = null;
        this.routeTitle = null;
        this.startDate = null;
        this.timeZone = null;
        this.notes = null;
        this.routeName = null;
        this.weather = null;
        this.dateFormat = null;
        super.onDestroy();
    }

    @Override
    void onReload() {
        // A reload redraws everything from the current fields and rebuilds the menu.
        super.onReload();
        this.refreshTitleAndRows();
        this.refreshMenu();
    }

    @Override
    boolean canSelectCell(int section, int row) {
        // Selection is allowed for every kind that isNonSelectable does not lock.
        return !this.isNonSelectable(this.rows.indexOfPair(section, row));
    }

    @Override
    TableViewCell getCell(int section, int row, TableViewCell cell) {
        int kind = this.rows.indexOfPair(section, row);
        if (cell == null) {
            cell = new TableViewCell(this.getThisContext());
            if (this.isValueRow(kind)) {
                cell.setStyle(TableViewCell.CellStyle.Value2);
            } else if (kind != 4 && kind != 5) {
                if (kind == 6) {
                    cell.setStyle(TableViewCell.CellStyle.Value1);
                } else if (kind == 8) {
                    cell.setStyle(TableViewCell.CellStyle.Subtitle);
                }
            } else {
                cell.setStyle(TableViewCell.CellStyle.Subtitle);
            }
            this.configureCell(cell, section, row);
        }
        this.configureDetailCell(cell, section, row);
        return cell;
    }

    /**
     * Handles a tap by row kind. Value rows open an edit dialog or picker; action rows start
     * exports, screens or confirmations. Gated actions open the upgrade screen when their gate is
     * off. Most edit handlers update the field, set the edit flag, save a saved run, and reload
     * only the tapped row.
     */
    @Override
    void onCellSelected(int section, int row, TableViewCell cell) {
        int kind = this.rows.indexOfPair(section, row);
        switch (kind) {
            case 0:
            case 13:
            case 14: {
                RecordingState state = RunModel.getState();
                boolean cantReview = false;
                // Reopening the run in another tab is allowed only while RunModel is Ready or in
                // its review state; otherwise the dialog only explains why it is not possible.
                if (state != RecordingState.Ready && state != RecordingState.Review) {
                    cantReview = true;
                }
                ActivityTypeInfo terms = ActivityStore.getTerms(this.runId);
                String title;
                String message;
                if (kind == 0) {
                    title = terms.localize("ReviewRunFor%sTitle");
                    message = cantReview ? terms.localize("CantReviewRunFor%sMessage") : terms.localize("ReviewRunFor%sMessage");
                } else if (kind == 13) {
                    title = AppUtils.localize("ReviewMapTitle");
                    message = cantReview ? AppUtils.localize("CantReviewMapMessage") : terms.localize("ReviewMapFor%sMessage");
                } else {
                    title = AppUtils.localize("ReviewGraphsTitle");
                    message = cantReview ? AppUtils.localize("CantReviewGraphsMessage") : terms.localize("ReviewGraphsFor%sMessage");
                }
                FadingAlertDialog dialog = new FadingAlertDialog(this.getThisContext());
                dialog.setTitle(title);
                dialog.setMessage(message);
                if (cantReview) {
                    dialog.setPositiveButton(AppUtils.localize("OK"));
                } else {
                    dialog.setNegativeButton(AppUtils.localize("Cancel"));
                    dialog.setPositiveButton(AppUtils.localize("OK"));
                    dialog.setListener(new FadingAlertDialog.DialogListener() {
                        @Override
                        void onPositive() {
                            // The positive button maps summary to Stopwatch, map to Map and graphs
                            // to Graphs, starts RunModel.startReview for this run, and opens that
                            // tab.
                            MainSection target = kind == 0 ? MainSection.Stopwatch : kind == 13 ? MainSection.Map : MainSection.Graphs;
                            RunModel.startReview(RunInfoActivity.this.runId);
                            MeterApplication.openTab(target, RunInfoActivity.this, true);
                        }
                    });
                }
                dialog.show();
                break;
            }
            case 1:
                if (this.hasExport) {
                    // Nothing happens while AppUtils.isBusy(), so a second export cannot start
                    // over a running one.
                    if (!AppUtils.isBusy()) {
                        PopupMenuWrapper menu = new PopupMenuWrapper(this.getThisContext(), cell);
                        UserActivity activity = UserActivity.getById(this.activityId);
                        String linkTitle = AppUtils.getFieldTitle(MetricField.MapLink, activity.getTerms());
                        menu.addItem(FileType.RunURL.getCode(), linkTitle);
                        menu.addItem(FileType.GPXFile.getCode(), AppUtils.localize("GPXFileAttachment"));
                        menu.addItem(FileType.GPXURL.getCode(), AppUtils.localize("GPXFileURL"));
                        menu.addItem(FileType.KMLFile.getCode(), AppUtils.localize("KMLFileAttachment"));
                        menu.addItem(FileType.KMLURL.getCode(), AppUtils.localize("KMLFileURL"));
                        menu.addItem(FileType.CSVFile.getCode(), AppUtils.localize("CSVFileAttachment"));
                        menu.addItem(FileType.CSVURL.getCode(), AppUtils.localize("CSVFileURL"));
                        menu.addItem(FileType.TCXFile.getCode(), AppUtils.localize("TCXFileAttachment"));
                        menu.addItem(FileType.TCXURL.getCode(), AppUtils.localize("TCXFileURL"));
                        // FIT items appear only with hasStrava; location items need tier 1 or 2
                        // and at least one location record.
                        if (this.hasStrava) {
                            menu.addItem(FileType.FITFile.getCode(), AppUtils.localize("FITFileAttachment"));
                            menu.addItem(FileType.FITURL.getCode(), AppUtils.localize("FITFileURL"));
                        }
                        if ((AppUtils.isTierActive(1) || AppUtils.isTierActive(2)) && LocationRecords.count(this.runId) > 0) {
                            menu.addItem(FileType.LocationsCSVFile.getCode(), AppUtils.localize("CSVLocationsAttachment"));
                            menu.addItem(FileType.LocationsCSVURL.getCode(), AppUtils.localize("CSVLocationsURL"));
                            menu.addItem(FileType.LocationsGPXFile.getCode(), AppUtils.localize("GPXLocationsAttachment"));
                            menu.addItem(FileType.LocationsGPXURL.getCode(), AppUtils.localize("GPXLocationsURL"));
                        }
                        menu.addEntry(FileType.None.getCode(), AppUtils.localize("Cancel"));
                        menu.setListener(new PopupMenuWrapper.ItemClickListener() {
                            @Override
                            void onItemSelected(PopupMenuWrapper source, int value) {
                                FileType type = FileType.fromCode(value);
                                if (type != FileType.None) {
                                    ActivityTypeInfo terms = UserActivity.getById(RunInfoActivity.this.activityId).getTerms();
                                    // A new progress dialog replaces the field for each pick. Its
                                    // completion callback runs the export, which releases the
                                    // dialog.
                                    RunInfoActivity.this.progressDialog = new CancellableProgressDialog(RunInfoActivity.this.getThisContext());
                                    RunInfoActivity.this.progressDialog.setTitle(terms.localize("Generating%sData"));
                                    RunInfoActivity.this.progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                                        @Override
                                        void onComplete() {
                                            RunInfoActivity.this.shareRunData(type);
                                        }
                                    });
                                    RunInfoActivity.this.progressDialog.show();
                                }
                            }
                        });
                        menu.show();
                    }
                    break;
                }
                openUpgrade(Feature.Export, this.getThisContext());
                break;
            case 2:
                // The email action offers the same menu as Share, but its completion runs
                // emailRunData.
                if (this.hasExport) {
                    if (!AppUtils.isBusy()) {
                        PopupMenuWrapper menu = new PopupMenuWrapper(this.getThisContext(), cell);
                        UserActivity activity = UserActivity.getById(this.activityId);
                        String linkTitle = AppUtils.getFieldTitle(MetricField.MapLink, activity.getTerms());
                        menu.addItem(FileType.RunURL.getCode(), linkTitle);
                        menu.addItem(FileType.GPXFile.getCode(), AppUtils.localize("GPXFileAttachment"));
                        menu.addItem(FileType.GPXURL.getCode(), AppUtils.localize("GPXFileURL"));
                        menu.addItem(FileType.KMLFile.getCode(), AppUtils.localize("KMLFileAttachment"));
                        menu.addItem(FileType.KMLURL.getCode(), AppUtils.localize("KMLFileURL"));
                        menu.addItem(FileType.CSVFile.getCode(), AppUtils.localize("CSVFileAttachment"));
                        menu.addItem(FileType.CSVURL.getCode(), AppUtils.localize("CSVFileURL"));
                        menu.addItem(FileType.TCXFile.getCode(), AppUtils.localize("TCXFileAttachment"));
                        menu.addItem(FileType.TCXURL.getCode(), AppUtils.localize("TCXFileURL"));
                        if (this.hasStrava) {
                            menu.addItem(FileType.FITFile.getCode(), AppUtils.localize("FITFileAttachment"));
                            menu.addItem(FileType.FITURL.getCode(), AppUtils.localize("FITFileURL"));
                        }
                        if ((AppUtils.isTierActive(1) || AppUtils.isTierActive(2)) && LocationRecords.count(this.runId) > 0) {
                            menu.addItem(FileType.LocationsCSVFile.getCode(), AppUtils.localize("CSVLocationsAttachment"));
                            menu.addItem(FileType.LocationsCSVURL.getCode(), AppUtils.localize("CSVLocationsURL"));
                            menu.addItem(FileType.LocationsGPXFile.getCode(), AppUtils.localize("GPXLocationsAttachment"));
                            menu.addItem(FileType.LocationsGPXURL.getCode(), AppUtils.localize("GPXLocationsURL"));
                        }
                        menu.addEntry(FileType.None.getCode(), AppUtils.localize("Cancel"));
                        menu.setListener(new PopupMenuWrapper.ItemClickListener() {
                            @Override
                            void onItemSelected(PopupMenuWrapper source, int value) {
                                FileType type = FileType.fromCode(value);
                                if (type != FileType.None) {
                                    ActivityTypeInfo terms = UserActivity.getById(RunInfoActivity.this.activityId).getTerms();
                                    RunInfoActivity.this.progressDialog = new CancellableProgressDialog(RunInfoActivity.this.getThisContext());
                                    RunInfoActivity.this.progressDialog.setTitle(terms.localize("Generating%sData"));
                                    RunInfoActivity.this.progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                                        @Override
                                        void onComplete() {
                                            RunInfoActivity.this.emailRunData(type);
                                        }
                                    });
                                    RunInfoActivity.this.progressDialog.show();
                                }
                            }
                        });
                        menu.show();
                    }
                    break;
                }
                openUpgrade(Feature.Export, this.getThisContext());
                break;
            case 3:
                // Open In offers local file types only, since the file is opened on the device.
                if (this.hasExport) {
                    if (!AppUtils.isBusy()) {
                        PopupMenuWrapper menu = new PopupMenuWrapper(this.getThisContext(), cell);
                        menu.addItem(FileType.GPXFile.getCode(), AppUtils.localize("GPXFile"));
                        menu.addItem(FileType.KMLFile.getCode(), AppUtils.localize("KMLFile"));
                        menu.addItem(FileType.CSVFile.getCode(), AppUtils.localize("CSVFile"));
                        menu.addItem(FileType.TCXFile.getCode(), AppUtils.localize("TCXFile"));
                        if (this.hasStrava) {
                            menu.addItem(FileType.FITFile.getCode(), AppUtils.localize("FITFile"));
                        }
                        if ((AppUtils.isTierActive(1) || AppUtils.isTierActive(2)) && LocationRecords.count(this.runId) > 0) {
                            menu.addItem(FileType.LocationsCSVFile.getCode(), AppUtils.localize("CSVLocationsFile"));
                            menu.addItem(FileType.LocationsGPXFile.getCode(), AppUtils.localize("GPXLocationsFile"));
                        }
                        menu.addEntry(FileType.None.getCode(), AppUtils.localize("Cancel"));
                        menu.setListener(new PopupMenuWrapper.ItemClickListener() {
                            @Override
                            void onItemSelected(PopupMenuWrapper source, int value) {
                                FileType type = FileType.fromCode(value);
                                if (type != FileType.None) {
                                    ActivityTypeInfo terms = UserActivity.getById(RunInfoActivity.this.activityId).getTerms();
                                    RunInfoActivity.this.progressDialog = new CancellableProgressDialog(RunInfoActivity.this.getThisContext());
                                    RunInfoActivity.this.progressDialog.setTitle(terms.localize("Generating%sData"));
                                    RunInfoActivity.this.progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
                                        @Override
                                        void onComplete() {
                                            RunInfoActivity.this.openRunData(type);
                                        }
                                    });
                                    RunInfoActivity.this.progressDialog.show();
                                }
                            }
                        });
                        menu.show();
                    }
                    break;
                }
                openUpgrade(Feature.Export, this.getThisContext());
                break;
            case 4:
                if (this.hasShare) {
                    if (!AppUtils.isBusy()) {
                        this.showShareOptions();
                    }
                    break;
                }
                // When the share gate is off, this row opens the upgrade screen for the
                // Competitors feature.
                openUpgrade(Feature.Competitors, this.getThisContext());
                break;
            case 5: {
                RunAnalysisActivity.RunAnalysisArgs intent = new RunAnalysisActivity.RunAnalysisArgs();
                intent.setRunId(this.runId);
                intent.setModal(true);
                intent.start(this.getThisContext());
                break;
            }
            case 6:
                if (this.hasTrimRun) {
                    TrimRunActivity.TrimRunIntent intent = new TrimRunActivity.TrimRunIntent();
                    intent.setRunId(this.runId);
                    intent.setModal(true);
                    intent.start(this.getThisContext());
                    // needsTrim makes the next refreshTitleAndRows reload the run after the trim
                    // screen closes.
                    this.needsTrim = true;
                    break;
                }
                openUpgrade(Feature.TrimRun, this.getThisContext());
                break;
            case 7:
                // Duplicating is gated by the share flag; the dialog text differs between own and
                // other runs, and only OK duplicates.
                if (this.hasShare) {
                    FadingAlertDialog dialog = new FadingAlertDialog(this.getThisContext());
                    dialog.setTitle(AppUtils.localize(this.ownRun ? "DuplicateAlertTitle" : "DuplicateCompeteAlertTitle"));
                    dialog.setMessage(AppUtils.localize(this.ownRun ? "DuplicateAlertMessage" : "DuplicateCompeteAlertMessage"));
                    dialog.setNegativeButton(AppUtils.localize("Cancel"));
                    dialog.setPositiveButton(AppUtils.localize("OK"));
                    dialog.setListener(new FadingAlertDialog.DialogListener() {
                        @Override
                        void onPositive() {
                            RunDuplicator.duplicate(RunInfoActivity.this.runId, RunInfoActivity.this.getThisContext());
                        }
                    });
                    dialog.show();
                    break;
                }
                openUpgrade(Feature.Competitors, this.getThisContext());
                break;
            case 8:
                if (this.hasWorkoutExplorer) {
                    if (!AppUtils.isBusy()) {
                        // Uploads the run's KML and subscribes the listener for upload success;
                        // onUploadSucceeded then opens the KML and unsubscribes.
                        RunKmlWriter writer = new RunKmlWriter(this.runId, ActivityContext.OnDone, true, AppUtils.urlMode, false);
                        if (writer.getOutputFile() != null) {
                            UploadFile.sendDataFile(writer.getFileName(), writer.getFileBytes());
                            UploadFile.sendPendingUploads();
                            UploadFile.resumeAll();
                            EventHub.subscribe("UploadSucceededNotification", this.mapListener);
                        }
                    }
                    break;
                }
                openUpgrade(Feature.WorkoutExplorer, this.getThisContext());
                break;
            case 9: {
                PopupMenuWrapper menu = new PopupMenuWrapper(this.getThisContext(), cell);
                // Each maintenance item appears only when its RunDataMaintenance check applies, so
                // the menu may hold only Cancel.
                if (RunDataMaintenance.needsRestore(this.runId)) {
                    menu.addItem(CompactAction.Compact.getValue(), AppUtils.localize("SupportOptimize"));
                }
                if (RunDataMaintenance.hasCompactData(this.runId)) {
                    menu.addItem(CompactAction.RemoveCompactData.getValue(), AppUtils.localize("SupportRemoveOptimization"));
                }
                if (RunDataMaintenance.hasRecordsOnly(this.runId)) {
                    menu.addItem(CompactAction.RestoreRecords.getValue(), AppUtils.localize("SupportRestoreRecords"));
                }
                menu.addEntry(CompactAction.None.getValue(), AppUtils.localize("Cancel"));
                menu.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(PopupMenuWrapper source, int value) {
                        CompactAction action = CompactAction.fromValue(value);
                        if (action != CompactAction.None) {
                            switch (action) {
                                case Compact:
                                    new RunDataMaintenance(RunInfoActivity.this.runId).compactRun();
                                    break;
                                case RemoveCompactData:
                                    new RunDataMaintenance(RunInfoActivity.this.runId).removeCompactData();
                                    break;
                                case RestoreRecords:
                                    new RunDataMaintenance(RunInfoActivity.this.runId).restoreRecords();
                                    break;
                                default:
                                    break;
                            }
                            // After any action the databases are closed, both tables are rebuilt
                            // and the grid is reloaded, because maintenance can change which rows
                            // apply.
                            RunCompactTask.closeDatabases();
                            RunInfoActivity.this.rebuildRows();
                            TableView.reloadData(RunInfoActivity.this.getGridView());
                        }
                    }
                });
                menu.show();
                break;
            }
            case 12: {
                // Without the weather feature and with no snapshot, the upgrade screen opens
                // instead of the dialog.
                if (!this.hasWeather && this.weather == null) {
                    openUpgrade(Feature.Weather, this.getThisContext());
                    break;
                }
                WeatherDialog dialog = new WeatherDialog(this.getThisContext());
                dialog.setWeather(this.weather);
                dialog.setListener(new WeatherDialog.Listener() {
                    @Override
                    void onWeatherChanged(WeatherSnapshot weather) {
                        // The edited snapshot replaces the field; a saved run is written right
                        // away, and a new run keeps it for createRun.
                        RunInfoActivity.this.weather = weather;
                        if (!RunInfoActivity.this.isNewRun) {
                            RunInfoActivity activity = RunInfoActivity.this;
                            activity.saveWeather(activity.runId);
                        }
                    }

                    @Override
                    void onDismissed(WeatherSnapshot weather) {
                        // Closing the dialog reloads only the weather row.
                        TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                    }
                });
                dialog.show();
                break;
            }
            case 15:
                this.confirmDelete();
                break;
            case 20:
            case 21: {
                DateTimePickerDialog dialog = new DateTimePickerDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize(this.ownRun ? "StatsItemDate" : "EditRunStartTime"));
                dialog.setTimeZone(this.timeZone);
                dialog.setListener(new DateTimePickerDialog.DialogCallback() {
                    @Override
                    void onShow(DateTimePickerDialog picker) {
                        picker.setDate(RunInfoActivity.this.startDate);
                    }

                    @Override
                    void onConfirmed(DateTimePickerDialog picker, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.startDate = picker.getDate();
                            // Bit 1 marks the start date as user-set.
                            RunInfoActivity.this.setFlagsOrClear(1);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 22: {
                SelectRouteActivity.SelectRouteArgs intent = new SelectRouteActivity.SelectRouteArgs();
                // A new run passes its chosen route; a saved run passes its stored route and run
                // id. The result comes back in onActivityResult with request code 22.
                if (this.isNewRun) {
                    intent.setSelectedRouteId(this.routeId);
                } else {
                    intent.setSelectedRouteId(ActivityStore.getRouteId(this.runId));
                    intent.setRouteForRunId(this.runId);
                }
                intent.setModal(true);
                intent.startForResult(this, 22);
                break;
            }
            case 24: {
                ActivitiesActivity.ActivitiesIntent intent = new ActivitiesActivity.ActivitiesIntent();
                intent.setDelegate(true);
                // The picker starts at the current activity and returns through onActivityResult
                // with request code 24.
                intent.setRetrieveActivityID(this.activityId);
                intent.setModal(true);
                intent.startForResult(this, 24);
                break;
            }
            case 25: {
                TimeDurationPickerDialog dialog = new TimeDurationPickerDialog(this.getThisContext());
                dialog.setTitle(UserActivity.getById(this.activityId).getTerms().localize("%sTime"));
                dialog.setListener(new TimeDurationPickerDialog.Listener() {
                    @Override
                    void onCancel(TimeDurationPickerDialog source) {
                        // The dialog's cancel callback puts the current runTime back into the
                        // picker.
                        source.setSeconds(RunInfoActivity.this.runTime);
                    }

                    @Override
                    void onConfirm(TimeDurationPickerDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.runTime = source.getSeconds();
                            // Calories are re-estimated with the new time before bit 2 is set and
                            // the run is saved.
                            RunInfoActivity.this.recalcCalories();
                            RunInfoActivity.this.setFlagsOrClear(2);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 26: {
                TimeDurationPickerDialog dialog = new TimeDurationPickerDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunStoppedTime"));
                dialog.setListener(new TimeDurationPickerDialog.Listener() {
                    @Override
                    void onCancel(TimeDurationPickerDialog source) {
                        source.setSeconds(RunInfoActivity.this.stoppedTime);
                    }

                    @Override
                    void onConfirm(TimeDurationPickerDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.stoppedTime = source.getSeconds();
                            // Bit 4 marks stopped time; calories do not depend on it, so no
                            // re-estimate.
                            RunInfoActivity.this.setFlagsOrClear(4);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 27: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunDistance"));
                // Three integer and two fraction digits in display units. For example, if
                // distanceInUnits(units, 1.0) were 0.001, entering 5.25 would store 5250.
                dialog.setIntegerDigits(3);
                dialog.setFractionDigits(2);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setValue(AppUtils.distanceInUnits(UserActivity.getById(RunInfoActivity.this.activityId).getUnits(), RunInfoActivity.this.distance));
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            DistanceUnit units = UserActivity.getById(RunInfoActivity.this.activityId).getUnits();
                            RunInfoActivity.this.distance = source.getValue() / AppUtils.distanceInUnits(units, 1.0);
                            RunInfoActivity.this.recalcCalories();
                            // A distance change refreshes both the calorie estimate and the stored
                            // step length before bit 8 is set.
                            RunInfoActivity.this.updateStepLength();
                            RunInfoActivity.this.setFlagsOrClear(8);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 29: {
                // Speed activities edit fastest speed as a number; pace activities edit fastest
                // pace as a duration. Both set bit 64.
                if (UserActivity.getById(this.activityId).usesSpeed()) {
                    NumberDialog dialog = new NumberDialog(this.getThisContext());
                    dialog.setTitle(AppUtils.localize("EditRunFastestSpeed"));
                    dialog.setIntegerDigits(3);
                    dialog.setFractionDigits(2);
                    dialog.setListener(new NumberDialog.Listener() {
                        @Override
                        void onPrepare(NumberDialog source) {
                            source.setValue(AppUtils.speedInUnits(UserActivity.getById(RunInfoActivity.this.activityId).getUnits(),
                                    RunInfoActivity.this.fastestSpeed));
                        }

                        @Override
                        void onFinish(NumberDialog source, boolean accepted) {
                            if (accepted) {
                                DistanceUnit units = UserActivity.getById(RunInfoActivity.this.activityId).getUnits();
                                double value = source.getValue();
                                // Entered speed is divided by the display factor, and zero is
                                // stored as zero rather than converted; the pace is then derived
                                // from that speed.
                                RunInfoActivity.this.fastestSpeed = value != 0.0 ? 1.0 / AppUtils.speedInUnits(units, 1.0) * value : 0.0;
                                RunInfoActivity activity = RunInfoActivity.this;
                                activity.fastestPace = AppUtils.paceFromSpeed(activity.fastestSpeed);
                                RunInfoActivity.this.setFlagsOrClear(64);
                                if (!RunInfoActivity.this.isNewRun) {
                                    RunInfoActivity.this.saveRun();
                                }
                                TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                            }
                        }
                    });
                    dialog.show();
                    break;
                }
                TimeDurationPickerDialog dialog = new TimeDurationPickerDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunFastestPace"));
                dialog.setListener(new TimeDurationPickerDialog.Listener() {
                    @Override
                    void onCancel(TimeDurationPickerDialog source) {
                        source.setSeconds(AppUtils.paceInUnits(UserActivity.getById(RunInfoActivity.this.activityId).getUnits(), RunInfoActivity.this.fastestPace));
                    }

                    @Override
                    void onConfirm(TimeDurationPickerDialog source, boolean accepted) {
                        if (accepted) {
                            DistanceUnit units = UserActivity.getById(RunInfoActivity.this.activityId).getUnits();
                            double value = source.getSeconds();
                            // Entered pace seconds are divided by the pace factor, zero stays
                            // zero, and the matching speed is derived from the pace.
                            RunInfoActivity.this.fastestPace = value != 0.0 ? 1.0 / AppUtils.paceInUnits(units, 1.0) * value : 0.0;
                            RunInfoActivity activity = RunInfoActivity.this;
                            activity.fastestSpeed = AppUtils.speedFromPace(activity.fastestPace);
                            RunInfoActivity.this.setFlagsOrClear(64);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 30: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunAscent"));
                // Ascent is edited as whole display units with up to five digits; the dialog value
                // is divided by elevationInUnits(units, 1.0) to get the stored value.
                dialog.setIntegerDigits(5);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setValue(AppUtils.elevationInUnits(UserActivity.getById(RunInfoActivity.this.activityId).getUnits(), RunInfoActivity.this.ascent));
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            DistanceUnit units = UserActivity.getById(RunInfoActivity.this.activityId).getUnits();
                            RunInfoActivity.this.ascent = source.getValue() / AppUtils.elevationInUnits(units, 1.0);
                            RunInfoActivity.this.recalcCalories();
                            // Bit 16 marks ascent after the calorie re-estimate; descent below
                            // uses bit 256.
                            RunInfoActivity.this.setFlagsOrClear(16);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 31: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunDescent"));
                dialog.setIntegerDigits(5);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setValue(AppUtils.elevationInUnits(UserActivity.getById(RunInfoActivity.this.activityId).getUnits(), RunInfoActivity.this.descent));
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            DistanceUnit units = UserActivity.getById(RunInfoActivity.this.activityId).getUnits();
                            RunInfoActivity.this.descent = source.getValue() / AppUtils.elevationInUnits(units, 1.0);
                            RunInfoActivity.this.recalcCalories();
                            RunInfoActivity.this.setFlagsOrClear(256);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 32: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize(AppUtils.useCalories ? "EditRunCalories" : "EditRunEnergyBurn"));
                dialog.setIntegerDigits(5);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        // In energy mode the dialog shows calories times 4.1868, rounded: 500
                        // shows as 2093.
                        source.setValue(Math.round(AppUtils.useCalories ? RunInfoActivity.this.calories : RunInfoActivity.this.calories * 4.1868));
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            double value = source.getValue();
                            if (!AppUtils.useCalories) {
                                // Entered energy is divided back by 4.1868 before storing.
                                value /= 4.1868;
                            }
                            // Zero asks whether to recalculate. Yes stores the stored or estimated
                            // value, No stores zero, and both clear bit 32 so later edits may
                            // re-estimate again. Any nonzero value sets bit 32 and locks the value
                            // against re-estimation.
                            if (value == 0.0) {
                                // zero entered: ask whether to recalculate automatically
                                FadingAlertDialog confirm = new FadingAlertDialog(RunInfoActivity.this.getThisContext());
                                confirm.setTitle(AppUtils.localize(AppUtils.useCalories ? "SettingsCalcCaloriesAIAlertTitle"
                                        : "SettingsCalcEnergyBurnAIAlertTitle"));
                                confirm.setMessage(AppUtils.localize(AppUtils.useCalories ? "SettingsCalcCaloriesMessage"
                                        : "SettingsCalcEnergyBurnMessage"));
                                confirm.setPositiveButton(AppUtils.localize("Yes"));
                                confirm.setNegativeButton(AppUtils.localize("No"));
                                confirm.setListener(new FadingAlertDialog.DialogListener() {
                                    @Override
                                    void onNegative() {
                                        RunInfoActivity.this.calories = 0.0;
                                        RunInfoActivity.this.clearEditFlag(32);
                                        TableView.reloadData(RunInfoActivity.this.getGridView());
                                    }

                                    @Override
                                    void onPositive() {
                                        // The stored value is looked up using the global
                                        // caloriesUseElevation setting, and the same setting is
                                        // saved with the result.
                                        Double stored = ActivityStore.findCalories(RunInfoActivity.this.runId, !AppUtils.caloriesUseElevation);
                                        double estimate;
                                        if (stored == null) {
                                            double time = RunInfoActivity.this.runTime;
                                            estimate = 0.0;
                                            if (time > 0.0 && RunInfoActivity.this.distance > 0.0) {
                                                double speed = AppUtils.speedOf(RunInfoActivity.this.distance, RunInfoActivity.this.runTime);
                                                if (RunInfoActivity.this.ascent > 0.0) {
                                                    // estimate holds the climb rate until it is
                                                    // overwritten with the final calories; with no
                                                    // ascent the climb rate stays 0.0.
                                                    estimate = AppUtils.speedOf(RunInfoActivity.this.ascent, RunInfoActivity.this.runTime);
                                                }
                                                double rate = EnergyCalculator.caloriesFromDistance(speed, AppUtils.weight,
                                                        UserActivity.getById(RunInfoActivity.this.activityId).getType(), estimate);
                                                estimate = RunInfoActivity.this.runTime * rate;
                                            }
                                        } else {
                                            estimate = stored;
                                        }
                                        RunInfoActivity.this.calories = estimate;
                                        ItemSet fields = ItemSet.ofAll(FieldKey.Calories, FieldKey.CaloriesUseElevation, FieldKey.BitsEnd);
                                        ActivityStore record = new ActivityStore();
                                        record.setCalories(estimate);
                                        record.setCaloriesUseElevation(AppUtils.caloriesUseElevation);
                                        record.saveFields(RunInfoActivity.this.runId, fields);
                                        RunInfoActivity.this.clearEditFlag(32);
                                        TableView.reloadData(RunInfoActivity.this.getGridView());
                                    }
                                });
                                confirm.show();
                            } else {
                                RunInfoActivity.this.calories = value;
                                RunInfoActivity.this.setFlagsOrClear(32);
                                if (!RunInfoActivity.this.isNewRun) {
                                    RunInfoActivity.this.saveRun();
                                }
                                TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                            }
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 33: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunSteps"));
                dialog.setIntegerDigits(5);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.steps);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            // A new step count refreshes the stored step length before bit 32768
                            // is set.
                            RunInfoActivity.this.steps = source.getIntValue();
                            RunInfoActivity.this.updateStepLength();
                            RunInfoActivity.this.setFlagsOrClear(32768);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 34: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunMaxStepCadence"));
                dialog.setIntegerDigits(3);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.maxStepCadence);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.maxStepCadence = source.getIntValue();
                            // Bit 131072 marks maximum step cadence as user-set.
                            RunInfoActivity.this.setFlagsOrClear(131072);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 37: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunMaxHeartRate"));
                dialog.setIntegerDigits(3);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.maxHeartRate);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.maxHeartRate = source.getIntValue();
                            // Heart-rate edits use bit 1024 for maximum and bit 512 for average.
                            RunInfoActivity.this.setFlagsOrClear(1024);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 38: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunAvgHeartRate"));
                dialog.setIntegerDigits(3);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.avgHeartRate);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.avgHeartRate = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(512);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 39: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunMaxCycleCadence"));
                dialog.setIntegerDigits(3);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.maxCycleCadence);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.maxCycleCadence = source.getIntValue();
                            // Cycle cadence edits use bit 16384 for maximum and bit 8192 for
                            // average.
                            RunInfoActivity.this.setFlagsOrClear(16384);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 40: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunAvgCycleCadence"));
                dialog.setIntegerDigits(3);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.avgCycleCadence);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.avgCycleCadence = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(8192);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 41: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunMaxPower"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.maxPower);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.maxPower = source.getIntValue();
                            // Power edits use bit 524288 for maximum, 262144 for average and
                            // 1048576 for adjusted power.
                            RunInfoActivity.this.setFlagsOrClear(524288);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 42: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunAvgPower"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.avgPower);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.avgPower = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(262144);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 43: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunAdjustedPower"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.adjustedPower);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.adjustedPower = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(1048576);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 44: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunAvgPowerBalance"));
                // Power balance allows only two integer digits, so entries run from 0 to 99.
                dialog.setIntegerDigits(2);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.avgPowerBalance);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.avgPowerBalance = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(536870912);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 45: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPowerOutput"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        // The dialog works in thousands: 245300 shows as 245.
                        source.setIntValue((int) Math.round(RunInfoActivity.this.powerOutput / 1000.0));
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            // The entered integer is multiplied by 1000, and bit 1073741824 marks
                            // power output as user-set.
                            RunInfoActivity.this.powerOutput = source.getIntValue() * 1000;
                            RunInfoActivity.this.setFlagsOrClear(1073741824);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 47: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPowerIntensity"));
                // Intensity is entered with one integer and three fraction digits, so values up to
                // 9.999 fit.
                dialog.setIntegerDigits(1);
                dialog.setFractionDigits(3);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setValue(RunInfoActivity.this.powerIntensity);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.powerIntensity = source.getValue();
                            RunInfoActivity.this.setFlagsOrClear(2097152);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 48: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPowerScore"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.powerScore);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.powerScore = source.getIntValue();
                            // Bit 4194304 marks the power score.
                            RunInfoActivity.this.setFlagsOrClear(4194304);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 49: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPeakPower20Sec"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.peakPower20Sec);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.peakPower20Sec = source.getIntValue();
                            // Peak power bits: 8388608 for 20 seconds, 16777216 for 1 minute,
                            // 33554432 for 5 minutes, 268435456 for 10 minutes, 67108864 for 20
                            // minutes and 134217728 for 1 hour.
                            RunInfoActivity.this.setFlagsOrClear(8388608);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 50: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPeakPower1Min"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.peakPower1Min);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.peakPower1Min = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(16777216);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 51: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPeakPower5Min"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.peakPower5Min);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.peakPower5Min = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(33554432);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 52: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPeakPower10Min"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.peakPower10Min);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.peakPower10Min = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(268435456);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 53: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPeakPower20Min"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.peakPower20Min);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.peakPower20Min = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(67108864);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 54: {
                NumberDialog dialog = new NumberDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("EditRunPeakPower1Hr"));
                dialog.setIntegerDigits(4);
                dialog.setFractionDigits(0);
                dialog.setListener(new NumberDialog.Listener() {
                    @Override
                    void onPrepare(NumberDialog source) {
                        source.setIntValue(RunInfoActivity.this.peakPower1Hr);
                    }

                    @Override
                    void onFinish(NumberDialog source, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.peakPower1Hr = source.getIntValue();
                            RunInfoActivity.this.setFlagsOrClear(134217728);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 55:
                if (this.hasCompetitors) {
                    // The competitor picker gets this run's id; the selection returns with request
                    // code 55.
                    CompetitorsActivity.CompetitorsIntent intent = new CompetitorsActivity.CompetitorsIntent();
                    intent.setRunId(this.runId);
                    intent.setModal(true);
                    intent.startForResult(this, 55);
                    break;
                }
                openUpgrade(Feature.Competitors, this.getThisContext());
                break;
            case 56:
                if (this.hasBikes) {
                    BikesListActivity.BikeListExtras intent = new BikesListActivity.BikeListExtras();
                    // Bike and shoes pickers start at the current id and return with request codes
                    // 56 and 57.
                    intent.setSelectedBikeId(this.bikeId);
                    intent.setModal(true);
                    intent.startForResult(this, 56);
                    break;
                }
                openUpgrade(Feature.Bikes, this.getThisContext());
                break;
            case 57:
                if (this.hasShoes) {
                    ShoesListActivity.ShoesListExtras intent = new ShoesListActivity.ShoesListExtras();
                    intent.setSelectedShoesId(this.shoesId);
                    intent.setModal(true);
                    intent.startForResult(this, 57);
                    break;
                }
                openUpgrade(Feature.Shoes, this.getThisContext());
                break;
            case 58: {
                TextInputDialog dialog = new TextInputDialog(this.getThisContext(), InputType.SignedInteger);
                dialog.setTitle(AppUtils.localize("WeatherTemperature"));
                dialog.setListener(new TextInputDialog.TextInputCallback() {
                    @Override
                    boolean isAcceptable(String text) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        // The dialog starts with the set temperature in the active scale, or
                        // empty.
                        if (RunInfoActivity.this.weather != null && AppUtils.isTemperatureSet(RunInfoActivity.this.weather.getTempC())) {
                            return AppUtils.format("%d", AppUtils.useCelsius ? RunInfoActivity.this.weather.getTempC() : RunInfoActivity.this.weather.getTempF());
                        }
                        return null;
                    }

                    @Override
                    void onResult(String text, boolean accepted) {
                        if (accepted) {
                            // A missing snapshot is created so a temperature can be stored.
                            if (RunInfoActivity.this.weather == null) {
                                RunInfoActivity.this.weather = new WeatherSnapshot();
                            }
                            if (!text.isEmpty()) {
                                if (AppUtils.useCelsius) {
                                    // The typed scale is stored and the other one is converted
                                    // with an int cast that truncates, so a converted 69.8 becomes
                                    // 69. Text that does not parse leaves both values unchanged.
                                    Integer celsius = AppUtils.parseInteger(text);
                                    if (celsius != null) {
                                        RunInfoActivity.this.weather.setTempC(celsius);
                                        RunInfoActivity.this.weather.setTempF((int) AppUtils.celsiusToFahrenheit(celsius.intValue()));
                                    }
                                } else {
                                    Integer fahrenheit = AppUtils.parseInteger(text);
                                    if (fahrenheit != null) {
                                        RunInfoActivity.this.weather.setTempF(fahrenheit);
                                        RunInfoActivity.this.weather.setTempC((int) AppUtils.fahrenheitToCelsius(fahrenheit.intValue()));
                                    }
                                }
                            } else {
                                // Empty text writes -200 to both scales.
                                RunInfoActivity.this.weather.setTempF(-200);
                                RunInfoActivity.this.weather.setTempC(-200);
                            }
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity activity = RunInfoActivity.this;
                                activity.saveWeather(activity.runId);
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 59:
                if (this.hasStopDetection) {
                    ChoiceDialog dialog = new ChoiceDialog(this.getThisContext());
                    dialog.setTitle(AppUtils.localize("SettingsStopDetection"));
                    dialog.addItem(1, AppUtils.localize("On"));
                    dialog.addItem(0, AppUtils.localize("Off"));
                    dialog.setSelected(ActivityStore.isStopDetection(RunInfoActivity.this.runId) ? 1 : 0);
                    dialog.setListener(new ChoiceDialog.ItemListener() {
                        @Override
                        void onSelected(int choice) {
                            boolean enabled = true;
                            if (choice != 1) {
                                enabled = false;
                            }
                            // For a saved run, turning detection off is always applied, while
                            // turning it on needs an elevation profile. New runs, or enabling
                            // without a profile, show the no-data alert instead.
                            if (!RunInfoActivity.this.isNewRun && (!enabled || ElevationProfile.forRun(RunInfoActivity.this.runId) != null)) {
                                ActivityStore.setStopDetection(enabled, RunInfoActivity.this.runId);
                                // Times are recalculated under the new setting and written
                                // directly. Bits 2 and 4 (together 6) are then cleared because the
                                // times no longer come from the user.
                                ActivityStore.RunTimes times = ActivityStore.recalcTimes(RunInfoActivity.this.runId);
                                if (times != null) {
                                    RunInfoActivity.this.runTime = times.getRunTime();
                                    RunInfoActivity.this.stoppedTime = times.getStoppedTime();
                                    SQLStatement statement = new SQLStatement("UPDATE run SET runTime=?, stoppedTime=? WHERE runID=?");
                                    statement.bindDouble(RunInfoActivity.this.runTime);
                                    statement.bindDouble(RunInfoActivity.this.stoppedTime);
                                    statement.bindInt(RunInfoActivity.this.runId);
                                    statement.step();
                                    statement.close();
                                    RunInfoActivity.this.clearEditFlag(6);
                                }
                                if (!RunInfoActivity.this.isNewRun) {
                                    RunInfoActivity.this.saveRun();
                                }
                            } else {
                                FadingAlertDialog alert = new FadingAlertDialog(RunInfoActivity.this.getThisContext());
                                alert.setTitle(AppUtils.localize("NoStopDetectionDataTitle"));
                                alert.setMessage(AppUtils.localize("NoStopDetectionDataMessage"));
                                alert.setPositiveButton(AppUtils.localize("OK"));
                                alert.show();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    });
                    dialog.show();
                    break;
                }
                openUpgrade(Feature.StopDetection, this.getThisContext());
                break;
            case 60: {
                ChoiceDialog dialog = new ChoiceDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("SettingsUseIndoors"));
                dialog.addItem(1, AppUtils.localize("Yes"));
                dialog.addItem(0, AppUtils.localize("No"));
                dialog.setSelected(RunInfoActivity.this.useIndoors ? 1 : 0);
                dialog.setListener(new ChoiceDialog.ItemListener() {
                    @Override
                    void onSelected(int choice) {
                        // The indoors choice updates the field, and a saved run is written back
                        // through saveRun.
                        RunInfoActivity.this.useIndoors = choice == 1;
                        if (!RunInfoActivity.this.isNewRun) {
                            RunInfoActivity.this.saveRun();
                        }
                        TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                    }
                });
                dialog.show();
                break;
            }
            case 61: {
                ChoiceDialog dialog = new ChoiceDialog(this.getThisContext());
                dialog.setTitle(AppUtils.localize("SettingsUseSteps"));
                dialog.addItem(1, AppUtils.localize("On"));
                dialog.addItem(0, AppUtils.localize("Off"));
                dialog.setSelected(ActivityStore.isUseSteps(RunInfoActivity.this.runId) ? 1 : 0);
                dialog.setListener(new ChoiceDialog.ItemListener() {
                    @Override
                    void onSelected(int choice) {
                        boolean enabled = true;
                        if (choice != 1) {
                            enabled = false;
                        }
                        // Step use is stored only for a saved run; turning it on also needs step
                        // data. New runs always get the alert.
                        if (!RunInfoActivity.this.isNewRun && (!enabled || RunStepData.hasStepData(RunInfoActivity.this.runId))) {
                            ActivityStore.setUseSteps(enabled, RunInfoActivity.this.runId);
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        } else {
                            FadingAlertDialog alert = new FadingAlertDialog(RunInfoActivity.this.getThisContext());
                            alert.setTitle(AppUtils.localize("NoStepDataTitle"));
                            alert.setMessage(AppUtils.localize("NoStepDataMessage"));
                            alert.setPositiveButton(AppUtils.localize("OK"));
                            alert.show();
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 63: {
                InputDialog dialog = new InputDialog(this.getThisContext(), InputType.LongMessage);
                dialog.setTitle(AppUtils.localize("EditRunNotes"));
                dialog.setCallback(new InputDialog.InputCallback() {
                    @Override
                    boolean isAcceptable(String text) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        return RunInfoActivity.this.notes;
                    }

                    @Override
                    void onSave(String text, boolean accepted) {
                        if (accepted) {
                            RunInfoActivity.this.notes = text;
                            // Bit 128 marks notes as user-entered.
                            RunInfoActivity.this.setFlagsOrClear(128);
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            case 64: {
                TextInputDialog dialog = new TextInputDialog(this.getThisContext(), InputType.Title);
                dialog.setTitle(AppUtils.localize("RoutesRouteName"));
                dialog.setListener(new TextInputDialog.TextInputCallback() {
                    @Override
                    boolean isAcceptable(String text) {
                        return true;
                    }

                    @Override
                    String getInitialText() {
                        return RunInfoActivity.this.routeName;
                    }

                    @Override
                    void onResult(String text, boolean accepted) {
                        if (accepted) {
                            // The name goes into routeName, which saveRun writes to the pathname
                            // column. No edit flag is set for it.
                            RunInfoActivity.this.routeName = text;
                            if (!RunInfoActivity.this.isNewRun) {
                                RunInfoActivity.this.saveRun();
                            }
                            TableView.reloadRow(RunInfoActivity.this.getGridView(), section, row);
                        }
                    }
                });
                dialog.show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    int getRowCount() {
        // Returns the larger maxOrder of the two tables, so the count covers the summary's source
        // table even while viewing.
        return Math.max(this.rows.maxOrder(), this.defaultRows.maxOrder());
    }

    @Override
    int getRowsInSection(int section) {
        // Row count of one section of the displayed table.
        return this.rows.countMatching(section);
    }

    @Override
    int getSectionCount() {
        // Sections in the displayed table, one per marker added while building it.
        return this.rows.size();
    }

    /**
     * Intent wrapper for this screen. Keys pass through prefixKey except the time zone key, which
     * get and set both use unprefixed. Defaults decide the mode: run index -1 means a new run,
     * route -2 means none requested, and activity 0 means none passed.
     */
    static final class RunInfoIntent extends MeterActivity.ActivityIntent {
        RunInfoIntent() {
            super(RunInfoActivity.class);
        }

        int getActivityId() {
            return getIntent().getIntExtra(prefixKey("activityID"), 0);
        }

        Timestamp getStartDate() {
            // The start date travels as an epoch double; 0.0 means absent and becomes null, which
            // onContentReady turns into now.
            double value = getIntent().getDoubleExtra(prefixKey("date"), 0.0);
            return value != 0.0 ? Timestamp.fromEpoch(value) : null;
        }

        int getRouteId() {
            return getIntent().getIntExtra(prefixKey("routeID"), -2);
        }

        ArrayList getRunIds() {
            return getIntent().getIntegerArrayListExtra(prefixKey("runIDArray"));
        }

        int getRunIndex() {
            return getIntent().getIntExtra(prefixKey("runIndex"), -1);
        }

        TimeZone getTimeZone() {
            String id = getIntent().getStringExtra("timeZone");
            // A missing or empty id gives null, which onContentReady turns into the default time
            // zone.
            return id != null && !id.isEmpty() ? TimeZone.getTimeZone(id) : null;
        }

        void setActivityId(int id) {
            getIntent().putExtra(prefixKey("activityID"), id);
        }

        void setStartDate(Timestamp date) {
            // The date is dereferenced, so callers must pass a non-null value.
            double value = date.toEpoch();
            getIntent().putExtra(prefixKey("date"), value);
        }

        void setRunIds(ArrayList ids) {
            getIntent().putIntegerArrayListExtra(prefixKey("runIDArray"), ids);
        }

        void setRunIndex(int index) {
            getIntent().putExtra(prefixKey("runIndex"), index);
        }

        /**
         * Opens the saved run in edit mode rather than showing its actions.
         */
        @Override
        void setEditing(boolean editing) {
            getIntent().putExtra(prefixKey("editing"), editing);
        }

        boolean isEditing() {
            return getIntent().getBooleanExtra(prefixKey("editing"), false);
        }

        void setTimeZone(TimeZone zone) {
            String id = zone != null ? zone.getID() : null;
            getIntent().putExtra("timeZone", id);
        }

        RunInfoIntent(Intent intent) {
            super(intent);
        }
    }

    /**
     * Frame holding the map preview as its only child at index 0; getMap and clear rely on that
     * layout.
     */
    private class MapCell extends SafeFrameLayout {
        private final MapViewBase.MapListener listener = new MapViewBase.MapListener() {
            @Override
            void onMapClicked(MapViewBase map) {
                // A tap on the map acts like tapping the map row, which leads to the dialog for
                // reopening the run in the Map tab.
                RowPosition position = RunInfoActivity.this.rows.getKeyAt(13);
                if (position != null) {
                    int section = position.getSection();
                    int row = position.getRow();
                    TableViewCell cell = TableView.findCellIn(RunInfoActivity.this.getGridView(), section, row);
                    if (cell != null) {
                        RunInfoActivity.this.onCellSelected(section, row, cell);
                    }
                }
            }

            @Override
            void onMapReady(MapViewBase map) {
                // Gestures are turned off again when the map is ready, then refreshMap draws the
                // tracks into the visible cell.
                map.setZoomEnabled(false);
                map.setScrollEnabled(false);
                map.setRotateEnabled(false);
                RunInfoActivity.this.refreshMap();
            }
        };

        MapCell(Context context) {
            super(context);
        }

        void ensureMap() {
            // The map is created once; later calls return while a child exists, and clear must run
            // first to rebuild it.
            if (getChildCount() == 0) {
                MapViewBase map = MapViewBase.create(RunInfoActivity.this.getThisContext());
                map.setZoomEnabled(false); map.setScrollEnabled(false); map.setRotateEnabled(false);
                RunInfoActivity.this.configureMapView(map);
                map.setListener(listener);
                // Full width, and the fixed mapHeight computed from 300 dp.
                addView(map, new FrameLayout.LayoutParams(-1, RunInfoActivity.mapHeight));
            }
        }

        MapViewBase getMap() {
            // Returns null while the frame is empty; the first child is cast to MapViewBase
            // without a check.
            return getChildCount() > 0 ? (MapViewBase) getChildAt(0) : null;
        }

        void clear() {
            removeAllViews();
        }
    }

    /**
     * Frame holding one SegmentedList of graphs, created by ensureGraphs and filled when the list
     * attaches.
     */
    private class GraphCell extends SafeFrameLayout {
        private final SegmentedList.ChildListener listener = new SegmentedList.ChildListener() {
            private final MetricGraphView.Listener layoutListener = new MetricGraphView.Listener() {
                @Override
                void onLaidOut(MetricGraphView graph) {
                    // Any graph finishing layout refreshes the data of all graphs in the visible
                    // cell.
                    RunInfoActivity.this.refreshGraphs();
                }
            };

            @Override
            void onAttached(SegmentedList list) {
                // Creates one graph view per entry of graphItems, resolved to speed or pace for
                // the activity, each sharing the layout listener.
                UserActivity activity = UserActivity.getById(RunInfoActivity.this.activityId);
                int size = RunInfoActivity.this.graphItems.size();
                for (int i = 0; i < size; i++) {
                    MetricGraphView graph = MetricGraphView.createView(MetricGraphView.resolveSpeedOrPace((GraphType) RunInfoActivity.this.graphItems.get(i), activity.usesSpeed()),
                            RunInfoActivity.this.getThisContext());
                    graph.setListener(layoutListener);
                    list.setChild(graph, i);
                    list.setTextForAll(AppUtils.format("RunInfoActivity %d", RunInfoActivity.this.runId));
                }
            }
        };

        GraphCell(Context context) {
            super(context);
        }

        SegmentedList getGraphs() {
            return getChildCount() > 0 ? (SegmentedList) getChildAt(0) : null;
        }

        void ensureGraphs() {
            if (getChildCount() == 0) {
                // The list count comes from graphItems at creation time; a later change to
                // graphItems does not resize an existing list.
                SegmentedList list = new SegmentedList(RunInfoActivity.this.getThisContext());
                list.setCount(RunInfoActivity.this.graphItems.size());
                list.setListener(listener);
                // The total height is one graphHeight per graph type, so three types give three
                // strips.
                int height = RunInfoActivity.graphHeight * RunInfoActivity.this.graphItems.size();
                addView(list, new FrameLayout.LayoutParams(-1, height));
            }
        }
    }
}
