/*
 * Reads typed values from a JSONObject by key. Absent keys give defaults: false, 0 or 0.0 for the
 * primitive getters and null for strings, dates, time zones and arrays.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class JsonValueReader {
    private final JSONObject json;

    JsonValueReader(JSONObject json) {
        this.json = json;
    }

    boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    Timestamp getDate(String key) {
        if (json.has(key)) {
            String dateText = json.optString(key);
            // Parses with the DateFormat that JsonWriter supplies, so only dates in that format
            // come back; an unparsable value is logged and yields null.
            DateFormat format = JsonWriter.dateFormat();

            try {
                Date parsedDate = format.parse(dateText);
                if (parsedDate != null) {
                    return new Timestamp(parsedDate);
                }
            } catch (ParseException exception) {
                ApplicationLog.logFormatted("ABObjectEncoder decodeDateForKey", "%s", exception.toString());
            }
        }

        return null;
    }

    double getDouble(String key) {
        return json.optDouble(key, 0.0);
    }

    int getInt(String key) {
        return json.optInt(key);
    }

    String getString(String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    TimeZone getTimeZone(String key) {
        // For an ID it does not recognise, TimeZone.getTimeZone falls back to GMT rather than
        // returning null.
        return json.has(key) ? TimeZone.getTimeZone(json.optString(key)) : null;
    }

    JSONArray getJsonArray(String key) {
        return (JSONArray) json.opt(key);
    }
}
