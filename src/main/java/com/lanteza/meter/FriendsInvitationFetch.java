/*
 * Posts a form-encoded request to the invitation endpoint on the API host and passes the parsed
 * JSON reply to a listener. fetch cancels any request still running and opens a new HttpConnection
 * whose delegate sends errors to onFetchFailed and completions to onFetchFinished. It then sends
 * the app instance id, an hour-stamped hash and the invite code. onFetchFinished accepts a reply
 * only if it has status 200, a non-empty body, a JSON content type and text that parses as JSON.
 * Every other outcome is logged and reported through onFailed. Set the listener and invite code
 * before calling fetch.
 */
package com.lanteza.meter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class FriendsInvitationFetch
{
    abstract static class Callback
    {
        abstract void onFailed(FriendsInvitationFetch fetch);
        abstract void onFinished(FriendsInvitationFetch fetch, JSONObject response);
    }

    private HttpConnection request;
    private Callback listener;
    private String inviteCode;

    private void onFetchFailed(HttpConnection http, Exception e)
    {
        if (e != null)
        {
            ApplicationLog.logFormatted("FriendsInvitationFetch httpConnectionDidFinish", "exception, %s", e.toString());
        }
        else
        {
            ApplicationLog.logPair("FriendsInvitationFetch httpConnectionDidFinish", "didFail");
        }
        // Copied into a local so the null check and the call use the same reference even if cancel
        // clears the field in between.
        Callback fetch = listener;
        if (fetch != null)
        {
            fetch.onFailed(this);
        }
    }

    private void onFetchFinished(HttpConnection http)
    {
        String text;
        JSONObject json = null;
        int code = http.getStatusCode();
        if (code == 200)
        {
            byte[] d = http.getResponseData();
            if (Utils.hasBytes(d))
            {
                Map h = http.getHeaders();
                // A missing header map or header is treated as an empty type, which then fails the
                // JSON check.
                String mime = (h != null) ? (String) h.get("Content-Type") : null;
                if (mime == null)
                    mime = "";
                // A prefix match, so a type with parameters such as "application/json;
                // charset=utf-8" still passes.
                if (mime.startsWith("application/json") || mime.startsWith("text/json"))
                {
                    text = Utils.bytesToString(d);
                    if (Utils.hasText(text))
                    {
                        try
                        {
                            // A parse error leaves json null, and the listener then gets onFailed.
                            json = new JSONObject(text);
                        }
                        catch (JSONException e)
                        {
                            ApplicationLog.logFormatted("FriendsInvitationFetch httpConnectionDidFinish", "exception, %s", e.toString());
                        }
                    }
                    else
                    {
                        ApplicationLog.logPair("FriendsInvitationFetch httpConnectionDidFinish", "no data string");
                    }
                }
                else
                {
                    ApplicationLog.logPair("FriendsInvitationFetch httpConnectionDidFinish", "not json");
                }
            }
            else
            {
                ApplicationLog.logPair("FriendsInvitationFetch httpConnectionDidFinish", "no data");
            }
        }
        else
        {
            ApplicationLog.logFormatted("FriendsInvitationFetch httpConnectionDidFinish", "status %d", code);
        }
        Callback fetch = listener;
        if (fetch != null)
        {
            if (json != null)
            {
                fetch.onFinished(this, json);
            }
            else
            {
                fetch.onFailed(this);
            }
        }
    }

    void cancel()
    {
        // The listener is cleared first so that neither handler reports to the old listener once
        // cancel has been called.
        listener = null;
        HttpConnection http = request;
        if (http != null)
        {
            http.cancel();
            request = null;
        }
    }

    void fetch()
    {
        String url = Utils.format("https://%s/invitation/", Utils.apiHost());
        HttpConnection http = request;
        // The earlier connection is cancelled before a new one replaces it in request, so this
        // object tracks only one connection at a time.
        if (http != null)
        {
            http.cancel();
        }
        http = HttpConnection.open(url, false, new HttpConnection.ConnectionDelegate()
        {
            @Override
            void onError(HttpConnection http, Exception e)
            {
                FriendsInvitationFetch.this.onFetchFailed(http, e);
            }

            @Override
            void onFinished(HttpConnection http)
            {
                FriendsInvitationFetch.this.onFetchFinished(http);
            }
        });
        // Stored even when open returns null, in which case nothing is sent and no listener method
        // is called.
        request = http;
        if (http != null)
        {
            Map<String, String> params;

            http.setHeader("Content-Type", "application/x-www-form-urlencoded");
            params = new HashMap<>();
            params.put("app-instance-id",
                       Utils.appInstanceId);
            params.put("hash",
                       HashUtils.createHash(Utils.appInstanceId, new String("HASH_SALT_PLACEHOLDER")));
            params.put("code",
                       Utils.hasText(inviteCode)? inviteCode : "");
            byte[] content = Utils.stringToBytes(Analytics.buildQueryString(params));
            // The length is the byte count of the encoded body, which can differ from its
            // character count.
            request.setContentLength(content.length);
            request.setRequestBody(content);
            request.setMethod("POST");
            request.start();
        }
    }

    void setListener(Callback listener)
    {
        this.listener = listener;
    }

    void setInviteCode(String inviteCode)
    {
        this.inviteCode = inviteCode;
    }
}
