/*
 * Downloads a weather attribution JSON for the current locale from weatherkit.apple.com, then the
 * dark and light logo images it names, and caches everything in static fields. getLightLogo starts
 * the chain while no light logo is cached; one shared callback handles every reply, parsing JSON
 * to start both logo downloads and decoding PNG replies into the Drawable of the matching request.
 * Requests are told apart by comparing the connection against the three stored handles. Once both
 * logos exist, an event is published. attributionRequested allows only one attribution request
 * until a non-200 status or an error clears it.
 */
package com.lanteza.meter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

abstract class WeatherAttribution {
	private static Drawable darkLogo;
	private static Drawable lightLogo;
	private static boolean attributionRequested;
	private static JSONObject attributionJson;
	/**
	 * The three connection fields are how the callback tells which request a reply belongs to;
	 * cancelRequests sets each one back to null after its reply.
	 */
	private static HttpConnection attributionRequest;
	private static HttpConnection darkLogoRequest;
	private static HttpConnection lightLogoRequest;
	/**
	 * Shared by the attribution request and both logo requests, so each branch checks content type
	 * and connection identity.
	 */
	private static final HttpConnection.ConnectionListener callback = new HttpConnection.ConnectionListener() {
		@Override
		void onFinished(HttpConnection connection) {
			String contentType;
			JSONObject root;

			int status = connection.getStatusCode();
			if (status != 200) {
				ApplicationLog.logFormatted("WeatherAttribution httpConnectionDidFinish", "status, %s",
																			      HttpConnection.describeStatus(status, null));
				// A non-200 answer to the attribution request clears the flag, so the next
				// getLightLogo call asks again.
				if (connection == attributionRequest) {
					attributionRequested = false;
				}
			} else {
				// An empty body skips all processing but still reaches cancelRequests below.
				byte[] data = connection.getResponseData();
				if (AppUtils.hasBytes(data)) {
					if (connection.getHeaders() != null) {
						contentType = (String)connection.getHeaders().get("Content-Type");
					} else {
						contentType = null;
					}
					// A missing Content-Type becomes "", which matches neither the JSON nor the
					// PNG branch.
					if (contentType == null) {
						contentType = "";
					}
					// The JSON match is by prefix, so a header with parameters such as a charset
					// still matches.
					if (contentType.startsWith("application/json")) {
						try {
							attributionJson = new JSONObject(AppUtils.bytesToString(data));
							// A fresh attribution reply cancels any logo download still pending
							// for that logo before opening a new one.
							String darkLogoPath = WeatherAttribution.getDarkLogoPath();
							if (AppUtils.isNotEmpty(darkLogoPath)) {
								if (darkLogoRequest != null) {
									darkLogoRequest.cancel();
								}
								darkLogoRequest = HttpConnection.open(AppUtils.format("%s%s", "https://weatherkit.apple.com", darkLogoPath), true, callback);
							}
							String lightLogoPath = WeatherAttribution.getLightLogoPath();
							if (AppUtils.isNotEmpty(lightLogoPath)) {
								if (lightLogoRequest != null) {
									lightLogoRequest.cancel();
								}
								lightLogoRequest = HttpConnection.open(AppUtils.format("%s%s", "https://weatherkit.apple.com", lightLogoPath), true, callback);
							}
						} catch (JSONException e) {
							ApplicationLog.logFormatted("WeatherAttribution httpConnectionDidFinish", "exception, %s", e.toString());
						}
					} else if (contentType.equals("image/png")) {
						if (connection == darkLogoRequest) {
							Bitmap bmp = AppUtils.decodeBitmap(data);
							if (bmp != null) {
								// If decoding returns null the logo stays null, so notifyIfReady
								// cannot publish for it.
								darkLogo = AppUtils.toDrawable(bmp);
							}
						} else if (connection == lightLogoRequest) {
							Bitmap bmp = AppUtils.decodeBitmap(data);
							if (bmp != null) {
								lightLogo = AppUtils.toDrawable(bmp);
							}
						}
						// Runs after every PNG reply, including one from neither logo connection;
						// it publishes only when both logos are set.
						WeatherAttribution.onLogoLoaded();
					}
				}
			}
			// Runs after processing, so a JSON reply has already stored the new logo handles; it
			// clears only the handle equal to this connection.
			WeatherAttribution.cancelRequests(connection);
		}

		@Override
		void onError(HttpConnection connection, Exception e) {
			// A failed attribution request clears the flag so a later getLightLogo call retries
			// it.
			if (connection == attributionRequest) {
				attributionRequested = false;
			}
			WeatherAttribution.cancelRequests(connection);
			if (e != null) {
				ApplicationLog.logFormatted("WeatherAttribution httpConnectionDidFail", "exception, %s", e.toString());
			} else {
				ApplicationLog.logLine("WeatherAttribution httpConnectionDidFail");
			}
		}
	};

	static void onLogoLoaded() {
		notifyIfReady();
	}

	/**
	 * Each stored handle is cancelled and cleared only if it is this exact connection; the others
	 * are left running.
	 */
	private static void cancelRequests(HttpConnection connection) {
		if (connection == attributionRequest) {
			attributionRequest.cancel();
			attributionRequest = null;
		}
		if (connection == darkLogoRequest) {
			darkLogoRequest.cancel();
			darkLogoRequest = null;
		}
		if (connection == lightLogoRequest) {
			lightLogoRequest.cancel();
			lightLogoRequest = null;
		}
	}

	/**
	 * Returns null until the light logo has loaded; each call before then goes through
	 * requestAttribution, which the flag keeps from opening duplicate requests.
	 */
	static Drawable getLightLogo() {
		if (lightLogo == null) {
			requestAttribution();
			return null;
		} else {
			return lightLogo;
		}
	}

	private static void requestAttribution() {
		if (!attributionRequested) {
			if (attributionRequest != null) {
				attributionRequest.cancel();
			}
			// The URL is the host, then "/attribution/", then the locale string from
			// LanguageManager.
			attributionRequest = HttpConnection.open(AppUtils.format("%s/attribution/%s", "https://weatherkit.apple.com", LanguageManager.getLocaleString()),
																	 true, callback);
			attributionRequested = true;
		}
	}

	private static String getDarkLogoPath() {
		if (attributionJson != null) {
			// Tries the @3x key, then @2x, then @1x; optString returns "" for a missing key, so
			// the result is "" when none exists, and the caller then starts no download.
			String path = attributionJson.optString("logoDark@3x");
			if (AppUtils.isEmpty(path)) {
				path = attributionJson.optString("logoDark@2x");
				if (AppUtils.isEmpty(path)) {
					path = attributionJson.optString("logoDark@1x");
				}
			}
			return path;
		} else {
			return null;
		}
	}

	private static String getLightLogoPath() {
		if (attributionJson != null) {
			String path = attributionJson.optString("logoLight@3x");
			if (AppUtils.isEmpty(path)) {
				path = attributionJson.optString("logoLight@2x");
				if (AppUtils.isEmpty(path)) {
					path = attributionJson.optString("logoLight@1x");
				}
			}
			return path;
		} else {
			return null;
		}
	}

	/**
	 * Publishes again on every later call while both logos are set, not just the first time.
	 */
	private static void notifyIfReady() {
		if ((darkLogo != null) && (lightLogo != null)) {
			EventHub.publish("WeatherAttributionLoadedNotification");
		}
	}
}
