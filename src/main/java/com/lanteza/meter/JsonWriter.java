/*
 * Builds one JSON object from typed key-value calls. Each encode method puts a value under a key
 * and logs any JSONException instead of throwing it. The put, write and putList methods forward to
 * the encode methods. Lists become JSON arrays whose elements each write themselves into a fresh
 * JsonWriter, and dates are written as UTC text through one shared, lazily built formatter.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonWriter
{
    private final JSONObject json = new JSONObject();

    void encodeString(String value, String key)
    {
        try
        {
            // org.json's put replaces any value already stored under the key.
            json.put(key, value);
        }
        catch (JSONException ex)
        {
            ApplicationLog.logFormatted("ABObjectEncoder encodeString", "%s", ex.toString());
        }
    }

    void encodeInt(int value, String key)
    {
        try
        {
            json.put(key, value);
        }
        catch (JSONException ex)
        {
            ApplicationLog.logFormatted("ABObjectEncoder encodeInt", "%s", ex.toString());
        }
    }

    void encodeDouble(double value, String key)
    {
        try
        {
            // org.json rejects NaN and infinite values with a JSONException, which is logged here
            // and leaves the key unset.
            json.put(key, value);
        }
        catch (JSONException ex)
        {
            ApplicationLog.logFormatted("ABObjectEncoder encodeDouble", "%s", ex.toString());
        }
    }

    void encodeBoolean(boolean value, String key)
    {
        try
        {
            json.put(key, value);
        }
        catch (JSONException ex)
        {
            ApplicationLog.logFormatted("ABObjectEncoder encodeBoolean", "%s", ex.toString());
        }
    }

    void encodeTimeZone(TimeZone value, String key)
    {
        try
        {
            // Only the zone's ID string is stored.
            json.put(key, value.getID());
        }
        catch (JSONException ex)
        {
            ApplicationLog.logFormatted("ABObjectEncoder encodeString", "%s", ex.toString());
        }
    }

    void encodeDate(Timestamp value, String key)
    {
        try
        {
            DateFormat dateFormatter = getDateFormat();
            // The value is stored as text in year-month-day hour:minute:second form, in UTC.
            json.put(key, dateFormatter.format(value));
        }
        catch (JSONException ex)
        {
            ApplicationLog.logFormatted("ABObjectEncoder encodeString", "%s", ex.toString());
        }
    }

    void encodeArrayList(ArrayList value, String key)
    {
        JSONArray jsonArray = new JSONArray();

        // Each element must implement JsonWritable, or the cast throws, and that exception is not
        // caught here.
        for (Object obj : value)
        {
            JsonWriter writer = new JsonWriter();
            JsonWritable entry = (JsonWritable)obj;
            entry.writeTo(writer);
            // Each element becomes its own nested object in the array, in list order.
            jsonArray.put(writer.getJson());
        }

        try
        {
            json.put(key, jsonArray);
        }
        catch (JSONException ex)
        {
            ApplicationLog.logFormatted("ABObjectEncoder encodeArrayList", "%s", ex.toString());
        }
    }

    JSONObject getJson()
    {
        // Returns the live object, so later encode calls still change it.
        return json;
    }

    private static DateFormat dateFormat;

    /**
     * Built once on first use and then shared by all writers.
     */
    static DateFormat getDateFormat()
    {
        if (dateFormat == null)
        {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.defaultLocale);
            dateFormat.setTimeZone(AppUtils.utcTimeZone);
        }

        return dateFormat;
    }

    static DateFormat dateFormat()
    {
        return getDateFormat();
    }

    // The encode methods under the names the panes and the weather snapshot use.

    void put(int value, String key)
    {
        encodeInt(value, key);
    }

    void putInt(int value, String key)
    {
        encodeInt(value, key);
    }

    void putList(ArrayList value, String key)
    {
        encodeArrayList(value, key);
    }

    void writeInt(int value, String key)
    {
        encodeInt(value, key);
    }

    void writeString(String value, String key)
    {
        encodeString(value, key);
    }

    void writeDouble(double value, String key)
    {
        encodeDouble(value, key);
    }

    void writeBoolean(boolean value, String key)
    {
        encodeBoolean(value, key);
    }

    void writeTimeZone(TimeZone value, String key)
    {
        encodeTimeZone(value, key);
    }

    void writeTimestamp(Timestamp value, String key)
    {
        encodeDate(value, key);
    }
}
