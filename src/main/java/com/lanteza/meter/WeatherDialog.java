/*
 * Shows a WeatherSnapshot as a grouped table whose rows are edited in place. init tags each row
 * with a number from 0 to 9, and both cellAt and onRowClick switch on that tag. Each row's editor
 * writes into weather, calls weatherListener.onWeatherChanged and refreshes that cell. Row 9,
 * present only on the Weather tier, requests a fresh observation; the result arrives through
 * EventHub notifications that replace weather and rebuild the table. setWeather must run before
 * show, and reset tears down the subscriptions and views.
 */
package com.lanteza.meter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.TimeZone;

final class WeatherDialog extends FadingAlertDialog {

    /**
     * Created anew on each show and dropped by reset; editors refresh single cells of it after
     * writing to weather.
     */
    private TableView table;

    /**
     * The snapshot being edited, shared by every cell and editor. setWeather sets it and a
     * successful observation replaces it wholesale; every editor mutates this same object before
     * passing it to weatherListener.
     */
    private WeatherSnapshot weather;

    /**
     * Maps (section, row) pairs to the tags given to addValue and to the row titles.
     * numberOfSections, numberOfRows and rowViewType all read it, so it must be non-null whenever
     * the table lays out.
     */
    private MarkerTable rows;

    /**
     * conditions holds condition codes and conditionLabels their descriptions under the same
     * indexes, so a picked index maps straight back to a code; both are rebuilt on every tap of
     * row 0.
     */
    private OptionList conditionLabels;

    /**
     * directionLabels and directions pair up by index in the same way for the wind direction row,
     * and are rebuilt on every tap of row 4.
     */
    private OptionList directionLabels;

    /**
     * Non-null only while an observation request is outstanding; both notification handlers
     * release and clear it first, whatever the outcome.
     */
    private CancellableProgressDialog progressDialog;

    private ArrayList conditions;

    private ArrayList directions;

    /**
     * One listener registered for both observation notifications; once reset unsubscribes it,
     * results no longer reach this dialog.
     */
    private NotificationListener observer;

    /**
     * Receives every edit through onWeatherChanged and the final snapshot through
     * onWeatherConfirmed when Done is pressed.
     */
    private WeatherListener weatherListener;

    WeatherDialog(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The tags passed to addValue are the numbers that cellAt and onRowClick switch on and
        // that rowViewType returns, so changing a tag here means changing all three places.
        rows = MarkerTable.create();
        rows.addMarker();
        rows.addValue(0, AppUtils.getString("WeatherConditions"));
        rows.addValue(1, AppUtils.getString("WeatherTemperature"));
        rows.addValue(2, AppUtils.getString("WeatherLocation"));
        rows.addValue(3, AppUtils.getString("WeatherWindSpeed"));
        rows.addValue(4, AppUtils.getString("WeatherWindDirection"));
        rows.addValue(5, AppUtils.getString("WeatherHumidity"));
        rows.addValue(6, AppUtils.getString("WeatherSunrise"));
        rows.addValue(7, AppUtils.getString("WeatherSunset"));
        rows.addValue(8, AppUtils.getString("WeatherSky"));
        // Row 9 follows a second addMarker and exists only when the Weather tier check passes, so
        // on other tiers no tag 9 row is reachable.
        if(FeatureFlags.checkTier(Feature.Weather)) {
            rows.addMarker();
            rows.addValue(9, AppUtils.getString("AddWeather"));
        }

        // A single listener serves both notifications by switching on the name; success carries a
        // WeatherSnapshot, failure an optional message String.
        observer = new NotificationListener() {
            @Override
            public void onNotification(String name, Object value) {
                switch(name) {
                    case "WeatherObservationSuccessNotification":
                        onObservationSuccess(value);
                        break;
                    case "WeatherObservationFailureNotification":
                        onObservationFailure(value);
                        break;
                }
            }
        };
        // init runs only from the constructor, so once reset has unsubscribed the observer and
        // nulled rows, this instance does not get them back.
        EventHub.subscribe("WeatherObservationSuccessNotification", observer);
        EventHub.subscribe("WeatherObservationFailureNotification", observer);
    }

    /**
     * Requires weather to be non-null, because every description is computed with weather.isDay();
     * the same code can read differently by day and by night.
     */
    private void loadConditionLabels() {
        if(getContext() == null) {
            return;
        }

        conditions = new ArrayList<>();

        conditions.add("Blizzard");
        conditions.add("BlowingDust");
        conditions.add("BlowingSnow");
        conditions.add("Breezy");
        conditions.add("Clear");
        conditions.add("Cloudy");
        conditions.add("Drizzle");
        conditions.add("Flurries");
        conditions.add("Foggy");
        conditions.add("FreezingDrizzle");
        conditions.add("FreezingRain");
        conditions.add("Frigid");
        conditions.add("Hail");
        conditions.add("Haze");
        conditions.add("HeavyRain");
        conditions.add("HeavySnow");
        conditions.add("Hot");
        conditions.add("Hurricane");
        conditions.add("IsolatedThunderstorms");
        conditions.add("MostlyClear");
        conditions.add("MostlyCloudy");
        conditions.add("PartlyCloudy");
        conditions.add("Rain");
        conditions.add("ScatteredThunderstorms");
        conditions.add("Sleet");
        conditions.add("Smoky");
        conditions.add("Snow");
        conditions.add("StrongStorms");
        conditions.add("SunFlurries");
        conditions.add("SunShowers");
        conditions.add("Thunderstorms");
        conditions.add("TropicalStorm");
        conditions.add("Windy");
        conditions.add("WintryMix");

        // Label i is built from code i in conditions, which is what onItemSelected relies on to
        // turn a picked index back into a code.
        conditionLabels = OptionList.create();
        for(int i = 0; i < conditions.size(); i++) {
            WeatherSnapshot.WeatherCondition condition = WeatherSnapshot.conditionFor((String) conditions.get(i), weather.isDay());
            conditionLabels.addText(i, condition.getDescription());
        }
        conditionLabels.refresh();
    }

    /**
     * The sixteen compass codes run clockwise from north; label i and code i share an index so a
     * picked index maps back to the stored code.
     */
    private void loadDirectionLabels() {
        if(getContext() == null) {
            return;
        }

        directions = new ArrayList<>();

        directions.add("N");
        directions.add("NNE");
        directions.add("NE");
        directions.add("ENE");
        directions.add("E");
        directions.add("ESE");
        directions.add("SE");
        directions.add("SSE");
        directions.add("S");
        directions.add("SSW");
        directions.add("SW");
        directions.add("WSW");
        directions.add("W");
        directions.add("WNW");
        directions.add("NW");
        directions.add("NNW");

        directionLabels = OptionList.create();
        for(int i = 0; i < directions.size(); i++) {
            String direction = WeatherSnapshot.directionName((String) directions.get(i));
            directionLabels.addText(i, direction);
        }
    }

    /**
     * Shows a progress dialog whose onComplete starts WeatherManager.requestObservation(true); the
     * outcome comes back as an EventHub notification handled by onObservationSuccess or
     * onObservationFailure.
     */
    private void showAddWeatherDialog() {
        final Context context = getContext();
        if(context == null) {
            return;
        }

        // Kept in a field so whichever notification arrives can release it.
        progressDialog = new CancellableProgressDialog(context);
        progressDialog.setTitle(AppUtils.getString("AddWeather"));
        progressDialog.setListener(new CancellableProgressDialog.ProgressCallback() {
            @Override
            void onComplete() {
                WeatherManager.requestObservation(true);
            }
        });
        progressDialog.show();
    }

    /**
     * data is expected to be a String or null; a null message is logged without text and the alert
     * then shows only its title.
     */
    private void onObservationFailure(Object data) {
        if(progressDialog != null) {
            // Released before anything else so the progress UI goes away even when there is no
            // context left to show the alert.
            progressDialog.releaseContext();
            progressDialog = null;
        }

        String message = (String) data;
        if(message == null) {
            ApplicationLog.logLine("WeatherEditDialog weatherObservationFailure");
        } else {
            String textFormat = "WeatherEditDialog weatherObservationFailure";
            ApplicationLog.logFormatted(textFormat, "%s", message);
        }

        Context context = getContext();
        if(context == null) {
            return;
        }

        FadingAlertDialog alert = new FadingAlertDialog(context);
        alert.setTitle(AppUtils.getString("AddWeather"));
        if(message != null) {
            alert.setMessage(message);
        }
        alert.setPositiveButton(AppUtils.getString("OK"));
        alert.show();
    }

    /**
     * Replaces the edited snapshot with the fetched one, discarding any manual edits; this is why
     * row 9 asks for confirmation when weather already has content.
     */
    private void onObservationSuccess(Object data) {
        if(progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }

        WeatherSnapshot result = (WeatherSnapshot) data;
        // A null payload still dismisses the progress dialog but leaves weather and the table
        // untouched.
        if(result == null) {
            return;
        }

        weather = result;

        // The listener hears about the new snapshot before the table is redrawn from it.
        if(weatherListener != null) {
            weatherListener.onWeatherChanged(weather);
        }

        TableView.rebuildIfPresent(table);
    }

    @Override
    void reset() {
        weatherListener = null;
        weather = null;
        rows = null;
        conditionLabels = null;
        directionLabels = null;
        conditions = null;
        directions = null;

        if(progressDialog != null) {
            progressDialog.releaseContext();
            progressDialog = null;
        }

        if(observer != null) {
            EventHub.unsubscribeAll(observer);
            observer = null;
        }

        if(table != null) {
            table.clearData();
            table = null;
        }
        super.reset();
    }

    /**
     * setListener stores a Listener through this same field, so only one listener is held at a
     * time.
     */
    void setWeatherListener(WeatherListener value) {
        weatherListener = value;
    }

    /**
     * Accepts only the Listener subtype, whose onWeatherConfirmed forwards to onDismissed.
     */
    void setListener(Listener value) {
        setWeatherListener(value);
    }

    /**
     * Must receive a non-null snapshot before show: cellAt reads weather for every tag except 9,
     * and the editors mutate it directly.
     */
    void setWeather(WeatherSnapshot value) {
        weather = value;
    }

    @Override
    public void show() {
        // Builds a fresh table and frame on every call, and returns without showing when there is
        // no context.
        Context context = getContext();
        if(context == null) {
            return;
        }

        setTitle(AppUtils.getString("Weather"));

        table = new TableView(context);
        table.setStyle(TableView.TableStyle.Grouped);
        // The delegate drives the table entirely from two fields: rows gives the structure, titles
        // and tags, and weather gives the detail text.
        table.setDelegate(new TableView.TableDelegate() {

            @Override
            int numberOfSections() {
                return rows.size();
            }

            @Override
            int numberOfRows(int section) {
                return rows.countMatching(section);
            }

            @Override
            int rowViewType(int section, int row) {
                // Returning the tag as the view type, with customViewTypeCount taken from
                // rows.maxOrder(), gives each tag its own view type.
                return rows.indexOfPair(section, row);
            }

            @Override
            int customViewTypeCount() {
                return rows.maxOrder();
            }

            @Override
            TableViewCell cellAt(final int section, final int row, TableViewCell convertView) {
                final int tag = rows.indexOfPair(section, row);

                // A new cell is built only when none is passed in; tag 9 keeps the default style
                // as a centred action row, and every other tag uses Value1 for a title plus detail
                // text.
                if(convertView == null) {
                    switch (tag) {
                        case 9: {
                            Context context = getContext();
                            if(context == null) {
                                return null;
                            }

                            convertView = new TableViewCell(context);
                            break;
                        }
                        default: {
                            Context context = getContext();
                            if(context == null) {
                                return null;
                            }
                            convertView = new TableViewCell(context);
                            convertView.setStyle(TableViewCell.CellStyle.Value1);
                            break;
                        }
                    }
                }

                if(convertView == null) {
                    return null;
                }
                convertView.setText(rows.findText(section, row));

                // Every branch sets the detail text, clearing it with null when the value is
                // missing, so a reused cell never keeps text from a previous row.
                switch(tag) {
                    case 0: {
                        String code = weather.getConditionCode();
                        if(AppUtils.hasText(code)) {
                            WeatherSnapshot.WeatherCondition condition = WeatherSnapshot.conditionFor(code, weather.isDay());
                            convertView.setDetailText(condition.getDescription());
                        } else {
                            convertView.setDetailText(null);
                        }
                        break;
                    }
                    case 1: {
                        // Validity is checked on the Celsius value only, while the shown unit
                        // follows AppUtils.useCelsius; for example, a stored 21 with useCelsius
                        // set shows "21 ℃".
                        if(AppUtils.isValidTemp(weather.getTempC())) {
                            if(AppUtils.useCelsius) {
                                convertView.setDetailText(AppUtils.format("%d %s", weather.getTempC(), "\u2103"));
                            } else {
                                convertView.setDetailText(AppUtils.format("%d %s", weather.getTempF(), "\u2109"));
                            }
                        } else {
                            convertView.setDetailText(null);
                        }
                        break;
                    }
                    case 2: {
                        String locality = weather.getRequestLocality();
                        convertView.setDetailText(locality);
                        break;
                    }
                    case 3: {
                        // Kilometres and nautical miles are matched explicitly, and any other
                        // distance unit falls through to miles per hour; the number is formatted
                        // first and then inserted into the localised pattern for that unit.
                        if(AppUtils.distanceUnit == DistanceUnit.Kilometers) {
                            if(AppUtils.isValidSpeed(weather.getWindSpeedKmh())) {
                                String text = AppUtils.format("%d", weather.getWindSpeedKmh());
                                text = AppUtils.format(AppUtils.getString("majorSpeedMeasureKilometersWithValue"), text);
                                convertView.setDetailText(text);
                            } else {
                                convertView.setDetailText(null);
                            }
                        } else if(AppUtils.distanceUnit == DistanceUnit.NauticalMiles) {
                            if(AppUtils.isValidSpeed(weather.getWindSpeedKts())) {
                                String text = AppUtils.format("%d", weather.getWindSpeedKts());
                                text = AppUtils.format(AppUtils.getString("majorSpeedMeasureNauticalMilesWithValue"), text);
                                convertView.setDetailText(text);
                            } else {
                                convertView.setDetailText(null);
                            }
                        } else {
                            if(AppUtils.isValidSpeed(weather.getWindSpeedMph())) {
                                String text = AppUtils.format("%d", weather.getWindSpeedMph());
                                text = AppUtils.format(AppUtils.getString("majorSpeedMeasureMilesWithValue"), text);
                                convertView.setDetailText(text);
                            } else {
                                convertView.setDetailText(null);
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Stored as a compass code such as "NE" and shown through
                        // WeatherSnapshot.directionName.
                        String code = weather.getWindDirectionCode();
                        if(AppUtils.hasText(code)) {
                            convertView.setDetailText(WeatherSnapshot.directionName(code));
                        } else {
                            convertView.setDetailText(null);
                        }
                        break;
                    }
                    case 5: {
                        if(AppUtils.isValidHumidity(weather.getHumidity())) {
                            // "%d%%" prints the number followed by a literal percent sign, so 65
                            // becomes "65%".
                            convertView.setDetailText(AppUtils.format("%d%%", weather.getHumidity()));
                        } else {
                            convertView.setDetailText(null);
                        }
                        break;
                    }
                    case 6: {
                        convertView.setDetailText(weather.formatSunrise());
                        // Sunrise and sunset are the only rows given a disclosure indicator as
                        // their editing accessory.
                        convertView.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                        break;
                    }
                    case 7: {
                        convertView.setDetailText(weather.formatSunset());
                        convertView.setEditingAccessoryType(TableViewCell.AccessoryType.DisclosureIndicator);
                        break;
                    }
                    case 8: {
                        convertView.setDetailText(AppUtils.getString(weather.isDay() ? "WeatherDay" : "WeatherNight"));
                        break;
                    }
                    case 9: {
                        // The add-weather row has no detail text; only its title is shown,
                        // centred.
                        convertView.setTextGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    }
                }
                return convertView;
            }

            @Override
            void onRowClick(final int section, final int row, final TableViewCell cell) {
                // section and row are final so each editor's callback can refresh exactly the cell
                // that was tapped.
                int code = rows.indexOfPair(section, row);
                switch(code) {
                    case 0: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }
                        // Rebuilt here so the descriptions match the current day or night setting.
                        loadConditionLabels();
                        ItemPickerDialog dialog = new ItemPickerDialog(context);
                        dialog.setTitle(AppUtils.getString("WeatherConditions"));
                        dialog.addItems(conditionLabels);
                        dialog.setListener(new ItemPickerDialog.ItemListener() {
                            @Override
                            void onItemSelected(int index) {
                                // index is the position shared by conditions and conditionLabels,
                                // so it yields the code directly.
                                String code = (String) conditions.get(index);
                                weather.setConditionCode(code);
                                if(weatherListener != null) {
                                    weatherListener.onWeatherChanged(weather);
                                }
                                TableView.refreshCellIn(table, section, row);
                            }

                            @Override
                            Integer getSelectedIndex() {
                                String code = weather.getConditionCode();
                                if(AppUtils.hasText(code) == false) {
                                    return null;
                                }

                                // Matching is by description, not by code, so the first listed
                                // code whose description equals the current one is preselected; if
                                // none matches, nothing is preselected.
                                WeatherSnapshot.WeatherCondition current = WeatherSnapshot.conditionFor(code, weather.isDay());
                                for(int i = 0; i < conditions.size(); i++) {
                                    WeatherSnapshot.WeatherCondition item = WeatherSnapshot.conditionFor((String) conditions.get(i), weather.isDay());
                                    if(current.getDescription().equals(item.getDescription())) {
                                        return i;
                                    }
                                }
                                return null;
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 1: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }

                        // SignedInteger input admits temperatures below zero; isAcceptable accepts
                        // any text and parsing is left to onResult.
                        TextInputDialog dialog = new TextInputDialog(context, InputType.SignedInteger);
                        dialog.setTitle(AppUtils.getString("WeatherTemperature"));
                        dialog.setListener(new TextInputDialog.TextInputCallback() {
                            @Override
                            boolean isAcceptable(String value) {
                                return true;
                            }

                            @Override
                            String getInitialText() {
                                // Starts with the stored value in the unit currently shown, or
                                // empty when the stored Celsius value is not valid.
                                if(AppUtils.isValidTemp(weather.getTempC())) {
                                    int value = AppUtils.useCelsius ? weather.getTempC() : weather.getTempF();
                                    return AppUtils.format("%d", value);
                                } else {
                                    return null;
                                }
                            }

                            @Override
                            void onResult(String value, boolean modified) {
                                if(modified == false) {
                                    return;
                                }

                                // Both units are always written together: the typed unit is stored
                                // as given and the other is converted and cast to int. Empty or
                                // unparsable text writes -200 to both.
                                if(AppUtils.hasText(value)) {
                                    Integer text = AppUtils.parseInteger(value);
                                    if(text != null) {
                                        if(AppUtils.useCelsius) {
                                            weather.setTempC(text);
                                            weather.setTempF((int) AppUtils.celsiusToFahrenheit(text));
                                        } else {
                                            weather.setTempF(text);
                                            weather.setTempC((int) AppUtils.fahrenheitToCelsius(text));
                                        }
                                    } else {
                                        weather.setTempF(-200);
                                        weather.setTempC(-200);
                                    }
                                } else {
                                    weather.setTempF(-200);
                                    weather.setTempC(-200);
                                }
                                // Reached after every modified result, including the case where
                                // the value was cleared.
                                if(weatherListener != null) {
                                    weatherListener.onWeatherChanged(weather);
                                }
                                TableView.refreshCellIn(table, section, row);
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 2: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }

                        // Location is free text: whatever is typed, including empty text, replaces
                        // the stored locality once it has been modified.
                        TextInputDialog dialog = new TextInputDialog(context, InputType.Title);
                        dialog.setTitle(AppUtils.getString("WeatherLocation"));
                        dialog.setListener(new TextInputDialog.TextInputCallback() {
                            @Override
                            boolean isAcceptable(String value) {
                                return true;
                            }

                            @Override
                            String getInitialText() {
                                return weather.getRequestLocality();
                            }

                            @Override
                            void onResult(String value, boolean modified) {
                                if(modified == false) {
                                    return;
                                }
                                weather.setRequestLocality(value);

                                if(weatherListener != null) {
                                    weatherListener.onWeatherChanged(weather);
                                }
                                TableView.refreshCellIn(table, section, row);
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 3: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }
                        NumberPickerDialog dialog = new NumberPickerDialog(context);
                        dialog.setTitle(AppUtils.getString("WeatherWindSpeed"));
                        dialog.setPlacesLeft(2);
                        dialog.setPlacesRight(0);
                        dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                            @Override
                            void onPrepare(NumberPickerDialog dialog) {
                                // Starts from the stored speed in the displayed unit, or 0 when
                                // that value is not valid.
                                if(AppUtils.distanceUnit == DistanceUnit.Kilometers) {
                                    dialog.setIntValue(AppUtils.isValidSpeed(weather.getWindSpeedKmh()) ? weather.getWindSpeedKmh() : 0);
                                } else if(AppUtils.distanceUnit == DistanceUnit.NauticalMiles) {
                                    dialog.setIntValue(AppUtils.isValidSpeed(weather.getWindSpeedKts()) ? weather.getWindSpeedKts() : 0);
                                } else {
                                    dialog.setIntValue(AppUtils.isValidSpeed(weather.getWindSpeedMph()) ? weather.getWindSpeedMph() : 0);
                                }
                            }

                            @Override
                            void onValueSelected(NumberPickerDialog dialog, boolean modified) {
                                if(modified == false) {
                                    return;
                                }

                                // Convert through meters: 1000 per km, 1609.344 per mile, 1852 per nautical mile
                                int result;
                                // The chosen unit is stored as picked and the other two are
                                // derived through meters and rounded: 10 km/h is 10000 m, giving 6
                                // mph (6.21) and 5 kt (5.40).
                                if(AppUtils.distanceUnit == DistanceUnit.Kilometers) {
                                    result = dialog.getIntValue();
                                    weather.setWindSpeedKmh(result);
                                    weather.setWindSpeedMph((int) Math.round((result * 1000.0) / 1609.344));
                                    weather.setWindSpeedKts((int) Math.round((result * 1000.0) / 1852.0));
                                    if(weatherListener != null) {
                                        weatherListener.onWeatherChanged(weather);
                                    }
                                } else if(AppUtils.distanceUnit == DistanceUnit.NauticalMiles) {
                                    // For example, 10 kt is 18520 m, giving 19 km/h (18.52) and 12
                                    // mph (11.51).
                                    int speedKts = dialog.getIntValue();
                                    double meters = speedKts * 1852.0;
                                    weather.setWindSpeedKmh((int) Math.round(meters / 1000.0));
                                    weather.setWindSpeedMph((int) Math.round(meters / 1609.344));
                                    weather.setWindSpeedKts(speedKts);
                                    if(weatherListener != null) {
                                        weatherListener.onWeatherChanged(weather);
                                    }
                                } else {
                                    // For example, 10 mph is 16093.44 m, giving 16 km/h (16.09)
                                    // and 9 kt (8.69).
                                    int speedMph = dialog.getIntValue();
                                    double meters = speedMph * 1609.344;
                                    weather.setWindSpeedKmh((int) Math.round(meters / 1000.0));
                                    weather.setWindSpeedMph(speedMph);
                                    weather.setWindSpeedKts((int) Math.round(meters / 1852.0));
                                    if(weatherListener != null) {
                                        weatherListener.onWeatherChanged(weather);
                                    }
                                }
                                TableView.refreshCellIn(table, section, row);
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 4: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }
                        // Rebuilt on each tap, like the condition labels, with indexes shared
                        // between directions and directionLabels.
                        loadDirectionLabels();
                        ItemPickerDialog dialog = new ItemPickerDialog(context);
                        dialog.setTitle(AppUtils.getString("WeatherWindDirection"));
                        dialog.addItems(directionLabels);
                        dialog.setListener(new ItemPickerDialog.ItemListener() {
                            @Override
                            void onItemSelected(int index) {
                                String code = (String) directions.get(index);
                                weather.setWindDirectionCode(code);
                                if(weatherListener != null) {
                                    weatherListener.onWeatherChanged(weather);
                                }
                                TableView.refreshCellIn(table, section, row);
                            }

                            @Override
                            Integer getSelectedIndex() {
                                // Compares codes exactly; a stored code outside the sixteen listed
                                // leaves nothing preselected.
                                String item = weather.getWindDirectionCode();
                                if(AppUtils.hasText(item) == false) {
                                    return null;
                                }

                                for(int i = 0; i < directions.size(); i++) {
                                    String code = (String) directions.get(i);
                                    if(code.equals(item)) {
                                        return i;
                                    }
                                }
                                return null;
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 5: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }
                        NumberPickerDialog dialog = new NumberPickerDialog(context);
                        dialog.setTitle(AppUtils.getString("WeatherHumidity"));
                        dialog.setPlacesLeft(3);
                        dialog.setPlacesRight(0);
                        dialog.setListener(new NumberPickerDialog.NumberPickerListener() {
                            @Override
                            void onPrepare(NumberPickerDialog dialog) {
                                // Starts at the stored humidity, or 0 when it is not valid.
                                dialog.setIntValue(AppUtils.isValidHumidity(weather.getHumidity()) ? weather.getHumidity() : 0);
                            }

                            @Override
                            void onValueSelected(NumberPickerDialog dialog, boolean modified) {
                                if(modified == false) {
                                    return;
                                }

                                int result = dialog.getIntValue();
                                // Whatever the picker returns is capped so stored humidity never
                                // exceeds 100; a pick of 150 is stored as 100.
                                if(result > 100) {
                                    result = 100;
                                }
                                weather.setHumidity(result);
                                if(weatherListener != null) {
                                    weatherListener.onWeatherChanged(weather);
                                }
                                TableView.refreshCellIn(table, section, row);
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 6: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }
                        // When the snapshot has no time zone, the device default is used and
                        // written back into weather, so the picker and the stored timestamp use
                        // the same zone from then on.
                        TimeZone timeZone = weather.getTimeZone();
                        if(timeZone == null) {
                            timeZone = TimeZone.getDefault();
                            weather.setTimeZone(timeZone);
                        }

                        DateTimePickerDialog dialog = new DateTimePickerDialog(context);
                        dialog.setTitle(AppUtils.getString("WeatherSunrise"));
                        dialog.setTimeZone(timeZone);
                        dialog.setListener(new DateTimePickerDialog.DialogCallback() {
                            @Override
                            void onShow(DateTimePickerDialog dialog) {
                                Timestamp value = weather.getSunrise();
                                // With no sunrise stored, the picker starts at the current time.
                                dialog.setDate(value == null ? Timestamp.now() : value);
                            }

                            @Override
                            void onConfirmed(DateTimePickerDialog dialog, boolean modified) {
                                if(modified == false) {
                                    return;
                                }
                                // Only confirmed and modified picks are stored and reported.
                                weather.setSunrise(dialog.getDate());
                                if(weatherListener != null) {
                                    weatherListener.onWeatherChanged(weather);
                                }
                                TableView.refreshCellIn(table, section, row);
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 7: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }
                        // Same time-zone defaulting as for sunrise, so whichever row is edited
                        // first fixes the zone for both.
                        TimeZone timeZone = weather.getTimeZone();
                        if(timeZone == null) {
                            timeZone = TimeZone.getDefault();
                            weather.setTimeZone(timeZone);
                        }

                        DateTimePickerDialog dialog = new DateTimePickerDialog(context);
                        dialog.setTitle(AppUtils.getString("WeatherSunset"));
                        dialog.setTimeZone(timeZone);
                        dialog.setListener(new DateTimePickerDialog.DialogCallback() {
                            @Override
                            void onShow(DateTimePickerDialog dialog) {
                                Timestamp value = weather.getSunset();
                                // With no sunset stored, the picker starts at the current time.
                                dialog.setDate(value == null ? Timestamp.now() : value);
                            }

                            @Override
                            void onConfirmed(DateTimePickerDialog dialog, boolean modified) {
                                if(modified == false) {
                                    return;
                                }
                                weather.setSunset(dialog.getDate());
                                if(weatherListener != null) {
                                    weatherListener.onWeatherChanged(weather);
                                }
                                TableView.refreshCellIn(table, section, row);
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 8: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }

                        ItemPickerDialog dialog = new ItemPickerDialog(context);
                        dialog.setTitle(AppUtils.getString("WeatherSky"));
                        // The item ids are 1 for day and 0 for night, and both onItemSelected and
                        // getSelectedIndex use that same mapping.
                        dialog.addItem(1, AppUtils.getString("WeatherDay"));
                        dialog.addItem(0, AppUtils.getString("WeatherNight"));
                        dialog.setListener(new ItemPickerDialog.ItemListener() {
                            @Override
                            void onItemSelected(int index) {
                                weather.setDay(index == 1);

                                if(weatherListener != null) {
                                    weatherListener.onWeatherChanged(weather);
                                }
                                TableView.refreshCellIn(table, section, row);
                            }

                            @Override
                            Integer getSelectedIndex() {
                                return weather.isDay() ? 1 : 0;
                            }
                        });
                        dialog.show();
                        break;
                    }
                    case 9: {
                        Context context = getContext();
                        if(context == null) {
                            return;
                        }

                        // With an empty snapshot nothing would be lost, so the request starts
                        // directly; otherwise a confirmation comes first, because a successful
                        // observation replaces weather with the fetched snapshot.
                        if(weather.isEmpty()) {
                            showAddWeatherDialog();
                            return;
                        }

                        FadingAlertDialog alert = new FadingAlertDialog(context);
                        alert.setTitle(AppUtils.getString("AreYouSureTitle"));
                        alert.setNegativeButton(AppUtils.getString("Cancel"));
                        alert.setPositiveButton(AppUtils.getString("OK"));
                        alert.setListener(new FadingAlertDialog.DialogListener() {
                            @Override
                            void onPositive() {
                                showAddWeatherDialog();
                            }
                        });
                        alert.show();
                        break;
                    }
                }
            }
        });
        TableView.rebuildIfPresent(table);

        ViewGroup.MarginLayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The table fills the dialog content, inset by the app's side margins and bottom margin.
        layout.setMargins(AppUtils.sideMargin, 0, AppUtils.sideMargin, AppUtils.bottomMargin);

        ContentLayout frame = new ContentLayout(context);
        frame.addView(table, layout);

        setView(frame);
        // Not cancelable; the Done button's onPositive below passes the edited snapshot to
        // onWeatherConfirmed.
        setCancelable(false);
        setPositiveButton(AppUtils.getString("Done"));
        // This call takes a FadingAlertDialog.DialogListener, so it resolves to the inherited
        // overload and not to setListener(Listener) above; the Done handler and weatherListener
        // are separate.
        setListener(new FadingAlertDialog.DialogListener() {
            @Override
            void onPositive() {
                if(weatherListener != null) {
                    weatherListener.onWeatherConfirmed(weather);
                }
            }
        });
        super.show();
    }

    /**
     * onWeatherChanged follows each edit or fetched observation and onWeatherConfirmed follows
     * Done; both receive the same snapshot object the dialog keeps editing.
     */
    static abstract class WeatherListener {
        abstract void onWeatherChanged(WeatherSnapshot value);

        abstract void onWeatherConfirmed(WeatherSnapshot value);
    }

    /**
     * A listener told when the dialog closes with Done, with the weather as edited.
     */
    static abstract class Listener extends WeatherListener {
        /**
         * Subclasses supply onWeatherChanged and this method; onWeatherConfirmed below is already
         * implemented to forward here.
         */
        abstract void onDismissed(WeatherSnapshot value);

        @Override
        void onWeatherConfirmed(WeatherSnapshot value) {
            onDismissed(value);
        }
    }
}
