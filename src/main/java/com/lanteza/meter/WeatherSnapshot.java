/*
 * Holds one weather observation together with the request that produced it, and turns it into
 * display text, CSV cells and JSON. Setters or readFrom fill the fields, and writeTo emits the
 * same keys that readFrom reads back. The static conditionFor and directionName turn stored codes
 * into localized text and icon names. getSummary and writeRow both use them, and they pick units
 * from the global AppUtils.useCelsius and AppUtils.distanceUnit settings at the moment they run.
 * writeHeaders and writeRow must be used as a pair, since each emits nine columns in the same
 * order.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Implements JsonWritable through writeTo. isEmpty decides whether the snapshot holds any
 * observation data, and the summary and CSV paths treat an empty snapshot the same as a missing
 * one.
 */
final class WeatherSnapshot implements JsonWritable {
    /**
     * requestTime, requestLatitude, requestLongitude and requestLocality describe the request.
     * isEmpty ignores all four, so a snapshot that holds only request data still counts as empty.
     */
    private Timestamp requestTime;
    private double requestLatitude;
    private double requestLongitude;
    private String requestLocality;
    private String identifier;
    /**
     * Observation time. getDateText returns null while it is null, and isEmpty treats a non-null
     * value as data.
     */
    private Timestamp time;
    /**
     * Zone used when sunrise and sunset are formatted. A null value makes the formatting fall back
     * to the JVM default zone.
     */
    private TimeZone timeZone;
    /**
     * isEmpty treats a latitude and longitude of exactly 0.0 as unset, so an observation at 0,0
     * with nothing else set counts as empty.
     */
    private double latitude;
    private double longitude;
    /**
     * Within this class only readFrom assigns it. It is written back out by writeTo and checked by
     * isEmpty.
     */
    private String locationName;
    private String city;
    private String state;
    private String country;
    /**
     * Starts as "Clear", so a fresh snapshot has a condition until setConditionCode or readFrom
     * replaces it, possibly with null.
     */
    private String conditionCode = "Clear";
    /**
     * The temperatures, humidity and wind speeds are printed or summarized only when the matching
     * AppUtils validity check accepts them. writeTo always writes them as they are, including
     * these starting values when no setter ran.
     */
    private int tempF = -200;
    private int tempC = -200;
    private int humidity = -1;
    /**
     * Three copies of one speed, one per unit. Kilometers shows km/h, NauticalMiles shows knots,
     * and any other distance unit shows mph.
     */
    private int windSpeedKts = -1;
    private int windSpeedMph = -1;
    private int windSpeedKmh = -1;
    /**
     * Expected to be one of the sixteen compass codes that directionName knows, such as "NNE". Any
     * other value makes directionName return null.
     */
    private String windDirectionCode;
    private Timestamp sunrise;
    private Timestamp sunset;
    /**
     * Picks day or night icons in conditionFor. It also selects the day or night description for
     * the CL, FW and Clear codes and sets the CSV sky column.
     */
    private boolean isDay = true;
    /**
     * Shared by every snapshot. The first sunrise or sunset format call creates it with
     * DateFormat.SHORT and the default locale in force at that moment, and each later use resets
     * its time zone.
     */
    private static DateFormat timeFormat;

    // Maps a condition code to its localized description and "weather_" drawable name.
    static WeatherCondition conditionFor(String code, boolean isDay) {
        String description;
        String iconKey;
        // Codes match case-sensitively, and a null code throws NullPointerException from the
        // String switch. Night icon keys carry an extra "n", so conditionFor("OV", false) yields
        // "weather_cloudyn".
        switch (code) {
            case "Hurricane":
                description = AppUtils.getLocalizedString("WeatherStrHurricane");
                iconKey = isDay ? "fair" : "fairn";
                break;
            case "MostlyClear":
                description = AppUtils.getLocalizedString("WeatherStrMostlyClear");
                iconKey = isDay ? "clear" : "clearn";
                break;
            case "WintryMix":
                description = AppUtils.getLocalizedString("WeatherStrWintryMix");
                iconKey = isDay ? "wintrymix" : "wintrymixn";
                break;
            case "Flurries":
                description = AppUtils.getLocalizedString("WeatherStrFlurries");
                iconKey = isDay ? "snowshowers" : "snowshowersn";
                break;
            case "StrongStorms":
                description = AppUtils.getLocalizedString("WeatherStrStrongStorms");
                iconKey = isDay ? "tstorm" : "tstormn";
                break;
            case "HeavyRain":
                description = AppUtils.getLocalizedString("WeatherStrHeavyRain");
                iconKey = isDay ? "rain" : "rainn";
                break;
            case "HeavySnow":
                description = AppUtils.getLocalizedString("WeatherStrHeavySnow");
                iconKey = isDay ? "snow" : "snown";
                break;
            case "Thunderstorms":
                description = AppUtils.getLocalizedString("WeatherStrThunderstorms");
                iconKey = isDay ? "tstorm" : "tstormn";
                break;
            case "FreezingDrizzle":
                description = AppUtils.getLocalizedString("WeatherStrFreezingDrizzle");
                iconKey = isDay ? "fdrizzle" : "fdrizzlen";
                break;
            case "Blizzard":
                description = AppUtils.getLocalizedString("WeatherStrBlizzard");
                iconKey = isDay ? "blowingsnow" : "blowingsnown";
                break;
            case "Drizzle":
                description = AppUtils.getLocalizedString("WeatherStrDrizzle");
                iconKey = isDay ? "drizzle" : "drizzlen";
                break;
            case "IsolatedThunderstorms":
                description = AppUtils.getLocalizedString("WeatherStrIsolatedThunderstorms");
                iconKey = isDay ? "tstorm" : "tstormn";
                break;
            case "TropicalStorm":
                description = AppUtils.getLocalizedString("WeatherStrTropicalStorm");
                iconKey = isDay ? "rain" : "rainn";
                break;
            case "A":
                description = AppUtils.getLocalizedString("WeatherStrA");
                iconKey = isDay ? "freezingrain" : "freezingrainn";
                break;
            case "F":
                description = AppUtils.getLocalizedString("WeatherStrF");
                iconKey = isDay ? "fog" : "fogn";
                break;
            case "H":
                description = AppUtils.getLocalizedString("WeatherStrH");
                iconKey = isDay ? "hazy" : "hazyn";
                break;
            case "K":
                description = AppUtils.getLocalizedString("WeatherStrK");
                // The smoke, dust and "sleetsnow" icons have no night variant, so isDay leaves the
                // icon unchanged for K, BD, BN, SI, VA, Smoky and BlowingDust.
                iconKey = "smoke";
                break;
            case "L":
                description = AppUtils.getLocalizedString("WeatherStrL");
                iconKey = isDay ? "drizzle" : "drizzlen";
                break;
            case "R":
                description = AppUtils.getLocalizedString("WeatherStrR");
                iconKey = isDay ? "rain" : "rainn";
                break;
            case "S":
                description = AppUtils.getLocalizedString("WeatherStrS");
                iconKey = isDay ? "snow" : "snown";
                break;
            case "T":
                description = AppUtils.getLocalizedString("WeatherStrT");
                iconKey = isDay ? "tstorm" : "tstormn";
                break;
            case "BD":
                description = AppUtils.getLocalizedString("WeatherStrBD");
                iconKey = "dust";
                break;
            case "BK":
                description = AppUtils.getLocalizedString("WeatherStrBK");
                iconKey = isDay ? "mcloudy" : "mcloudyn";
                break;
            case "BN":
                description = AppUtils.getLocalizedString("WeatherStrBN");
                iconKey = "dust";
                break;
            case "BR":
                description = AppUtils.getLocalizedString("WeatherStrBR");
                iconKey = isDay ? "fog" : "fogn";
                break;
            case "BS":
                description = AppUtils.getLocalizedString("WeatherStrBS");
                iconKey = isDay ? "blowingsnow" : "blowingsnown";
                break;
            case "CL":
                // CL, FW and Clear are the only codes whose description key also depends on isDay.
                description = AppUtils.getLocalizedString(isDay ? "WeatherStrCLDay" : "WeatherStrCLNight");
                iconKey = isDay ? "clear" : "clearn";
                break;
            case "FR":
                description = AppUtils.getLocalizedString("WeatherStrFR");
                iconKey = isDay ? "clear" : "clearn";
                break;
            case "FW":
                description = AppUtils.getLocalizedString(isDay ? "WeatherStrFWDay" : "WeatherStrFWNight");
                iconKey = isDay ? "fair" : "fairn";
                break;
            case "IC":
                description = AppUtils.getLocalizedString("WeatherStrIC");
                iconKey = isDay ? "sleet" : "sleetn";
                break;
            case "IF":
                description = AppUtils.getLocalizedString("WeatherStrIF");
                iconKey = isDay ? "fog" : "fogn";
                break;
            case "IP":
                description = AppUtils.getLocalizedString("WeatherStrIP");
                iconKey = isDay ? "sleet" : "sleetn";
                break;
            case "OV":
                description = AppUtils.getLocalizedString("WeatherStrOV");
                iconKey = isDay ? "cloudy" : "cloudyn";
                break;
            case "RS":
                description = AppUtils.getLocalizedString("WeatherStrRS");
                iconKey = isDay ? "rainandsnow" : "rainandsnown";
                break;
            case "RW":
                description = AppUtils.getLocalizedString("WeatherStrRW");
                iconKey = isDay ? "showers" : "showersn";
                break;
            case "SC":
                description = AppUtils.getLocalizedString("WeatherStrSC");
                iconKey = isDay ? "pcloudy" : "pcloudyn";
                break;
            case "SI":
                description = AppUtils.getLocalizedString("WeatherStrSI");
                iconKey = "sleetsnow";
                break;
            case "SW":
                description = AppUtils.getLocalizedString("WeatherStrSW");
                iconKey = isDay ? "snowshowers" : "snowshowersn";
                break;
            case "UP":
                description = AppUtils.getLocalizedString("WeatherStrUP");
                iconKey = isDay ? "rain" : "rainn";
                break;
            case "VA":
                description = AppUtils.getLocalizedString("WeatherStrVA");
                iconKey = "dust";
                break;
            case "WM":
                description = AppUtils.getLocalizedString("WeatherStrWM");
                iconKey = isDay ? "wintrymix" : "wintrymixn";
                break;
            case "WP":
                description = AppUtils.getLocalizedString("WeatherStrWP");
                iconKey = isDay ? "fair" : "fairn";
                break;
            case "ZF":
                description = AppUtils.getLocalizedString("WeatherStrZF");
                iconKey = isDay ? "fog" : "fogn";
                break;
            case "ZL":
                description = AppUtils.getLocalizedString("WeatherStrZL");
                iconKey = isDay ? "fdrizzle" : "fdrizzlen";
                break;
            case "ZR":
                description = AppUtils.getLocalizedString("WeatherStrZR");
                iconKey = isDay ? "freezingrain" : "freezingrainn";
                break;
            case "ZY":
                description = AppUtils.getLocalizedString("WeatherStrZY");
                iconKey = isDay ? "sleet" : "sleetn";
                break;
            case "Hot":
                description = AppUtils.getLocalizedString("WeatherStrHot");
                iconKey = isDay ? "clear" : "clearn";
                break;
            case "Hail":
                description = AppUtils.getLocalizedString("WeatherStrHail");
                iconKey = isDay ? "freezingrain" : "freezingrainn";
                break;
            case "Haze":
                description = AppUtils.getLocalizedString("WeatherStrHaze");
                iconKey = isDay ? "hazy" : "hazyn";
                break;
            case "Rain":
                description = AppUtils.getLocalizedString("WeatherStrRain");
                iconKey = isDay ? "rain" : "rainn";
                break;
            case "Snow":
                description = AppUtils.getLocalizedString("WeatherStrSnow");
                iconKey = isDay ? "snow" : "snown";
                break;
            case "Clear":
                description = AppUtils.getLocalizedString(isDay ? "WeatherStrClearDay" : "WeatherStrClearNight");
                iconKey = isDay ? "clear" : "clearn";
                break;
            case "Foggy":
                description = AppUtils.getLocalizedString("WeatherStrFoggy");
                iconKey = isDay ? "fog" : "fogn";
                break;
            case "Sleet":
                description = AppUtils.getLocalizedString("WeatherStrSleet");
                iconKey = isDay ? "sleet" : "sleetn";
                break;
            case "Smoky":
                description = AppUtils.getLocalizedString("WeatherStrSmoky");
                iconKey = "smoke";
                break;
            case "Windy":
                description = AppUtils.getLocalizedString("WeatherStrWindy");
                iconKey = isDay ? "clear" : "clearn";
                break;
            case "PartlyCloudy":
                description = AppUtils.getLocalizedString("WeatherStrPartlyCloudy");
                iconKey = isDay ? "pcloudy" : "pcloudyn";
                break;
            case "MostlyCloudy":
                description = AppUtils.getLocalizedString("WeatherStrMostlyCloudy");
                iconKey = isDay ? "mcloudy" : "mcloudyn";
                break;
            case "ScatteredThunderstorms":
                description = AppUtils.getLocalizedString("WeatherStrScatteredThunderstorms");
                iconKey = isDay ? "tstorm" : "tstormn";
                break;
            case "SunFlurries":
                description = AppUtils.getLocalizedString("WeatherStrSunFlurries");
                iconKey = isDay ? "snowshowers" : "snowshowersn";
                break;
            case "FreezingRain":
                description = AppUtils.getLocalizedString("WeatherStrFreezingRain");
                iconKey = isDay ? "freezingrain" : "freezingrainn";
                break;
            case "Breezy":
                description = AppUtils.getLocalizedString("WeatherStrBreezy");
                iconKey = isDay ? "clear" : "clearn";
                break;
            case "SunShowers":
                description = AppUtils.getLocalizedString("WeatherStrSunShowers");
                iconKey = isDay ? "rain" : "rainn";
                break;
            case "Cloudy":
                description = AppUtils.getLocalizedString("WeatherStrCloudy");
                iconKey = isDay ? "cloudy" : "cloudyn";
                break;
            case "BlowingDust":
                description = AppUtils.getLocalizedString("WeatherStrBlowingDust");
                iconKey = "dust";
                break;
            case "BlowingSnow":
                description = AppUtils.getLocalizedString("WeatherStrBlowingSnow");
                iconKey = isDay ? "blowingsnow" : "blowingsnown";
                break;
            case "Frigid":
                description = AppUtils.getLocalizedString("WeatherStrFrigid");
                iconKey = isDay ? "clear" : "clearn";
                break;
            // An unknown code gets a null description, which getSummary drops, and the "na" icon,
            // which becomes "weather_na".
            default:
                description = null;
                iconKey = "na";
                break;
        }
        // The prefix is added here, so the WeatherCondition a caller receives already holds a name
        // such as "weather_fog" for code "F" by day.
        String drawableName = "weather_".concat(iconKey);
        return new WeatherCondition(description, drawableName);
    }

    /**
     * Writes the nine header cells in the column order that writeRow follows. Adding or moving a
     * column means changing both methods together.
     */
    static void writeHeaders(CsvWriter writer) {
        writer.writeText("WeatherConditions");
        writer.writeText("WeatherTemperature");
        writer.writeText("WeatherLocation");
        writer.writeText("WeatherWindSpeed");
        writer.writeText("WeatherWindDirection");
        writer.writeText("WeatherHumidity");
        writer.writeText("WeatherSunrise");
        writer.writeText("WeatherSunset");
        writer.writeText("WeatherSky");
    }

    /**
     * Writes exactly nine cells for every call, one under each header from writeHeaders. Any value
     * that is missing or fails its validity check gets an empty cell, which keeps later columns
     * aligned.
     */
    static void writeRow(CsvWriter writer, WeatherSnapshot weather) {
        WeatherCondition condition;
        int temp;
        if (weather != null && !weather.isEmpty()) {
            String conditionCode = weather.getConditionCode();
            // A blank code gets an empty cell here instead of going to conditionFor. A non-blank
            // code that conditionFor does not know still reaches writeField, with a null
            // description.
            if (AppUtils.hasText(conditionCode)) {
                condition = conditionFor(conditionCode, weather.isDay());
                writer.writeField(condition.getDescription());
            } else {
                writer.writeEmpty();
            }
            // Units follow the global settings at write time, not the settings in force when the
            // snapshot was taken.
            if (AppUtils.useCelsius) {
                temp = weather.getTempC();
            } else {
                temp = weather.getTempF();
            }
            if (AppUtils.isValidTemp(temp)) {
                writer.writeInt(temp);
            } else {
                writer.writeEmpty();
            }
            // The location column uses the locality from the request, not city, state or country.
            String requestLocality = weather.getRequestLocality();
            if (AppUtils.hasText(requestLocality)) {
                writer.writeField(requestLocality);
            } else {
                writer.writeEmpty();
            }
            int windSpeed;
            // Kilometers writes km/h and NauticalMiles writes knots. Every other unit falls
            // through to mph, matching the choice in getSummary.
            if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
                windSpeed = weather.getWindSpeedKmh();
                if (AppUtils.isValidSpeed(windSpeed)) {
                    writer.writeInt(windSpeed);
                } else {
                    writer.writeEmpty();
                }
            } else if (AppUtils.distanceUnit == DistanceUnit.NauticalMiles) {
                windSpeed = weather.getWindSpeedKts();
                if (AppUtils.isValidSpeed(windSpeed)) {
                    writer.writeInt(windSpeed);
                } else {
                    writer.writeEmpty();
                }
            } else {
                windSpeed = weather.getWindSpeedMph();
                if (AppUtils.isValidSpeed(windSpeed)) {
                    writer.writeInt(windSpeed);
                } else {
                    writer.writeEmpty();
                }
            }
            // An unknown direction code passes hasText, but directionName returns null for it, so
            // null goes to writeField.
            if (AppUtils.hasText(weather.getWindDirectionCode())) {
                writer.writeField(directionName(weather.getWindDirectionCode()));
            } else {
                writer.writeEmpty();
            }
            int humidity = weather.getHumidity();
            if (AppUtils.isValidHumidity(humidity)) {
                writer.writeInt(humidity);
            } else {
                writer.writeEmpty();
            }
            if (weather.getSunrise() != null) {
                writer.writeField(weather.formatSunrise());
            } else {
                writer.writeEmpty();
            }
            if (weather.getSunset() != null) {
                writer.writeField(weather.formatSunset());
            } else {
                writer.writeEmpty();
            }
            // The sky column is always written for a non-empty snapshot, because isDay always has
            // a value.
            writer.writeText(weather.isDay() ? "WeatherDay" : "WeatherNight");
            return;
        }
        // A null or empty snapshot still fills all nine columns with blanks, so the row keeps the
        // same width as the header.
        writer.writeEmpty();
        writer.writeEmpty();
        writer.writeEmpty();
        writer.writeEmpty();
        writer.writeEmpty();
        writer.writeEmpty();
        writer.writeEmpty();
        writer.writeEmpty();
        writer.writeEmpty();
    }

    /**
     * Maps the sixteen compass-point codes, matched case-sensitively, to localized abbreviation
     * strings; for example, "WSW" looks up "DirectionAbbrevWestSouthwest". A null input or any
     * other code returns null.
     */
    static String directionName(String directionCode) {
        String retval = null;
        if (directionCode != null) {
            if (directionCode.equals("N")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevNorth");
            } else if (directionCode.equals("NNE")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevNorthNortheast");
            } else if (directionCode.equals("NE")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevNortheast");
            } else if (directionCode.equals("ENE")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevEastNortheast");
            } else if (directionCode.equals("E")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevEast");
            } else if (directionCode.equals("ESE")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevEastSoutheast");
            } else if (directionCode.equals("SE")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevSoutheast");
            } else if (directionCode.equals("SSE")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevSouthSoutheast");
            } else if (directionCode.equals("S")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevSouth");
            } else if (directionCode.equals("SSW")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevSouthSouthwest");
            } else if (directionCode.equals("SW")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevSouthwest");
            } else if (directionCode.equals("WSW")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevWestSouthwest");
            } else if (directionCode.equals("W")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevWest");
            } else if (directionCode.equals("WNW")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevWestNorthwest");
            } else if (directionCode.equals("NW")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevNorthwest");
            } else if (directionCode.equals("NNW")) {
                retval = AppUtils.getLocalizedString("DirectionAbbrevNorthNorthwest");
            }
        }
        return retval;
    }

    /**
     * Builds one line from temperature, wind, humidity and condition, in that order, adding each
     * part only when it is valid. Returns null for an empty snapshot or when no part was added.
     */
    String getSummary() {
        String retval = null;
        if (!isEmpty()) {
            // Starting from an empty string lets the later parts be joined onto it. The check near
            // the end turns a result that stayed empty back into null.
            retval = "";

            int temp;
            if (AppUtils.useCelsius) {
                temp = tempC;
            } else {
                temp = tempF;
            }

            if (AppUtils.isValidTemp(temp)) {
                retval += AppUtils.formatString("%d %s", temp,
                        (AppUtils.useCelsius ? "\u2103" : "\u2109"));
            }

            // windStr stays null when the speed for the active unit fails isValidSpeed, and then
            // the direction is skipped as well.
            String windStr = null;
            int speed;
            if (AppUtils.distanceUnit == DistanceUnit.Kilometers) {
                speed = windSpeedKmh;
                if (AppUtils.isValidSpeed(speed)) {
                    windStr = AppUtils.formatString(AppUtils.getLocalizedString("majorSpeedMeasureKilometersWithValue"),
                            AppUtils.formatString("%d", speed));
                }
            } else if (AppUtils.distanceUnit == DistanceUnit.NauticalMiles) {
                speed = windSpeedKts;
                if (AppUtils.isValidSpeed(speed)) {
                    windStr = AppUtils.formatString(AppUtils.getLocalizedString("majorSpeedMeasureNauticalMilesWithValue"),
                            AppUtils.formatString("%d", speed));
                }
            } else {
                speed = windSpeedMph;
                if (AppUtils.isValidSpeed(speed)) {
                    windStr = AppUtils.formatString(AppUtils.getLocalizedString("majorSpeedMeasureMilesWithValue"),
                            AppUtils.formatString("%d", speed));
                }
            }
            if (windStr != null) {
                retval = AppUtils.joinWithSeparator(retval, ", ", windStr);
                // The direction is added only for a speed above zero, so a calm 0 reading shows
                // its speed without a direction. The direction is joined with a space rather than
                // a comma, which keeps it next to the speed, as in a speed text followed by the NE
                // abbreviation.
                if (speed > 0) {
                    String windDirection = getWindDirectionName();
                    int windDirectionLength = AppUtils.textLength(windDirection);
                    if (windDirectionLength > 0) {
                        retval = AppUtils.joinWithSeparator(retval, " ", windDirection);
                    }
                }
            }

            if (AppUtils.isValidHumidity(humidity)) {
                // The escaped %% in the pattern produces a literal percent sign, so a humidity of
                // 60 adds "60%".
                retval = AppUtils.appendFormatted(retval, ", ", "%d%%", humidity);
            }

            // getConditionDescription goes through conditionFor, which takes no null code, so a
            // snapshot without a conditionCode skips this step.
            String conditionStr = conditionCode != null ? getConditionDescription() : null;
            if (conditionStr != null) {
                retval = AppUtils.joinWithSeparator(retval, ", ", conditionStr);
            }
            if (retval.isEmpty()) {
                retval = null;
            }
        }
        return retval;
    }

    /**
     * Returns the sunrise as a short time in the snapshot's zone, or null when no sunrise is set.
     * formatSunset repeats the same steps for sunset.
     */
    String formatSunrise() {
        String retval = null;
        if (this.sunrise != null) {
            if (timeFormat == null) {
                int timeFormatCode = DateFormat.SHORT;
                timeFormat = DateFormat.getTimeInstance(timeFormatCode);
            }
            TimeZone timeZone = getTimeZone();
            // The zone is set on every call because timeFormat is shared. Without the reset, a
            // snapshot with no zone of its own would print in whatever zone the previous snapshot
            // left behind.
            if (timeZone != null) {
                timeFormat.setTimeZone(timeZone);
            } else {
                timeFormat.setTimeZone(TimeZone.getDefault());
            }
            retval = timeFormat.format(this.sunrise);
        }
        return retval;
    }

    /**
     * Mirrors formatSunrise and uses the same shared format, so any change to the lazy creation or
     * the zone handling has to be made in both.
     */
    String formatSunset() {
        String retval = null;
        if (this.sunset != null) {
            if (timeFormat == null) {
                int timeFormatCode = DateFormat.SHORT;
                timeFormat = DateFormat.getTimeInstance(timeFormatCode);
            }
            TimeZone timeZone = getTimeZone();
            if (timeZone != null) {
                timeFormat.setTimeZone(timeZone);
            } else {
                timeFormat.setTimeZone(TimeZone.getDefault());
            }
            retval = timeFormat.format(this.sunset);
        }
        return retval;
    }

    void setTempF(int tempF) {
        this.tempF = tempF;
    }

    void setTempC(int tempC) {
        this.tempC = tempC;
    }

    /**
     * Null is allowed. getSummary then skips the condition, getConditionIcon returns null and
     * writeRow writes an empty cell, but getConditionDescription throws.
     */
    void setConditionCode(String conditionCode) {
        this.conditionCode = conditionCode;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    void setWindDirectionCode(String windDirectionCode) {
        this.windDirectionCode = windDirectionCode;
    }

    void setCity(String city) {
        this.city = city;
    }

    void setCountry(String country) {
        this.country = country;
    }

    void setWindSpeedKts(int windSpeedKts) {
        this.windSpeedKts = windSpeedKts;
    }

    void setWindSpeedMph(int windSpeedMph) {
        this.windSpeedMph = windSpeedMph;
    }

    void setWindSpeedKmh(int windSpeedKmh) {
        this.windSpeedKmh = windSpeedKmh;
    }

    void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    void setRequestLatitude(double requestLatitude) {
        this.requestLatitude = requestLatitude;
    }

    void setRequestLongitude(double requestLongitude) {
        this.requestLongitude = requestLongitude;
    }

    /**
     * This locality is what writeRow puts in the CSV location column.
     */
    void setRequestLocality(String requestLocality) {
        this.requestLocality = requestLocality;
    }

    void setTime(Timestamp time) {
        this.time = time;
    }

    /**
     * Sets the zone for the sunrise and sunset text. Leaving it null formats them in the default
     * zone.
     */
    void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    void setRequestTime(Timestamp requestTime) {
        this.requestTime = requestTime;
    }

    void setState(String state) {
        this.state = state;
    }

    void setSunrise(Timestamp sunrise) {
        this.sunrise = sunrise;
    }

    void setSunset(Timestamp sunset) {
        this.sunset = sunset;
    }

    /**
     * Changes the icon, the CL, FW and Clear descriptions, and the CSV sky column.
     */
    void setDay(boolean isDay) {
        this.isDay = isDay;
    }

    /**
     * True only when no observation field holds data. The times, coordinates, place names, wind
     * direction, sunrise and sunset must all be null or zero, and every numeric reading must fail
     * its AppUtils validity check. conditionCode, isDay, identifier, timeZone and the request
     * fields are not checked, so a snapshot with only those set is still empty.
     */
    boolean isEmpty() {
        return this.time == null
                && this.latitude == 0
                && this.longitude == 0
                && this.locationName == null
                && this.city == null
                && this.state == null
                && this.country == null
                && !AppUtils.isValidTemp(this.tempF)
                && !AppUtils.isValidTemp(this.tempC)
                && !AppUtils.isValidHumidity(this.humidity)
                && !AppUtils.isValidSpeed(this.windSpeedKts)
                && !AppUtils.isValidSpeed(this.windSpeedMph)
                && !AppUtils.isValidSpeed(this.windSpeedKmh)
                && this.windDirectionCode == null
                && this.sunrise == null
                && this.sunset == null;
    }

    /**
     * Combines the supported language, the distance unit's code, and 1 or 0 for Celsius into one
     * string. For example, language "en", unit code 2 and Celsius give "en-2-1". Any change to
     * these settings, which decide the text that getSummary and writeRow produce, yields a
     * different key.
     */
    static String cacheKey() {
        String lang = LanguageManager.getSupportedLanguage();
        int dist = AppUtils.distanceUnit.getCode();
        int metric = AppUtils.useCelsius ? 1 : 0;
        return AppUtils.formatString("%s-%d-%d", lang, dist, metric);
    }

    String getCity() {
        return this.city;
    }

    String getCountry() {
        return this.country;
    }

    Timestamp getRequestTime() {
        return this.requestTime;
    }

    int getTempF() {
        return this.tempF;
    }

    int getTempC() {
        return this.tempC;
    }

    double getLatitude() {
        return this.latitude;
    }

    double getLongitude() {
        return this.longitude;
    }

    double getRequestLatitude() {
        return this.requestLatitude;
    }

    double getRequestLongitude() {
        return this.requestLongitude;
    }

    String getRequestLocality() {
        return this.requestLocality;
    }

    String getState() {
        return this.state;
    }

    String getConditionCode() {
        return this.conditionCode;
    }

    /**
     * Needs a non-null conditionCode, since conditionFor switches on it. Returns null for a code
     * that conditionFor does not know.
     */
    String getConditionDescription() {
        return WeatherSnapshot.conditionFor(this.conditionCode, this.isDay).getDescription();
    }

    /**
     * Returns the full drawable name with its "weather_" prefix, such as "weather_clearn", because
     * WeatherCondition stores the prefixed name as its icon key. Null when no conditionCode is set.
     */
    String getConditionIcon() {
        return this.conditionCode != null ? WeatherSnapshot.conditionFor(this.conditionCode, this.isDay).getIconKey() : null;
    }

    String getIdentifier() {
        return this.identifier;
    }

    int getHumidity() {
        return this.humidity;
    }

    Timestamp getSunset() {
        return this.sunset;
    }

    Timestamp getSunrise() {
        return this.sunrise;
    }

    TimeZone getTimeZone() {
        return this.timeZone;
    }

    String getWindDirectionCode() {
        return this.windDirectionCode;
    }

    /**
     * Returns null when windDirectionCode is null or not one of directionName's sixteen codes.
     * getSummary's length check then leaves the direction out.
     */
    String getWindDirectionName() {
        return WeatherSnapshot.directionName(this.windDirectionCode);
    }

    int getWindSpeedKts() {
        return this.windSpeedKts;
    }

    int getWindSpeedMph() {
        return this.windSpeedMph;
    }

    int getWindSpeedKmh() {
        return this.windSpeedKmh;
    }

    Timestamp getTime() {
        return this.time;
    }

    /**
     * The observation time as the weather card shows it.
     */
    String getDateText() {
        // Returns null rather than formatting when no observation time is set.
        return this.time != null ? AppUtils.formatTimestamp(this.time, false) : null;
    }

    boolean isDay() {
        return this.isDay;
    }

    /**
     * Writes each object field only when it is set, while the doubles, the ints and isDay are
     * always written. Each key here is one that readFrom reads back into the same field.
     */
    @Override
    public void writeTo(JsonWriter outputJson) {
        if (this.requestTime != null) {
            outputJson.writeTimestamp(this.requestTime, "kWeatherRequestTime");
        }
        outputJson.writeDouble(this.requestLatitude, "kWeatherRequestLatitude");
        outputJson.writeDouble(this.requestLongitude, "kWeatherRequestLongitude");
        if (this.requestLocality != null) {
            outputJson.writeString(this.requestLocality, "kWeatherRequestLocality");
        }
        if (this.identifier != null) {
            outputJson.writeString(this.identifier, "kWeatherIdentifier");
        }
        if (this.time != null) {
            outputJson.writeTimestamp(this.time, "kWeatherTime");
        }
        if (this.timeZone != null) {
            outputJson.writeTimeZone(this.timeZone, "kWeatherTimeZone");
        }
        outputJson.writeDouble(this.latitude, "kWeatherLatitude");
        outputJson.writeDouble(this.longitude, "kWeatherLongitude");
        if (this.locationName != null) {
            outputJson.writeString(this.locationName, "kWeatherName");
        }
        if (this.city != null) {
            outputJson.writeString(this.city, "kWeatherCity");
        }
        if (this.state != null) {
            outputJson.writeString(this.state, "kWeatherState");
        }
        if (this.country != null) {
            outputJson.writeString(this.country, "kWeatherCountry");
        }
        if (this.conditionCode != null) {
            outputJson.writeString(this.conditionCode, "kWeatherCode");
        }
        outputJson.writeInt(this.tempF, "kWeatherTempF");
        outputJson.writeInt(this.tempC, "kWeatherTempC");
        outputJson.writeInt(this.humidity, "kWeatherHumidity");
        outputJson.writeInt(this.windSpeedKts, "kWeatherWindSpeedKTS");
        outputJson.writeInt(this.windSpeedMph, "kWeatherWindSpeedMPH");
        outputJson.writeInt(this.windSpeedKmh, "kWeatherWindSpeedKMH");
        if (this.windDirectionCode != null) {
            outputJson.writeString(this.windDirectionCode, "kWeatherWindDirectionCode");
        }
        if (this.sunrise != null) {
            outputJson.writeTimestamp(this.sunrise, "kWeatherSunriseTime");
        }
        if (this.sunset != null) {
            outputJson.writeTimestamp(this.sunset, "kWeatherSunsetTime");
        }
        outputJson.writeBoolean(this.isDay, "kWeatherIsDay");
    }

    /**
     * Overwrites every field from the keys that writeTo produces, so values set earlier, including
     * the "Clear" default, do not survive. A field whose key is absent gets whatever the
     * JsonValueReader getter returns for it.
     */
    public void readFrom(JsonValueReader input) {
        this.requestTime = input.getDate("kWeatherRequestTime");
        this.requestLatitude = input.getDouble("kWeatherRequestLatitude");
        this.requestLongitude = input.getDouble("kWeatherRequestLongitude");
        this.requestLocality = input.getString("kWeatherRequestLocality");
        this.identifier = input.getString("kWeatherIdentifier");
        this.time = input.getDate("kWeatherTime");
        this.timeZone = input.getTimeZone("kWeatherTimeZone");
        this.latitude = input.getDouble("kWeatherLatitude");
        this.longitude = input.getDouble("kWeatherLongitude");
        this.locationName = input.getString("kWeatherName");
        this.city = input.getString("kWeatherCity");
        this.state = input.getString("kWeatherState");
        this.country = input.getString("kWeatherCountry");
        this.conditionCode = input.getString("kWeatherCode");
        this.tempF = input.getInt("kWeatherTempF");
        this.tempC = input.getInt("kWeatherTempC");
        this.humidity = input.getInt("kWeatherHumidity");
        this.windSpeedKts = input.getInt("kWeatherWindSpeedKTS");
        this.windSpeedMph = input.getInt("kWeatherWindSpeedMPH");
        this.windSpeedKmh = input.getInt("kWeatherWindSpeedKMH");
        this.windDirectionCode = input.getString("kWeatherWindDirectionCode");
        this.sunrise = input.getDate("kWeatherSunriseTime");
        this.sunset = input.getDate("kWeatherSunsetTime");
        this.isDay = input.getBoolean("kWeatherIsDay");
    }

    /**
     * Immutable pair returned by conditionFor. The description is null for a code that
     * conditionFor does not know.
     */
    static final class WeatherCondition {
        private final String description;
        private final String iconKey;

        WeatherCondition(String description, String iconKey) {
            this.description = description;
            this.iconKey = iconKey;
        }

        String getDescription() {
            return description;
        }

        String getIconKey() {
            return iconKey;
        }
    }
}
