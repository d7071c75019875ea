/*
 * Shows a rate-the-app prompt when the remote config asks for a new review request. init
 * subscribes a listener to the application-stable notification; on that event isRequestDue
 * compares the config's request id with the one stored in the meter table and, if due, a dialog is
 * posted to MeterActivity. Either button writes the request id, time, version and build back
 * through writeReviewRequest and stamps response times in AppPropertiesStore. requestReviewId is
 * the state passed from the due check to that write.
 */
package com.lanteza.meter;

import android.app.Activity;

import org.json.JSONObject;

abstract class ReviewPrompt {
	/**
	 * Set by isRequestDue and written by writeReviewRequest, so a response stores the id from the
	 * last due check; it is 0 before any check.
	 */
	private static int requestReviewId;
	private static NotificationListener stableListener;

	static void persistReviewRequest() {
		writeReviewRequest();
	}

	static void onApplicationStable() {
		showRatePromptIfDue();
	}

	private static void showRatePromptIfDue() {
		if (isRequestDue("reviewRequestContextLaunch"))
			showRatePrompt();
	}

	/**
	 * The listener is kept in a static field because release must unsubscribe this same instance.
	 */
	static void registerStableListener() {
		ApplicationLog.logDebug("Friends init");
		stableListener = new NotificationListener() {
			@Override
			public void onNotification(String name, Object sender) {
				switch (name) {
				case "ABApplicationDidBecomeStableNotification":
					onApplicationStable();
					break;
				}
			}
		};
		EventHub.subscribe("ABApplicationDidBecomeStableNotification", stableListener);
	}

	static void unregisterStableListener() {
		if (stableListener != null) {
			EventHub.unsubscribeAll(stableListener);
			// Cleared so that a second release does nothing.
			stableListener = null;
		}
	}

	static void showRatePrompt() {
		MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
			@Override
			void runOn(MeterActivity activity) {
				final FadingAlertDialog alert = new FadingAlertDialog(activity);
				String name = AppUtils.getAppName();
				alert.setTitle(AppUtils.formatString(AppUtils.localize("RateMessageFmt"), name));
				alert.setNegativeButton(AppUtils.localize("RateNotNow"));
				alert.setPositiveButton(
					AppUtils.formatString(AppUtils.localize("RateButtonFmt"), name));
				alert.setListener(new FadingAlertDialog.DialogListener() {
					@Override
					void onNegative() {
						// Either button stores the current request id, so no prompt is due again
						// until the config carries a larger id.
						persistReviewRequest();
						Timestamp now = Timestamp.now();
						AppPropertiesStore.putDate(now, "rateNoTime");
						AppPropertiesStore.putDate(now, "rateShowTime");
					}

					@Override
					void onPositive() {
						// When playStoreAvailable is true an informational dialog is shown;
						// otherwise openPlayStore is called.
						if (AppUtils.playStoreAvailable) {
							FadingAlertDialog message = new FadingAlertDialog(activity);
							message.setTitle(AppUtils.localize("Open Google Play Store"));
							message.setMessage(AppUtils.localize(AppUtils.getAppName()));
							message.setPositiveButton(AppUtils.localize("OK"));
							message.show();
						} else
							AppUtils.openPlayStore(activity);
						persistReviewRequest();
						Timestamp now = Timestamp.now();
						AppPropertiesStore.putDate(now, "rateYesTime");
						AppPropertiesStore.putDate(now, "rateShowTime");
					}
				});
				alert.show();
				// rateShowTime is stamped when the dialog opens and again when a button is
				// pressed.
				AppPropertiesStore.putDate(Timestamp.now(), "rateShowTime");
			}
		});
	}

	/**
	 * Same dialog and button handling as showRatePrompt, but built directly on the given activity
	 * instead of being posted to MeterActivity.
	 */
	static void showRatePromptIn(final Activity activity) {
		final FadingAlertDialog alert = new FadingAlertDialog(activity);
		String name = AppUtils.getAppName();
		alert.setTitle(AppUtils.formatString(AppUtils.localize("RateMessageFmt"), name));
		alert.setNegativeButton(AppUtils.localize("RateNotNow"));
		alert.setPositiveButton(AppUtils.formatString(AppUtils.localize("RateButtonFmt"), name));
		alert.setListener(new FadingAlertDialog.DialogListener() {
			@Override
			void onNegative() {
				persistReviewRequest();
				Timestamp now = Timestamp.now();
				AppPropertiesStore.putDate(now, "rateNoTime");
				AppPropertiesStore.putDate(now, "rateShowTime");
			}

			@Override
			void onPositive() {
				if (AppUtils.playStoreAvailable) {
					FadingAlertDialog message = new FadingAlertDialog(activity);
					message.setTitle(AppUtils.localize("Open Google Play Store"));
					message.setMessage(AppUtils.localize(AppUtils.getAppName()));
					message.setPositiveButton(AppUtils.localize("OK"));
					message.show();
				} else
					AppUtils.openPlayStore(activity);
				persistReviewRequest();
				Timestamp now = Timestamp.now();
				AppPropertiesStore.putDate(now, "rateYesTime");
				AppPropertiesStore.putDate(now, "rateShowTime");
			}
		});
		alert.show();
		AppPropertiesStore.putDate(Timestamp.now(), "rateShowTime");
	}

	private static void writeReviewRequest() {
		// Updates the single meter row key=1.
		SQLStatement stmt = new SQLStatement(
			"UPDATE meter SET requestReviewID=?, requestReviewTime=?, "
			+ "requestReviewVersion=?, requestReviewBuildNumber=? WHERE key=1");
		stmt.bindInt(requestReviewId);
		stmt.bindUtcDate(Timestamp.now());
		stmt.bindString(AppUtils.getAppVersion());
		stmt.bindString(AppUtils.getBuildNumber());
		stmt.step();
		stmt.close();

		EventLoggerStubs.logScreen("ab_review_request");
	}

	// Due when the remote config carries a newer review request id than the stored one
	static boolean isRequestDue(String enabledKey) {
		// Never due while a debug override is set or when playStoreAvailable is true.
		if (AppUtils.debugOverride != null || AppUtils.playStoreAvailable)
			return false;

		JSONObject json = AppConfigLoader.getConfig();
		if (json == null || !json.has("requestReviewID"))
			return false;

		// Stored even when the result is false, so a later write records this id.
		requestReviewId = json.optInt("requestReviewID");

		SQLStatement stmt = new SQLStatement("SELECT requestReviewID FROM meter WHERE key=1");
		stmt.step();
		int id = stmt.columnInt();
		stmt.close();

		// Due only for a strictly larger id and a true enabledKey flag: config 5 over a stored 4
		// is due, 4 over 4 is not, and a missing flag reads as false through optBoolean.
		if (requestReviewId > id && json.optBoolean(enabledKey))
			return true;
		return false;
	}

	static void init() {
		registerStableListener();
	}

	static void release() {
		unregisterStableListener();
	}
}
