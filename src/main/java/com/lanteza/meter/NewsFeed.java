package com.lanteza.meter;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Asks the news server once per start which news it has. The answer is JSON with the id of the
 * latest news, {"newsID": 12}; kept as "newsAvailableID", it makes NewsActivity.NewsStatus report
 * news while it is newer than the last news read.
 */
final class NewsFeed {

    private static HttpConnection request;

    private NewsFeed() {
    }

    static void init() {
        if (AppUtils.appOffline || request != null) {
            return;
        }
        String url = AppUtils.format("https://%s/news-1/?check=1&lang=%s&product=%s&version=2", AppUtils.getNewsHost(),
                LanguageManager.getSupportedLanguage(), AppUtils.getProductCode());
        request = HttpConnection.create(url, true, new HttpConnection.ConnectionDelegate() {
            @Override
            void didFinish(HttpConnection connection) {
                request = null;
                byte[] body = connection.getResponseData();
                if (connection.getStatusCode() != 200 || body == null) {
                    return;
                }
                try {
                    JSONObject answer = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    AppPropertiesStore.putInt(answer.optInt("newsID", 0), "newsAvailableID");
                } catch (org.json.JSONException e) {
                    ApplicationLog.logFormatted("NewsFeed check", "exception, %s", e.toString());
                }
            }

            @Override
            void didFail(HttpConnection connection, Exception error) {
                request = null;
                ApplicationLog.logFormatted("NewsFeed check", "failed, %s", String.valueOf(error));
            }
        });
    }

    static void release() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
