/*
 * Keeps the user's spoken-announcement settings in static fields, loads them from the
 * announcements row with key 1 in init, and writes each change back to that row through its
 * setter. While a recording runs, a repeating timer calls checkAnnouncements. That method compares
 * split indices and totals from RunModel with stored marks and flags, and speaks only when a new
 * time, distance or default split has been passed, when half or full distance is first reached, or
 * when the passing-event measure changes. setActive creates the timer and seeds the marks.
 * stopTimer or clear releases the timer. All callers share one copy of this state.
 */
package com.lanteza.meter;

import com.lanteza.meter.Announcer.AnnouncementType;
import com.lanteza.meter.RunModel.DistanceSplit;

/**
 * Static holder only; every caller shares the same settings, marks and timer.
 */
abstract class Announcements {

	/**
	 * Index of the last distance-interval split announced; a larger index from RunModel triggers
	 * the next announcement.
	 */
	private static int _distanceIntervalMark;
	/**
	 * Measure of the last passing event spoken; the same measure again is not announced.
	 */
	private static MetricField _passingEventMeasure;
	/**
	 * Time the last passing event was spoken; null means none yet, which checkPassingEvent treats
	 * as 31 seconds ago so the 30 second gap is already met.
	 */
	private static Timestamp _passingEventPosition;
	/**
	 * Reference time for the 120 second quiet period; while null, checkPassingEvent returns at
	 * once.
	 */
	private static Timestamp _startPosition;
	/**
	 * True while a delayed recheck is queued, which stops checkPassingEvent from queuing a second
	 * one.
	 */
	private static boolean _passingEventPending;
	/**
	 * Set once half distance is reached, so it is spoken once until setActive(false) or init
	 * clears it.
	 */
	private static boolean _halfDistanceReached;
	private static boolean _fullDistanceReached;
	@SuppressWarnings("unused")
	private static Timestamp _lastPosition;
	@SuppressWarnings("unused")
	private static String _lastRoute;
	/**
	 * One listener registered for both notifications in init; kept so clear can unsubscribe it
	 * with a single call.
	 */
	private static NotificationListener _notificationListener;
	private static boolean _enabled;
	private static ReminderInterval _timeInterval;
	private static DistanceInterval _distanceInterval;
	private static boolean _interruptIPodUI;
	private static boolean _interruptIPod;
	private static boolean _beginSplit;
	private static boolean _audioDucking;
	private static TargetMode _target;
	private static boolean _halfDistance;
	private static AutoMode _awakenBluetoothAudio;
	/**
	 * Index of the last default split handled by checkEndSplit.
	 */
	private static int _splitMark;
	private static float _volume;
	private static boolean _onPassingEvent;
	private static String _endIntervalItemList;
	private static boolean _endSplit;
	private static String _endSplitItemList;
	private static String _timeItemList;
	private static String _distanceItemList;
	private static String _onDemandItemList;
	private static boolean _beginIntervalRepetition;
	/**
	 * Created on first need and reused for every delayed recheck.
	 */
	private static DelayedTaskQueue _passingEventTask;
	private static RemoteControlMode _startStop;
	private static boolean _beginInterval;
	private static boolean _fullDistance;
	private static boolean _beginIntervalNumber;
	/**
	 * Index of the last time-interval split announced.
	 */
	private static int _timeIntervalMark;
	/**
	 * Non-null only between ensureTimer and releaseTimer.
	 */
	private static RepeatingTimer _timer;
	private static AutoPauseMode _onDemand;
	private static boolean _shorten;
	private static boolean _endInterval;

	/**
	 * Recomputes the flag only while it is still false, so the announcement fires on the
	 * false-to-true change and not on later ticks.
	 */
	private static void checkFullDistance() {
		if (!_fullDistanceReached) {
			updateFullDistanceReached();
			if (_fullDistanceReached) {
				announceFullDistance();
			}
		}
	}

	/**
	 * Same one-shot pattern as checkFullDistance, for the half-way point.
	 */
	private static void checkHalfDistance() {
		if (!_halfDistanceReached) {
			updateHalfDistanceReached();
			if (_halfDistanceReached) {
				announceHalfDistance();
			}
		}
	}

	/**
	 * Announces the time target's metric when it differs from the last one spoken, at most once
	 * per 30 seconds and not before 120 seconds after _startPosition. When the gap is too short
	 * and schedule is true, a delayed task runs after the remaining time and calls
	 * recheckPassingEvent, which checks again with schedule false so tasks do not chain. Example:
	 * with the last event 12 seconds ago, the task is posted 18 seconds ahead and
	 * _passingEventPending blocks further posts until it runs.
	 */
	private static void checkPassingEvent(boolean schedule) {
		Timestamp utcNow = Timestamp.now();
		if (_startPosition == null || utcNow.secondsSince(_startPosition) < 120.0) {
			// don't announce anything until 2 minutes after the start position
			return;
		}

		Announcer announcer = newAnnouncer();

		MetricField measure = announcer.getTimeTarget().getMetric();
		// MetricField.None means there is nothing to report; the pending test keeps the 5-tick
		// timer from posting another task while one is queued.
		if (measure != MetricField.None && measure != _passingEventMeasure && !_passingEventPending) {
			// we have to wait at least 30 seconds before another passing event notification
			double secondsSince = (_passingEventPosition != null) ? utcNow.secondsSince(_passingEventPosition) : 31.0;
			if (secondsSince < 30.0) {
				if (schedule) {
					if (_passingEventTask == null) {
						_passingEventTask = new DelayedTaskQueue();
					}
					_passingEventTask.postAfter(30.0 - secondsSince, new DelayedTaskQueue.Callback() {
						@Override
						void onResult(Object result) {
							recheckPassingEvent();
						}
					});
					_passingEventPending = true;
				}
			} else {
				// Recording measure and time before speaking makes the next tick see this measure
				// as already announced and restarts the 30 second gap.
				_passingEventMeasure = measure;
				_passingEventPosition = utcNow;

				announcePassingEvent(announcer, measure);

				RunModel.notifyUpdate();
			}
		}
	}

	/**
	 * Uses the default split grid; an index above _splitMark means a split just ended. Begin-split
	 * is spoken before end-split, each only if its own flag is set, and the mark advances either
	 * way.
	 */
	private static void checkEndSplit() {
		DistanceSplit endedSplit = RunModel.getDistanceSplitDefault();
		if (endedSplit.getIndex() > _splitMark) {
			_splitMark = endedSplit.getIndex();
			announceBeginSplit();
			announceEndSplit();

			RunModel.notifyUpdate();
		}
	}

	private static void checkTimeInterval() {
		// A null split leaves the mark unchanged and speaks nothing.
		DistanceSplit endedSplit = RunModel.getDistanceSplitFor(_timeInterval);
		if (endedSplit != null && endedSplit.getIndex() > _timeIntervalMark) {
			_timeIntervalMark = endedSplit.getIndex();
			announce(AnnouncementTrigger.Time, false /*phoneCall*/);

			RunModel.notifyUpdate();
		}
	}

	static boolean isInterruptIPod() {
		return _interruptIPod;
	}

	static boolean isInterruptIPodUI() {
		return _interruptIPodUI;
	}

	/**
	 * Returns null for any trigger other than the five listed; announce passes that null on to
	 * announceWorkout.
	 */
	static String getItemList(AnnouncementTrigger trigger) {
		switch (trigger) {
		case Time:
			return _timeItemList;
		case Distance:
			return _distanceItemList;
		case EndSplit:
			return _endSplitItemList;
		case OnDemand:
			return _onDemandItemList;
		case EndInterval:
			return _endIntervalItemList;
		default:
			return null;
		}
	}

	/**
	 * When FeatureGate.checkTier fails, reports Off without changing the stored setting, so the
	 * stored value returns once the check passes.
	 */
	static AutoPauseMode getOnDemand() {
		if (FeatureGate.checkTier(Feature.Announcements)) {
			return _onDemand;
		}

		return AutoPauseMode.Off;
	}

	static boolean isOnPassingEvent() {
		return _onPassingEvent;
	}

	/**
	 * Builds an Announcer, works out target time and distance for the trigger, then speaks that
	 * trigger's item list. For Time, Distance and EndSplit, the current value is rounded down to
	 * the last whole step. It is then converted through the run's DistanceSeries to the other
	 * quantity and capped at the current value. OnDemand and EndInterval set no targets. phoneCall
	 * is passed straight to setUseLapSource.
	 */
	static void announce(AnnouncementTrigger trigger, boolean phoneCall) {
		Announcer announcer = Announcer.createForLanguage();
		announcer.setSpeakUnits(_shorten);
		announcer.setUseLapSource(phoneCall);

		switch (trigger) {
		case Time:
			// A step of 0 or less leaves both targets unset. Example: a step of 300 and a current
			// value of 725 give floor(725 / 300) * 300 = 600.
			double incremental = AppUtils.distanceStepFor(_timeInterval);
			if (incremental > 0.0) {
				Double time = RunModel.getCurrentDistance();
				if (time != null) {
					announcer.setTargetTime(Math.floor(time.doubleValue() / incremental) * incremental);

					DistanceSeries series = ActivityStore.getDistanceSeries(RunModel.getRunId());
					if (series != null) {
						// The converted distance can lie past the recorded distance, so it is
						// capped at RunModel.getDistance().
						announcer.setTargetDistance(series.timeToDistance(announcer.getTargetTime()));
						double currentDistance = RunModel.getDistance();
						if (announcer.getTargetDistance() > currentDistance) {
							announcer.setTargetDistance(currentDistance);
						}
					}
				}
			}

			break;
		case Distance:
			incremental = AppUtils.intervalLength(_distanceInterval, RunModel.getCurrentActivity().getDistanceMeasure());
			if (incremental > 0.0) {
				double distance = RunModel.getDistance();
				// Example: an interval of 1000 and 2350 covered give floor(2.35) * 1000 = 2000.
				announcer.setTargetDistance(Math.floor(distance / incremental) * incremental);

				DistanceSeries series = ActivityStore.getDistanceSeries(RunModel.getRunId());
				if (series != null) {
					announcer.setTargetTime(series.distanceToTime(announcer.getTargetDistance()));
					Double currentTime = RunModel.getCurrentDistance();
					// A null current value skips the cap; otherwise a converted time beyond it is
					// cut back to it.
					if (currentTime != null && announcer.getTargetTime() > currentTime.doubleValue()) {
						announcer.setTargetTime(currentTime.doubleValue());
					}
				}
			}

			break;
		case EndSplit:
			UserActivity currentActivity = RunModel.getCurrentActivity();
			// Uses the activity's own split interval rather than _distanceInterval, so the
			// rounding follows the same grid as checkEndSplit.
			incremental = AppUtils.intervalLength(currentActivity.getSplitDistanceInterval(),
					currentActivity.getDistanceMeasure());
			if (incremental > 0.0) {
				double distance = RunModel.getDistance();
				announcer.setTargetDistance(Math.floor(distance / incremental) * incremental);

				DistanceSeries series = ActivityStore.getDistanceSeries(RunModel.getRunId());
				if (series != null) {
					announcer.setTargetTime(series.distanceToTime(announcer.getTargetDistance()));
					Double currentTime = RunModel.getCurrentDistance();
					if (currentTime != null && announcer.getTargetTime() > currentTime.doubleValue()) {
						announcer.setTargetTime(currentTime.doubleValue());
					}
				}

				// Only the EndSplit path sets this, and only when its split length is positive.
				announcer.setEndPending(true);
			}

			break;
		default:
			break;
		}

		AnnouncementType type;
		// Maps the trigger onto the Announcer's type; any trigger not listed becomes None and is
		// spoken with a null item list.
		switch (trigger) {
		case Time:
			type = AnnouncementType.Time;
			break;
		case Distance:
			type = AnnouncementType.Distance;
			break;
		case EndSplit:
			type = AnnouncementType.EndSplit;
			break;
		case OnDemand:
			type = AnnouncementType.OnDemand;
			break;
		case EndInterval:
			type = AnnouncementType.EndInterval;
			break;
		default:
			type = AnnouncementType.None;
			break;
		}

		announcer.announceWorkout(getItemList(trigger), type);
	}

	/**
	 * Speaks VoiceMessage.IntroTargetOK, then the value, then the name, and only when a TTS voice
	 * is available. The interrupt setting is tested before ducking, so when both are on, only
	 * setStopped is applied. The stored volume is set before list.reset() is called.
	 */
	static void announceTarget(String targetName, String targetValue) {
		if (!TtsSpeaker.isAvailable()) {
			return;
		}

		AudioList list = new AudioList();
		if (Announcements.isInterruptIPod()) {
			list.setStopped(true);
		} else if (Announcements.isAudioDucking()) {
			list.setLooping(true);
		}

		list.appendAudio(VoiceMessage.IntroTargetOK);
		list.appendAudio(VoiceMessage.Space);
		list.appendCustom(targetValue);
		list.appendAudio(VoiceMessage.Space);
		list.appendCustom(targetName);
		AudioList.setVolume(getVolume());

		list.reset();
	}

	private static void announcePassingEvent(Announcer announcer, MetricField measure) {
		// The measure's numeric value, formatted with %d, is passed in place of an item list.
		announcer.announceWorkout(AppUtils.formatValue("%d", measure.getValue()), AnnouncementType.PassingEvent);
	}

	private static void resetPassingEvent() {
		// Resets only while Running or Stopped; in any other state a route change leaves
		// passing-event state as it is. Setting _startPosition to now restarts the 120 second
		// quiet period.
		RecordingState state = RunModel.getState();
		if (state == RecordingState.Running || state == RecordingState.Stopped) {
			_passingEventMeasure = MetricField.None;
			_passingEventPosition = null;
			_startPosition = Timestamp.now();
			_passingEventPending = false;
		}
	}

	/**
	 * Each setter follows one pattern: update the field, then write it to the row with key 1 so
	 * that init restores it. Enabling also moves the time and distance marks to the current split,
	 * so the next tick does not announce splits already passed.
	 */
	static void setEnabled(boolean value) {
		_enabled = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET announcementsEnabled=? WHERE key=1");
		_sqlStatement.bindBoolean(_enabled);
		_sqlStatement.step();
		_sqlStatement.close();

		if (_enabled) {
			if (_timeInterval != ReminderInterval.Off) {
				// ensure we don't re-announce splits that ran before enabling
				DistanceSplit _split = RunModel.getDistanceSplitFor(_timeInterval);
				// A null split means no time split exists yet, so counting starts from 0.
				_timeIntervalMark = (_split != null) ? _split.getIndex() : 0;
			}
			if (_distanceInterval != DistanceInterval.Off) {
				// ensure we don't re-announce splits that ran before enabling
				_distanceIntervalMark = RunModel.getDistanceSplit(_distanceInterval).getIndex();
			}
		}
	}

	static void setAudioDucking(boolean value) {
		_audioDucking = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET audioDucking=? WHERE key=1");
		_sqlStatement.bindBoolean(_audioDucking);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setAwakenBluetoothAudio(AutoMode value) {
		_awakenBluetoothAudio = value;
		SQLStatement _sqlStatement = new SQLStatement(
				"UPDATE announcements SET awakenBluetoothAudio=? WHERE key=1");
		_sqlStatement.bindInt(_awakenBluetoothAudio.getCode());
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setBeginInterval(boolean value) {
		_beginInterval = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET beginInterval=? WHERE key=1");
		_sqlStatement.bindBoolean(_beginInterval);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setBeginIntervalNumber(boolean value) {
		_beginIntervalNumber = value;
		SQLStatement _sqlStatement = new SQLStatement(
				"UPDATE announcements SET beginIntervalNumber=? WHERE key=1");
		_sqlStatement.bindBoolean(_beginIntervalNumber);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setBeginIntervalRepetition(boolean value) {
		_beginIntervalRepetition = value;
		SQLStatement _sqlStatement = new SQLStatement(
				"UPDATE announcements SET beginIntervalRepetition=? WHERE key=1");
		_sqlStatement.bindBoolean(_beginIntervalRepetition);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setBeginSplit(boolean value) {
		_beginSplit = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET beginSplit=? WHERE key=1");
		_sqlStatement.bindBoolean(_beginSplit);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setDistanceInterval(DistanceInterval value) {
		_distanceInterval = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET distanceIntervalID=? WHERE key=1");
		_sqlStatement.bindInt(_distanceInterval.getCode());
		_sqlStatement.step();
		_sqlStatement.close();

		if (_distanceInterval != DistanceInterval.Off) {
			// do not announce previous split 'end'
			_distanceIntervalMark = RunModel.getDistanceSplit(_distanceInterval).getIndex();
		}
	}

	static void setEndInterval(boolean value) {
		_endInterval = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET endInterval=? WHERE key=1");
		_sqlStatement.bindBoolean(_endInterval);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setEndSplit(boolean value) {
		_endSplit = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET endSplit=? WHERE key=1");
		_sqlStatement.bindBoolean(_endSplit);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setFullDistance(boolean value) {
		_fullDistance = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET fullDistance=? WHERE key=1");
		_sqlStatement.bindBoolean(_fullDistance);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void setHalfDistance(boolean value) {
		_halfDistance = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET halfDistance=? WHERE key=1");
		_sqlStatement.bindBoolean(_halfDistance);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	/**
	 * Entry point for the delayed task posted by checkPassingEvent.
	 */
	static void recheckPassingEvent() {
		rearmPassingEvent();
	}

	static void setInterruptIPodUI(boolean value) {
		_interruptIPodUI = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET interruptIPodUI=? WHERE key=1");
		_sqlStatement.bindBoolean(_interruptIPodUI);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	/**
	 * Timer callback target; every 5.0 period runs all enabled checks.
	 */
	static void onTimerTick() {
		checkAnnouncements();
	}

	/**
	 * Null is stored as an empty string. A trigger outside the five listed updates no field and
	 * writes nothing.
	 */
	static void setItemList(String value, AnnouncementTrigger trigger) {
		if (value == null) {
			value = "";
		}

		String update;
		switch (trigger) {
		case Time:
			_timeItemList = value;
			update = "UPDATE announcements SET timeItemList=? WHERE key=1";
			break;
		case Distance:
			_distanceItemList = value;
			update = "UPDATE announcements SET distanceItemList=? WHERE key=1";
			break;
		case EndSplit:
			_endSplitItemList = value;
			update = "UPDATE announcements SET endSplitItemList=? WHERE key=1";
			break;
		case OnDemand:
			_onDemandItemList = value;
			update = "UPDATE announcements SET onDemandItemList=? WHERE key=1";
			break;
		case EndInterval:
			_endIntervalItemList = value;
			update = "UPDATE announcements SET endIntervalItemList=? WHERE key=1";
			break;
		default:
			update = null;
			break;
		}

		if (update != null) {
			SQLStatement _sqlStatement = new SQLStatement(update);
			_sqlStatement.bindString(value);
			_sqlStatement.step();
			_sqlStatement.close();
		}
	}

	static void onRouteSelected() {
		// Route selection restarts the passing-event state.
		resetPassingEvent();
	}

	static void setOnDemand(AutoPauseMode value) {
		_onDemand = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET onDemand=? WHERE key=1");
		_sqlStatement.bindInt(_onDemand.getCode());
		_sqlStatement.step();
		_sqlStatement.close();
	}

	static void onTimeChanged() {
		// Recreates a running timer after a significant time change.
		refreshTimer();
	}

	static void setOnPassingEvent(boolean value) {
		_onPassingEvent = value;
		SQLStatement _sqlStatement = new SQLStatement(
				"UPDATE announcements SET onPassingEvent=? WHERE key=1");
		_sqlStatement.bindBoolean(_onPassingEvent);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	/**
	 * Falls back to a fixed NoVoiceInstalled message when no TTS voice is available; skipped
	 * entirely when _beginSplit is off.
	 */
	private static void announceBeginSplit() {
		if (!_beginSplit) {
			return;
		}

		if (TtsSpeaker.isAvailable()) {
			Announcer.announceSplitName(AppUtils.getLocalizedString("AnnouncementWordBeginSplit"),
					AnnouncementType.BeginSplit);
		} else {
			Announcer.announceSplit(VoiceMessage.NoVoiceInstalled, AnnouncementType.BeginSplit);
		}
	}

	static void setShorten(boolean value) {
		_shorten = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET shorten=? WHERE key=1");
		_sqlStatement.bindBoolean(_shorten);
		_sqlStatement.step();
		_sqlStatement.close();
	}

	private static void announceEndSplit() {
		if (!_endSplit) {
			return;
		}

		announce(AnnouncementTrigger.EndSplit, false /*phoneCall*/);
	}

	static void setStartStop(RemoteControlMode value) {
		_startStop = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET startStop=? WHERE key=1");
		_sqlStatement.bindInt(_startStop.getCode());
		_sqlStatement.step();
		_sqlStatement.close();
	}

	private static void announceFullDistance() {
		if (TtsSpeaker.isAvailable()) {
			Announcer.announceSplitName(AppUtils.getLocalizedString("AnnouncementWordFullDistance"),
					AnnouncementType.FullDistance);
		} else {
			Announcer.announceSplit(VoiceMessage.NoVoiceInstalled, AnnouncementType.FullDistance);
		}
	}

	static void setTarget(TargetMode value) {
		_target = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET target=? WHERE key=1");
		_sqlStatement.bindInt(_target.getCode());
		_sqlStatement.step();
		_sqlStatement.close();
	}

	private static void announceHalfDistance() {
		if (TtsSpeaker.isAvailable()) {
			Announcer.announceSplitName(AppUtils.getLocalizedString("AnnouncementWordHalfDistance"),
					AnnouncementType.HalfDistance);
		} else {
			Announcer.announceSplit(VoiceMessage.NoVoiceInstalled, AnnouncementType.HalfDistance);
		}
	}

	/**
	 * Stores the interval as its minute count, which init reads back through
	 * ReminderInterval.fromMinutes.
	 */
	static void setTimeInterval(ReminderInterval value) {
		_timeInterval = value;
		SQLStatement _sqlStatement = new SQLStatement("UPDATE announcements SET timeIntervalID=? WHERE key=1");
		_sqlStatement.bindInt(_timeInterval.getMinutes());
		_sqlStatement.step();
		_sqlStatement.close();

		if (_timeInterval != ReminderInterval.Off) {
			// ensure we don't re-announce splits that ran before enabling
			DistanceSplit _split = RunModel.getDistanceSplitFor(_timeInterval);
			_timeIntervalMark = (_split != null) ? _split.getIndex() : 0;
		}
	}

	static boolean isEnabled() {
		return _enabled;
	}

	static boolean isShorten() {
		return _shorten;
	}

	/**
	 * Returns null for any mode other than the three listed.
	 */
	static String getOnDemandLabel(AutoPauseMode mode)
	{
		switch (mode) {
		case Off:
			return AppUtils.getLocalizedString("AnnouncementsOnDemandOff");
		case OnIPodPause:
			return AppUtils.getLocalizedString("AnnouncementsOnDemandOnIPodPause");
		case OnEveryClick:
			return AppUtils.getLocalizedString("AnnouncementsOnDemandOnEveryClick");
		default:
			return null;
		}
	}

	/**
	 * Creates the timer if needed in both cases. Activating seeds each mark with the current split
	 * index and computes the half and full flags without speaking them, so nothing is announced
	 * for ground already covered. Deactivating clears all marks and flags, restarts the
	 * passing-event quiet period and speaks the begin-split message if _beginSplit is set.
	 */
	static void setActive(boolean active) {
		ensureTimer();

		if (active) {
			// set the marks to the splits already passed, so these are skipped
			DistanceSplit _split = RunModel.getDistanceSplitFor(_timeInterval);
			_timeIntervalMark = (_split != null) ? _split.getIndex() : 0;
			_distanceIntervalMark = RunModel.getDistanceSplit(_distanceInterval).getIndex();
			_splitMark = RunModel.getDistanceSplitDefault().getIndex();

			if (_halfDistance) {
				updateHalfDistanceReached();
			}

			if (_fullDistance) {
				updateFullDistanceReached();
			}
		} else {
			// reset the marks so each interval can be announced again
			_timeIntervalMark = 0;
			_distanceIntervalMark = 0;
			_splitMark = 0;
			_halfDistanceReached = false;
			_fullDistanceReached = false;

			Timestamp now = Timestamp.now();
			_passingEventMeasure = MetricField.None;
			_passingEventPosition = null;
			_startPosition = now;
			_passingEventPending = false;
			_lastPosition = now;

			announceBeginSplit();
		}
	}

	static boolean isAudioDucking() {
		return _audioDucking;
	}

	/**
	 * Reports Off when the tier check fails, keeping the stored mode.
	 */
	static RemoteControlMode getStartStop() {
		if (FeatureGate.checkTier(Feature.Announcements)) {
			return _startStop;
		}

		return RemoteControlMode.Off;
	}

	static AutoMode getAwakenBluetoothAudio() {
		return _awakenBluetoothAudio;
	}

	/**
	 * Creates at most one timer with a period of 5.0. A later call while one exists does nothing.
	 */
	private static void ensureTimer() {
		if (_timer == null) {
			_timer = new RepeatingTimer(5.0, new RepeatingTimer.TimerCallback() {
				@Override
				void onTick(RepeatingTimer timer) {
					onTimerTick();
				}

			});
		}
	}

	static boolean isBeginInterval() {
		if (FeatureGate.checkTier(Feature.Announcements)) {
			return _beginInterval;
		}

		return false;
	}

	static void stopTimer() {
		releaseTimer();
	}

	static boolean isBeginIntervalNumber() {
		if (FeatureGate.checkTier(Feature.Announcements)) {
			return _beginIntervalNumber;
		}

		return false;
	}

	/**
	 * Cancels before dropping the reference so the old timer stops ticking; a second call finds
	 * null and does nothing.
	 */
	private static void releaseTimer() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
	}

	static boolean isBeginIntervalRepetition() {
		if (FeatureGate.checkTier(Feature.Announcements)) {
			return _beginIntervalRepetition;
		}

		return false;
	}

	static TargetMode getTarget() {
		return _target;
	}

	static boolean isBeginSplit() {
		return _beginSplit;
	}

	static ReminderInterval getTimeInterval() {
		return _timeInterval;
	}

	/**
	 * Resets run state, subscribes one listener to the route-selection and time-change
	 * notifications, then loads every setting from the row with key 1.
	 */
	static void init() {
		ApplicationLog.logDebug("Announcements init");

		_timeIntervalMark = 0;
		_distanceIntervalMark = 0;
		_splitMark = 0;
		_passingEventMeasure = MetricField.None;
		_passingEventPosition = null;
		_startPosition = null;
		_halfDistanceReached = false;
		_fullDistanceReached = false;
		_passingEventPending = false;

		_lastPosition = AppUtils.EMPTY_TIMESTAMP;
		_lastRoute = null;

		// The listener dispatches on the sender string, so one instance handles both names and
		// clear can remove it with one unsubscribeAll call.
		EventHub.subscribe("RouteSetSelectedRouteNotification", _notificationListener = new NotificationListener() {
			@Override
			public void onNotification(String sender, Object payload) {
				switch (sender) {
				case "RouteSetSelectedRouteNotification":
					onRouteSelected();
					break;
				case "UIApplicationSignificantTimeChangeNotification":
					onTimeChanged();
					break;
				}
			}
		});
		EventHub.subscribe("UIApplicationSignificantTimeChangeNotification", _notificationListener);

		SQLStatement _sqlStatement = new SQLStatement(
				"SELECT announcementsEnabled, "
						+ "timeIntervalID, timeItemList, distanceIntervalID, distanceItemList, "
						+ "onDemand, " + "onDemandItemList, onPassingEvent, shorten, volume, "
						+ "interruptIPod, interruptIPodUI, " + "target, startStop, beginSplit, endSplit, "
						+ "endSplitItemList, beginInterval, " + "beginIntervalNumber, "
						+ "beginIntervalRepetition, endInterval, " + "endIntervalItemList, halfDistance, "
						+ "fullDistance, awakenBluetoothAudio, " + "audioDucking FROM announcements WHERE key=1");
		// The column getters take no index and are called in the same order as the SELECT list;
		// add or move a column in both places together.
		_sqlStatement.step();

		_enabled = _sqlStatement.columnBoolean();
		_timeInterval = ReminderInterval.fromMinutes(_sqlStatement.columnInt());
		_timeItemList = _sqlStatement.columnString();
		_distanceInterval = DistanceInterval.fromCode(_sqlStatement.columnInt());
		_distanceItemList = _sqlStatement.columnString();
		_onDemand = AutoPauseMode.fromCode(_sqlStatement.columnInt());
		_onDemandItemList = _sqlStatement.columnString();
		_onPassingEvent = _sqlStatement.columnBoolean();
		_shorten = _sqlStatement.columnBoolean();
		_volume = _sqlStatement.columnFloat();
		_interruptIPod = _sqlStatement.columnBoolean();
		_interruptIPodUI = _sqlStatement.columnBoolean();
		_target = TargetMode.fromCode(_sqlStatement.columnInt());
		_startStop = RemoteControlMode.fromCode(_sqlStatement.columnInt());
		_beginSplit = _sqlStatement.columnBoolean();
		_endSplit = _sqlStatement.columnBoolean();
		_endSplitItemList = _sqlStatement.columnString();
		_beginInterval = _sqlStatement.columnBoolean();
		_beginIntervalNumber = _sqlStatement.columnBoolean();
		_beginIntervalRepetition = _sqlStatement.columnBoolean();
		_endInterval = _sqlStatement.columnBoolean();
		_endIntervalItemList = _sqlStatement.columnString();
		_halfDistance = _sqlStatement.columnBoolean();
		_fullDistance = _sqlStatement.columnBoolean();
		_awakenBluetoothAudio = AutoMode.fromCode(_sqlStatement.columnInt());
		_audioDucking = _sqlStatement.columnBoolean();
		_sqlStatement.close();

		// "-1" marks item lists that have not been set up yet
		if (_timeItemList.equals("-1")) {
			// Only the time list is tested for the marker. When it matches, all five lists are
			// replaced by defaults through setItemList, which also stores them.
			String strTime = MetricField.toCsv(new MetricField[] { MetricField.RunTime, MetricField.Distance,
					MetricField.SpeedPace, MetricField.AverageSpeedPace, MetricField.FromAnyBMWTime,
					MetricField.FromCompetitorsTime });

			String strDistance = MetricField.toCsv(new MetricField[] { MetricField.FromAnyBMWTime,
					MetricField.FromCompetitorsTime, MetricField.SpeedPace, MetricField.AverageSpeedPace,
					MetricField.RunTime, MetricField.Distance, MetricField.RemainingDistance });

			// For Run, Run5K and Cycle the distance-oriented list replaces the time list; other
			// types keep it. The chosen list is shared by the Time, Distance and OnDemand
			// triggers.
			ActivityType activity = AppUtils.currentActivityType();
			switch (activity) {
			case Run:
			case Run5K:
			case Cycle:
				strTime = strDistance;
				break;
			default:
				break;
			}

			setItemList(strTime, AnnouncementTrigger.Time);
			setItemList(strTime, AnnouncementTrigger.Distance);
			setItemList(strTime, AnnouncementTrigger.OnDemand);

			String str = MetricField.toCsv(new MetricField[] { MetricField.CurrentSplitAverageSpeedPace });
			setItemList(str, AnnouncementTrigger.EndSplit);

			str = MetricField.toCsv(new MetricField[] { MetricField.CurrentIntervalAverageSpeedPace });
			setItemList(str, AnnouncementTrigger.EndInterval);
		}
	}

	/**
	 * Each check is skipped when its setting is off. They run in a fixed order, so a tick that
	 * crosses several thresholds speaks time, distance, split, passing event, half and then full
	 * distance.
	 */
	private static void checkAnnouncements() {
		if (_timeInterval != ReminderInterval.Off) {
			checkTimeInterval();
		}

		if (_distanceInterval != DistanceInterval.Off) {
			checkDistanceInterval();
		}

		if (_beginSplit || _endSplit) {
			checkEndSplit();
		}

		if (_onPassingEvent) {
			checkPassingEvent(true /*schedule*/);
		}

		if (_halfDistance) {
			checkHalfDistance();
		}

		if (_fullDistance) {
			checkFullDistance();
		}
	}

	/**
	 * Drops the listener, queue reference, item lists and timer; init must run again before the
	 * item lists hold values.
	 */
	static void clear() {
		if (_notificationListener != null) {
			EventHub.unsubscribeAll(_notificationListener);
			_notificationListener = null;
		}

		_passingEventTask = null;
		_timeItemList = null;
		_distanceItemList = null;
		_onDemandItemList = null;
		_endSplitItemList = null;
		_endIntervalItemList = null;
		releaseTimer();
		_passingEventPosition = null;
		_startPosition = null;

		_lastPosition = null;
		_lastRoute = null;
	}

	/**
	 * Recreates the timer only when one was running, so a time change alone never starts the
	 * timer.
	 */
	private static void refreshTimer() {
		if (_timer != null) {
			releaseTimer();
			ensureTimer();
		}
	}

	/**
	 * Clears the pending flag first; otherwise checkPassingEvent would skip the measure test.
	 */
	private static void rearmPassingEvent() {
		_passingEventPending = false;
		checkPassingEvent(false /*schedule*/);
	}

	/**
	 * Chooses the goal in order: the activity's total distance, then its total time, then
	 * RunModel's target distance. When none is positive, the flag keeps its value. Example: a
	 * total distance of 10000 and a run distance of 10000 give true.
	 */
	private static void updateFullDistanceReached() {
		UserActivity.ActivityTotals lap = RunModel.getCurrentActivity().getTotals();
		if (lap.getDistance() > 0.0) {
			_fullDistanceReached = (RunModel.getRunTotals().getDistance() >= lap.getDistance());
		} else if (lap.getTime() > 0.0) {
			_fullDistanceReached = (RunModel.getRunTotals().getTime() >= lap.getTime());
		} else {
			Double targetDistance = RunModel.getTargetDistance();
			if (targetDistance != null && targetDistance.doubleValue() > 0.0) {
				_fullDistanceReached = (RunModel.getDistance() >= targetDistance.doubleValue());
			}
		}
	}

	static DistanceInterval getDistanceInterval() {
		return _distanceInterval;
	}

	/**
	 * Same goal order as updateFullDistanceReached at half the goal. A total distance of 10000
	 * needs 5000 run; a total time of 3600 with no distance needs 1800.
	 */
	private static void updateHalfDistanceReached() {
		UserActivity.ActivityTotals lap = RunModel.getCurrentActivity().getTotals();
		if (lap.getDistance() > 0.0) {
			_halfDistanceReached = (RunModel.getRunTotals().getDistance() >= lap.getDistance() / 2.0);
		} else if (lap.getTime() > 0.0) {
			_halfDistanceReached = (RunModel.getRunTotals().getTime() >= lap.getTime() / 2.0);
		} else {
			Double targetDistance = RunModel.getTargetDistance();
			if (targetDistance != null && targetDistance.doubleValue() > 0.0) {
				_halfDistanceReached = (RunModel.getDistance() >= targetDistance.doubleValue() / 2.0);
			}
		}
	}

	static boolean isEndInterval() {
		return _endInterval;
	}

	static float getVolume() {
		return _volume;
	}

	static boolean isEndSplit() {
		return _endSplit;
	}

	static boolean isFullDistance() {
		return _fullDistance;
	}

	/**
	 * Applies the same speak-units setting as announce, but without lap source or targets; used by
	 * checkPassingEvent.
	 */
	private static Announcer newAnnouncer() {
		Announcer announcer = Announcer.createForLanguage();
		announcer.setSpeakUnits(_shorten);
		return announcer;
	}

	static boolean isHalfDistance() {
		return _halfDistance;
	}

	/**
	 * A current index above the mark means at least one boundary was crossed. It is announced once
	 * and the mark jumps to the new index, so crossing two boundaries in one tick gives a single
	 * announcement.
	 */
	private static void checkDistanceInterval() {
		int currentIndex = RunModel.getDistanceSplit(_distanceInterval).getIndex();
		if (currentIndex > _distanceIntervalMark) {
			_distanceIntervalMark = currentIndex;
			announce(AnnouncementTrigger.Distance, false /*phoneCall*/);

			RunModel.notifyUpdate();
		}
	}
}
