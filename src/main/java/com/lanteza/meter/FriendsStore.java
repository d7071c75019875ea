/*
 * Keeps the app's friends and sharing state in static fields. A settings JSON object and the last
 * friends list are read from, and written back to, the single friends row with key=1, and per-run
 * comment hashes are mirrored in the runComments and runCommentsUUID tables. init() must run
 * before almost every other method, because they read settings or friendsData, and clear() drops
 * that state and cancels pending work. Server calls go through FriendsRequest objects held in one
 * field per purpose and all share friendsCallback, which rebuilds FriendsData on a listFriends
 * reply. App events arrive through NotificationCenter subscriptions made in init, and results
 * leave as published notification names.
 */
package com.lanteza.meter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and abstract stops the class itself from being instantiated, so callers
 * use the static methods directly.
 */
abstract class FriendsStore {
	// Day steps after which the connect prompt is shown again; 0 ends the list.
	private static final int[] connectPromptDayOptions = { 7, 14, 30, 60, 90, 0 };

	/**
	 * Filled by buildCommentCounts: totalComments counts each stored comment written by the active
	 * user, and recentComments counts the subset that passes the 30-day test in countComment.
	 */
	static final class CommentCounts {
		int totalComments;
		int recentComments;
	}

	/**
	 * Title and message fixed by errorAlertFor before the dialog is posted to the activity, so the
	 * action only reads final values.
	 */
	static final class AlertContent {
		final String title;
		final String message;

		AlertContent(String title, String message) {
			this.title = title;
			this.message = message;
		}
	}

	/**
	 * Replaces the friendsList column of the key=1 row with the raw server JSON, so that init can
	 * rebuild FriendsData on the next start before any network reply arrives.
	 */
	private static void saveFriendsList(JSONObject friendsList) {
		SQLStatement statement = SQLStatement.getCachedStatement("UPDATE friends SET friendsList=? WHERE key=1");
		statement.bindJsonObject(friendsList);
		statement.step();
		statement.deactivate();
	}

	/**
	 * Writes the whole settings object, not only the changed key. Every setter and mark method
	 * below depends on this, and a put into settings with no later save is lost at the next init.
	 */
	private static void saveSettings() {
		SQLStatement statement = SQLStatement.getCachedStatement("UPDATE friends SET friendsSettings=? WHERE key=1");
		statement.bindJsonObject(settings);
		statement.step();
		statement.deactivate();
	}

	/**
	 * View times live inside settings under serverRunViewTimes, so saving them means saving all
	 * settings.
	 */
	private static void saveViewTimes() {
		saveSettings();
	}

	/**
	 * The summary, workout and detail stats lists are stored in settings too, so this persists all
	 * three together with every other setting.
	 */
	static void saveDetailStats() {
		saveSettings();
	}

	/**
	 * Rebuilds the two caches that persistComments checks before touching the database, one keyed
	 * by local run id and one by run UUID. Each value is the last comments hash written for that
	 * run, so a matching hash means the stored comments are current.
	 */
	private static void loadCommentHashes() {
		commentsHashByRunId = new SparseArray<String>();

		SQLStatement selectByRunId = new SQLStatement("SELECT runID, commentsHash FROM runComments");
		while (selectByRunId.step()) {
			int runId = selectByRunId.columnInt();
			String commentsHash = selectByRunId.columnString();
			commentsHashByRunId.put(runId, commentsHash);
		}
		selectByRunId.close();

		commentsHashByUuid = new HashMap<String, String>();

		SQLStatement selectByUuid = new SQLStatement("SELECT runUUID, commentsHash FROM runCommentsUUID");
		while (selectByUuid.step()) {
			String uuid = selectByUuid.columnString();
			String commentsHash = selectByUuid.columnString();
			// A later row with the same UUID replaces the earlier one in the map.
			commentsHashByUuid.put(uuid, commentsHash);
		}
		selectByUuid.close();
	}

	/**
	 * isShareLiveWorkouts reads this key with a default of true, so live sharing stays on until a
	 * call here writes false.
	 */
	static void setShareLiveWorkouts(boolean shareLiveWorkouts) {
		// The catch only satisfies the checked JSONException; if put fails, nothing is saved and
		// the setting keeps its old value.
		try {
			settings.put("shareLiveWorkouts", shareLiveWorkouts);
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * isWeatherEnabled defaults to false while the key is absent.
	 */
	static void setWeather(boolean enabled) {
		try {
			settings.put("weather", enabled);
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Stores now twice: in the field, for getShareRunTime, and in settings as text from
	 * formatTimestamp(..., false). init turns that text back into a Timestamp with parseTimestamp,
	 * so the two formats must stay compatible.
	 */
	static void markShareRunTime() {
		shareRunTime = Timestamp.now();
		try {
			settings.put("shareRunTime", AppUtils.formatTimestamp(shareRunTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Same pattern as markShareRunTime: the field feeds getAddCommentRunTime and the settings text
	 * is parsed back in init.
	 */
	static void markAddCommentRun() {
		addCommentRunTime = Timestamp.now();
		try {
			settings.put("addCommentRunTime", AppUtils.formatTimestamp(addCommentRunTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Same pattern; getAcceptInvitationTime returns the field, and init restores it from the
	 * acceptInvitationTime key.
	 */
	static void markAcceptInvitationTime() {
		acceptInvitationTime = Timestamp.now();
		try {
			settings.put("acceptInvitationTime", AppUtils.formatTimestamp(acceptInvitationTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Same pattern for the email invite time, restored in init from inviteEmailTime.
	 */
	static void markInviteEmailTime() {
		inviteEmailTime = Timestamp.now();
		try {
			settings.put("inviteEmailTime", AppUtils.formatTimestamp(inviteEmailTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Same pattern for the message invite time, restored in init from inviteMessageTime.
	 */
	static void markInviteMessageTime() {
		inviteMessageTime = Timestamp.now();
		try {
			settings.put("inviteMessageTime", AppUtils.formatTimestamp(inviteMessageTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Same pattern for the share invite time, restored in init from inviteShareTime.
	 */
	static void markInviteShareTime() {
		inviteShareTime = Timestamp.now();
		try {
			settings.put("inviteShareTime", AppUtils.formatTimestamp(inviteShareTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Same pattern for usageTime, which getUsageTime exposes.
	 */
	private static void markUsageTime() {
		usageTime = Timestamp.now();
		try {
			settings.put("usageTime", AppUtils.formatTimestamp(usageTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * friendsCallback calls this after each listFriends reply that carries data, so usageTime
	 * follows the last successful friends-list refresh.
	 */
	static void recordUsage() {
		markUsageTime();
	}

	/**
	 * isSpeakComments defaults to true; when this writes false, notifyNewComments returns before
	 * announcing anything.
	 */
	static void setSpeakComments(boolean speakComments) {
		try {
			settings.put("speakComments", speakComments);
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Called from onSignIn before the friends list is fetched.
	 */
	private static void markLogInTime() {
		logInTime = Timestamp.now();
		try {
			settings.put("logInTime", AppUtils.formatTimestamp(logInTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Called from onSignOut before the friends data is emptied.
	 */
	private static void markLogOutTime() {
		logOutTime = Timestamp.now();
		try {
			settings.put("logOutTime", AppUtils.formatTimestamp(logOutTime, false));
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * The flag defaults to false; onSignIn sets it after sharing the recent runs, which makes that
	 * sharing happen once per stored settings.
	 */
	private static void setSharedRecentWorkouts(boolean value) {
		try {
			settings.put("sharedRecentWorkouts", value);
			saveSettings();
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Stops sharing the live workout and the recent workouts.
	 */
	static void stopAllSharing(boolean silent) {
		// The flags are written before stopTimer runs. Its isShareLiveWorkouts check therefore
		// sees false, and it posts only when findActiveRun still finds the current run among the
		// user's own runs.
		setShareLiveWorkouts(false);
		setSharedRecentWorkouts(false);
		stopTimer();
	}

	/**
	 * Posts a done message naming the user, but only when shouldNotifyRun holds. The startTimer
	 * argument is isSharingEnabled(), which means logged in with live sharing on.
	 */
	static void notifyRunDone() {
		if (shouldNotifyRun()) {
			String notifyMessage = AppUtils.formatString(AppUtils.getString("FriendsDoneWorkoutMessageFmt"), getDisplayName());
			startPostRequest(isSharingEnabled(), NotificationType.FriendsDone, notifyMessage, -1, -1);
		}
	}

	/**
	 * Speaks comments that friends left on the workout being recorded. It stops early unless
	 * speaking is on, recording is Running, and an active user exists. It also needs
	 * lastNotifiedTime to be set, which startWorkoutTracking does.
	 */
	private static void notifyNewComments() {
		if (!isSpeakComments()) {
			return;
		}
		if (RunModel.getState() != RecordingState.Running) {
			return;
		}
		Friend activeUser = getActiveUser();
		if (activeUser == null) {
			return;
		}
		int runId = RunModel.getRunId();
		String uuid = ActivityStore.getRunUuid(runId);
		// A run with a UUID is matched by user and UUID; one without uses NO_UUID plus the local
		// run id. handleJumpRequest builds keys in the same two forms.
		ActivityEntry.RunKey runKey = AppUtils.hasText(uuid) ? new ActivityEntry.RunKey(activeUser.getUserId(), uuid) : new ActivityEntry.RunKey(activeUser.getUserId(),
				AppUtils.NO_UUID, runId);
		ActivityEntry run = findRunByKey(runKey);
		if (run == null) {
			return;
		}
		ArrayList<ActivityEntry.Comment> comments = run.getComments();
		if (comments == null) {
			return;
		}
		for (ActivityEntry.Comment comment : comments) {
			// lastNotifiedTime moves forward with each comment spoken. An unseen comment that
			// appears in the list after a newer one is not announced, because the bar has already
			// passed it.
			if ((lastNotifiedTime.compareTo(comment.getTimestamp()) < 0) && !comment.isSeen()) {
				String message = AppUtils.formatString(AppUtils.getString("FriendsCommentOnYourWorkoutMessageFmt"), comment.getText(false));
				Announcements.announceTarget(comment.getTarget(), message);
				lastNotifiedTime = comment.getTimestamp();
			}
		}
	}

	/**
	 * Runs on each tick of the timer from startWorkoutTracking. It posts live progress once per
	 * new distance split and refreshes the friends list at most about once a minute.
	 */
	private static void onTimerTick() {
		RunModel.DistanceSplit split = RunModel.getDistanceSplitFor(interval);
		if (split != null) {
			int index = split.getIndex();
			// Only a split index above every one already handled posts. For example, with
			// lastAlertedLevel 3, ticks inside split 3 do nothing and the first tick in split 4
			// posts once.
			if (index > lastAlertedLevel) {
				lastAlertedLevel = index;
				if (isReady() && isShareLiveWorkouts()) {
					double distance = -1;
					double leaderDistance = -1;
					Double currentDistance = RunModel.getCurrentDistance();
					if (currentDistance != null) {
						double splitLength = split.getLength();
						// Rounds down to a whole number of splits. A current distance of 2.37 with
						// split length 1.0 gives 2.0, so the posted value is the split boundary
						// just passed.
						distance = Math.floor(currentDistance.doubleValue() / splitLength) * splitLength;
						DistanceSeries currentSeries = ActivityStore.getDistanceSeries(RunModel.getRunId());
						if (currentSeries != null) {
							// The series value at that distance is capped at
							// RunModel.getDistance(), so the posted leader distance never exceeds
							// that figure.
							leaderDistance = currentSeries.distanceAt(distance);
							double existingDistance = RunModel.getDistance();
							if (leaderDistance > existingDistance) {
								leaderDistance = existingDistance;
							}
						}
					}
					// startTimer false, NotificationType.None and no message: only the distances
					// are sent.
					startPostRequest(false, NotificationType.None, null, distance, leaderDistance);
				}
			}
		}
		// lastRefreshTime is 0 until the first listFriends reply and is set on every reply after
		// that. startFriendsListRequest leaves a request that is still active in place, so
		// overlapping ticks do not stack fetches.
		if ((lastRefreshTime == 0) || (((Timestamp.nowSeconds() - lastRefreshTime) >= (double) 60))) {
			startFriendsListRequest();
		}
	}

	/**
	 * Uses the jumpRequest field that startListRequest also uses, so a new post cancels a pending
	 * list request and the reverse. Only the current run id is sent, and the request is never
	 * quiet.
	 */
	private static void startPostRequest(boolean startTimer, NotificationType notifyKind, String notifyMessage, double distance, double leaderDistance) {
		if (jumpRequest != null) {
			jumpRequest.cancel();
		}
		jumpRequest = new FriendsRequest();
		jumpRequest.setCallback(friendsCallback);
		jumpRequest.setQuiet(false);
		ArrayList<Integer> runIds = new ArrayList<Integer>();
		runIds.add(RunModel.getRunId());
		jumpRequest.post(runIds, startTimer, notifyKind, notifyMessage, distance, leaderDistance);
	}

	/**
	 * Logged in and sharing live workouts, the same pair of checks onTimerTick makes before each
	 * post.
	 */
	private static boolean isSharingEnabled() {
		return isReady() && isShareLiveWorkouts();
	}

	/**
	 * Fills the three stats lists from settings. A missing array is replaced by the matching
	 * default list and stored, and a single saveDetailStats at the end covers every change.
	 */
	private static void loadStatsItems() {
		JSONArray array = settings.optJSONArray("summaryStatsItems");
		boolean shouldSave = false;
		if (array == null) {
			summaryStatsItems = new ArrayList<MetricField>();
			summaryStatsItems.addAll(defaultSummaryStats());
			try {
				settings.put("summaryStatsItems", summaryStatsItems);
				shouldSave = true;
			} catch (JSONException ignore) {
			}
		} else {
			summaryStatsItems = MetricField.fromJsonArray(array);
		}

		array = settings.optJSONArray("workoutStatsItems");
		if (array == null) {
			workoutStatsItems = new ArrayList<MetricField>();
			workoutStatsItems.addAll(defaultWorkoutStats());
			try {
				settings.put("workoutStatsItems", workoutStatsItems);
				shouldSave = true;
			} catch (JSONException ignore) {
			}
		} else {
			workoutStatsItems = MetricField.fromJsonArray(array);
			// When includeBatteryLevel is true, BatteryLevel is appended to the loaded list and
			// the result is stored back. The detail list below gets the same treatment.
			if (includeBatteryLevel) {
				workoutStatsItems.add(MetricField.BatteryLevel);
				try {
					settings.put("workoutStatsItems", workoutStatsItems);
					shouldSave = true;
				} catch (JSONException ignore) {
				}
			}
		}
		array = settings.optJSONArray("detailStatsItems");
		if (array == null) {
			detailStatsItems = new ArrayList<MetricField>();
			detailStatsItems.addAll(defaultDetailStats());
			try {
				settings.put("detailStatsItems", detailStatsItems);
				shouldSave = true;
			} catch (JSONException ignore) {
			}
		} else {
			detailStatsItems = MetricField.fromJsonArray(array);
			if (includeBatteryLevel) {
				detailStatsItems.add(MetricField.BatteryLevel);
				try {
					settings.put("detailStatsItems", detailStatsItems);
					shouldSave = true;
				} catch (JSONException ignore) {
				}
			}
		}
		if (shouldSave) {
			saveDetailStats();
		}
	}

	/**
	 * Keeps the field and the friendsUIEnabled column in step, then publishes
	 * FriendsUIEnabledChangedNotification so screens can show or hide the friends UI.
	 */
	private static void setUiEnabled(boolean uiEnabled) {
		FriendsStore.uiEnabled = uiEnabled;
		SQLStatement statement = SQLStatement.getCachedStatement("UPDATE friends SET friendsUIEnabled=? WHERE key=1");
		statement.bindBoolean(uiEnabled);
		statement.step();
		statement.deactivate();
		NotificationCenter.publish("FriendsUIEnabledChangedNotification");
	}

	/**
	 * Shared by every request this class starts. It maps the finished request's action name to a
	 * published notification, and actions not listed here produce nothing.
	 */
	private static final FriendsRequest.Callback friendsCallback = new FriendsRequest.Callback() {
		@Override
		void onSuccess(FriendsRequest request, JSONObject result) {
			String action = request.getAction();
			if (action.equals("addCommentRun")) {
				NotificationCenter.publish("FriendsAddCommentRunNotification");
			} else if (action.equals("deleteCommentRun")) {
				NotificationCenter.publish("FriendsDeleteCommentRunNotification");
			} else if (action.equals("deleteUser")) {
				// Removing the account needs an activity, so it is queued with postActivityAction
				// instead of being run at once.
				MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
					@Override
					void runOn(MeterActivity activity) {
						AccountHelper.removeAccount(activity);
					}
				});
				NotificationCenter.publish("FriendsDeleteUserNotification");
			} else if (action.equals("listFriends")) {
				// Order matters. The raw list is saved first, then FriendsData is rebuilt, which
				// also prunes view times and updates the badge. persistComments then reads runs
				// from the new data, and usage is recorded last.
				JSONObject friendsList = result.optJSONObject("data");
				if (friendsList != null) {
					saveFriendsList(friendsList);
					loadFriendsData(friendsList);
					savePendingComments();
					recordUsage();
				}
				NotificationCenter.publish("FriendsListFriendsNotification");
				// Set even when the reply had no data, so onTimerTick waits another 60 seconds
				// rather than retrying at once.
				lastRefreshTime = Timestamp.nowSeconds();
				// Runs after the rebuild so that the comments compared are those of the fresh
				// list.
				onNewComments();
			} else if (action.equals("removeFriendship")) {
				NotificationCenter.publish("FriendsRemoveFriendshipNotification");
			} else if (action.equals("shareRuns")) {
				NotificationCenter.publish("FriendsShareRunsNotification");
			} else if (action.equals("stopSharingAllRuns")) {
				NotificationCenter.publish("FriendsStopSharingAllRunsNotification");
				// Fetches the list again so that the stopped shares disappear from the local data.
				startFriendsListRequest();
			} else if (action.equals("stopSharingRun")) {
				NotificationCenter.publish("FriendsStopSharingRunNotification");
				startFriendsListRequest();
			} else if (action.equals("updatePicture")) {
				// Drops the active user's cached image before the refetch so the new picture is
				// downloaded.
				imageCache.removeImage(getActiveUserKey(), null);
				NotificationCenter.publish("FriendsUpdatePictureNotification");
				startFriendsListRequest();
			} else if (action.equals("updateUser")) {
				NotificationCenter.publish("FriendsUpdateUserNotification");
				startFriendsListRequest();
			}
		}

		@Override
		void onFailure(FriendsRequest request, FriendsRequest.Response response) {
			// Failures are only logged here under Friends.friendsApiFailed; no dialog is shown
			// from this path.
			response.logEvent("Friends.friendsApiFailed");
		}
	};

	/**
	 * Sorts friends by display name in FriendsData; workoutComparator below orders runs newest
	 * first.
	 */
	private static final FriendNameComparator friendComparator = new FriendNameComparator();
	private static final WorkoutTimeComparator workoutComparator = new WorkoutTimeComparator();

	static final int friendsLevel = AppConstants.friendsLevel;
	/**
	 * loadStatsItems reads this only during init, so a change made after init has no effect until
	 * the next init.
	 */
	static boolean includeBatteryLevel = false;
	/**
	 * Background of a friend's icon while no picture is loaded.
	 */
	static final int defaultAvatarColor = 0xFF8E8E93;
	/** The background of a friend's icon while it has no picture (ActivityRowView's name). */
	static final int refreshPeriod = defaultAvatarColor;
	/**
	 * The split granularity passed to RunModel.getDistanceSplitFor in both onTimerTick and
	 * startWorkoutTracking.
	 */
	private static final ReminderInterval interval = ReminderInterval.Minutes1;

	/**
	 * Persisted in the friendsSettings column. It is null between clear and init, and most getters
	 * and setters assume it is not.
	 */
	private static JSONObject settings;
	private static ArrayList<MetricField> summaryStatsItems;
	private static ArrayList<MetricField> workoutStatsItems;
	private static ArrayList<MetricField> detailStatsItems;
	private static FriendsData friendsData;
	/**
	 * Run key to UTC time text. After loadServerRunViewTimes or pruneViewTimes this is the same
	 * object stored in settings, so edits to it reach the database through saveSettings.
	 */
	private static JSONObject serverRunViewTimes;
	/**
	 * Last comments hash written per run UUID; persistComments keeps this map and the
	 * runCommentsUUID table in step.
	 */
	private static Map<String, String> commentsHashByUuid;
	/**
	 * The same as commentsHashByUuid, for runs keyed only by local run id and the runComments
	 * table.
	 */
	private static SparseArray<String> commentsHashByRunId;
	private static FriendsRequest runCommentsRequest;
	private static FriendsRequest postCommentRequest;
	private static FriendsRequest syncRequest;
	private static FriendsRequest friendsListRequest;
	private static FriendsRequest shareRequest;
	/**
	 * Shared by startPostRequest and startListRequest; whichever starts last cancels the other.
	 */
	private static FriendsRequest jumpRequest;
	private static FriendsRequest startRequest;
	private static FriendsRequest statsRequest;
	private static FriendsRequest photoRequest;
	private static ImageCache imageCache;
	/**
	 * Run chosen from a notification launch intent by handleJumpRequest, waiting for the friends
	 * screen to show it; clearPendingJump resets it.
	 */
	private static ActivityEntry.RunKey pendingJump;
	private static FriendsRequest detailRequest;
	/**
	 * Comments up to this time are treated as already spoken. startWorkoutTracking sets it, and
	 * notifyNewComments moves it forward.
	 */
	private static Timestamp lastNotifiedTime;
	private static Timestamp logInTime;
	private static Timestamp logOutTime;
	private static Timestamp usageTime;
	private static Timestamp shareRunTime;
	private static Timestamp addCommentRunTime;
	private static Timestamp acceptInvitationTime;
	private static Timestamp inviteEmailTime;
	private static Timestamp inviteMessageTime;
	private static Timestamp inviteShareTime;
	private static boolean uiEnabled;
	private static PeriodicTimer timer;
	/**
	 * Highest distance-split index already posted in the current workout.
	 */
	private static int lastAlertedLevel;
	private static String localLabel;
	/**
	 * Seconds from Timestamp.nowSeconds at the last listFriends reply; 0 means none yet.
	 */
	private static double lastRefreshTime;
	/**
	 * Stops showDownAlert from repeating until onForegroundDelayed resets it or the caller forces
	 * it.
	 */
	private static boolean downAlertShown;
	/**
	 * Makes isReady mark the setupFriends done flag only once per process.
	 */
	private static boolean setupDone;
	private static NotificationListener stateListener;
	/**
	 * Handler for the last link that handleUri recognised; hasAzureLink reads its match result.
	 */
	private static AzureLinkHandler azureLink;

	/**
	 * Loads all state and must run before the other methods. It subscribes to app events, reads
	 * the key=1 row, restores timestamps, and builds the stats lists, view times, friends data and
	 * comment caches.
	 */
	static void init() {
		Logger.logDebug("Friends init");

		imageCache = new ImageCache();
		// A finished download only publishes a notification; views then call loadFriendImage again
		// and get the cached bitmap.
		imageCache.setListener(new ImageCache.ImageLoadListener() {
			@Override
			void onImageLoaded(ImageCache cache, BitmapHolder bitmap, String key, String url) {
				NotificationCenter.publish("FriendsDownloadImageNotification");
			}
		});

		stateListener = new NotificationListener() {
			@Override
			public void onNotification(String notificationName, Object info) {
				if (notificationName.equals("ABApplicationDidBecomeStableNotification")) {
					onAppStable();
				} else if (notificationName.equals("ApplicationHandleOpenURLNotification")) {
					handleOpenUrl();
				} else if (notificationName.equals("SignOutNotification")) {
					onSignOutEvent();
				} else if (notificationName.equals("SignInNotification")) {
					onSignIn();
				} else if (notificationName.equals("ABApplicationDidBecomeActiveTwoSecondsLaterNotification")) {
					onResumed();
				} else if (notificationName.equals("ABApplicationDidReceiveRemoteNotification")) {
					onRemoteNotification();
				}
			}
		};
		// Each of these names is dispatched by stateListener above; clear() removes all of them at
		// once with unsubscribeAll.
		NotificationCenter.subscribe("ABApplicationDidBecomeStableNotification", stateListener);
		NotificationCenter.subscribe("ABApplicationDidBecomeActiveTwoSecondsLaterNotification", stateListener);
		NotificationCenter.subscribe("ABApplicationDidReceiveRemoteNotification", stateListener);
		NotificationCenter.subscribe("ApplicationHandleOpenURLNotification", stateListener);
		NotificationCenter.subscribe("SignInNotification", stateListener);
		NotificationCenter.subscribe("SignOutNotification", stateListener);

		// Reads the single key=1 row. The three column reads below follow the order of the select
		// list.
		SQLStatement statement = new SQLStatement("SELECT friendsUIEnabled, friendsSettings, friendsList FROM friends WHERE key=1");
		statement.step();
		uiEnabled = statement.columnBoolean();

		settings = statement.columnJsonObject();
		// An empty object makes every opt* read return its default, for example shareLiveWorkouts
		// true and weather false.
		if (settings == null) {
			settings = new JSONObject();
		}
		JSONObject friendsList = statement.columnJsonObject();
		statement.close();

		// The UI flag is forced on and stored, so after init uiEnabled is true.
		if (!uiEnabled) {
			uiEnabled = true;
			SQLStatement uiStatement = new SQLStatement("UPDATE friends SET friendsUIEnabled=1 WHERE key=1");
			uiStatement.step();
			uiStatement.close();
		}

		if (!uiEnabled) {
			JSONObject loadedConfig = AppConfigLoader.getConfig();
			if ((loadedConfig != null) && loadedConfig.optBoolean("friendsUIEnabled")) {
				uiEnabled = true;
				SQLStatement uiStatement = new SQLStatement("UPDATE friends SET friendsUIEnabled=1 WHERE key=1");
				uiStatement.step();
				uiStatement.close();
			}
		}

		// If the preferences are unavailable, localLabel keeps its current value.
		SharedPreferences prefs = AppUtils.getPreferences();
		if (prefs != null) {
			localLabel = prefs.getString("kUserDefaultsFriendsLocalLabel", null);
		}
		// optString gives an empty string for a missing key, and hasText skips it, so an absent
		// time leaves the field null.
		String timestampText = settings.optString("logInTime");
		if (AppUtils.hasText(timestampText)) {
			logInTime = AppUtils.parseTimestamp(timestampText);
		}
		timestampText = settings.optString("logOutTime");
		if (AppUtils.hasText(timestampText)) {
			logOutTime = AppUtils.parseTimestamp(timestampText);
		}
		timestampText = settings.optString("usageTime");
		if (AppUtils.hasText(timestampText)) {
			usageTime = AppUtils.parseTimestamp(timestampText);
		}
		timestampText = settings.optString("shareRunTime");
		if (AppUtils.hasText(timestampText)) {
			shareRunTime = AppUtils.parseTimestamp(timestampText);
		}
		timestampText = settings.optString("addCommentRunTime");
		if (AppUtils.hasText(timestampText)) {
			addCommentRunTime = AppUtils.parseTimestamp(timestampText);
		}
		timestampText = settings.optString("acceptInvitationTime");
		if (AppUtils.hasText(timestampText)) {
			acceptInvitationTime = AppUtils.parseTimestamp(timestampText);
		}
		timestampText = settings.optString("inviteEmailTime");
		if (AppUtils.hasText(timestampText)) {
			inviteEmailTime = AppUtils.parseTimestamp(timestampText);
		}
		timestampText = settings.optString("inviteMessageTime");
		if (AppUtils.hasText(timestampText)) {
			inviteMessageTime = AppUtils.parseTimestamp(timestampText);
		}
		timestampText = settings.optString("inviteShareTime");
		if (AppUtils.hasText(timestampText)) {
			inviteShareTime = AppUtils.parseTimestamp(timestampText);
		}

		// loadServerRunViewTimes must come before loadFriendsData, because pruneViewTimes, called
		// from it, reads serverRunViewTimes.
		loadStatsItems();
		loadServerRunViewTimes();
		loadFriendsData(friendsList);
		loadCommentHashes();

		// A link handled before this init is checked again now that settings and the UI flag are
		// loaded.
		if (azureLink != null) {
			azureLink.onConfigReady();
		}
	}

	/**
	 * Cancels every pending request and the timer, detaches the image listener and nulls the
	 * loaded state. uiEnabled, setupDone, downAlertShown, lastRefreshTime, lastAlertedLevel and
	 * azureLink keep their values. Calls that read settings or friendsData need init again
	 * afterwards.
	 */
	static void clear() {
		if (stateListener != null) {
			NotificationCenter.unsubscribeAll(stateListener);
			stateListener = null;
		}
		settings = null;
		summaryStatsItems = null;
		workoutStatsItems = null;
		detailStatsItems = null;
		friendsData = null;
		serverRunViewTimes = null;
		commentsHashByUuid = null;
		commentsHashByRunId = null;
		if (runCommentsRequest != null) {
			runCommentsRequest.cancel();
			runCommentsRequest = null;
		}
		if (postCommentRequest != null) {
			postCommentRequest.cancel();
			postCommentRequest = null;
		}
		if (syncRequest != null) {
			syncRequest.cancel();
			syncRequest = null;
		}
		if (friendsListRequest != null) {
			friendsListRequest.cancel();
			friendsListRequest = null;
		}
		if (shareRequest != null) {
			shareRequest.cancel();
			shareRequest = null;
		}
		if (jumpRequest != null) {
			jumpRequest.cancel();
			jumpRequest = null;
		}
		if (startRequest != null) {
			startRequest.cancel();
			startRequest = null;
		}
		if (statsRequest != null) {
			statsRequest.cancel();
			statsRequest = null;
		}
		if (photoRequest != null) {
			photoRequest.cancel();
			photoRequest = null;
		}
		if (detailRequest != null) {
			detailRequest.cancel();
			detailRequest = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (imageCache != null) {
			imageCache.setListener(null);
			imageCache = null;
		}
		pendingJump = null;
		lastNotifiedTime = null;
		logInTime = null;
		logOutTime = null;
		usageTime = null;
		shareRunTime = null;
		addCommentRunTime = null;
		acceptInvitationTime = null;
		inviteEmailTime = null;
		inviteMessageTime = null;
		inviteShareTime = null;
		localLabel = null;
	}

	/**
	 * True when the UI flag is set or a handled link matched the configured hash.
	 */
	static boolean isEnabled() {
		return uiEnabled || hasAzureLink();
	}

	/**
	 * The result is just the logged-in state. As a side effect, the first call that finds login
	 * and app setup complete marks the setupFriends done flag.
	 */
	static boolean isReady() {
		boolean accountReady = AccountHelper.isLoggedIn();
		if (!setupDone && accountReady && MeterApplication.isSetupComplete()) {
			if (!DoneFlagStore.isDone("setupFriends")) {
				DoneFlagStore.markDone("setupFriends");
			}
			setupDone = true;
		}
		return accountReady;
	}

	static boolean hasAzureLink() {
		return (azureLink != null) && azureLink.azureMatched;
	}

	/**
	 * Null while logged out, so callers must check before iterating.
	 */
	static ArrayList<Friend> getFriendList() {
		return isReady() ? friendsData.friends : null;
	}

	static ArrayList<ActivityEntry> getRunList() {
		return isReady() ? friendsData.friendRuns : null;
	}

	/**
	 * Scans every friend without stopping, so if several entries report isMe, the last one is
	 * returned; null when not ready or none matches.
	 */
	static Friend getActiveUser() {
		ArrayList<Friend> friends = getFriendList();
		Friend activeFriend = null;

		if (friends != null) {
			for (Friend friend : friends) {
				if (friend.isMe()) {
					activeFriend = friend;
				}
			}
		}
		return activeFriend;
	}

	/**
	 * Returns the profile name, while getActiveUserKey returns the user id. countComment compares
	 * comment userEmail with this value and userID with the key.
	 */
	static String getActiveUserId() {
		Friend activeFriend = getActiveUser();
		return (activeFriend != null) ? activeFriend.getProfileName() : null;
	}

	static String getActiveUserName() {
		Friend activeFriend = getActiveUser();
		return (activeFriend != null) ? activeFriend.getRawName() : null;
	}

	/**
	 * Falls back to the profile name when the raw name is null or empty.
	 */
	static String getDisplayName() {
		String name = getActiveUserName();
		return (AppUtils.lengthOf(name) <= 0) ? getActiveUserId() : name;
	}

	static String getActiveUserKey() {
		Friend activeFriend = getActiveUser();
		return (activeFriend != null) ? activeFriend.getUserId() : null;
	}

	/**
	 * Searches the flattened runs of all friends, not only the user's, and does not check isReady.
	 * The first run whose key matches wins, and friendRuns is sorted newest first.
	 */
	static ActivityEntry findRunByKey(ActivityEntry.RunKey key) {
		ArrayList<ActivityEntry> friendRuns = friendsData.friendRuns;
		if (!AppUtils.hasItems(friendRuns)) {
			return null;
		}

		Iterator<ActivityEntry> iterator = friendRuns.iterator();
		while (iterator.hasNext()) {
			ActivityEntry friendRun = iterator.next();
			if (friendRun.getRunKey().matches(key)) {
				return friendRun;
			}
		}
		return null;
	}

	/**
	 * Looks for the run being recorded among the active user's own runs, matching by UUID when the
	 * local run has one and otherwise by local run id. Null when there is no user, no valid run id
	 * or no runs.
	 */
	private static ActivityEntry findActiveRun() {
		Friend activeFriend = getActiveUser();
		if (activeFriend == null) {
			return null;
		}

		int runId = RunModel.getRunId();
		if (!ActivityStore.isValidRunId(runId)) {
			return null;
		}
		String uuid = ActivityStore.getRunUuid(runId);
		ArrayList<ActivityEntry> runs = activeFriend.getRuns();
		if (!AppUtils.hasItems(runs)) {
			return null;
		}

		if (AppUtils.hasText(uuid)) {
			for (ActivityEntry run : runs) {
				String runUuid = run.getUuid();
				if (AppUtils.hasText(runUuid) && runUuid.equals(uuid)) {
					return run;
				}
			}
		} else {
			for (ActivityEntry run : runs) {
				if (run.getRunId() == runId) {
					return run;
				}
			}
		}
		return null;
	}

	/**
	 * Defaults to true: live workouts are shared until the user turns it off.
	 */
	static boolean isShareLiveWorkouts() {
		return settings.optBoolean("shareLiveWorkouts", true);
	}

	/**
	 * Defaults to false until onSignIn has shared the recent runs once.
	 */
	private static boolean isSharedRecentWorkouts() {
		return settings.optBoolean("sharedRecentWorkouts", false);
	}

	static boolean isWeatherEnabled() {
		return settings.optBoolean("weather", false);
	}

	static boolean isSpeakComments() {
		return settings.optBoolean("speakComments", true);
	}

	/**
	 * Returns the stored list itself, not a copy, so changes by a caller alter what is saved next.
	 * The two getters below behave the same way.
	 */
	static ArrayList<MetricField> getSummaryStats() {
		return summaryStatsItems;
	}

	static ArrayList<MetricField> getWorkoutStats() {
		return workoutStatsItems;
	}

	static ArrayList<MetricField> getDetailStats() {
		return detailStatsItems;
	}

	/**
	 * Builds a fresh list on each call. The cycling and non-cycling branches hold the same fields,
	 * with climbing, cycling and power entries placed earlier for cycling.
	 */
	static ArrayList<MetricField> defaultSummaryStats() {
		ArrayList<MetricField> list = new ArrayList<MetricField>();

		if (ActivityTypeInfo.getDefaultType() == ActivityKind.Cycle) {
			list.add(MetricField.Comments);
			list.add(MetricField.RunTime);
			list.add(MetricField.Distance);
			list.add(MetricField.Ascent);
			list.add(MetricField.AverageSpeedPace);
			list.add(MetricField.Steps);
			list.add(MetricField.AverageHeartRate);
			list.add(MetricField.Calories);
			list.add(MetricField.FastestSpeedPace);
			list.add(MetricField.AverageCycleCadence);
			list.add(MetricField.Power);
			list.add(MetricField.AveragePower);
			list.add(MetricField.PowerOutput);
			list.add(MetricField.AverageStepCadence);
			list.add(MetricField.Temperature);
		} else {
			list.add(MetricField.Comments);
			list.add(MetricField.RunTime);
			list.add(MetricField.Distance);
			list.add(MetricField.AverageSpeedPace);
			list.add(MetricField.Steps);
			list.add(MetricField.AverageHeartRate);
			list.add(MetricField.Calories);
			list.add(MetricField.AverageStepCadence);
			list.add(MetricField.Ascent);
			list.add(MetricField.FastestSpeedPace);
			list.add(MetricField.AverageCycleCadence);
			list.add(MetricField.Power);
			list.add(MetricField.AveragePower);
			list.add(MetricField.PowerOutput);
			list.add(MetricField.Temperature);
		}
		return list;
	}

	/**
	 * Fresh list on each call; both branches have the same 19 fields in different orders, and only
	 * this default includes BatteryLevel from the start.
	 */
	static ArrayList<MetricField> defaultWorkoutStats() {
		ArrayList<MetricField> list = new ArrayList<MetricField>();

		if (ActivityTypeInfo.getDefaultType() == ActivityKind.Cycle) {
			list.add(MetricField.RunTime);
			list.add(MetricField.Distance);
			list.add(MetricField.Ascent);
			list.add(MetricField.SpeedPace);
			list.add(MetricField.AverageSpeedPace);
			list.add(MetricField.HeartRate);
			list.add(MetricField.AverageHeartRate);
			list.add(MetricField.Calories);
			list.add(MetricField.FastestSpeedPace);
			list.add(MetricField.CycleCadence);
			list.add(MetricField.AverageCycleCadence);
			list.add(MetricField.Power);
			list.add(MetricField.AveragePower);
			list.add(MetricField.PowerOutput);
			list.add(MetricField.Steps);
			list.add(MetricField.StepCadence);
			list.add(MetricField.AverageStepCadence);
			list.add(MetricField.Temperature);
			list.add(MetricField.BatteryLevel);
		} else {
			list.add(MetricField.RunTime);
			list.add(MetricField.Distance);
			list.add(MetricField.SpeedPace);
			list.add(MetricField.AverageSpeedPace);
			list.add(MetricField.Steps);
			list.add(MetricField.HeartRate);
			list.add(MetricField.AverageHeartRate);
			list.add(MetricField.Calories);
			list.add(MetricField.StepCadence);
			list.add(MetricField.AverageStepCadence);
			list.add(MetricField.Ascent);
			list.add(MetricField.FastestSpeedPace);
			list.add(MetricField.CycleCadence);
			list.add(MetricField.AverageCycleCadence);
			list.add(MetricField.Power);
			list.add(MetricField.AveragePower);
			list.add(MetricField.PowerOutput);
			list.add(MetricField.Temperature);
			list.add(MetricField.BatteryLevel);
		}
		return list;
	}

	/**
	 * Fresh list on each call; both branches list the same fields, and the cycling order puts
	 * elevation and power ahead of step fields.
	 */
	static ArrayList<MetricField> defaultDetailStats() {
		ArrayList<MetricField> list = new ArrayList<MetricField>();

		if (ActivityTypeInfo.getDefaultType() == ActivityKind.Cycle) {
			list.add(MetricField.RunTime);
			list.add(MetricField.Distance);
			list.add(MetricField.FromAnyBMWTime);
			list.add(MetricField.RemainingDistance);
			list.add(MetricField.Calories);
			list.add(MetricField.Elevation);
			list.add(MetricField.Ascent);
			list.add(MetricField.Descent);
			list.add(MetricField.SpeedPace);
			list.add(MetricField.AverageSpeedPace);
			list.add(MetricField.FastestSpeedPace);
			list.add(MetricField.HeartRate);
			list.add(MetricField.AverageHeartRate);
			list.add(MetricField.MaximumHeartRate);
			list.add(MetricField.CycleCadence);
			list.add(MetricField.AverageCycleCadence);
			list.add(MetricField.MaximumCycleCadence);
			list.add(MetricField.Power);
			list.add(MetricField.AveragePower3Sec);
			list.add(MetricField.AveragePower20Sec);
			list.add(MetricField.AveragePower5Min);
			list.add(MetricField.AveragePower);
			list.add(MetricField.AdjustedPower);
			list.add(MetricField.PowerOutput);
			list.add(MetricField.PowerVariability);
			list.add(MetricField.PowerIntensity);
			list.add(MetricField.PowerScore);
			list.add(MetricField.PowerBalance);
			list.add(MetricField.AveragePowerBalance);
			list.add(MetricField.PeakPower20Sec);
			list.add(MetricField.PeakPower1Min);
			list.add(MetricField.PeakPower5Min);
			list.add(MetricField.PeakPower10Min);
			list.add(MetricField.PeakPower20Min);
			list.add(MetricField.PeakPower1Hr);
			list.add(MetricField.Steps);
			list.add(MetricField.StepCadence);
			list.add(MetricField.AverageStepCadence);
			list.add(MetricField.MaximumStepCadence);
			list.add(MetricField.Temperature);
			list.add(MetricField.BatteryLevel);
		} else {
			list.add(MetricField.RunTime);
			list.add(MetricField.Distance);
			list.add(MetricField.FromAnyBMWTime);
			list.add(MetricField.RemainingDistance);
			list.add(MetricField.Calories);
			list.add(MetricField.SpeedPace);
			list.add(MetricField.AverageSpeedPace);
			list.add(MetricField.FastestSpeedPace);
			list.add(MetricField.Steps);
			list.add(MetricField.StepCadence);
			list.add(MetricField.AverageStepCadence);
			list.add(MetricField.MaximumStepCadence);
			list.add(MetricField.HeartRate);
			list.add(MetricField.AverageHeartRate);
			list.add(MetricField.MaximumHeartRate);
			list.add(MetricField.Elevation);
			list.add(MetricField.Ascent);
			list.add(MetricField.Descent);
			list.add(MetricField.CycleCadence);
			list.add(MetricField.AverageCycleCadence);
			list.add(MetricField.MaximumCycleCadence);
			list.add(MetricField.Power);
			list.add(MetricField.AveragePower3Sec);
			list.add(MetricField.AveragePower20Sec);
			list.add(MetricField.AveragePower5Min);
			list.add(MetricField.AveragePower);
			list.add(MetricField.AdjustedPower);
			list.add(MetricField.PowerOutput);
			list.add(MetricField.PowerVariability);
			list.add(MetricField.PowerIntensity);
			list.add(MetricField.PowerScore);
			list.add(MetricField.PowerBalance);
			list.add(MetricField.AveragePowerBalance);
			list.add(MetricField.PeakPower20Sec);
			list.add(MetricField.PeakPower1Min);
			list.add(MetricField.PeakPower5Min);
			list.add(MetricField.PeakPower10Min);
			list.add(MetricField.PeakPower20Min);
			list.add(MetricField.PeakPower1Hr);
			list.add(MetricField.Temperature);
			list.add(MetricField.BatteryLevel);
		}
		return list;
	}

	static Timestamp getAcceptInvitationTime() {
		return acceptInvitationTime;
	}

	static Timestamp getAddCommentRunTime() {
		return addCommentRunTime;
	}

	static Timestamp getShareRunTime() {
		return shareRunTime;
	}

	static Timestamp getInviteEmailTime() {
		return inviteEmailTime;
	}

	static Timestamp getInviteMessageTime() {
		return inviteMessageTime;
	}

	static Timestamp getInviteShareTime() {
		return inviteShareTime;
	}

	static Timestamp getLogInTime() {
		return logInTime;
	}

	static Timestamp getUsageTime() {
		return usageTime;
	}

	static ActivityEntry.RunKey getPendingJump() {
		return pendingJump;
	}

	static void onNewComments() {
		notifyNewComments();
	}

	/**
	 * Cancels the periodic posts, then sends one last post with the same condition as
	 * shouldNotifyRun: logged in and either sharing live or the current run is found among the
	 * user's runs.
	 */
	static void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (isReady() && (isShareLiveWorkouts() || (findActiveRun() != null))) {
			startPostRequest(true, NotificationType.None, null, -1, -1);
		}
	}

	static boolean shouldNotifyRun() {
		return isReady() && (isShareLiveWorkouts() || (findActiveRun() != null));
	}

	/**
	 * Collects up to runsLimit local run ids, excluding path-only and imported runs. While a run
	 * is Running or Stopped, its own id is left out of the query.
	 */
	private static ArrayList<Integer> fetchRecentRunIds() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		RecordingState state = RunModel.getState();
		int runId = ((state == RecordingState.Running) || (state == RecordingState.Stopped)) ? RunModel.getRunId() : -1;
		if (ActivityStore.isValidRunId(runId)) {
			SQLStatement statement = new SQLStatement("SELECT runID FROM run " + "WHERE pathOnly=0 AND import=0 AND runID<>? " + "ORDER BY startTime DESC LIMIT ?");
			statement.bindInt(runId);
			statement.bindInt(getRunsLimit());
			while (statement.step()) {
				int itemId = statement.columnInt();
				// The query returns newest first and each id is inserted at the front, so the list
				// ends oldest first. For example, ids 9, 7, 4 arrive in that order and give [4, 7,
				// 9].
				list.add(0, itemId);
			}
			statement.close();
		} else {
			SQLStatement statement = new SQLStatement("SELECT runID FROM run " + "WHERE pathOnly=0 AND import=0 " + "ORDER BY startTime DESC LIMIT ?");
			statement.bindInt(getRunsLimit());
			while (statement.step()) {
				int itemId = statement.columnInt();
				list.add(0, itemId);
			}
			statement.close();
		}
		return list;
	}

	/**
	 * Limit sent by the server in the friends list, 5 when the list is missing or leaves it out.
	 */
	private static int getRunsLimit() {
		return friendsData.runsLimit;
	}

	static String getLocalLabel() {
		return localLabel;
	}

	/**
	 * An exception takes priority and its text goes into the format string. Otherwise the server
	 * message is used, cut to 512 characters, or the generic error text when the message is empty.
	 */
	private static AlertContent errorAlertFor(FriendsRequest.Response response) {
		Exception ex = response.getException();
		String title = AppUtils.getString("FriendsErrorTitle");
		String message;
		if (ex != null) {
			message = AppUtils.formatString(AppUtils.getString("FriendsErrorMessageFmt"), ex.toString());
		} else {
			message = response.getMessage();
			if (AppUtils.lengthOf(message) > 512) {
				message = AppUtils.truncate(message, 512);
			}
			if (AppUtils.lengthOf(message) <= 0) {
				message = AppUtils.getString("FriendsErrorMessage");
			}
		}
		return new AlertContent(title, message);
	}

	/**
	 * Builds the text first and shows it in a dialog once an activity is available through
	 * postActivityAction.
	 */
	static void showError(FriendsRequest.Response response) {
		final AlertContent alert = errorAlertFor(response);
		MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
			@Override
			void runOn(MeterActivity activity) {
				FadingAlertDialog dialog = new FadingAlertDialog(activity);
				dialog.setTitle(alert.title);
				dialog.setMessage(alert.message);
				dialog.setPositiveButton(AppUtils.getString("OK"));
				dialog.show();
			}
		});
	}

	/**
	 * Shares jumpRequest with startPostRequest, so starting a list fetch cancels any pending post.
	 */
	static void startListRequest(ArrayList<Integer> runIds, boolean forceSync, boolean silent) {
		if (jumpRequest != null) {
			jumpRequest.cancel();
		}

		jumpRequest = new FriendsRequest();
		jumpRequest.setCallback(friendsCallback);
		jumpRequest.setQuiet(silent);
		jumpRequest.fetchList(runIds, forceSync);
	}

	/**
	 * Keeps view times only for runs still in friendRuns. Because the new object only copies
	 * existing keys, equal sizes mean nothing was dropped. With 5 stored times and 3 runs still
	 * listed, the result has 3 entries and is saved.
	 */
	private static void pruneViewTimes() {
		JSONObject existingTimes = serverRunViewTimes;
		JSONObject updatedTimes = new JSONObject();

		ArrayList<ActivityEntry> friendRuns = friendsData.friendRuns;
		if (AppUtils.hasItems(friendRuns)) {
			for (ActivityEntry run : friendRuns) {
				String runKey = run.getKey();
				if (existingTimes.has(runKey)) {
					String timeText = existingTimes.optString(runKey);
					try {
						updatedTimes.put(runKey, timeText);
					} catch (JSONException ignore) {
					}
				}
			}
		}
		if (existingTimes.length() != updatedTimes.length()) {
			serverRunViewTimes = updatedTimes;
			try {
				settings.put("serverRunViewTimes", updatedTimes);
				saveViewTimes();
			} catch (JSONException ignore) {
			}
		}
	}

	/**
	 * Shows the down dialog once per foreground period; onForegroundDelayed clears the flag, and
	 * force bypasses it.
	 */
	static void showDownAlert(boolean force) {
		if (force || !downAlertShown) {
			MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
				@Override
				void runOn(MeterActivity activity) {
					FadingAlertDialog dialog = new FadingAlertDialog(activity);
					dialog.setTitle(AppUtils.getString("FriendsDownTitle"));
					dialog.setMessage(AppUtils.getString("FriendsDownMessage"));
					dialog.setPositiveButton(AppUtils.getString("OK"));
					dialog.show();
				}
			});
			downAlertShown = true;
		}
	}

	/**
	 * A new comment cancels any comment post still pending; the reply publishes
	 * FriendsAddCommentRunNotification when its action is addCommentRun.
	 */
	static void startCommentRequest(ActivityEntry.RunKey runKey, String text, boolean silent) {
		if (postCommentRequest != null) {
			postCommentRequest.cancel();
		}

		postCommentRequest = new FriendsRequest();
		postCommentRequest.setCallback(friendsCallback);
		postCommentRequest.setQuiet(silent);
		postCommentRequest.sendComment(runKey, text);
	}

	/**
	 * Same cancel-then-replace pattern as the other start methods, using syncRequest.
	 */
	static void startSyncRequest(boolean silent) {
		if (syncRequest != null) {
			syncRequest.cancel();
		}

		syncRequest = new FriendsRequest();
		syncRequest.setCallback(friendsCallback);
		syncRequest.setQuiet(silent);
		syncRequest.execute();
	}

	/**
	 * Same pattern with startRequest, run through executeNow.
	 */
	static void startWorkoutRequest(boolean silent) {
		if (startRequest != null) {
			startRequest.cancel();
		}

		startRequest = new FriendsRequest();
		startRequest.setCallback(friendsCallback);
		startRequest.setQuiet(silent);
		startRequest.executeNow();
	}

	/**
	 * Same pattern with photoRequest. An updatePicture reply clears the cached image and refreshes
	 * the list.
	 */
	static void startPhotoRequest(Drawable picture, boolean silent) {
		if (photoRequest != null) {
			photoRequest.cancel();
		}

		photoRequest = new FriendsRequest();
		photoRequest.setCallback(friendsCallback);
		photoRequest.setQuiet(silent);
		photoRequest.uploadPicture(picture);
	}

	private static void onSignIn() {
		markLogInTime();
		// The signed-in user's friends: the list notification updates the open Friends screens.
		startFriendsListRequest();

		// On the first sign-in, as recorded in settings, the recent local runs are shared and the
		// flag is set so later sign-ins skip this.
		if (!isSharedRecentWorkouts()) {
			startListRequest(fetchRecentRunIds(), false, false);
			setSharedRecentWorkouts(true);
		}
	}

	/**
	 * Turns a notification launch intent into a JumpRequest. Only VIEW intents whose notifyKind is
	 * one of the four friend kinds qualify, and all others give null.
	 */
	static JumpRequest parseJumpIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals("android.intent.action.VIEW")) {
				// A missing kind defaults to None, which the switch ignores.
				int kindCode = intent.getIntExtra(MeterNotificationBuilder.prefixedKey("notifyKind"), NotificationType.None.getCode());
				NotificationType kind = NotificationType.fromCode(kindCode);
				if (kind != null) {
					switch (kind) {
					case FriendsStart:
					case FriendsDone:
					case FriendsCommentRun:
					case FriendsCommentPhoto: {
						JumpRequest request = new JumpRequest();
						request.kind = kind;
						request.notifyMessage = intent.getStringExtra(MeterNotificationBuilder.prefixedKey("notifyMessage"));
						request.runUserId = intent.getStringExtra(MeterNotificationBuilder.prefixedKey("runUserID"));
						String uuid = intent.getStringExtra(MeterNotificationBuilder.prefixedKey("runUUID"));
						// A UUID identifies the run alone, so the instance id and local run id are
						// not read.
						if (AppUtils.hasText(uuid)) {
							request.runUuid = uuid;
							return request;
						}
						String encodedAppInstanceId = intent.getStringExtra(MeterNotificationBuilder.prefixedKey("runAppInstanceIDEncoded"));
						if (encodedAppInstanceId != null) {
							request.appInstanceId = AppUtils.decodeInstanceId(encodedAppInstanceId);
						}
						// -1 when the intent carries no run id.
						request.runId = intent.getIntExtra(MeterNotificationBuilder.prefixedKey("runID"), -1);
						return request;
					}
					default:
						break;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Starts a silent connector only when checkConnectPrompt did not just open the connect screen.
	 */
	private static void promptConnect() {
		if (!checkConnectPrompt()) {
			FriendsConnector connector = new FriendsConnector();
			connector.setSilent(true);
			connector.start();
		}
	}

	static void onAppStable() {
		promptConnect();
	}

	/**
	 * Remote notifications are acted on only when logged in; otherwise the launch intent is left
	 * in place.
	 */
	private static void handleJumpIfReady() {
		if (isReady()) {
			handleJumpRequest();
		}
	}

	static void clearPendingJump() {
		pendingJump = null;
	}

	/**
	 * An empty or null label removes the preference and clears the field. When preferences are
	 * unavailable, nothing changes, not even the field.
	 */
	static void setLocalLabel(String label) {
		SharedPreferences prefs = AppUtils.getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (AppUtils.hasText(label)) {
				localLabel = label;
				editor.putString("kUserDefaultsFriendsLocalLabel", label);
			} else {
				localLabel = null;
				editor.remove("kUserDefaultsFriendsLocalLabel");
			}
			editor.apply();
		}
	}

	/**
	 * Drops the cached picture for that user's current URL so the next loadFriendImage downloads
	 * it again.
	 */
	static void refreshPicture(String userKey) {
		UserInfo user = friendsData.usersById.get(userKey);
		if (user != null) {
			imageCache.removeImage(userKey, user.getPictureUrl());
		}
	}

	/**
	 * Returns the cached drawable scaled to sizePx, or queues a download and returns null. The
	 * image listener then publishes FriendsDownloadImageNotification so callers can ask again.
	 */
	static Drawable loadFriendImage(String userKey, String imageUrl, int sizePx) {
		UserInfo user = friendsData.usersById.get(userKey);
		if (user != null) {
			String pictureUrl = user.getPictureUrl();
			BitmapHolder bitmap = imageCache.getImage(userKey, pictureUrl);
			if (bitmap != null) {
				return bitmap.getDrawable(sizePx);
			}
			if (AppUtils.hasText(pictureUrl)) {
				imageCache.enqueue(userKey, pictureUrl);
			}
		}
		return null;
	}

	/**
	 * Starts live sharing for a workout when logged in. The timer is created only if none exists,
	 * with a period of 5.0, and each tick runs onTimerTick.
	 */
	static void startWorkoutTracking(boolean silent) {
		if (isReady()) {
			if (timer == null) {
				timer = new PeriodicTimer(5.0, new PeriodicTimer.Callback() {
					@Override
					void onTick(PeriodicTimer periodicTimer) {
						onTimerTick();
					}
				});
			}
			// Silent means resuming: lastAlertedLevel starts at the current split so splits
			// already passed are not posted again, and the current distance is posted if known.
			if (silent) {
				RunModel.DistanceSplit split = RunModel.getDistanceSplitFor(interval);
				lastAlertedLevel = (split != null) ? split.getIndex() : 0;

				if (isShareLiveWorkouts()) {
					Double currentDistance = RunModel.getCurrentDistance();
					if (currentDistance != null) {
						startPostRequest(true, NotificationType.None, null, currentDistance, -1);
					}
				}
			} else {
				// A new workout starts at split 0 and posts the start message with distance 0.
				lastAlertedLevel = 0;
				if (isShareLiveWorkouts()) {
					String message = AppUtils.formatString(AppUtils.getString("FriendsStartWorkoutMessageFmt"), getDisplayName());
					startPostRequest(true, NotificationType.FriendsStart, message, 0, -1);
				}
			}
			// Only comments after this moment are spoken by notifyNewComments.
			lastNotifiedTime = Timestamp.now();
		}
	}

	/**
	 * Allows one list fetch at a time. A request that is no longer active is cancelled and
	 * replaced, and an active one is left to finish.
	 */
	static void startFriendsListRequest() {
		if ((friendsListRequest != null) && !friendsListRequest.isActive()) {
			friendsListRequest.cancel();
			friendsListRequest = null;
		}
		if (friendsListRequest == null) {
			friendsListRequest = new FriendsRequest();
			friendsListRequest.setCallback(friendsCallback);
			friendsListRequest.fetchFriends(null);
		}
	}

	/**
	 * Same cancel-then-replace pattern, with detailRequest and fetchDetail.
	 */
	static void startFriendRequest(JSONObject jsonObject, boolean silent) {
		if (detailRequest != null) {
			detailRequest.cancel();
		}

		detailRequest = new FriendsRequest();
		detailRequest.setCallback(friendsCallback);
		detailRequest.setQuiet(silent);
		detailRequest.fetchDetail(jsonObject);
	}

	/**
	 * Same pattern, with shareRequest and share.
	 */
	static void startShareRequest(String message, boolean silent) {
		if (shareRequest != null) {
			shareRequest.cancel();
		}

		shareRequest = new FriendsRequest();
		shareRequest.setCallback(friendsCallback);
		shareRequest.setQuiet(silent);
		shareRequest.share(message);
	}

	/**
	 * A null timestamp forgets the view. Otherwise the time is stored as UTC text under the run
	 * key, and all settings are saved in both cases.
	 */
	static void setViewTime(Timestamp timestamp, ActivityEntry run) {
		String key = run.getKey();
		if (timestamp == null) {
			serverRunViewTimes.remove(key);
		} else {
			String timestampText = SQLStatement.formatDateUtc(timestamp);
			try {
				serverRunViewTimes.put(key, timestampText);
			} catch (JSONException e) {
				Logger.logFormatted("Friends.setViewTime", "exception, %s", e.toString());
			}
		}
		saveViewTimes();
	}

	/**
	 * Union of the three lists; duplicates collapse and the order is not kept.
	 */
	static Set<MetricField> getAllStatsItems() {
		Set<MetricField> fieldSet = new HashSet<MetricField>(getSummaryStats());
		fieldSet.addAll(getWorkoutStats());
		fieldSet.addAll(getDetailStats());
		return fieldSet;
	}

	static void handleOpenUrl() {
		processOpenUrl();
	}

	// Open URLs need no handling here.
	private static void processOpenUrl() {
	}

	/**
	 * Same cancel-then-replace pattern, with statsRequest and fetchStats.
	 */
	static void startStatsRequest(ActivityEntry.RunKey runKey, boolean silent) {
		if (statsRequest != null) {
			statsRequest.cancel();
		}

		statsRequest = new FriendsRequest();
		statsRequest.setCallback(friendsCallback);
		statsRequest.setQuiet(silent);
		statsRequest.fetchStats(runKey);
	}

	/**
	 * Reverse of setViewTime: null when no time is stored for the run.
	 */
	static Timestamp getLastViewTime(ActivityEntry run) {
		String key = run.getKey();
		if (!serverRunViewTimes.has(key)) {
			return null;
		}
		return SQLStatement.parseDateFromUtcString(serverRunViewTimes.optString(key));
	}

	/**
	 * Reads the launch intent; on a match it clears the intent so the jump runs once, stores
	 * pendingJump, opens the Friends tab if another tab is selected, and publishes
	 * FriendsJumpToRunNotification.
	 */
	static boolean handleJumpRequest() {
		JumpRequest request = parseJumpIntent(MeterApplication.getLaunchIntent());
		if (request != null) {
			MeterApplication.setLaunchIntent(null);
			// Keys by user and UUID when the intent had one, otherwise by user, decoded instance
			// id and local run id.
			pendingJump = AppUtils.hasText(request.runUuid) ? new ActivityEntry.RunKey(request.runUserId, request.runUuid) : new ActivityEntry.RunKey(request.runUserId,
					request.appInstanceId, request.runId);
			if (MeterApplication.getSelectedTab() != MainSection.Friends) {
				MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
					@Override
					void runOn(MeterActivity activity) {
						MeterApplication.openTab(MainSection.Friends, activity, true);
					}
				});
			}
			NotificationCenter.publish("FriendsJumpToRunNotification");
			return true;
		}
		return false;
	}

	static void savePendingComments() {
		persistComments();
	}

	// Stores the comments of the user's own runs whose comments hash changed.
	private static void persistComments() {
		// Null while logged out, in which case nothing is stored.
		ArrayList<ActivityEntry> runs = getRunList();
		if (runs == null) {
			return;
		}
		for (ActivityEntry run : runs) {
			String uuid = run.getUuid();
			// Only the user's own runs that have a UUID or a local run, and that have both parsed
			// comments and a comments array, are stored.
			if (!run.isOwnRun() || !(AppUtils.hasText(uuid) || run.hasLocalRun()) || !AppUtils.hasItems(run.getComments()) || !AppUtils.hasEntries(run.getCommentsArray())) {
				continue;
			}
			String commentsHash = run.getCommentsHash();
			if (!AppUtils.hasText(commentsHash)) {
				continue;
			}
			// UUID runs go to runCommentsUUID and the rest to runComments; each path updates the
			// cache before the database, then updates the existing row or inserts one.
			if (AppUtils.hasText(uuid)) {
				String storedHash = commentsHashByUuid.get(uuid);
				if ((storedHash != null) && storedHash.equals(commentsHash)) {
					continue;
				}
				// The cache is updated first, so a second run with the same UUID and hash later in
				// the list is skipped.
				commentsHashByUuid.put(uuid, commentsHash);

				SQLStatement countStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM runCommentsUUID WHERE runUUID=?");
				countStatement.bindString(uuid);
				countStatement.step();
				int count = countStatement.columnInt();
				countStatement.deactivate();
				// A count check instead of an upsert: an existing row is updated in place and a
				// new one is inserted.
				if (count > 0) {
					SQLStatement updateStatement = SQLStatement.getCachedStatement("UPDATE runCommentsUUID SET commentsHash=?, commentsArray=? WHERE runUUID=?");
					updateStatement.bindString(commentsHash);
					updateStatement.bindJsonArray(run.getCommentsArray());
					updateStatement.bindString(uuid);
					updateStatement.step();
					updateStatement.deactivate();
					continue;
				}
				SQLStatement insertStatement = SQLStatement.getCachedStatement("INSERT INTO runCommentsUUID (runUUID, commentsHash, commentsArray) VALUES (?, ?, ?)");
				insertStatement.bindString(uuid);
				insertStatement.bindString(commentsHash);
				insertStatement.bindJsonArray(run.getCommentsArray());
				insertStatement.step();
				insertStatement.deactivate();
				continue;
			}
			int runId = run.getRunId();
			// Runs keyed only by id are stored only when that id exists locally.
			if (!ActivityStore.isKnownRunId(runId)) {
				continue;
			}
			String storedHash = commentsHashByRunId.get(runId);
			if ((storedHash != null) && storedHash.equals(commentsHash)) {
				continue;
			}
			commentsHashByRunId.put(runId, commentsHash);

			SQLStatement countStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM runComments WHERE runID=?");
			countStatement.bindInt(runId);
			countStatement.step();
			int count = countStatement.columnInt();
			countStatement.deactivate();
			if (count > 0) {
				SQLStatement updateStatement = SQLStatement.getCachedStatement("UPDATE runComments SET commentsHash=?, commentsArray=? WHERE runID=?");
				updateStatement.bindString(commentsHash);
				updateStatement.bindJsonArray(run.getCommentsArray());
				updateStatement.bindInt(runId);
				updateStatement.step();
				updateStatement.deactivate();
				continue;
			}
			SQLStatement insertStatement = SQLStatement.getCachedStatement("INSERT INTO runComments (runID, commentsHash, commentsArray) VALUES (?, ?, ?)");
			insertStatement.bindInt(runId);
			insertStatement.bindString(commentsHash);
			insertStatement.bindJsonArray(run.getCommentsArray());
			insertStatement.step();
			insertStatement.deactivate();
		}
	}

	/**
	 * Treats the link as a hash link when extractAzureId finds an id, replacing any earlier
	 * handler and its config listener. Otherwise it is passed to the invite handler, and false
	 * comes back only when no invite is pending or the UI is not ready.
	 */
	static boolean handleUri(Uri uri) {
		String uriText = uri.toString();

		String azureId = AzureLinkHandler.extractAzureId(uriText);
		boolean handled = true;
		if (AppUtils.lengthOf(azureId) > 0) {
			if (azureLink != null) {
				NotificationCenter.unsubscribeAll(azureLink.configListener);
			}
			azureLink = new AzureLinkHandler();
			azureLink.setUrl(azureId);
			azureLink.onConfigReady();
		} else {
			FriendInviteHandler.handleInviteLink(uriText);

			if (FriendInviteHandler.hasPendingInvite() && MeterApplication.isUiReady()) {
				if (!isEnabled()) {
					// Accepting an invite turns the friends UI on if it was off.
					setUiEnabled(true);
				}
				// Logged in accepts straight away on the activity; otherwise the connect screen
				// opens first.
				if (isReady()) {
					MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
						@Override
						void runOn(MeterActivity activity) {
							FriendInviteHandler invite = new FriendInviteHandler();
							invite.acceptInvitation(activity);
						}
					});

				} else {
					FriendsConnectActivity.launch();
				}
			} else {
				handled = false;
			}
		}
		return handled;
	}

	static void onRemoteNotification() {
		handleJumpIfReady();
	}

	static void onResumed() {
		onForegroundDelayed();
	}

	static void onSignOutEvent() {
		onSignOut();
	}

	/**
	 * A null title uses the standard error title. A given message is placed into the error format,
	 * and a null one uses the generic error text.
	 */
	static void showErrorMessage(String title, final String message) {
		final String titleText = (title != null) ? title : AppUtils.getString("FriendsErrorTitle");
		final String messageText = (message != null) ? AppUtils.formatString(AppUtils.getString("FriendsErrorMessageFmt"), message) : AppUtils.getString("FriendsErrorMessage");
		MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
			@Override
			void runOn(MeterActivity activity) {
				FadingAlertDialog dialog = new FadingAlertDialog(activity);
				dialog.setTitle(titleText);
				dialog.setMessage(messageText);
				dialog.setPositiveButton(AppUtils.getString("OK"));
				dialog.show();
			}
		});
	}

	/**
	 * Decides whether to open the connect screen, only when enabled and the config sets
	 * friendsConnectPrompt. The first call stores a start time and a step of 0, and each later
	 * prompt stores the new time and the step just used.
	 */
	private static boolean checkConnectPrompt() {
		boolean prompted = false;
		if (!isEnabled()) {
			return prompted;
		}
		JSONObject localConfig = AppConfigLoader.getConfig();
		if ((localConfig != null) && localConfig.optBoolean("friendsConnectPrompt", false)) {
			double now = Timestamp.nowSeconds();
			double interval;
			int intervalIndex;
			boolean changed = false;
			if (settings.has("connectPromptTimeInterval")) {
				interval = settings.optDouble("connectPromptTimeInterval");
			} else {
				interval = now;
				try {
					settings.put("connectPromptTimeInterval", interval);
					changed = true;
				} catch (JSONException ignore) {
				}
			}
			if (settings.has("connectPromptDays")) {
				intervalIndex = settings.optInt("connectPromptDays");
			} else {
				intervalIndex = 0;
				try {
					settings.put("connectPromptDays", intervalIndex);
					changed = true;
				} catch (JSONException ignore) {
				}
			}
			// Whole days since the stored time: 8 days is 691,200 seconds, and 691,200 / 24 / 60 /
			// 60 gives 8.
			int days = (int) Math.floor((((now - interval) / (double) 24) / (double) 60) / (double) 60);
			for (int i = 0; i < connectPromptDayOptions.length; i++) {
				int intervalDays = connectPromptDayOptions[i];
				if (intervalDays <= 0) {
					break;
				}
				// connectPromptDays holds the last step shown in days, not an index, so options up
				// to it are skipped.
				if (intervalDays <= intervalIndex) {
					continue;
				}
				// Each wait is the gap to the previous option. With 7 stored, option 14 needs 14 -
				// 7 = 7 days since the last prompt, and option 30 then needs 16. Once 90 is
				// stored, the loop reaches 0 and stops, so there are no more prompts.
				int modifiedIntervalDays = (i > 0) ? (intervalDays - connectPromptDayOptions[i - 1]) : intervalDays;
				if (modifiedIntervalDays <= days) {
					FriendsConnectActivity.launch();
					prompted = true;
					try {
						settings.put("connectPromptTimeInterval", now);
						settings.put("connectPromptDays", intervalDays);
						changed = true;
					} catch (JSONException ignore) {
					}
				}
				// Only the first option above the stored step is considered on each call.
				break;
			}
			if (changed) {
				saveSettings();
			}
		}
		return prompted;
	}

	/**
	 * getJSONObject throws when the key is missing or not an object; in that case an empty object
	 * is created, stored in settings and saved.
	 */
	private static void loadServerRunViewTimes() {
		try {
			serverRunViewTimes = settings.getJSONObject("serverRunViewTimes");
		} catch (JSONException ignore) {
			serverRunViewTimes = null;
		}
		if (serverRunViewTimes == null) {
			serverRunViewTimes = new JSONObject();
			try {
				settings.put("serverRunViewTimes", serverRunViewTimes);
			} catch (JSONException ignore) {
				return;
			}
			saveViewTimes();
		}
	}

	/**
	 * Empty data makes getRunList and getFriendList give empty lists while still logged in, and
	 * pruning drops every stored view time.
	 */
	private static void onSignOut() {
		markLogOutTime();
		loadFriendsData(null);
	}

	/**
	 * Every rebuild prunes view times to the new run list and asks for a tab badge update.
	 */
	private static void loadFriendsData(JSONObject jsonObject) {
		friendsData = new FriendsData(jsonObject);
		pruneViewTimes();
		postTabBadgeUpdate();
	}

	static void postTabBadgeUpdate() {
		NotificationCenter.publish("FriendsUpdateTabBadgeNotification");
	}

	static void updateUiEnabled(boolean enabled) {
		setUiEnabled(enabled);
	}

	/**
	 * Sum of commentCount over all listed runs; 0 while logged out.
	 */
	static int countItems() {
		ArrayList<ActivityEntry> runs = getRunList();
		int count = 0;
		if (runs != null) {
			for (ActivityEntry run : runs) {
				count += run.commentCount();
			}
		}
		return count;
	}

	/**
	 * Refreshes the list when logged in and lets the down alert show again.
	 */
	private static void onForegroundDelayed() {
		if (isReady()) {
			startFriendsListRequest();
		}
		downAlertShown = false;
	}

	/**
	 * Same cancel-then-replace pattern, with runCommentsRequest and fetchRunComments.
	 */
	static void startRunRequest(ActivityEntry.RunKey runKey, String commentsHash, boolean silent) {
		if (runCommentsRequest != null) {
			runCommentsRequest.cancel();
		}

		runCommentsRequest = new FriendsRequest();
		runCommentsRequest.setCallback(friendsCallback);
		runCommentsRequest.setQuiet(silent);
		runCommentsRequest.fetchRunComments(runKey, commentsHash);
	}

	/**
	 * Counts the active user's comments from both comment tables and then from listed runs whose
	 * hash is not among the stored rows, so stored runs are not counted twice. Without an active
	 * profile name, both counts stay 0.
	 */
	static CommentCounts buildCommentCounts() {
		CommentCounts counts = new CommentCounts();
		Timestamp now = Timestamp.now();
		String activeUserKey = getActiveUserKey();
		String activeUserId = getActiveUserId();
		Set<String> counted = new HashSet<String>();
		if (AppUtils.hasText(activeUserId)) {
			SQLStatement selectByRunId = new SQLStatement("SELECT commentsHash, commentsArray FROM runComments WHERE commentsArray IS NOT NULL AND commentsArray <> ''");
			while (selectByRunId.step()) {
				String commentsHash = selectByRunId.columnString();
				JSONArray commentsArray = selectByRunId.columnJsonArray();
				if (commentsArray != null) {
					int length = commentsArray.length();
					if (length > 0) {
						for (int i = 0; i < length; i++) {
							JSONObject comment = commentsArray.optJSONObject(i);
							if (comment == null) {
								continue;
							}
							countComment(counts, now, activeUserKey, activeUserId, comment);
							counted.add(commentsHash);
						}
					}
				}
			}
			selectByRunId.close();

			SQLStatement selectByUuid = new SQLStatement("SELECT commentsHash, commentsArray FROM runCommentsUUID WHERE commentsArray IS NOT NULL AND commentsArray <> ''");
			while (selectByUuid.step()) {
				String commentsHash = selectByUuid.columnString();
				JSONArray commentsArray = selectByUuid.columnJsonArray();
				if (commentsArray != null) {
					int length = commentsArray.length();
					if (length > 0) {
						for (int i = 0; i < length; i++) {
							JSONObject comment = commentsArray.optJSONObject(i);
							if (comment == null) {
								continue;
							}
							countComment(counts, now, activeUserKey, activeUserId, comment);
							counted.add(commentsHash);
						}
					}
				}
			}
			selectByUuid.close();

			ArrayList<ActivityEntry> runList = getRunList();
			if (runList != null) {
				for (ActivityEntry run : runList) {
					// A hash is added to counted only when its row held at least one comment
					// object.
					if (!counted.contains(run.getCommentsHash())) {
						JSONArray commentsArray = run.getCommentsArray();
						if (commentsArray != null) {
							int length = commentsArray.length();
							if (length > 0) {
								for (int i = 0; i < length; i++) {
									JSONObject comment = commentsArray.optJSONObject(i);
									if (comment == null) {
										continue;
									}
									countComment(counts, now, activeUserKey, activeUserId, comment);
								}
							}
						}
					}
				}
			}
			return counts;
		}
		return counts;
	}

	/**
	 * A comment counts when its userID equals the active key or its userEmail equals the active
	 * id. A missing key or an unparsable time means it is not counted, even when the other field
	 * would match.
	 */
	private static void countComment(CommentCounts counts, Timestamp now, String activeUserKey, String activeUserId, JSONObject comment) {
		try {
			if (comment.getString("userID").equals(activeUserKey) || comment.getString("userEmail").equals(activeUserId)) {
				Timestamp timestamp = AppUtils.parseTimestamp(comment.getString("timestamp"));
				if (timestamp != null) {
					// 30 * 86400 = 2,592,000 seconds, that is 30 days.
					if (now.secondsBetween(timestamp) < (double) (30 * 86400)) {
						counts.recentComments++;
					}
					counts.totalComments++;
				}
			}
		} catch (JSONException ignore) {
		}
	}

	/**
	 * Matches a link id against the azure value in the app config by comparing its SHA-1 hex; on a
	 * match it enables the friends UI and offers to connect.
	 */
	static final class AzureLinkHandler {
		private boolean azureMatched;
		private String url;
		private NotificationListener configListener = new NotificationListener() {
			@Override
			public void onNotification(String name, Object info) {
				if (name.equals("AppConfigDoneNotification")) {
					onConfigReady();
				}
			}
		};

		/**
		 * A non-empty string with no slash is returned whole, for example "abc" gives "abc".
		 * Otherwise the text from offset first plus second of the azure/ match is returned, or
		 * null when there is no match.
		 */
		static String extractAzureId(String str) {
			if (AppUtils.lengthOf(str) > 0) {
				if (!str.contains("/")) {
					return str;
				}
				IntPair position = AppUtils.indexOf(str, "azure/");
				if (position.first != Integer.MAX_VALUE) {
					return AppUtils.substring(str, position.first + position.second);
				}
			}
			return null;
		}

		void setUrl(String value) {
			url = value;
		}

		void onConfigReady() {
			// Unsubscribing first keeps repeated calls from stacking subscriptions.
			NotificationCenter.unsubscribeAll(configListener);
			if (AppConfigLoader.isLoaded()) {
				JSONObject localConfig = AppConfigLoader.getConfig();
				if (localConfig != null) {
					String azureId = localConfig.optString("azure");
					// The link itself is never stored in config, only its hash is compared.
					if (AppUtils.hasText(azureId) && HashUtils.sha1Hex(url).equals(azureId)) {
						azureMatched = true;
						// The enable dialog appears only when the UI was off, so a second match
						// does not show it again.
						if (!uiEnabled) {
							updateUiEnabled(true);
							MeterActivity.postActivityAction(new MeterActivity.ActivityAction() {
								@Override
								void runOn(MeterActivity activity) {
									FadingAlertDialog dialog = new FadingAlertDialog(activity);
									dialog.setTitle(AppUtils.getString("Friends"));
									dialog.setMessage(AppUtils.getString("FriendsUIEnableMessage"));
									dialog.setPositiveButton(AppUtils.getString("OK"));
									dialog.setListener(new FadingAlertDialog.DialogListener() {
										@Override
										void onPositive() {
											if (MeterApplication.isUiReady()) {
												FriendsConnector connector = new FriendsConnector();
												connector.setInteractive(true);
												connector.start();
											}
										}
									});
									dialog.show();
								}
							});
						}
					}
				}
			} else {
				// Waits for AppConfigDoneNotification and calls getConfig to start the load; the
				// listener then runs this method again.
				NotificationCenter.subscribe("AppConfigDoneNotification", configListener);
				AppConfigLoader.getConfig();
			}
		}
	}

	/**
	 * Snapshot built from one friends-list JSON: users by id, friends sorted by name, and every
	 * friend's runs in one list sorted newest first. Null input gives empty collections and a
	 * runsLimit of 5.
	 */
	static final class FriendsData {
		private final String userId;
		private final Map<String, UserInfo> usersById;
		private final ArrayList<Friend> friends;
		private final ArrayList<ActivityEntry> friendRuns;
		private final int runsLimit;

		FriendsData(JSONObject json) {
			if (json != null) {
				userId = AppUtils.getJsonString(json, "userID");

				usersById = new HashMap<String, UserInfo>();
				JSONObject rawUsersById = json.optJSONObject("usersData");
				if (rawUsersById != null) {
					Iterator<String> userIds = rawUsersById.keys();
					while (userIds.hasNext()) {
						String id = userIds.next();
						JSONObject rawUser = rawUsersById.optJSONObject(id);
						if (rawUser != null) {
							usersById.put(id, new UserInfo(rawUser));
						}
					}
				}

				friends = new ArrayList<Friend>();
				friendRuns = new ArrayList<ActivityEntry>();

				JSONArray rawFriends = json.optJSONArray("friendsArray");
				if (rawFriends != null) {
					int count = rawFriends.length();
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							try {
								// A malformed entry is skipped, and the other friends still load.
								JSONObject rawFriend = rawFriends.getJSONObject(i);
								Friend friend = new Friend(rawFriend, usersById);
								friends.add(friend);

								ArrayList<ActivityEntry> runs = friend.getRuns();
								if (AppUtils.hasItems(runs)) {
									friendRuns.addAll(runs);
								}
							} catch (JSONException ignore) {
							}
						}
					}
				}
				Collections.sort(friends, friendComparator);
				Collections.sort(friendRuns, workoutComparator);

				// Falls back to 5 when the server omits runsLimit.
				runsLimit = json.optInt("runsLimit", 5);
			} else {
				userId = null;
				usersById = new HashMap<String, UserInfo>();
				friends = new ArrayList<Friend>();
				friendRuns = new ArrayList<ActivityEntry>();
				runsLimit = 5;
			}
		}

		ArrayList<Friend> getFriends() {
			return friends;
		}
	}

	/**
	 * Fields read by handleJumpRequest. runUuid starts empty and runId at -1, so a request without
	 * those extras falls to the other key form.
	 */
	static final class JumpRequest {
		private NotificationType kind;
		private String notifyMessage;
		private String runUserId;
		private String appInstanceId;
		private String runUuid = "";
		private int runId = -1;
	}

	/**
	 * Orders by collated display name, with null names as empty strings; when names tie, the
	 * user's own entry comes first.
	 */
	private static final class FriendNameComparator implements Comparator {
		private static Collator collator;

		FriendNameComparator() {
			collator = AppUtils.getCollator();
		}

		public int compareFriends(Friend friend1, Friend friend2) {
			String displayName1 = friend1.getDisplayName();
			if (displayName1 == null) {
				displayName1 = "";
			}
			String displayName2 = friend2.getDisplayName();
			if (displayName2 == null) {
				displayName2 = "";
			}
			int result = collator.compare(displayName1, displayName2);
			if (result == 0) {
				if (friend1.isMe()) {
					result = -1;
				} else if (friend2.isMe()) {
					result = 1;
				}
			}
			return result;
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareFriends((Friend) object1, (Friend) object2);
		}
	}

	private static final class WorkoutTimeComparator implements Comparator {
		public int compareTimes(ActivityEntry run1, ActivityEntry run2) {
			Timestamp timestamp1 = run1.getStartTime();
			Timestamp timestamp2 = run2.getStartTime();

			// A missing start time counts as now, so such runs sort among the newest; one now is
			// shared by both sides of the comparison.
			if ((timestamp1 == null) || (timestamp2 == null)) {
				Timestamp now = Timestamp.now();
				if (timestamp1 == null) {
					timestamp1 = now;
				}
				if (timestamp2 == null) {
					timestamp2 = now;
				}
			}
			// The arguments are reversed, which makes the order newest first.
			return timestamp2.compareTo(timestamp1);
		}

		@Override
		public int compare(Object object1, Object object2) {
			return compareTimes((ActivityEntry) object1, (ActivityEntry) object2);
		}
	}

	/**
	 * Same effect as clear().
	 */
	static void release() {
		clear();
	}

	/**
	 * The badge shows the total comment count from countItems.
	 */
	static int getBadgeCount() {
		return countItems();
	}
}
