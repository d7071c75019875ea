/*
 * Wraps one user JSON object and reads each field from it on every call. Nothing is checked when
 * the wrapper is constructed.
 */
package com.lanteza.meter;

import org.json.JSONObject;

/** A user entry read from a JSON object. */
final class UserInfo
{
    private final JSONObject json;

    UserInfo(JSONObject json)
    {
        this.json = json;
    }

    String getEmail()
    {
        return AppUtils.optString(this.json, "email");
    }

    boolean isMe()
    {
        // optBoolean yields false when isMe is absent.
        return this.json.optBoolean("isMe");
    }

    String getName()
    {
        return AppUtils.optString(this.json, "name");
    }

    String getPictureUrl()
    {
        return AppUtils.optString(this.json, "pictureURL");
    }
}
