/*
 * Builds and runs an advanced settings screen: a grouped table whose sections and rows come from a
 * MarkerTable of numeric row ids, plus the tap handling for those rows. On launch and on each
 * resume, loadChoiceLists, populateOptions and buildSettingsRows rebuild the language and locale
 * choices, the picker option lists and the row layout, in that order, before the grid is rebuilt.
 * getCell, getCellKind and onCellSelected all turn a (section, row) pair into a row id with
 * indexOfPair and switch on it, so an id added in buildSettingsRows takes effect through the
 * matching case in those switches. Most edits write a static AppUtils field, persist it to the
 * settings row with key 1 and refresh only the tapped cell. The quit and upload-log confirmations
 * call finishAffinity and set restartRequired, which onStopState reads to end the process.
 */
package com.lanteza.meter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The grid callbacks below (getCell, getTitle, getSubtitle, getRowHeight, getRowCount,
 * getCellKind, getColumnCount) all read settingsTable, so it has to be built by buildSettingsRows
 * before the grid asks for any of them.
 */
public final class SettingsAdvancedActivity extends BaseChartScreen {
    /**
     * Sorted language codes with an empty code at index 0 for the system default; a new instance
     * is made by each loadChoiceLists call, so the sort follows the app language in use at that
     * moment.
     */
    private LanguageChoices languageChoices;
    /**
     * All runtime locales, sorted by display name, with a null entry at index 0 for the system
     * default; the ids of firstWeekdayOptions are positions in this list.
     */
    private LocaleChoices localeChoices;
    /**
     * Maps each (section, row) to a row id and holds the section markers and row titles;
     * buildSettingsRows replaces it as a whole rather than editing it.
     */
    private MarkerTable settingsTable;
    /**
     * Picker contents keyed by the value each setting stores: the id given to addText is what
     * textById looks up in getCell, and the pickers' onItemSelected handlers store the returned
     * index directly as that value or decode it with fromCode.
     */
    private OptionList screenOnOptions;
    private OptionList orientationOptions;
    private OptionList bestRunOptions;
    private OptionList languageOptions;
    private OptionList firstWeekdayOptions;
    private OptionList exportLapsOptions;
    private OptionList textSizeOptions;
    private OptionList onAutoOffOptions;
    private OptionList sensorSubsystemOptions;
    /**
     * Most recent compaction task started from the row 43 popup; each confirmed popup choice
     * replaces it with a new task.
     */
    private RunCompactTask optimizationTask;
    /**
     * Set right after finishAffinity in the quit and upload-log confirmations; onStopState checks
     * it and terminates the app when this screen stops.
     */
    private boolean restartRequired;

    /**
     * Only sets up the grid style and the screen title; the rows themselves are filled later by
     * updateLaunchState and onResumeState.
     */
    @Override
    void onContentReady() {
        super.onContentReady();

        // Grouped style lets each addMarker in settingsTable show as a separate section.
        getGridView().setStyle(TableView.TableStyle.Grouped);

        setTitle(AppUtils.localizedString("SettingsAdvanced"));
    }

    /**
     * Runs the base stop handling first, then ends the app only when a quit or upload confirmation
     * asked for it.
     */
    @Override
    void onStopState() {
        super.onStopState();
        if(restartRequired) {
            // Terminates the whole app rather than just closing this screen.
            AppUtils.terminateApp();
        }
    }

    /**
     * Fixed set of supported UI language codes, sorted by their names as shown in the current app
     * locale, with the system-default entry pinned at index 0. Positions in this list are the ids
     * of languageOptions, so indexOf, codeAt and displayNameAt all use the same numbering.
     */
    private final static class LanguageChoices {
        @NonNull private final ArrayList languages;

        /**
         * Raw Comparator over the String codes in languages; it compares each code's language name
         * as displayed in LanguageManager's current locale, ignoring case.
         */
        private static final class LanguageCodeComparator implements Comparator {
            @Override
            public int compare(final Object lhs, final Object rhs) {
                // The casts hold because only the five String codes are sorted; the empty default
                // entry is inserted after sorting and never reaches this comparator.
                return compareLanguages((String)lhs, (String)rhs);
            }

            private int compareLanguages(@NonNull final String lhs, @NonNull final String rhs) {
                // Example under an English app locale: "de" displays as "German" and "ja" as
                // "Japanese", so "de" sorts before "ja"; the full order becomes en, fr, de, it,
                // ja.
                return (new Locale(lhs)).getDisplayLanguage(LanguageManager.getLocale()).compareToIgnoreCase((new Locale(rhs)).getDisplayLanguage(LanguageManager.getLocale()));
            } // compareLanguages

        }

        LanguageChoices() {
            languages = new ArrayList();

            languages.add("en");
            languages.add("de");
            languages.add("fr");
            languages.add("it");
            languages.add("ja");

            // Sorting is done before the default entry is inserted, so that entry takes no part in
            // the comparison and always ends up at index 0.
            Collections.sort(languages, new LanguageCodeComparator());

            // empty entry at the beginning stands for the system default
            languages.add(0, "");
        }

        private int size() {
            return languages.size();
        }

        /**
         * Maps a stored language code to its list position. A null or empty code, and any code not
         * in the list, all give 0, the system-default entry, so the picker and the detail text
         * fall back to the default label instead of failing. Example under English ordering ("",
         * en, fr, de, it, ja): "fr" returns 2.
         */
        private int indexOf(@Nullable final String language) {
            int index = 0;
            if(null != language && !language.isEmpty()) {
                index = -1;
                for (int i = 0; i < languages.size(); i += 1) {
                    // Exact, case-sensitive match, so "EN" does not match "en" and falls back to
                    // index 0.
                    if (language.equals((String) languages.get(i))) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    index = 0; // not found
                }
            }
            return index;
        }

        /**
         * Index 0 returns the empty code, which saveLanguage treats as clearing the override; an
         * index outside the list throws IndexOutOfBoundsException from ArrayList.get.
         */
        private String codeAt(final int index) {
            return (String) languages.get(index);
        }

        /**
         * Index 0 shows the localized default label; any other entry shows its language name in
         * the current app locale, e.g. "fr" as "French" under English.
         */
        @NonNull private String displayNameAt(final int index) {
            @Nullable String result = "";
            final String code = codeAt(index);
            if(null != code && !code.isEmpty()) {
                result = (new Locale(code)).getDisplayLanguage(LanguageManager.getLocale());
            }
            else { // code is null or empty
                result = AppUtils.localizedString("CalendarDisplayNameDefault");
            }
            return result;
        } // displayNameAt
    }

    /**
     * Every locale the runtime reports, sorted by full display name, backing the first-weekday
     * picker; index 0 is a null entry that means no override. indexOf and tagAt both work with
     * Locale.toString(), so a tag saved by tagAt is found again by indexOf.
     */
    private static final class LocaleChoices {
        @NonNull private final Locale locale;
        @NonNull private final ArrayList locales;

        /**
         * Raw Comparator over Locale objects that orders them by getDisplayName in the app's
         * current locale, ignoring case; the null default entry is added after sorting, so it
         * never reaches this comparator.
         */
        private static final class LocaleComparator implements Comparator {
            @Override
            public int compare(final Object lhs, final Object rhs) {
                return compareLocales((Locale)lhs, (Locale)rhs);
            }

            private int compareLocales(@NonNull final Locale lhs,@NonNull final Locale rhs) {
                // Example under English: en_GB displays as "English (United Kingdom)" and en_US as
                // "English (United States)", so en_GB sorts first.
                return lhs.getDisplayName(LanguageManager.getLocale()).compareToIgnoreCase(rhs.getDisplayName(LanguageManager.getLocale()));
            }
        }

        LocaleChoices(@NonNull final String language) {
            locale = new Locale(language);   // e.g. "en"

            // Copied into a new ArrayList because Arrays.asList returns a fixed-size list, on
            // which the add(0, null) below would throw UnsupportedOperationException.
            locales = new ArrayList(Arrays.asList(Locale.getAvailableLocales()));
            Collections.sort(locales, new LocaleComparator());   // sort by display name

            // null entry at the beginning stands for the system default
            locales.add(0, null);
        }

        private int size() {
            return locales.size();
        }

        /**
         * Looks up a stored tag by comparing it with each Locale.toString(), which uses the
         * underscore form such as "en_US", and skips the null default entry. A null, empty or
         * unmatched tag gives 0, so a tag stored in hyphen form like "en-US" would show as the
         * default.
         */
        private int indexOf(@Nullable final String tag) {
            int index = 0;
            if(null != tag && !tag.isEmpty()) {
                index = -1;
                for (int i = 0; i < locales.size(); i += 1) {
                    final Locale tmp = (Locale) locales.get(i);
                    // A compareTo result of 0 is used as an exact, case-sensitive string match.
                    if(null != tmp && (0 == tag.compareTo(tmp.toString()))) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) {
                    index = 0; // not found
                }
            }
            return index;
        }

        /**
         * Returns the toString form of the locale, e.g. "de_CH", or "" for the default row, which
         * saveFirstWeekday turns into a cleared override.
         */
        @NonNull private String tagAt(final int index) {
            @Nullable final Locale tmp = (Locale) locales.get(index);
            return (null != tmp) ? tmp.toString() : "";
        } // tagAt

        /**
         * The default row shows the localized default label; other rows show the full locale name
         * in the app locale, e.g. "German (Switzerland)" under English.
         */
        private String displayNameAt(final int index) {
            final Locale tmp = (Locale) locales.get(index);
            if(null == tmp) {
                return AppUtils.localizedString("CalendarDisplayNameDefault");
            }
            return tmp.getDisplayName(LanguageManager.getLocale());
        } // displayNameAt
    }

    // option lists for the picker dialogs, keyed by stored value
    private void populateOptions() {
        // The lists are rebuilt on every launch and resume, so the labels pick up a changed app
        // language. The ids 0 to 2 are the raw screenOn values that are stored and read back.
        screenOnOptions = OptionList.create();
        screenOnOptions.addText(0, AppUtils.localizedString("SettingsScreenOnAutoLock"));
        screenOnOptions.addText(1, AppUtils.localizedString("SettingsScreenOnAlways"));
        screenOnOptions.addText(2, AppUtils.localizedString("SettingsScreenOnWhenRecording"));

        // Ids 0 to 2 are stored directly as screenOrientation by the row 2 picker.
        orientationOptions = OptionList.create();
        orientationOptions.addText(0, AppUtils.localizedString("SettingsScreenOrientationAutoRotate"));
        orientationOptions.addText(1, AppUtils.localizedString("SettingsScreenOrientationPortrait"));
        orientationOptions.addText(2, AppUtils.localizedString("SettingsScreenOrientationLandscape"));

        // Ids come from RankMode codes, so textById(bestRunHas.getCode()) finds the current label
        // and RankMode.fromCode turns a picked id back into a mode.
        bestRunOptions = OptionList.create();
        bestRunOptions.addText(RunModel.RankMode.FastestAverage.getCode(), AppUtils.localizedString("SettingsBestRunHasFastestAverage"));
        bestRunOptions.addText(RunModel.RankMode.LeastTime.getCode(), AppUtils.localizedString("SettingsBestRunHasLeastTime"));
        bestRunOptions.addText(RunModel.RankMode.GreatestTime.getCode(), AppUtils.localizedString("SettingsBestRunHasGreatestTime"));
        bestRunOptions.addText(RunModel.RankMode.GreatestDistance.getCode(), AppUtils.localizedString("SettingsBestRunHasGreatestDistance"));

        // Ids are RunMode codes that match AppUtils.tcxLaps and are decoded with RunMode.fromCode
        // in the row 25 picker.
        exportLapsOptions = OptionList.create();
        exportLapsOptions.addText(RunMode.IntervalsOrRun.getCode(), AppUtils.localizedString("SettingsExportLapsIntervalsOrRun"));
        exportLapsOptions.addText(RunMode.IntervalsOrSplits.getCode(), AppUtils.localizedString("SettingsExportLapsIntervalsOrSplits"));
        exportLapsOptions.addText(RunMode.SplitsOnly.getCode(), AppUtils.localizedString("SettingsExportLapsSplitsOnly"));

        // Backs the ascent/descent tolerance row (18), not a text setting: id 1 pairs with a 2.0
        // tolerance and id 0 with 10.0, through toleranceValueForIndex and toleranceIndex.
        textSizeOptions = OptionList.create();
        textSizeOptions.addText(1, AppUtils.localizedString("SettingsTextSmall"));
        textSizeOptions.addText(0, AppUtils.localizedString("SettingsTextLarge"));

        // Ids are AutoMode codes, used by the GPS error reduction row (30), which stores the
        // picked id and decodes it with AutoMode.fromCode.
        onAutoOffOptions = OptionList.create();
        onAutoOffOptions.addText(AutoMode.On.getCode(), AppUtils.localizedString("On"));
        onAutoOffOptions.addText(AutoMode.Auto.getCode(), AppUtils.localizedString("Auto"));
        onAutoOffOptions.addText(AutoMode.Off.getCode(), AppUtils.localizedString("Off"));
        
        // Ids are SensorSource codes; the row 31 handler decodes the picked id with fromCode and
        // stores that mode in AppPropertiesStore.
        sensorSubsystemOptions = OptionList.create();
        sensorSubsystemOptions.addText(DeviceSubsystem.SensorSource.Wahoo.getCode(), AppUtils.localizedString("Old"));
        sensorSubsystemOptions.addText(DeviceSubsystem.SensorSource.Automatic.getCode(), AppUtils.localizedString("ActivityZoneSetAutomatic"));
        sensorSubsystemOptions.addText(DeviceSubsystem.SensorSource.Device.getCode(), AppUtils.localizedString("New"));
    } // populateOptions

    // build the ordered sections/rows for the settings screen
    private void buildSettingsRows() {
        // Feature checks are read once per build, so a feature unlocked while this screen is open
        // shows its rows only after the next launch or resume rebuild.
        final boolean sensorsFeature = FeatureGate.isAllowed(Feature.Sensors);
        final boolean exportFeature = FeatureGate.checkTier(Feature.Export);
        final boolean dashboards = FeatureGate.isAllowed(Feature.Dashboards);
        final boolean zones = FeatureGate.checkTier(Feature.Lap);

        // Each addMarker starts a new section and each addValue appends a row with the given id.
        // The ids, not the positions, are what getCell and onCellSelected switch on, so a row can
        // be moved or hidden here without changing those switches.
        settingsTable = MarkerTable.create();

        settingsTable.addMarker();
        settingsTable.addValue(0, AppUtils.localizedString("RestorePurchases"));
        settingsTable.addMarker();
        // Row 4 is added without a title; getCell sets its text from the default activity type
        // every time the cell is shown.
        settingsTable.addValueNoData(4);
        settingsTable.addMarker();
        settingsTable.addValue(1, AppUtils.localizedString("SettingsScreenOn"));
        settingsTable.addValue(2, AppUtils.localizedString("SettingsScreenOrientation"));
        settingsTable.addMarker();
        settingsTable.addValue(7, AppUtils.localizedString("ImportURL"));
        settingsTable.addValue(8, AppUtils.localizedString("SettingsGPXImportUseLocalTimeZone"));
        settingsTable.addMarker();
        settingsTable.addValue(3, AppUtils.localizedString("SettingsUseLocationServices"));
        settingsTable.addMarker();
        settingsTable.addValue(5, AppUtils.localizedString("SummarizeActivities"));
        // The reset-dashboards row is left out when the Dashboards feature is not allowed, leaving
        // row 5 alone in its section.
        if(dashboards) {
            settingsTable.addValue(6, AppUtils.localizedString("SettingsResetDashboards"));
        }
        settingsTable.addMarker();
        // The wording follows AppUtils.useCalories, choosing between calories and energy burn.
        // Row 15 below gets its title the same way in getCell.
        settingsTable.addValue(14, AppUtils.localizedString(AppUtils.useCalories ? "SettingsCaloriesFromHeartRate" : "SettingsEnergyBurnFromHeartRate"));
        settingsTable.addValueNoData(15);
        settingsTable.addValue(16, AppUtils.localizedString(AppUtils.useCalories ? "SettingsCaloriesScalingFactorTitle" : "SettingsEnergyBurnScalingFactorTitle"));
        settingsTable.addMarker();
        settingsTable.addValue(17, AppUtils.localizedString("SAEDampenAscentDescent"));
        settingsTable.addValue(18, AppUtils.localizedString("SettingsAscentDescentTolerance"));
        settingsTable.addMarker();
        // Rows 21 and 12 appear only with the Sensors feature; row 13 is added either way, so this
        // section always has at least one row.
        if(sensorsFeature) {
          settingsTable.addValue(21, AppUtils.localizedString("MaxCycleCadenceTitle"));
        }
        settingsTable.addValue(13, AppUtils.localizedString("SettingsThresholdPower"));
        if(sensorsFeature) {
            settingsTable.addValue(12, AppUtils.localizedString("SettingsVO2MaxLong"));
        }
        settingsTable.addMarker();
        settingsTable.addValue(28, AppUtils.localizedString("LowMemoryWarning"));
        settingsTable.addValue(27, AppUtils.localizedString("SettingsUseIndoorsWarning"));
        settingsTable.addValue(19, AppUtils.localizedString("SettingsBadGPSTimeEnabled"));
        settingsTable.addMarker();
        settingsTable.addValue(22, AppUtils.localizedString("ExportWorkouts"));
        // The outer test only groups the two feature checks; row 22 above is shown whatever these
        // features are. When the Lap tier check passes, row 29 gets its own section.
        if(exportFeature || zones) {
            if(exportFeature) {
                settingsTable.addValue(23, AppUtils.localizedString("SettingsStopDetectionInExports"));
                settingsTable.addValue(25, AppUtils.localizedString("SettingsExportLaps"));
            }
            if(zones) {
                settingsTable.addMarker();
                settingsTable.addValue(29, AppUtils.localizedString("SettingsLapOnStop"));
            }
        }
        settingsTable.addMarker();
        settingsTable.addValue(30, AppUtils.localizedString("GPSErrorReduction"));
        // This checks the Sensors tier with checkTier, unlike the isAllowed result used for
        // sensorsFeature, and also requires DeviceSubsystem.isBeforeApi34().
        if(FeatureGate.checkTier(Feature.Sensors) && DeviceSubsystem.isBeforeApi34()) {
            settingsTable.addMarker();
            settingsTable.addValue(31, AppUtils.localizedString("SensorsDeviceSubsystem"));
        }

        // Shown only while RunDataMaintenance.shouldCompact() is true. addMarkerFor(0, ...) tags
        // the section with order 0, which getTitle checks to put the database size in the title,
        // and getSubtitle returns the marker value passed here.
        if(RunDataMaintenance.shouldCompact()) {
            settingsTable.addMarkerFor(0, AppUtils.localizedString("SupportDatabase"));
            settingsTable.addValue(43, AppUtils.localizedString("SupportDatabaseOptimization"));
        }

        settingsTable.addMarker();
        settingsTable.addValue(9, AppUtils.localizedString("Language"));
        settingsTable.addValue(10, AppUtils.localizedString("CalendarSettingsFirstWeekdayDefault"));

        settingsTable.addMarker();
        settingsTable.addValue(33, AppUtils.localizedString("News"));

        settingsTable.addMarker();
        settingsTable.addValue(34, AppUtils.localizedString("SupportID"));
        settingsTable.addValue(35, AppUtils.localizedString("RegisterUploadButton"));

        settingsTable.addMarker();
        settingsTable.addValue(42, AppUtils.localizedString("LogOdometerData"));

        settingsTable.addMarker();
        settingsTable.addValue(36, AppUtils.localizedString("Quit"));
    } // buildSettingsRows

    /**
     * Order matters: loadChoiceLists creates languageChoices and localeChoices that getCell reads
     * for rows 9 and 10, and buildSettingsRows must replace settingsTable before the grid is
     * rebuilt and starts calling getCell.
     */
    @Override
    void updateLaunchState() {
        super.updateLaunchState();
        loadChoiceLists();
        populateOptions();
        buildSettingsRows();
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * Runs the same full rebuild as at launch, so language, feature or database state changed on
     * another screen shows up when returning here.
     */
    @Override
    void onResumeState() {
        super.onResumeState();
        loadChoiceLists();
        populateOptions();
        buildSettingsRows();
        TableView.rebuildIfPresent(getGridView());
    }

    /**
     * The languageOptions ids are list positions rather than codes, so the row 9 picker maps a
     * picked index back to a code with languageChoices.codeAt.
     */
    private void loadChoiceLists() {
        languageChoices = new LanguageChoices();
        languageOptions = OptionList.create();
        for (int i = 0; i < languageChoices.size(); i += 1) {
            languageOptions.addText(i, languageChoices.displayNameAt(i));
        }

        // fall back to the supported language when no override is stored
        String language = savedLanguageCode();
        // Example: with no override stored, savedLanguageCode gives "" and the supported language,
        // such as "en", is passed to LocaleChoices instead.
        if(language.isEmpty()) {
            language = LanguageManager.getSupportedLanguage();
        }

        // first day of week choices
        localeChoices = new LocaleChoices(language);   // example: "en"
        // The firstWeekdayOptions ids are positions in localeChoices, mapped back to a tag with
        // tagAt when one is picked.
        firstWeekdayOptions = OptionList.create();
        for (int i = 0; i < localeChoices.size(); i += 1) {
            firstWeekdayOptions.addText(i, localeChoices.displayNameAt(i));
        }
    }

    /**
     * Creates a cell only when none is passed in for reuse and picks its style from the row id, so
     * a reused cell keeps the style it was made with. Each row then gets its title from
     * settingsTable, and the switch adds the selection style, a disclosure indicator, detail text
     * or a toggle for that id.
     */
    @Override
    TableViewCell getCell(int section, int row, @Nullable TableViewCell cell) {
        // Same lookup as in onCellSelected and getCellKind, so a row's id is the same for display
        // and for tap handling.
        final int n = settingsTable.indexOfPair(section, row);

        if(null == cell) {
            TableViewCell.CellStyle style = TableViewCell.CellStyle.Default;
            // The Value1 style shows a detail text beside the title; the ids listed here are the
            // rows that call setDetailText below.
            switch (n) {
                case 1:
                case 2:
                case 4:
                case 18:
                case 19:
                case 20:
                case 21:
                case 9:
                case 10:
                case 34:
                case 12:
                case 13:
                case 16:
                case 25:
                case 30:
                case 31:
                    style = TableViewCell.CellStyle.Value1;
                    break;
                default:
                    break;
            }
            cell = new TableViewCell(getThisContext());
            cell.setStyle(style);
            // New cells start unselectable; the tappable rows switch to the Blue selection style
            // in the switch below.
            cell.setSelectionStyle(TableViewCell.SelectionStyle.None);
        }

        // The title is set before the switch so that cases 4 and 15 can replace it.
        cell.setText(settingsTable.findText(section, row));

        switch(n) {
            case 0:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case 1:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(screenOnOptions.textById(AppUtils.screenOn));
                break;
            case 2:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(orientationOptions.textById(AppUtils.screenOrientation));
                break;
            case 3:
                // Saves the flag in memory and in the settings row, then loads or unloads the
                // location manager to match the new value.
                cell.createAccessoryControl(AppUtils.useLocationServices, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.useLocationServices = checked;
                        // Each toggle handler follows the same pattern: bind the single
                        // placeholder, run one step, then close the statement.
                        final SQLStatement update = new SQLStatement("UPDATE settings SET useLocationServices=? WHERE key=1");
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        if(checked) {
                            RunModel.loadLocationManager("SettingsAdvancedActivity useLocationServicesChanged");
                        }
                        else {
                            RunModel.unloadLocationManager("SettingsAdvancedActivity useLocationServicesChanged");
                        }
                        return true;
                    } });
                break;
            case 4:
                // The title comes from the default activity type's localized "Best%sSettings"
                // pattern, replacing the empty text that row 4 was added with.
                final ActivityTypeInfo type = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
                cell.setText(type.localize("Best%sSettings"));
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(bestRunOptions.textById(AppUtils.bestRunHas.getCode()));
                break;
            case 5:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case 6:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case 7:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case 8:
                cell.createAccessoryControl(AppUtils.gpxImportUseLocalTimeZone, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.gpxImportUseLocalTimeZone = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET gpxImportUseLocalTimeZone=? WHERE key=1");
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
            case 9:
                {
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // A missing override becomes "" and so maps to index 0, which displays the default
                // label.
                final String language = savedLanguageCode();
                final int choice = languageChoices.indexOf(language);
                cell.setDetailText(languageChoices.displayNameAt(choice));
                break;
                }
            case 10:
                {
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // A missing or unknown tag resolves to index 0, the default entry, so the detail
                // text reads as the default.
                final String locale = savedFirstWeekdayCode();
                final int rowIndex = localeChoices.indexOf(locale);
                cell.setDetailText(localeChoices.displayNameAt(rowIndex));
                break;
                }
            case 11:
                // After saving, the location manager is unloaded and then loaded again, so it is
                // set up anew with the changed accuracy flag.
                cell.createAccessoryControl(AppUtils.maxLocationAccuracy, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.maxLocationAccuracy = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET maxLocationAccuracy=? WHERE key=1");
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        RunModel.unloadLocationManager("SettingsActivity maxLocationAccuracyChanged");
                        RunModel.loadLocationManager("SettingsActivity maxLocationAccuracyChanged");
                        return true;
                } });
                break;
            case 12:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(AppUtils.formatVo2Max(AppUtils.vo2Max));
                break;
            case 13:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(AppUtils.formatPower(AppUtils.thresholdPower, true));
                break;
            case 14:
                cell.createAccessoryControl(AppUtils.caloriesFromHeartRate, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.caloriesFromHeartRate = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET caloriesFromHeartRate=? WHERE key=1");
                        update.bindBoolean(AppUtils.caloriesFromHeartRate);
                        update.step();
                        update.close();
                        // After saving, RunCache.refreshRuns is called; it is the only toggle on
                        // this screen that refreshes the run cache.
                        RunCache.refreshRuns();
                        return true;
                    } });
                break;
            case 15:
                {
                // The title follows AppUtils.useCalories, like rows 14 and 16 in
                // buildSettingsRows.
                cell.setText(AppUtils.localizedString(AppUtils.useCalories ? "SettingsCaloriesUseElevation" : "SettingsEnergyBurnUsesElevation"));
                cell.createAccessoryControl(AppUtils.caloriesUseElevation, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.caloriesUseElevation = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET caloriesUseElevation=? WHERE key=1");
                        update.bindBoolean(AppUtils.caloriesUseElevation);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
                }
            case 16:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(AppUtils.formatScalingFactor(AppUtils.caloriesScalingFactor));
                break;
            case 17:
                cell.createAccessoryControl(AppUtils.dampenAscentDescent, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.dampenAscentDescent = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET dampenAscentDescent=? WHERE key=1");
                        update.bindBoolean(AppUtils.dampenAscentDescent);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
            case 18:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Maps the stored minAltitudeMove to the nearer option id. Example: 3.0 is 1.0
                // from 2.0 and 7.0 from 10.0, so id 1 is shown.
                cell.setDetailText(textSizeOptions.textById(toleranceIndex(AppUtils.minAltitudeMove)));
                break;
            case 19:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Only shows On or Off here; the full bad-GPS settings are edited in the pane that
                // onCellSelected opens for row 19.
                cell.setDetailText(AppUtils.localizedString(AppUtils.badGPSTimeEnabled ? "On" : "Off"));
                break;
            case 20:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // batterySaverTime is formatted as a duration; case 20 of onCellSelected saves it
                // as seconds.
                cell.setDetailText(TimeFormat.formatDuration(AppUtils.batterySaverTime, false));
                break;
            case 21: // cycle cadence
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(AppUtils.formatCadence(AppUtils.maxCrankRPM));
                break;
            case 22:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case 23: // option to detect stops for export
                cell.createAccessoryControl(AppUtils.stopDetectionInExports, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.stopDetectionInExports = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET stopDetectionInExports=? WHERE key=1");
                        update.bindBoolean(AppUtils.stopDetectionInExports);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
            case 24: // option to compress uploads
                cell.createAccessoryControl(AppUtils.compressUploads, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.compressUploads = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET compressUploads=? WHERE key=1");
                        update.bindBoolean(AppUtils.compressUploads);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
            case 25:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(exportLapsOptions.textById(AppUtils.tcxLaps.getCode()));
                break;
            case 26:
                cell.createAccessoryControl(AppUtils.stopDetectionUsesDuplicateLocations, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.stopDetectionUsesDuplicateLocations = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET stopDetectionUsesDuplicateLocations=? WHERE key=1");
                        update.bindBoolean(AppUtils.stopDetectionUsesDuplicateLocations);
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
            case 27:
                cell.createAccessoryControl(AppUtils.indoorsWarningEnabled, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.indoorsWarningEnabled = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET indoorsWarningEnabled=? WHERE key=1");
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
            case 28: // value is read from the database, not cached
                    {
                    // Because the toggle below writes only the database and no in-memory field,
                    // this read is the only way the switch shows the saved state when the cell is
                    // built again.
                    final SQLStatement select = new SQLStatement("SELECT lowMemoryWarningEnabled FROM settings WHERE key=1");
                    select.step();
                    final boolean checked = select.columnBoolean();
                    select.close();
                    cell.createAccessoryControl(checked, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        final SQLStatement update = new SQLStatement("UPDATE settings SET lowMemoryWarningEnabled=? WHERE key=1");
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        return true;
                    } });
                    break;
                    }
            case 29:
                cell.createAccessoryControl(AppUtils.lapOnStop, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        AppUtils.lapOnStop = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET lapOnStop=? WHERE key=1");
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
            case 30:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                cell.setDetailText(onAutoOffOptions.textById(AppUtils.gpsErrorReduction.getCode()));
                break;
            case 31:
                // Shows the stored subsystem mode by its code; unlike the other picker rows, this
                // case sets no selection style or disclosure indicator.
                cell.setDetailText(sensorSubsystemOptions.textById(AppPropertiesStore.getDeviceSubsystemMode().getCode()));
                break;
            case 32: // option to show ratings
                // Like row 28, the flag is read straight from the settings row each time the cell
                // is built, and the toggle writes only the database.
                final SQLStatement select = new SQLStatement("SELECT ratings FROM settings WHERE key=1");
                select.step();
                final boolean checked = select.columnBoolean();
                select.close();
                cell.createAccessoryControl(checked, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, final boolean checked) {
                        final SQLStatement update = new SQLStatement("UPDATE settings SET ratings=? WHERE key=1");
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        return true;
                    } });
                break;
            case 33: // option to show News
                cell.createAccessoryControl(AppUtils.newsEnabled, new CheckableSwitch.OnToggleListener() {
                    @Override
                    boolean onToggle(@NonNull final CheckableSwitch toggle, boolean checked) {
                        AppUtils.newsEnabled = checked;
                        final SQLStatement update = new SQLStatement("UPDATE settings SET newsEnabled=? WHERE key=1");
                        update.bindBoolean(checked);
                        update.step();
                        update.close();
                        return true;
                    }
                });
                break;
            case 34:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                // Shows the support id as detail text; a tap on this row copies it in
                // onCellSelected.
                cell.setDetailText(AppUtils.supportId);
                break;
            case 35:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case 37:
            case 38:
            case 39:
            case 40:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case 41:
            case 42:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
            case 43:
                cell.setSelectionStyle(TableViewCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                break;
        }
        return cell;
    }  // getCell

    // the database section header shows the database size
    @Override
    String getTitle(int section) {
        int n = -1;
        if(0 == settingsTable.markerOrder(section)) {
            n = 0;
        }
        String value = null;
        switch(n) {
            case 0:
                value = SQLStatement.getDatabaseSizeDescription();
                break;
        }
        return value;
    } // getTitle

    @Override
    String getSubtitle(int section) {
        final Object value = settingsTable.getMarkerValue(section);
        return (String)value;
    }

    /**
     * Dispatches a tap by the same row id as getCell. Most cases open a picker or number dialog
     * whose listener writes the AppUtils field, persists it and refreshes only the tapped cell
     * through the captured section and row.
     */
    @Override
    void onCellSelected(int section, int row, @Nullable TableViewCell cell) {
        final int n = settingsTable.indexOfPair(section, row);

        switch(n) {
            case 1: // "SettingsScreenOn"
            {
                final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("SettingsScreenOn"));
                dialog.addItems(screenOnOptions);
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(final int index) {
                        // The picker index is the screenOnOptions id (0 to 2) and is stored as it
                        // is.
                        AppUtils.screenOn = index;
                        final SQLStatement update = new SQLStatement(
                            "UPDATE settings SET screenOn=? WHERE key=1");
                        update.bindInt(AppUtils.screenOn);
                        update.step();
                        update.close();
                        // Applied to this activity right after saving, before the cell is
                        // refreshed.
                        AppUtils.applyScreenOn(SettingsAdvancedActivity.this);
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Nullable
                    @Override
                    Integer getSelectedIndex() {
                        return AppUtils.screenOn;
                    }
                });
                dialog.show();
                break;
                }
            case 2: // "SettingsScreenOrientation"
            {
                final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("SettingsScreenOrientation"));
                dialog.addItems(orientationOptions);
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(final int index) {
                        AppUtils.screenOrientation = index;
                        final SQLStatement update = new SQLStatement(
                                "UPDATE settings SET screenOrientation=? WHERE key=1");
                        update.bindInt(AppUtils.screenOrientation);
                        update.step();
                        update.close();
                        // verifyAppState is called only after the new orientation has been saved,
                        // so it runs with the updated value.
                        verifyAppState();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Nullable
                    @Override
                    Integer getSelectedIndex() {
                        return AppUtils.screenOrientation;
                    }
                });
                dialog.show();
                break;
            }
            case 4: // best run settings
            {
                final ActivityTypeInfo type = ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
                final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(type.localize("Best%sSettings"));
                dialog.addItems(bestRunOptions);
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(final int index) {
                        // fromCode turns the picked id back into a RankMode for memory, while the
                        // raw id is what goes into the database.
                        AppUtils.bestRunHas = RunModel.RankMode.fromCode(index);
                        final SQLStatement update = new SQLStatement(
                                "UPDATE settings SET bestRunHas=? WHERE key=1");
                        update.bindInt(index);
                        update.step();
                        update.close();
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Nullable
                    @Override
                    Integer getSelectedIndex() {
                        return AppUtils.bestRunHas.getCode();
                    }
                });
                dialog.show();
                break;
            }
            case 5: // summarize activities after confirmation
            {
                final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("AreYouSureTitle"));
                dialog.setNegativeButton(AppUtils.localizedString("Cancel"));
                dialog.setPositiveButton(AppUtils.localizedString("OK"));
                dialog.setListener(new FadingAlertDialog.DialogListener() {
                    @Override
                    void onPositive() {
                        // Runs only after the user confirms with OK; Cancel leaves everything as
                        // it is.
                        UserActivity.summarizeActivities();
                    }
                });
                dialog.show();
                break;
            }
            case 6: // reset dashboards confirmation
            {
                final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("AreYouSureTitle"));
                dialog.setNegativeButton(AppUtils.localizedString("Cancel"));
                dialog.setPositiveButton(AppUtils.localizedString("OK"));
                dialog.setListener(new FadingAlertDialog.DialogListener() {
                    @Override
                void onPositive() {
                    }
                });
                dialog.show();
                break;
            }
            case 7:
            {
                // Opens the URL import screen as a modal.
                final MeterActivity.ActivityIntent intent = new ImportURLActivity.ImportUrlRoute();
                intent.setModal(true);
                intent.start(getThisContext());
                break;
            }
            case 9: // language
            {
                final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("Language"));
                dialog.addItems(languageOptions);
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(final int index) {
                        // codeAt gives "" for the default row, which saveLanguage turns into a
                        // null override.
                        saveLanguage(languageChoices.codeAt(index)); // example: "en"
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        // Reads the override each time the dialog asks, so it reflects a change
                        // made earlier in the same session.
                        return languageChoices.indexOf(savedLanguageCode());
                    }
                });
                dialog.show();
                break;
            }
            case 10:   // "CalendarSettingsFirstWeekdayDefault"
            {
                final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("CalendarSettingsFirstWeekdayDefault"));
                dialog.addItems(firstWeekdayOptions);
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(final int index) {
                        // tagAt gives "" for the default row, which saveFirstWeekday turns into a
                        // null override.
                        saveFirstWeekday(localeChoices.tagAt(index));
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Override
                    Integer getSelectedIndex() {
                        return localeChoices.indexOf(savedFirstWeekdayCode());
                    }
                });
                dialog.show();
                break;
            }
            case 12:   // VO2Max
                {
                    // Set to two digits before and one after the decimal point, e.g. 45.5.
                    final NumberPickerDialog indoorsHR = new NumberPickerDialog(getThisContext());
                    indoorsHR.setTitle(AppUtils.localizedString("SettingsVO2Max"));
                    indoorsHR.setPlacesLeft(2);
                    indoorsHR.setPlacesRight(1);
                    indoorsHR.setListener(new NumberPickerDialog.NumberPickerListener() {
                        @Override
                        void onPrepare(@NonNull final NumberPickerDialog dialog) {
                            dialog.setDoubleValue(AppUtils.vo2Max);
                        }

                        @Override
                        void onValueSelected(@NonNull final NumberPickerDialog dialog, final boolean selected) {
                            if (selected) {
                                // Saved through AppUtils.setVo2Max instead of an UPDATE here.
                                AppUtils.setVo2Max(dialog.getDoubleValue());
                                final RecordingState state = RunModel.getState();

                                // also store the new value on the current run
                                if ((state == RecordingState.Running) || (state == RecordingState.Stopped)) {
                                    // Writes only the VO2Max field of the current run, using the
                                    // value just saved.
                                    final ItemSet selection = ItemSet.of(FieldKey.VO2Max);
                                    final ActivityStore store = new ActivityStore();
                                    store.setVo2Max(AppUtils.vo2Max);
                                    store.saveFields(RunModel.getRunId(), selection);
                                }
                                TableView.refreshCellIn(getGridView(), section, row);
                            }
                        }
                    });
                    indoorsHR.show();
                }
                break;
            case 13: // threshold power
                {
                final NumberPickerDialog peak = new NumberPickerDialog(getThisContext());
                peak.setTitle(AppUtils.localizedString("SettingsThresholdPower"));
                // Four whole digits and no decimals, so the picker covers 0 to 9999.
                peak.setPlacesLeft(4);
                peak.setPlacesRight(0);
                peak.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(@NonNull final NumberPickerDialog dialog) {
                        dialog.setIntValue(AppUtils.thresholdPower);
                    }

                    @Override
                    void onValueSelected(@NonNull final NumberPickerDialog dialog, boolean selected) {
                        if (selected) {
                            AppUtils.thresholdPower = dialog.getIntValue();
                            SQLStatement statement = new SQLStatement("UPDATE settings SET thresholdPower=?");
                            statement.bindInt(AppUtils.thresholdPower);
                            statement.step();
                            statement.close();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }
                });
                peak.show();
                }
                break;
            case 16: // scaling factor
            {
                final NumberPickerDialog rate = new NumberPickerDialog(getThisContext());
                // The title is the row's current title text, which already follows useCalories.
                rate.setTitle(settingsTable.findText(section, row));
                rate.setMessage(AppUtils.localizedString(AppUtils.useCalories ? "SettingsCaloriesScalingFactorMessage" : "SettingsEnergyBurnScalingFactorMessage"));
                // One digit before and three after the decimal point, e.g. 1.050.
                rate.setPlacesLeft(1);
                rate.setPlacesRight(3);
                rate.setListener(new NumberPickerDialog.NumberPickerListener() {
                    @Override
                    void onPrepare(@NonNull NumberPickerDialog dialog) {
                        dialog.setDoubleValue(AppUtils.caloriesScalingFactor);
                    }

                    @Override
                    void onValueSelected(@NonNull NumberPickerDialog dialog, boolean selected) {
                        if (selected) {
                            AppUtils.caloriesScalingFactor = dialog.getDoubleValue();
                            // Persisted through AppPropertiesStore under "caloriesScalingFactor"
                            // rather than in the settings table.
                            AppPropertiesStore.putDouble(AppUtils.caloriesScalingFactor, "caloriesScalingFactor");
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    } });
                rate.show();
                break;
            }
            case 18: // ascent / descent tolerance
            {
                final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("SettingsAscentDescentTolerance"));
                dialog.addItems(textSizeOptions);
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(final int index) {
                        // A picked id of 1 saves 2.0 and any other id saves 10.0.
                        saveAscentTolerance(toleranceValueForIndex(index));
                        TableView.refreshCellIn(getGridView(), section, row);
                    }

                    @Nullable
                    @Override
                    Integer getSelectedIndex() {
                        return toleranceIndex(AppUtils.minAltitudeMove);
                    }
                });
                dialog.show();
                break;
            }
            case 19: // bad GPS time
            {
                // The pane handles its own settings; this screen only refreshes the row when the
                // pane is dismissed.
                final BadGpsSettingsPane dialog = new BadGpsSettingsPane(getThisContext());
                dialog.setListener(new BadGpsSettingsPane.DismissListener() {
                    @Override
                    void onDismiss() {
                        TableView.refreshCellIn(getGridView(), section, row);
                    }
                });
                dialog.show();
                break;
            }
            case 20: // Battery Saver
            {
                final TimeDurationPickerDialog duration = new TimeDurationPickerDialog(getThisContext());
                duration.setTitle(AppUtils.localizedString("SettingsBatterySaver"));
                duration.setListener(new TimeDurationPickerDialog.Listener() {
                    @Override
                    void onCancel(@NonNull TimeDurationPickerDialog dialog) {
                        // On cancel, the dialog is reset to the saved batterySaverTime.
                        dialog.setSeconds(AppUtils.batterySaverTime);
                    }

                    @Override
                    void onConfirm(@NonNull TimeDurationPickerDialog dialog, boolean selected) {
                        if(selected) {
                            // Stored as seconds and bound as a double.
                            AppUtils.batterySaverTime = dialog.getSeconds();
                            SQLStatement statement = new SQLStatement("UPDATE settings SET batterySaverTime=? WHERE key=1");
                            statement.bindDouble(AppUtils.batterySaverTime);
                            statement.step();
                            statement.close();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }
                    }   // onConfirm
                });
                duration.show();
                break;
            }
            case 21: // maximum cycle cadence
            {
            final NumberPickerDialog cadence = new NumberPickerDialog(getThisContext());
            cadence.setTitle(AppUtils.localizedString("EditRunMaxCycleCadence"));
            cadence.setPlacesLeft(3);
            cadence.setPlacesRight(0);
            cadence.setListener(new NumberPickerDialog.NumberPickerListener() {
            @Override
            void onPrepare(@NonNull NumberPickerDialog dialog) {
                dialog.setIntValue(AppUtils.maxCrankRPM);
            }

            @Override
            void onValueSelected(@NonNull NumberPickerDialog dialog, boolean selected) {
                if (selected) {
                    // Example: picking 80 stores 100 and shows the notice, while picking 150
                    // stores 150 with no notice.
                    AppUtils.maxCrankRPM = dialog.getIntValue();
                    // values below 100 are raised to 100 with a notice
                    if(AppUtils.maxCrankRPM < 100) {
                    AppUtils.maxCrankRPM = 100;

                    // The notice is shown without waiting; the clamped value is saved and the cell
                    // refreshed right after show returns.
                    final FadingAlertDialog info = new FadingAlertDialog(getThisContext());
                    info.setTitle(AppUtils.localizedString("MaxCycleCadenceTitle"));
                    info.setMessage(AppUtils.format(AppUtils.localizedString("MaxCycleCadenceMessageFmt"), AppUtils.appName(), 100));
                    info.setPositiveButton(AppUtils.localizedString("OK"));
                    info.show();
                    }
                    SQLStatement statement = new SQLStatement("UPDATE settings SET maxCrankRPM=?");
                    statement.bindInt(AppUtils.maxCrankRPM);
                    statement.step();
                    statement.close();
                    TableView.refreshCellIn(getGridView(), section, row);
                }
            }
            });
            cadence.show();
            break;
            }
            case 22: // export workouts
            {
                // Opens the export screen as a modal.
                final MeterActivity.ActivityIntent intent = new ExportWorkoutsActivity.ExportWorkoutsActivityDescriptor();
                intent.setModal(true);
                intent.start(getThisContext());
                break;
            }
            case 25:// export laps setting
                {
                    final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                    dialog.setTitle(AppUtils.localizedString("SettingsExportLaps"));
                    dialog.addItems(exportLapsOptions);
                    dialog.setListener(new ItemPickerDialog.ItemListener() {
                        @Override
                        void onItemSelected(final int index) {
                            // The picked id is stored as it is and decoded with RunMode.fromCode
                            // for memory.
                            AppUtils.tcxLaps = RunMode.fromCode(index);
                            final SQLStatement update = new SQLStatement(
                                    "UPDATE settings SET tcxLaps=? WHERE key=1");
                            update.bindInt(index);
                            update.step();
                            update.close();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }

                        @Nullable
                        @Override
                        Integer getSelectedIndex() {
                            return AppUtils.tcxLaps.getCode();
                        }
                    });
                    dialog.show();
                    break;
                }
            case 30: // GPS Error Reduction
                {
                    final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                    dialog.setTitle(AppUtils.localizedString("GPSErrorReduction"));
                    dialog.addItems(onAutoOffOptions);
                    dialog.setListener(new ItemPickerDialog.ItemListener() {
                        @Override
                        void onItemSelected(final int index) {
                            // The picked id is stored as it is and decoded with AutoMode.fromCode
                            // for memory.
                            AppUtils.gpsErrorReduction = AutoMode.fromCode(index);
                            final SQLStatement update = new SQLStatement(
                                    "UPDATE settings SET gpsErrorReduction=? WHERE key=1");
                            update.bindInt(index);
                            update.step();
                            update.close();
                            TableView.refreshCellIn(getGridView(), section, row);
                        }

                        @Nullable
                        @Override
                        Integer getSelectedIndex() {
                            return AppUtils.gpsErrorReduction.getCode();
                        }
                    });
                    dialog.show();
                    break;
                }
            case 31: // sensor device subsystem
                {
                final ItemPickerDialog dialog = new ItemPickerDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("SensorsDeviceSubsystem"));
                dialog.addItems(sensorSubsystemOptions);
                dialog.setListener(new ItemPickerDialog.ItemListener() {
                    @Override
                    void onItemSelected(final int index) {
                        // && binds tighter than ||, so the sensor check applies only to Automatic.
                        // Worked cases: the first option gives true, Automatic gives true only
                        // when WahooDevice.hasWahooSensor() returns true, and Device gives false.
                        // The restart dialog appears only when this differs from
                        // DeviceSubsystem.isEnabled().
                        final DeviceSubsystem.SensorSource mode = DeviceSubsystem.SensorSource.fromCode(index);
                        final boolean newValue = ((mode == DeviceSubsystem.SensorSource.Wahoo)
                                || (mode == DeviceSubsystem.SensorSource.Automatic) && WahooDevice.hasWahooSensor());
                        final boolean differentValue = (DeviceSubsystem.isEnabled() != newValue);
                        // The mode is stored whether or not it changes which subsystem is in
                        // effect.
                        AppPropertiesStore.setDeviceSubsystemMode(mode);

                        // a change of the effective subsystem needs an app restart
                        if (differentValue) {
                           showRestartDialog();
                           // The option lists are rebuilt after the restart dialog is shown; the
                           // grid itself is not rebuilt here.
                           populateOptions();
                        }
                    } // onItemSelected
                    @Nullable
                    @Override
                    Integer getSelectedIndex() {
                        return AppPropertiesStore.getDeviceSubsystemMode().getCode();
                    } // getSelectedIndex
                }); // dialog.setListener
                dialog.show();
                break;
                }
            case 34: // copy the support ID
                {
                    final String support = AppUtils.supportId;
                    // The confirmation dialog appears only when the clipboard copy reports
                    // success.
                    boolean copied = (AppUtils.copyToClipboard(support, AppUtils.localizedString("SupportID"), getThisContext()));
                    if(copied) {
                        final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                        dialog.setTitle(AppUtils.localizedString("SupportID"));
                        dialog.setMessage(AppUtils.localizedString("SupportIDCopiedMessage"));
                        dialog.setPositiveButton(AppUtils.localizedString("OK"));
                        dialog.show();
                    }
                }
                break;
            case 35: // "RegisterUploadButton"
                // Only acts while no upload registration exists; otherwise the tap does nothing.
                if(!AppUtils.isUploadRegistered()) {
                    FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                    dialog.setTitle(AppUtils.localizedString("RegisterUploadButton"));
                    dialog.setMessage(AppUtils.localizedString("RegisterUploadAlertMessage"));
                    dialog.setNegativeButton(AppUtils.localizedString("Cancel"));
                    dialog.setPositiveButton(AppUtils.localizedString("OK"));
                        dialog.setListener(new FadingAlertDialog.DialogListener() {
                            @Override
                        void onPositive() {
                                // Sends the app log, then logcat, then the database, passing the
                                // counters 1, 2 and 3 each with 3, before telling the user with
                                // the formatted upload message.
                                UploadFile.sendAppLog(true, false, 1, 3);
                                UploadFile.sendLogcat(true, false, 2, 3);
                                UploadFile.sendDatabase(true, 3, 3);
                                FadingAlertDialog alert = new FadingAlertDialog(getThisContext());
                                alert.setTitle(AppUtils.localizedString("RegisterUploadButton"));
                                alert.setMessage(AppUtils.format(AppUtils.localizedString("SupportUploadMessageFmt"), AppUtils.appName()));
                                alert.setPositiveButton(AppUtils.localizedString("OK"));
                                alert.setListener(new FadingAlertDialog.DialogListener() {
                                @Override
                                    void onPositive() {
                                        // finishAffinity closes this task's activities, and
                                        // restartRequired makes onStopState terminate the app when
                                        // this screen stops.
                                        finishAffinity();
                                        restartRequired = true;
                                    }
                                });
                                alert.show();
                            } });
                    dialog.show();
                }
                break;
            case 36: // quit
                {
                final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("AreYouSureTitle"));
                dialog.setNegativeButton(AppUtils.localizedString("No"));
                dialog.setPositiveButton(AppUtils.localizedString("Yes"));
                    dialog.setListener(new FadingAlertDialog.DialogListener() {
                    @Override
                        void onPositive() {
                        // Same ending as the upload confirmation: close the task's activities and
                        // let onStopState terminate the app.
                        finishAffinity();
                        restartRequired = true;
                    } });
                dialog.show();
                break;
                }
            case 37: // remove all purchase tickets
                {
                // Clears purchase tickets from all three stores and the persisted paid defaults,
                // then restarts the app.
                TicketStore.removeDatabaseTickets();
                TicketStore.removeKeychainTickets();
                TicketStore.removeCloudTickets();
                PaidUserDefaults.clearPersisted();
                MeterApplication.restartApp(this, "SettingsAdvancedActivity removePurchases");
                break;
                }
            case 38: // SupportRemoveDatabaseTickets
                {
                TicketStore.removeDatabaseTickets();
                // Cases 38 to 40 each clear one ticket store plus the persisted paid defaults,
                // then only show a confirmation and do not restart.
                PaidUserDefaults.clearPersisted();
                final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("SupportRemoveDatabaseTickets"));
                dialog.setPositiveButton(AppUtils.localizedString("OK"));
                dialog.show();
                break;
                }
            case 39: // SupportRemoveKeychainTickets
                {
                TicketStore.removeKeychainTickets();
                PaidUserDefaults.clearPersisted();
                final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("SupportRemoveKeychainTickets"));
                dialog.setPositiveButton(AppUtils.localizedString("OK"));
                dialog.show();
                break;
                }
            case 40: // SupportRemoveCloudTickets
                {
                TicketStore.removeCloudTickets();
                PaidUserDefaults.clearPersisted();
                final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("SupportRemoveCloudTickets"));
                dialog.setPositiveButton(AppUtils.localizedString("OK"));
                dialog.show();
                break;
                }
            case 41: // speech test
            {
                final MeterActivity.ActivityIntent intent = new SpeakTestActivity.SpeakTestLauncher();
                intent.setModal(true);
                intent.start(getThisContext());
                break;
            }
            case 42: // log odometer data
            {
                // Logs the odometer data first, then shows a dialog with only an OK button.
                AppUtils.logOdometerData();
                final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
                dialog.setTitle(AppUtils.localizedString("LogOdometerData"));
                dialog.setPositiveButton(AppUtils.localizedString("OK"));
                dialog.show();
                break;
            }
            case 43: // Optimize database or restore
                {
                // The popup is anchored to the tapped cell; each item id is a CompactAction value
                // that the listener decodes with fromValue.
                final PopupMenuWrapper popup = new PopupMenuWrapper(getThisContext(),cell);

                popup.addItem(CompactAction.Compact.getValue(), AppUtils.localizedString("SupportOptimize"));
                popup.addItem(CompactAction.RemoveCompactData.getValue(), AppUtils.localizedString("SupportRemoveOptimizations"));
                popup.addItem(CompactAction.RestoreRecords.getValue(), AppUtils.localizedString("SupportRestoreRecords"));
                // Cancel is added with addEntry under CompactAction.None, which the listener
                // ignores.
                popup.addEntry(CompactAction.None.getValue(), AppUtils.localizedString("Cancel"));

                popup.setListener(new PopupMenuWrapper.ItemClickListener() {
                    @Override
                    void onItemSelected(@NonNull PopupMenuWrapper popup, int item) {
                        final CompactAction value = CompactAction.fromValue(item);
                        if (CompactAction.None != value) {
                            // Each confirmed choice replaces optimizationTask with a new task for
                            // that action, showing progress.
                            optimizationTask = new RunCompactTask(value);
                            optimizationTask.setShowProgress(true);
                            // shouldRestore() is read when the menu item is picked, not when the
                            // popup is built.
                            optimizationTask.setCompactFlag(RunDataMaintenance.shouldRestore());

                            optimizationTask.setCallback(new RunCompactTask.CompactCallback() {
                                @Override void onFinished() {
                                    // Rebuilds the grid once the task reports that it has
                                    // finished.
                                    TableView.rebuildIfPresent(getGridView());
                                }
                            } );
                            optimizationTask.start();
                        }
                    }
                });
                popup.show();
                break;
                }
        }
    } // onCellSelected

    /**
     * Returns settingsTable.countMatching for the section; like the next three callbacks, it only
     * works after buildSettingsRows has run.
     */
    @Override
    int getRowHeight(final int section) {
        return settingsTable.countMatching(section);
    }

    @Override
    int getRowCount() {
        return settingsTable.maxOrder();
    }

    @Override
    int getCellKind(int section, int row) {
        return settingsTable.indexOfPair(section, row);
    }

    @Override
    int getColumnCount() {
        return settingsTable.size();
    }

    /**
     * The title and message are formatted with the app name. OK closes all of the task's
     * activities through finishAffinity but does not set restartRequired, so onStopState does not
     * terminate the app.
     */
    private void showRestartDialog() {
        final String version = AppUtils.appName();
        final FadingAlertDialog dialog = new FadingAlertDialog(getThisContext());
        dialog.setTitle(AppUtils.format(AppUtils.localizedString("RestartTitleFmt"), version));
        dialog.setMessage(AppUtils.format(AppUtils.localizedString("RestartMessageFmt"), version));
        dialog.setPositiveButton(AppUtils.localizedString("OK"));
        dialog.setListener(new FadingAlertDialog.DialogListener() {
            @Override
            void onPositive() {
                finishAffinity();
            }
        });
        dialog.show();
    }

    // convert between the stored tolerance (2.0 or 10.0) and the option index (1 or 0)
    private double toleranceValueForIndex(final int index) {
        // Any index other than 1, including an unexpected one, maps to 10.0.
        return (index == 1) ? 2.0 : 10.0;
    }

    // index of the tolerance value nearest to the given one
    private int toleranceIndex(final double value) {
        // Ties go to id 0: a value of 6.0 is 4.0 from both, the test 4.0 < 4.0 fails, and 0 (10.0)
        // is returned.
        return (Math.abs(value - 2.0) < Math.abs(value - 10.0)) ? 1 : 0;
    } // toleranceIndex

    /**
     * Updates the in-memory tolerance, then persists it with one UPDATE on the meter table, row
     * key 1.
     */
    static void saveAscentTolerance(final double selected) {
        AppUtils.minAltitudeMove = selected;
        SQLStatement statement = new SQLStatement("UPDATE meter SET minAltitudeMove=? WHERE key = 1");
        statement.bindDouble(selected);
        statement.step();
        statement.close();
    }

    /**
     * hasText decides between setting the override and clearing it with null; the default picker
     * row supplies "".
     */
    private static void saveLanguage(final String language) {
        if (AppUtils.hasText(language)) {
            LanguageManager.setOverrideLanguage(language);
        } else { // user selected empty language option
            LanguageManager.setOverrideLanguage(null);
        }
    }

    /**
     * Same rule as saveLanguage: a tag with text becomes the override, and "" from the default row
     * clears it with null.
     */
    private static void saveFirstWeekday(final String firstWeekday) {
        if (AppUtils.hasText(firstWeekday)) {
            LanguageManager.setOverrideLocaleString(firstWeekday);
        }
        else {
            LanguageManager.setOverrideLocaleString(null);
        }
    }

    /**
     * Turns a missing override into "" so callers can call isEmpty and indexOf without null
     * checks.
     */
    @NonNull private String savedLanguageCode() {
        String response = LanguageManager.getOverrideLanguage();
        if(null == response) {
            response = "";
        }
        return response;
    }

    /**
     * Turns a missing locale override into "", which LocaleChoices.indexOf maps to the default
     * row.
     */
    @NonNull private String savedFirstWeekdayCode() {
        String response = LanguageManager.getOverrideLocaleString();
        if(null == response) {
            response = "";
        }
        return response;
    }

    /**
     * Intent descriptor that other screens use to open this activity through
     * MeterActivity.ActivityIntent.
     */
    static final class SettingsAdvancedLauncher extends MeterActivity.ActivityIntent {
        SettingsAdvancedLauncher() {
            super(SettingsAdvancedActivity.class);
        }
    }

} // SettingsAdvancedActivity
