/*
 * Holds one stopwatch screen page, made of a layout type or a custom name plus an ordered list of
 * panes, and moves it to and from JSON. writeTo stores the layout id, the name and the pane list.
 * readFrom rebuilds them, choosing a pane class from each entry's kStopwatchPaneID, and the copy
 * constructor chains the two to duplicate a page. A custom name is kept only while the type is
 * None: setPageType clears the name, and setPageName either resolves the name to a built-in layout
 * or keeps it with type None. The initialized flag lets initialize run each pane's startOnce a
 * single time after loading, while start, stop, refresh and reset forward to every pane.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Panes sit in a raw list and are cast to SettingsPane on each access, so every element must be a
 * SettingsPane subtype.
 */
final class StopwatchPage implements Pane {

    /**
     * Page index set by setPosition. It is -1 until then, and a copy gets -1 again because writeTo
     * does not store it.
     */
    private int position = -1;
    private RunLayout pageType;
    private String pageName;
    /**
     * Ordered panes. getPanes hands out this same list, so changes made through it change the
     * page.
     */
    private ArrayList panes;
    /**
     * Set once panes have been started by initialize, start or stop. readFrom clears it so newly
     * loaded panes get startOnce again.
     */
    private boolean initialized;

    StopwatchPage() {
        // setPageType also nulls pageName, so a new page has type None and no custom name.
        setPageType(RunLayout.None);
        pageName = null;
        panes = new ArrayList();
        initialized = false;
    }

    /**
     * Maps each built-in layout to the localized title for its key. Intervals uses the
     * LapsIntervals key and Music shares the plain Music key. Any layout without a case, such as
     * Limit, gives null, which can never equal the non-null name that setPageName compares
     * against.
     */
    static String nameOf(RunLayout type) {
        switch (type) {
            case None:
                return AppUtils.getLocalizedString("StopwatchPageNameNone");
            case Blank:
                return AppUtils.getLocalizedString("StopwatchPageNameBlank");
            case Test:
                return AppUtils.getLocalizedString("StopwatchPageNameTest");
            case MainStats:
                return AppUtils.getLocalizedString("StopwatchPageNameMainStats");
            case MainStatsAndMap:
                return AppUtils.getLocalizedString("StopwatchPageNameMainStatsAndMap");
            case ElevationStatsAndGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameElevationStatsAndGraph");
            case SpeedPaceStatsAndGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameSpeedPaceStatsAndGraph");
            case HeartRateStatsAndGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameHeartRateStatsAndGraph");
            case CycleCadenceStatsAndGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameCycleCadenceStatsAndGraph");
            case StepCadenceStatsAndGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameStepCadenceStatsAndGraph");
            case PowerStatsAndGraph:
                return AppUtils.getLocalizedString("StopwatchPageNamePowerStatsAndGraph");
            case PowerStats:
                return AppUtils.getLocalizedString("StopwatchPageNamePowerStats");
            case Map:
                return AppUtils.getLocalizedString("StopwatchPageNameMap");
            case SpeedPaceGraphAndElevationGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameSpeedPaceGraphAndElevationGraph");
            case SpeedPaceGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameSpeedPaceGraph");
            case HeartRateGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameHeartRateGraph");
            case CycleCadenceGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameCycleCadenceGraph");
            case StepCadenceGraph:
                return AppUtils.getLocalizedString("StopwatchPageNameStepCadenceGraph");
            case PowerGraph:
                return AppUtils.getLocalizedString("StopwatchPageNamePowerGraph");
            case Splits:
                return AppUtils.getLocalizedString("StopwatchPageNameSplits");
            case Intervals:
                return AppUtils.getLocalizedString("StopwatchPageNameLapsIntervals");
            case HeartRateZones:
                return AppUtils.getLocalizedString("StopwatchPageNameHeartRateZones");
            case Odometers:
                return AppUtils.getLocalizedString("StopwatchPageNameOdometers");
            case Workout:
                return AppUtils.getLocalizedString("StopwatchPageNameWorkout");
            case Progress:
                return AppUtils.getLocalizedString("StopwatchPageNameProgress");
            case Music:
                return AppUtils.getLocalizedString("Music");
            case LargeAndSmallStats:
                return AppUtils.getLocalizedString("StopwatchPageNameLargeAndSmallStats");
            case WeatherAndRoute:
                return AppUtils.getLocalizedString("StopwatchPageNameWeatherAndRoute");
            case MainOverview:
                return AppUtils.getLocalizedString("StopwatchPageNameMainOverview");
            default:
                return null;
        }
    }

    /**
     * Writes the layout id, then the name with null stored as an empty string, then the panes.
     * readFrom turns the empty string back into null, so a null name survives the round trip.
     */
    @Override
    public void writeTo(JsonWriter writer) {
        writer.encodeInt(getPageType().getId(), "kPageNameID");
        String pageName = getPageName();
        if (pageName == null) {
            pageName = "";
        }
        writer.encodeString(pageName, "kPageNameStr");
        writer.encodeArrayList(panes, "kPaneArray");
    }

    /**
     * Stops every pane through refresh first, then detaches each pane's view by setting it to
     * null.
     */
    void reset() {
        refresh();
        Iterator it = getPanes().iterator();
        while (it.hasNext()) {
            SettingsPane pane = (SettingsPane) it.next();
            pane.setView(null);
        }
    }

    /**
     * Returns true at the first pane whose isExpandable is true, and false for an empty list.
     * removeHiddenPanes uses the same test.
     */
    boolean hasHiddenPane() {
        Iterator it = panes.iterator();
        while (it.hasNext()) {
            if (((SettingsPane) it.next()).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan using isAnimated; it returns false when there are no panes.
     */
    boolean hasPaneNeedingRefresh() {
        Iterator it = panes.iterator();
        while (it.hasNext()) {
            if (((SettingsPane) it.next()).isAnimated()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan using isFixed; it returns false when there are no panes.
     */
    boolean hasPaneNeedingLocation() {
        Iterator it = panes.iterator();
        while (it.hasNext()) {
            if (((SettingsPane) it.next()).isFixed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the page's type, name and panes from reader, whatever they held before.
     */
    public void readFrom(JsonValueReader reader) {
        RunLayout type = RunLayout.fromId(reader.getInt("kPageNameID"));
        String name = reader.getString("kPageNameStr");
        // An empty stored name means no name, matching how writeTo encodes null.
        if (name != null && name.isEmpty()) {
            name = null;
        }
        // A selectable type wins and the stored name is dropped. Otherwise setPageName may still
        // map the name to a built-in layout: a stored name equal to the localized Map title yields
        // type Map.
        if (RunLayout.isSelectable(type)) {
            setPageType(type);
        } else {
            setPageName(name);
        }
        // Builds a fresh list rather than clearing the old one, so a list previously returned by
        // getPanes keeps the old panes.
        this.panes = new ArrayList();
        JSONArray json = reader.getJsonArray("kPaneArray");
        int len = json.length();
        for (int i = 0; i < len; i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject object = json.optJSONObject(i);
            if (object != null) {
                try {
                    SettingsPane pane;
                    // getInt throws JSONException when the id key is missing or not a number, and
                    // the catch below then drops just this entry.
                    ScreenTab paneType = ScreenTab.fromCode(object.getInt("kStopwatchPaneID"));
                    JsonValueReader paneReader = new JsonValueReader(object);
                    switch (paneType) {
                        case Stats:
                            pane = new StatsPane();
                            ((StatsPane) pane).readFrom(paneReader);
                            break;
                        case Map:
                            pane = new MapPane();
                            ((MapPane) pane).readFrom(paneReader);
                            break;
                        case Graph:
                            pane = new StopwatchGraphPane();
                            ((StopwatchGraphPane) pane).readFrom(paneReader);
                            break;
                        case Splits:
                            pane = new SplitsPane();
                            pane.readFrom(paneReader);
                            break;
                        case Intervals:
                            pane = new IntervalsPane();
                            pane.readFrom(paneReader);
                            break;
                        case Zones:
                            pane = new ZonesPane();
                            ((ZonesPane) pane).readFrom(paneReader);
                            break;
                        case Workout:
                            pane = new WorkoutPane();
                            pane.readFrom(paneReader);
                            break;
                        case Progress:
                            pane = new StopwatchPageFragment();
                            pane.readFrom(paneReader);
                            break;
                        case Music:
                            pane = new MusicPane();
                            pane.readFrom(paneReader);
                            break;
                        case Weather:
                            pane = new WeatherPane();
                            ((WeatherPane) pane).readFrom(paneReader);
                            break;
                        case Gauge:
                            pane = new GaugePane();
                            pane.readFrom(paneReader);
                            break;
                        case Test:
                            pane = new StopwatchPane();
                            ((StopwatchPane) pane).readFrom(paneReader);
                            break;
                        // Pane types with no case are skipped instead of failing the whole load.
                        default:
                            pane = null;
                            break;
                    }
                    if (pane != null) {
                        this.panes.add(pane);
                    }
                } catch (JSONException e) {
                }
            }
        }
        // Cleared so the next initialize call runs startOnce on the newly built panes.
        this.initialized = false;
    }

    int getPosition() {
        return this.position;
    }

    String getDisplayName() {
        // Selectable types show their localized title. Anything else shows the custom name, which
        // may be null.
        return RunLayout.isSelectable(getPageType()) ? nameOf(getPageType()) : getPageName();
    }

    RunLayout getPageType() {
        return this.pageType;
    }

    String getPageName() {
        return this.pageName;
    }

    /**
     * A single pane returns its name as it is. Otherwise the names are joined with a comma and
     * space through AppUtils.appendWithSeparator, and an empty joined result, as with no panes,
     * becomes null.
     */
    String getPaneNames() {
        String name = null;
        if (this.panes.size() == 1) {
            name = ((SettingsPane) this.panes.get(0)).getName();
        } else {
            String joined = "";
            Iterator it = this.panes.iterator();
            while (it.hasNext()) {
                joined = AppUtils.appendWithSeparator(joined, ", ", ((SettingsPane) it.next()).getName());
            }
            if (!joined.isEmpty()) {
                name = joined;
            }
        }
        return name;
    }

    /**
     * Only a single-pane page has a subtitle, which is that pane's title. Zero or several panes
     * give null.
     */
    String getPaneSubtitle() {
        if (this.panes.size() == 1) {
            return ((SettingsPane) this.panes.get(0)).getTitle();
        }
        return null;
    }

    /**
     * Calls startContinuous on each pane and marks the page initialized, so a later initialize
     * does nothing.
     */
    void start() {
        Iterator it = this.panes.iterator();
        while (it.hasNext()) {
            ((SettingsPane) it.next()).startContinuous();
        }
        this.initialized = true;
    }

    /**
     * Calls start on each pane and, like start, sets initialized, which blocks a later initialize.
     */
    void stop() {
        Iterator it = this.panes.iterator();
        while (it.hasNext()) {
            ((SettingsPane) it.next()).start();
        }
        this.initialized = true;
    }

    /**
     * Runs startOnce on each pane only the first time after construction or readFrom. Repeat calls
     * do nothing until initialized is cleared again.
     */
    void initialize() {
        if (!this.initialized) {
            Iterator it = this.panes.iterator();
            while (it.hasNext()) {
                ((SettingsPane) it.next()).startOnce();
            }
            this.initialized = true;
        }
    }

    /**
     * Calls stop on each pane and leaves initialized as it is.
     */
    void refresh() {
        Iterator it = this.panes.iterator();
        while (it.hasNext()) {
            ((SettingsPane) it.next()).stop();
        }
    }

    ArrayList<SettingsPane> getPanes() {
        return this.panes;
    }

    /**
     * The index advances only when nothing is removed, because remove shifts later panes down.
     * With expandable panes at 0 and 1 and a third that is not, i stays 0 for two removals and
     * then moves past the survivor.
     */
    void removeHiddenPanes() {
        int i = 0;
        while (i < this.panes.size()) {
            if (((SettingsPane) this.panes.get(i)).isExpandable()) {
                this.panes.remove(i);
            } else {
                i++;
            }
        }
    }

    void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns JSON text holding pageName, when the display name is non-empty, and a paneArray of
     * each pane's toJson. A JSONException or an empty result falls back to Object's toString.
     */
    @Override
    public String toString() {
        JSONObject jSONObject = new JSONObject();
        String result = null;
        try {
            String displayName = getDisplayName();
            if (!AppUtils.isNullOrEmpty(displayName)) {
                jSONObject.put("pageName", displayName);
            }
            JSONArray jSONArray = new JSONArray();
            jSONObject.put("paneArray", jSONArray);
            Iterator it = this.panes.iterator();
            while (it.hasNext()) {
                jSONArray.put(((SettingsPane) it.next()).toJson());
            }
            result = jSONObject.toString();
        } catch (JSONException e) {
        }
        return AppUtils.isNullOrEmpty(result) ? super.toString() : result;
    }

    /**
     * Sets the layout and always clears any custom name, whether or not the type is selectable.
     */
    void setPageType(RunLayout type) {
        this.pageType = type;
        this.pageName = null;
    }

    // A name matching a built-in page's localized name selects that page type instead.
    void setPageName(String name) {
        // Searches ids after None up to, but not including, Limit for the first type whose
        // localized title equals name. A null or empty name skips the search.
        RunLayout type = RunLayout.None;
        if (!(name == null || name.isEmpty())) {
            int id = type.getId();
            do {
                id++;
                // Limit bounds the search, so ids from None plus one up to Limit minus one are
                // tried in order.
                if (id >= RunLayout.Limit.getId()) {
                    break;
                }
                RunLayout candidate = RunLayout.fromId(id);
                // nameOf returns null for layouts without a title, and name is non-null here, so
                // those ids never match.
                if (name.equals(nameOf(candidate))) {
                    type = candidate;
                    break;
                }
            } while (true);
        }
        // With no match the page becomes None and keeps name as its name, even when name is empty.
        if (type == RunLayout.None) {
            this.pageName = name;
            this.pageType = type;
            return;
        }
        // A matched name is not stored. getDisplayName then shows the matched type's localized
        // title only if RunLayout.isSelectable accepts it, and null otherwise.
        this.pageName = null;
        this.pageType = type;
    }

    /**
     * Sums getPaneSize over all panes: sizes 3, 1 and 2 give 6, and a page without panes gives 0.
     */
    int getItemCount() {
        int i = 0;
        Iterator it = this.panes.iterator();
        while (it.hasNext()) {
            i += ((SettingsPane) it.next()).getPaneSize();
        }
        return i;
    }

    // Copies by serializing the other page and reading it back.
    StopwatchPage(StopwatchPage other) {
        // this() runs first so that panes gets a list. position is then set to -1 because it is
        // not part of the serialized form.
        this();
        this.position = -1;
        // pageType and pageName are cleared here and set again by readFrom, which always assigns
        // pageType through setPageType or setPageName.
        this.pageType = null;
        this.pageName = null;
        JsonWriter writer = new JsonWriter();
        other.writeTo(writer);
        readFrom(new JsonValueReader(writer.getJson()));
    }
}
