/*
 * Keeps app-wide settings in one JSON object cached in a static field and backed by a single
 * blobStore row keyed by the AppProperties code. load reads that row or creates it empty. It must
 * run before any getter or setter, because all of them dereference the cached object. clear drops
 * the cache so that the next load rereads the database. Typed getters fall back to a default when
 * a key is missing, and every put writes the whole object back through save, so each setter call
 * costs one database update.
 */
package com.lanteza.meter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class AppPropertiesStore
{
    private static JSONObject properties;

    static void setNewsId(int id)
    {
        putInt(id, "newsID");
    }

    static void setShowCompactDatabase(int value)
    {
        putInt(value, "showCompactDatabase2");
    }

    static void setShowCompactWorkoutPath(int value)
    {
        putInt(value, "showCompactWorkoutPath2");
    }

    static void setStravaIncludeAppBrand(boolean value)
    {
        putBoolean(value, "stravaIncludeAppBrand");
    }

    static int getShowCompactDatabase()
    {
        return has("showCompactDatabase2") ? getInt("showCompactDatabase2") : -1;
    }

    static int getShowCompactWorkoutPath()
    {
        return has("showCompactWorkoutPath2") ? getInt("showCompactWorkoutPath2") : -1;
    }

    static boolean isStravaIncludeAppBrand()
    {
        // An absent key counts as true, so the flag stays on until a false is stored.
        return !has("stravaIncludeAppBrand") || getBoolean("stravaIncludeAppBrand");
    }

    static void load()
    {
        // Only the first call after startup or after clear touches the database; later calls
        // return at once.
        if (properties == null)
        {
            ApplicationLog.logDebug("AppProperties init");

            SQLStatement statement = new SQLStatement("SELECT blob FROM blobStore WHERE blobID=?");

            statement.bindInt(PropertyId.AppProperties.getCode());

            if (statement.step())
            {
                properties = statement.columnJsonObject();

                statement.close();
            }
            else
            {
                // No row exists yet, so one is inserted with an empty blob; save only UPDATEs and
                // needs this row to write into.
                statement.close();
                statement = new SQLStatement("INSERT INTO blobStore(blobID, blob) VALUES (?, '')");
                statement.bindInt(PropertyId.AppProperties.getCode());
                statement.step();
                statement.close();
            }

            // Covers both the freshly inserted row and a stored blob that yields no object, so the
            // accessors always have a JSONObject to work on.
            if (properties == null)
                properties = new JSONObject();
        }
    }

    static void clear()
    {
        properties = null;
    }

    static int getCompactDatabase()
    {
        return has("compactDatabase2") ? getInt("compactDatabase2") : -1;
    }

    static int getCompactDeletesRecords()
    {
        return has("compactDeletesRecords2") ? getInt("compactDeletesRecords2") : -1;
    }

    static DeviceSubsystem.SensorSource getDeviceSubsystemMode()
    {
        // A missing key falls back to a fixed SensorSource constant; a stored code goes through
        // SensorSource.fromCode.
        return has("deviceSubsystemMode") ?
            DeviceSubsystem.SensorSource.fromCode(getInt("deviceSubsystemMode")) : DeviceSubsystem.SensorSource.Wahoo;
    }

    static boolean has(String key)
    {
        return properties.has(key);
    }

    /**
     * org.json throws when the key is missing or its value can't be read as the requested type;
     * these getters swallow that and return false, 0 or null. A caller therefore can't tell an
     * absent key from a stored default without calling has.
     */
    static boolean getBoolean(String key)
    {
        boolean value = false;

        try
        {
            value = properties.getBoolean(key);
        }
        catch (JSONException ignored)
        {
        }

        return value;
    }

    static double getDouble(String key)
    {
        double value = 0;

        try
        {
            value = properties.getDouble(key);
        }
        catch (JSONException ignored)
        {
        }

        return value;
    }

    static int getInt(String key)
    {
        int value = 0;

        try
        {
            value = properties.getInt(key);
        }
        catch (JSONException ignored)
        {
        }

        return value;
    }

    static JSONArray getJsonArray(String key)
    {
        // The opt accessors return null for a missing key or for a value of another type, without
        // throwing.
        return properties.optJSONArray(key);
    }

    static JSONObject getJsonObject(String key)
    {
        return properties.optJSONObject(key);
    }

    static String getString(String key)
    {
        String value = null;

        try
        {
            value = properties.getString(key);
        }
        catch (JSONException ignored)
        {
        }

        return value;
    }

    static boolean isLogDeviceData()
    {
        return getBoolean("logDeviceData");
    }

    static int getNewsId()
    {
        return getInt("newsID");
    }

    static void putBoolean(boolean value, String key)
    {
        // A thrown JSONException skips save, so the database never receives a value the cache
        // rejected.
        try
        {
            properties.put(key, value);

            save();
        }
        catch (JSONException ignored)
        {
        }
    }

    static void putDate(Timestamp value, String key)
    {
        putString(AppUtils.formatTimestamp(value, true), key);
    }

    /**
     * JSONObject.put rejects NaN and infinite doubles with a JSONException, so such a value is
     * neither stored nor saved.
     */
    static void putDouble(double value, String key)
    {
        try
        {
            properties.put(key, value);

            save();
        }
        catch (JSONException ignored)
        {
        }
    }

    static void putInt(int value, String key)
    {
        try
        {
            properties.put(key, value);

            save();
        }
        catch (JSONException ignored)
        {
        }
    }

    static void putJsonArray(JSONArray value, String key)
    {
        try
        {
            properties.put(key, value);

            save();
        }
        catch (JSONException ignored)
        {
        }
    }

    static void putJsonObject(JSONObject value, String key)
    {
        try
        {
            properties.put(key, value);

            save();
        }
        catch (JSONException ignored)
        {
        }
    }

    private static void putString(String value, String key)
    {
        try
        {
            properties.put(key, value);

            save();
        }
        catch (JSONException ignored)
        {
        }
    }

    private static void save()
    {
        // Writes the whole serialized object over the row's blob on every call. The statement
        // comes from a cache and is deactivated rather than closed, unlike the statements load
        // opens itself.
        SQLStatement statement = SQLStatement.getCachedStatement("UPDATE blobStore SET blob=? WHERE blobID=?");

        statement.bindJsonObject(properties);
        statement.bindInt(PropertyId.AppProperties.getCode());
        statement.step();
        statement.deactivate();
    }

    static void setCompactDatabase(int value)
    {
        putInt(value, "compactDatabase2");
    }

    static void setCompactDeletesRecords(int value)
    {
        putInt(value, "compactDeletesRecords2");
    }

    static void setDeviceSubsystemMode(DeviceSubsystem.SensorSource value)
    {
        putInt(value.getCode(), "deviceSubsystemMode");
    }

    static void setLogDeviceData(boolean value)
    {
        putBoolean(value, "logDeviceData");
    }
}
