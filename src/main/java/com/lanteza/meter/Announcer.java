/*
 * Builds spoken workout announcements. Each static entry point gets a new language-specific
 * instance from createForLanguage, fills a fresh AudioList with an intro part, spacing and
 * content, then passes it to speak. Target-feedback announcements always run in this order: intro,
 * Space, prepareTarget, one abstract value part, finishAnnouncement, speak. announceWorkout
 * instead parses a configured list of metric items and hands each MetricField to an overridable
 * hook by group. The builder, needsSpace and introOnly fields are shared by addPart, addText and
 * announceMetrics within one instance, and they decide where Space parts are inserted. speak acts
 * only when announcements are enabled.
 */
package com.lanteza.meter;

import android.os.Bundle;
import android.util.SparseArray;

import java.util.EnumSet;

/**
 * Abstract base for all announcers. Every entry point creates its own instance, so builder, the
 * spacing flags and the target values last for one announcement and are never shared between
 * calls. Subclasses must supply the abstract value parts and can override the hooks that
 * announceMetrics dispatches to.
 */
abstract class Announcer
{
	Announcer()
	{
	}
	
	/**
	 * This is the sequence shared by every Ok, GoFaster and GoSlower entry point. prepareTarget
	 * runs before the value part and finishAnnouncement after it, so a subclass can add parts
	 * around the value. speak comes last because it works on the finished list. In the code shown,
	 * the AnnouncementType passed to speak is used only for the logged event.
	 */
	static void announceCycleCadenceOk(int value)
	{
		Announcer announcer = createForLanguage();
		
		// The builder has to exist before the first addPart, because addPart appends straight to
		// it and the field starts as null.
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetOK);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addCycleCadence(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.CycleCadenceOK);
	}
	
	/**
	 * This follows the same sequence as the cycle cadence entry points. Only the intro part, the
	 * abstract value part and the logged type differ.
	 */
	static void announceHeartRateFaster(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoFaster);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addHeartRateGoFaster(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.HeartRateGoFaster);
	}
	
	static void announceHeartRateSlower(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoSlower);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addHeartRateGoSlower(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.HeartRateGoSlower);
	}
	
	static void announceHeartRateOk(int value)
	{
		// The OK variants start with IntroTargetOK, and the heart rate one uses the plain
		// addHeartRate part.
		Announcer announcer = createForLanguage();

		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetOK);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addHeartRate(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.HeartRateOK);
	}
	
	/**
	 * Unlike the other entry points, this one does not create a builder. announceWorkout does
	 * that, and only when announcements are enabled.
	 */
	static void endInterval(double time, double distance)
	{
		Announcer announcer = createForLanguage();
		
		// These values are stored directly so that getCurrentTarget and getCurrentDistanceValue
		// use them instead of the live run values, provided AppUtils accepts them as a valid time
		// and a valid distance.
		announcer.targetTime = time;
		announcer.targetDistance = distance;
		// Marks this instance so that isIntervalSplitMode returns true while the hooks run inside
		// announceWorkout.
		announcer.setIntervalEnded(true);
		// The item string comes from the items configured for the EndInterval trigger, and
		// announceMetrics parses it.
		announcer.announceWorkout(Announcements.getItemList(AnnouncementTrigger.EndInterval), AnnouncementType.EndInterval);
	}
	
	static void announceIntervalName(String name)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroInterval);
		// No Space part is added between the interval intro and the name. An empty name is ignored
		// by addText, which leaves only the intro part.
		announcer.addText(name);
		announcer.speak(AnnouncementType.Interval);
	}
	
	static void announceLap()
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroLap);
		
		// When a text-to-speech engine is available, the localized word from the string resources
		// is appended as custom text. Otherwise the fixed VoiceMessage.Lap part is used.
		// announceStart and announceStop follow the same rule.
		if (TtsSpeaker.isAvailable())
			announcer.addText(AppUtils.getString("AnnouncementWordLap"));
		else
			announcer.addPart(VoiceMessage.Lap);
		
		announcer.speak(AnnouncementType.Lap);
	}
	
	static void announcePaceFaster(double value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoFaster);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addPaceGoFaster(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.PaceGoFaster);
	}
	
	static void announcePaceSlower(double value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoSlower);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addPaceGoSlower(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.PaceGoSlower);
	}
	
	static void announcePaceOk(double value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetOK);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addPace(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.PaceOK);
	}
	
	static void announcePowerFaster(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoFaster);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addPowerGoFaster(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.PowerGoFaster);
	}
	
	static void announcePowerSlower(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoSlower);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addPowerGoSlower(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.PowerGoSlower);
	}
	
	static void announcePowerOk(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetOK);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addPowerOk(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.PowerOK);
	}
	
	static void announceSpeedFaster(double value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoFaster);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addSpeedGoFaster(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.SpeedGoFaster);
	}
	
	static void announceSpeedSlower(double value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoSlower);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addSpeedGoSlower(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.SpeedGoSlower);
	}
	
	static void announceSpeedOk(double value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetOK);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addSpeed(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.SpeedOK);
	}
	
	static void announceSplit(VoiceMessage units, AnnouncementType announcementType)
	{
		Announcer announcer;
		
		announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroSplit);
		// The units part follows the split intro directly, and the caller chooses the logged type.
		announcer.addPart(units);
		announcer.speak(announcementType);
	}
	
	static void announceSplitName(String splitName, AnnouncementType announcementType)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroSplit);
		// A split name that AppUtils.isNotEmpty rejects is skipped, so only the split intro is
		// spoken.
		announcer.addText(splitName);
		announcer.speak(announcementType);
	}
	
	static void announceStart()
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroStart);
		
		// This is the same rule as in announceLap: with an engine the text is spoken, without one
		// the fixed VoiceMessage.Start part is used.
		if (TtsSpeaker.isAvailable())
			announcer.addText(AppUtils.getString("AnnouncementWordStart"));
		else
			announcer.addPart(VoiceMessage.Start);
		
		announcer.speak(AnnouncementType.Start);
	}
	
	static void announceStepCadenceFaster(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoFaster);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addStepCadenceGoFaster(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.StepCadenceGoFaster);
	}
	
	static void announceStepCadenceSlower(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoSlower);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addStepCadenceGoSlower(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.StepCadenceGoSlower);
	}
	
	static void announceStepCadenceOk(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetOK);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addStepCadence(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.StepCadenceOK);
	}
	
	static void announceStop()
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroStop);
		
		// This is the same rule as in announceLap: with an engine the text is spoken, without one
		// the fixed VoiceMessage.Stop part is used.
		if (TtsSpeaker.isAvailable())
			announcer.addText(AppUtils.getString("AnnouncementWordStop"));
		else
			announcer.addPart(VoiceMessage.Stop);
		
		announcer.speak(AnnouncementType.Stop);
	}
	
	/**
	 * Chooses the announcer from the supported language code, compared without regard to case.
	 * "fr", "it", "de" and "ja" each map to their own subclass, and every other code gets
	 * SpeechAnnouncer. When TtsSpeaker reports no engine, NoVoiceAnnouncer is returned whatever
	 * the language.
	 */
	static Announcer createForLanguage()
	{
		Announcer announcer;
		
		if (TtsSpeaker.isAvailable())
		{
			String language;
			
			language = LanguageManager.getSupportedLanguage();

			announcer = null;
			
			if (language.equalsIgnoreCase("fr"))
				announcer = new ClockTimeAnnouncer();

			// Each later test runs only while no announcer has been chosen, so the first match
			// wins. For example, "DE" fails the fr and it tests and gets ClockTimeSpeaker.
			if (announcer == null)
				if (language.equalsIgnoreCase("it"))
					announcer = new HourMinuteAnnouncer();

			if (announcer == null)
				if (language.equalsIgnoreCase("de"))
					announcer = new ClockTimeSpeaker();
			
			if (announcer == null)
				if (language.equalsIgnoreCase("ja"))
					announcer = new AnnouncementSpeechFormatter();

			// This is the fallback for any language not matched above.
			if (announcer == null)
				announcer = new SpeechAnnouncer();
		}
		else
		{
			announcer = new NoVoiceAnnouncer();
		}
		
		return announcer;
	}
	
	/**
	 * When announcements are disabled, nothing happens and the list that was built is dropped.
	 * Otherwise at most one playback mode is set on the list, the configured volume is applied
	 * through the static AudioList.setVolume, reset is called on the list, and an event is logged.
	 */
	private void speak(AnnouncementType announcementType)
	{
		if (Announcements.isEnabled())
		{
			// Because of the else-if, interruption takes precedence: if both settings are on, only
			// setStopped(true) is applied and looping stays unset.
			if (Announcements.isInterruptIPod())
			{
				builder.setStopped(true);
			}
			else if (Announcements.isAudioDucking())
			{
				builder.setLooping(true);
			}
			
			AudioList.setVolume(Announcements.getVolume());
			builder.reset();
			
			Bundle event = new Bundle();

			// The enum's explicit code is logged, not its ordinal. For example, PaceOK logs 25.
			event.putInt("announcement_type", announcementType.getCode());

			EventLoggerStubs.logEvent("ab_announcement", event);
		}		
	}

	/**
	 * Appends the optional name, repetition and index after the interval intro, with exactly one
	 * Space between neighbouring pieces.
	 */
	static void announceIntervalDetails(VoiceMessage intervalName, int intervalNumber, int intervalRepetition)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroInterval);
		
		boolean separated;
		
		// separated is true while the last appended part is a Space. It starts as true because a
		// Space is added right after the intro, so the first optional piece needs no extra one.
		separated = true;					
		announcer.addPart(VoiceMessage.Space);

		// Worked example: a valid name, repetition 2 and number 3 give Intro, Space, name, Space,
		// repetition part, Space, index part. With an invalid name the list becomes Intro, Space,
		// repetition part, Space, index part.
		if (VoiceMessage.isValid(intervalName))
		{
			announcer.addPart(intervalName);
			separated = false;
		}
		
		if (AppUtils.isValid(intervalRepetition))
		{
			if (!separated)
				announcer.addPart(VoiceMessage.Space);
			
			// The repetition and index parts come from the announceRepetitionCount and
			// announceIntervalIndex hooks, so what they add is decided by the subclass.
			announcer.announceRepetitionCount(intervalRepetition);
			separated = false;
		}
		
		if (AppUtils.isValid(intervalNumber))
		{
			if (!separated)
				announcer.addPart(VoiceMessage.Space);
			
			announcer.announceIntervalIndex(intervalNumber);
		}
		
		announcer.speak(AnnouncementType.BeginInterval);
	}
	
	/**
	 * Builds one text string from the present pieces instead of separate parts, joining them with
	 * ", " and appending it after the interval intro and a Space.
	 */
	static void announceIntervalTitle(String intervalTitle, int intervalNumber, int intervalRepetition)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroInterval);
		announcer.addPart(VoiceMessage.Space);
		
		String text;
		boolean separated;

		separated = true;
		// Worked example: title "Warmup", repetition 2 and number 3 give "Warmup, " + repetition
		// word + " 2, " + interval word + " 3". When no piece is present the text stays empty,
		// addText skips it, and only the intro and the Space are spoken.
		text = "";
		
		if (AppUtils.isNotEmpty(intervalTitle))
		{
			text = text.concat(intervalTitle);
			separated = false;
		}
		
		if (AppUtils.isValidRepetition(intervalRepetition))
		{
			if (!separated)
				text = text.concat(", ");
			
			String word = AppUtils.getString("AnnouncementWordTitleRepetition");
			
			// The "%s %d" pattern puts the localized word first, then one space, then the integer.
			text = text.concat(AppUtils.format("%s %d", word, intervalRepetition));
			separated = false;
		}
		
		if (AppUtils.isValid(intervalNumber))
		{
			if (!separated)
				text = text.concat(", ");
			
			String word = AppUtils.getString("AnnouncementWordTitleInterval");
			
			text = text.concat(AppUtils.format("%s %d", word, intervalNumber));
		}
		
		announcer.addText(text);
		announcer.speak(AnnouncementType.BeginInterval);
	}
	
	static void announceCycleCadenceFaster(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoFaster);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addCycleCadenceGoFaster(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.CycleCadenceGoFaster);		
	}
	
	static void announceCycleCadenceSlower(int value)
	{
		Announcer announcer = createForLanguage();
		
		announcer.builder = new AudioList();
		announcer.addPart(VoiceMessage.IntroTargetGoSlower);
		announcer.addPart(VoiceMessage.Space);
		announcer.prepareTarget();
		announcer.addCycleCadenceGoSlower(value);
		announcer.finishAnnouncement();
		announcer.speak(AnnouncementType.CycleCadenceGoSlower);
	}
	
	/**
	 * Each concrete announcer must supply these value parts. The target-feedback entry points call
	 * them between prepareTarget and finishAnnouncement with the value unchanged. Heart rate,
	 * power and the cadences are passed as int, while pace and speed are passed as double.
	 */
	abstract void addHeartRate(int value);
	abstract void addPaceGoFaster(double value);
	abstract void addPaceGoSlower(double value);
	abstract void addPace(double value);
	abstract void addPowerGoFaster(int value);
	abstract void addPowerGoSlower(int value);
	abstract void addPowerOk(int value);
	abstract void addSpeedGoFaster(double value);
	abstract void addSpeedGoSlower(double value);
	abstract void addSpeed(double value);
	abstract void addStepCadenceGoFaster(int stepCadence);
	abstract void addStepCadenceGoSlower(int stepCadence);
	abstract void addStepCadence(int stepCadence);	
	abstract void addCycleCadenceGoFaster(int cycleCadence);
	abstract void addCycleCadenceGoSlower(int cycleCadence);
	abstract void addCycleCadence(int cycleCadence);
	abstract void addHeartRateGoFaster(int value);
	abstract void addHeartRateGoSlower(int value);
	
	/**
	 * A requested separator is emitted only just before the next part, not at the moment it is
	 * requested. So a needsSpace set by announceMetrics becomes audio only if a later addPart
	 * follows. Clearing the flag straight away gives one Space per request.
	 */
	void addPart(VoiceMessage audio)
	{
		if (isNeedsSpace())
		{
			builder.appendAudio(VoiceMessage.Space);
			setNeedsSpace(false);
		}

		builder.appendAudio(audio);
		
		// Anything other than the intro or a space counts as content.
		if (audio != VoiceMessage.Intro && audio != VoiceMessage.Space)
			setIntroOnly(false);
	}
	
	/**
	 * Text that AppUtils.isNotEmpty rejects adds nothing and leaves introOnly unchanged. Unlike
	 * addPart, this method does not emit a pending Space, so needsSpace stays set until the next
	 * addPart.
	 */
	void addText(String text)
	{
		if (AppUtils.isNotEmpty(text))
		{
			builder.appendCustom(text);
			setIntroOnly(false);
		}			
	}

	/**
	 * Builds a new list, so any earlier builder content is discarded. The order is: intro, an
	 * optional stopped notice, Space, prepareTarget, the parsed metric items, finishAnnouncement.
	 * speak checks isEnabled again before acting.
	 */
	void announceWorkout(String format, AnnouncementType announcementType)
	{
		if (Announcements.isEnabled())
		{
			builder = new AudioList();
			addPart(VoiceMessage.Intro);
			
			// The stopped notice is added only when RunModel reports RecordingState.Stopped. It
			// uses the localized word when an engine is available and the VoiceMessage.Stopped
			// part otherwise.
			if (RunModel.getState() == RecordingState.Stopped)
			{
				addPart(VoiceMessage.Space);
				
				if (TtsSpeaker.isAvailable())
					builder.appendCustom(AppUtils.getString("AnnouncementWordStopped"));
				else
					addPart(VoiceMessage.Stopped);
			}

			addPart(VoiceMessage.Space);
			prepareTarget();
			announceMetrics(format);
			finishAnnouncement();
			speak(announcementType);
		}
	}

	/**
	 * A null target time yields MetricField.None with delta 0. Any level other than Best, Median or
	 * Worst also yields None with delta 0.
	 */
	TimeTarget getTimeTarget()
	{
		// Maps the rank returned by the lookup onto one of the three time reference metrics. The
		// delta is taken only when a metric was chosen, so an unranked result stays at None with
		// delta 0. For example, Median gives FromMedianTime with the lookup's delta.
		MetricField metric = MetricField.None;
		double delta = 0;
		Double targetTime = getCurrentTarget();
		
		if (targetTime != null)
		{
			RouteStore.NearestDeltaUp target = RouteStore.getNearestDeltaUp(targetTime, RunModel.getRouteId());

			Ranking level = target.getLevel();
			
			if (level == Ranking.Best)
				metric = MetricField.FromBestTime;
			else if (level == Ranking.Median)
				metric = MetricField.FromMedianTime;
			else if (level == Ranking.Worst)
				metric = MetricField.FromWorstTime;
	
			if (metric != MetricField.None)
				delta = target.getDelta();
		}
		
		return new TimeTarget(metric, delta);		
	}
	
	/**
	 * This is an override point for the run, stopped, total and remaining time items. The base
	 * body adds nothing to the list.
	 */
	void announceTime(MetricField timeTarget)
	{
		
	}
	
	/**
	 * Uses the same rank mapping as getTimeTarget, but against the distance from
	 * getCurrentDistanceValue. Because that value is a primitive double, the lookup always runs
	 * and there is no null branch.
	 */
	DistanceTarget getDistanceTarget()
	{
		MetricField metric = MetricField.None;
		double delta = 0;		
		RouteStore.NearestDelta target = RouteStore.getNearestDelta(getCurrentDistanceValue(), RunModel.getRouteId());

		Ranking level = target.getLevel();
		
		if (level == Ranking.Best)
			metric = MetricField.FromBestDistance;
		else if (level == Ranking.Median)
			metric = MetricField.FromMedianDistance;
		else if (level == Ranking.Worst)
			metric = MetricField.FromWorstDistance;

		if (metric != MetricField.None)
			delta = target.getDelta();
		
		return new DistanceTarget(metric, delta);		
	}
	
	/**
	 * This is an override point for the distance items. The base body adds nothing.
	 */
	void announceDistance(MetricField distanceTarget)
	{
		
	}

	/**
	 * Immutable pair of the chosen From*Time metric, or None, and its delta. As built by
	 * getTimeTarget, value is 0 whenever metric is None.
	 */
	static final class TimeTarget
	{
		private final MetricField metric;
		private final double value;
		
		TimeTarget(MetricField metric, double value)
		{
			this.metric = metric;
			this.value = value;
		}
		
		double getValue()
		{
			return value;
		}
		
		MetricField getMetric()
		{
			return metric;
		}
	}

	/**
	 * Immutable pair of the chosen From*Distance metric, or None, and its delta. As built by
	 * getDistanceTarget, value is 0 whenever metric is None.
	 */
	static final class DistanceTarget
	{
		private final MetricField metric;
		private final double value;
		
		DistanceTarget(MetricField metric, double value)
		{
			this.metric = metric;
			this.value = value;
		}
		
		double getValue()
		{
			return value;
		}
		
		MetricField getMetric()
		{
			return metric;
		}
	}
	
	/**
	 * Parses the item-id string into MetricField values and calls one hook per item, in list
	 * order. A kind with no case here, such as None, adds nothing. The cast relies on parseList
	 * returning an ArrayList.
	 */
	void announceMetrics(String itemIds)
	{
		for (MetricField kind : (java.util.ArrayList<MetricField>) MetricField.parseList(itemIds))
		{
			// Once any content is in the list, each further item requests a leading Space. For
			// example, with HeartRate then Pace and no content yet, HeartRate gets no extra Space
			// because announceWorkout already added one. If HeartRate adds content, Pace is then
			// preceded by a Space. The flag is set even when the hook ends up adding nothing.
			if (!introOnly)
				needsSpace = true;
			
			switch (kind)
			{
				// Distance (Group)
				
				case Distance:
					announceDistance(kind);
					break;
				case CurrentSplitDistance:
					announceDistance(kind);
					break;
				case PreviousSplitDistance:
					announceDistance(kind);
					break;
				case CurrentIntervalDistance:
					announceDistance(kind);
					break;
				case PreviousIntervalDistance:
					announceDistance(kind);
					break;
				case TrailingSplitDistance:
					announceDistance(kind);
					break;

				case RemainingDistance:
					announceDistance(kind);
					break;
				case CurrentSplitRemainingDistance:
					announceDistance(kind);
					break;
				case CurrentIntervalRemainingDistance:
					announceDistance(kind);
					break;
					
				// The six ranked reference kinds share announceFromReference. It can tell them
				// apart with isBest, isMedian and isWorst, and with isTimeBased and
				// isDistanceBased.
				case FromBestDistance:
					announceFromReference(kind);
					break;
				case FromMedianDistance:
					announceFromReference(kind);
					break;
				case FromWorstDistance:
					announceFromReference(kind);
					break;
					
				// Both FromAnyBMW kinds go to a separate hook and match none of the rank
				// predicates.
				case FromAnyBMWDistance:
					announceFromAnyBmw(kind);
					break;
					
				case FromCompetitorsDistance:
					announceCompetitorsDistance();
					break;
					
				// Time (Group)
				
				case ClockTime:
					// ClockTime and ArrivalTime call hooks that take no parameter, so the kind is
					// not passed on.
					announceClockTime();
					break;
					
				case RunTime:
					announceTime(kind);
					break;
				case CurrentSplitRunTime:
					announceTime(kind);
					break;
				case PreviousSplitRunTime:
					announceTime(kind);
					break;
				case CurrentIntervalRunTime:
					announceTime(kind);
					break;
				case PreviousIntervalRunTime:
					announceTime(kind);
					break;
				case TrailingSplitRunTime:
					announceTime(kind);
					break;
					
				case StoppedTime:
					announceTime(kind);
					break;
				case CurrentSplitStoppedTime:
					announceTime(kind);
					break;
				case PreviousSplitStoppedTime:
					announceTime(kind);
					break;				
				case CurrentIntervalStoppedTime:
					announceTime(kind);
					break;
				case PreviousIntervalStoppedTime:
					announceTime(kind);
					break;
				case TrailingSplitStoppedTime:
					announceTime(kind);
					break;					
				case ArrivalTime:
					announceArrivalTime();
					break;
					
				case TotalTime:
					announceTime(kind);
					break;
				case RemainingTime:
					announceTime(kind);
					break;
				case CurrentSplitRemainingTime:
					announceTime(kind);
					break;
				case CurrentIntervalRemainingTime:
					announceTime(kind);
					break;
					
				case FromBestTime:
					announceFromReference(kind);
					break;
				case FromMedianTime:
					announceFromReference(kind);
					break;
				case FromWorstTime:
					announceFromReference(kind);
					break;

				case FromAnyBMWTime:
					announceFromAnyBmw(kind);
					break;
					
				case FromCompetitorsTime:
					announceCompetitorsTime();
					break;
					
				// Speed/Pace (Group)
					
				case SpeedPace:					
				case AverageSpeedPace:
				case FastestSpeedPace:
				case CurrentSplitAverageSpeedPace:
				case PreviousSplitAverageSpeedPace:
				case CurrentSplitFastestSpeedPace:
				case PreviousSplitFastestSpeedPace:
				case CurrentIntervalAverageSpeedPace:
				case PreviousIntervalAverageSpeedPace:
				case CurrentIntervalFastestSpeedPace:
				case PreviousIntervalFastestSpeedPace:
				case TrailingSplitAverageSpeedPace:
				case TrailingSplitFastestSpeedPace:
					// Combined speed/pace kinds are spoken as speed or as pace, depending on the
					// activity. With useLapSource set, the activity comes from
					// UserActivity.getSelected() instead of the run model.
					UserActivity activity = useLapSource ? UserActivity.getSelected() : RunModel.getCurrentActivity();
					if (activity.isSpeedBased())
						announceSpeed(kind);
					else
						announcePace(kind);
					
					break;					
					
				case Speed:
					announceSpeed(kind);
					break;
				case AverageSpeed:
					announceSpeed(kind);
					break;
				case FastestSpeed:
					announceSpeed(kind);
					break;
				case CurrentSplitAverageSpeed:
					announceSpeed(kind);
					break;					
				case PreviousSplitAverageSpeed:
					announceSpeed(kind);
					break;					
				case CurrentIntervalAverageSpeed:
					announceSpeed(kind);
					break;
				case PreviousIntervalAverageSpeed:
					announceSpeed(kind);
					break;
				case CurrentIntervalFastestSpeed:
					announceSpeed(kind);
					break;
				case PreviousIntervalFastestSpeed:
					announceSpeed(kind);
					break;
				case CurrentSplitFastestSpeed:
					announceSpeed(kind);
					break;
				case PreviousSplitFastestSpeed:
					announceSpeed(kind);
					break;
				case TrailingSplitAverageSpeed:
					announceSpeed(kind);
					break;
				case TrailingSplitFastestSpeed:
					announceSpeed(kind);
					break;
					
				case Pace:
					announcePace(kind);
					break;
				case AveragePace:
					announcePace(kind);
					break;
				case FastestPace:
					announcePace(kind);
					break;
				case CurrentSplitAveragePace:
					announcePace(kind);
					break;					
				case PreviousSplitAveragePace:
					announcePace(kind);
					break;					
				case CurrentIntervalAveragePace:
					announcePace(kind);
					break;
				case PreviousIntervalAveragePace:
					announcePace(kind);
					break;
				case CurrentIntervalFastestPace:
					announcePace(kind);
					break;
				case PreviousIntervalFastestPace:
					announcePace(kind);
					break;
				case CurrentSplitFastestPace:
					announcePace(kind);
					break;
				case PreviousSplitFastestPace:
					announcePace(kind);
					break;
				case TrailingSplitAveragePace:
					announcePace(kind);
					break;
				case TrailingSplitFastestPace:
					announcePace(kind);
					
					break;
					
				// Power (Group)
					
				case Power:
					announcePower(kind);
					break;
				case AveragePower:
					announcePower(kind);
					break;
				case MaximumPower:
					announcePower(kind);
					break;
				case AdjustedPower:
					announcePower(kind);
					break;
				case PeakPower20Sec:
					announcePower(kind);
					break;
				case PeakPower1Min:
					announcePower(kind);
					break;
				case PeakPower5Min:
					announcePower(kind);
					break;
				case PeakPower10Min:
					announcePower(kind);
					break;
				case PeakPower20Min:
					announcePower(kind);
					break;
				case PeakPower1Hr:
					announcePower(kind);
					break;
				case AveragePower3Sec:
					announcePower(kind);
					break;
				case AveragePower20Sec:
					announcePower(kind);
					break;
				case AveragePower1Min:
					announcePower(kind);
					break;
				case AveragePower5Min:
					announcePower(kind);
					break;
				case AveragePower10Min:
					announcePower(kind);
					break;
				case AveragePower20Min:
					announcePower(kind);
					break;
				case AveragePower1Hr:
					announcePower(kind);
					break;
					
				case CurrentSplitAveragePower:
					announcePower(kind);
					break;
				case PreviousSplitAveragePower:
					announcePower(kind);
					break;
				case TrailingSplitAveragePower:
					announcePower(kind);
					break;
					
				case CurrentIntervalAveragePower:
					announcePower(kind);
					break;
				case PreviousIntervalAveragePower:
					announcePower(kind);
					break;
					
				case CurrentSplitMaximumPower:
					announcePower(kind);
					break;
				case PreviousSplitMaximumPower:
					announcePower(kind);
					break;
				case TrailingSplitMaximumPower:
					announcePower(kind);
					break;					
				case CurrentIntervalMaximumPower:
					announcePower(kind);
					break;
				case PreviousIntervalMaximumPower:
					announcePower(kind);
					break;
					
				case CurrentSplitAdjustedPower:
					announcePower(kind);
					break;
				case PreviousSplitAdjustedPower:
					announcePower(kind);
					break;
				case TrailingSplitAdjustedPower:
					announcePower(kind);
					break;
				case CurrentIntervalAdjustedPower:
					announcePower(kind);
					break;
				case PreviousIntervalAdjustedPower:
					announcePower(kind);
					break;
					
				// Power Balance (Group)
				case PowerBalance:
					announcePowerBalance(kind);
					break;
				case AveragePowerBalance:
					announcePowerBalance(kind);
					break;
				case CurrentSplitAveragePowerBalance:
					announcePowerBalance(kind);
					break;
				case PreviousSplitAveragePowerBalance:
					announcePowerBalance(kind);
					break;
				case TrailingSplitAveragePowerBalance:
					announcePowerBalance(kind);
					break;					
				case CurrentIntervalAveragePowerBalance:
					announcePowerBalance(kind);
					break;
				case PreviousIntervalAveragePowerBalance:
					announcePowerBalance(kind);
					break;
					
				// Power Output (Group)
					
				case PowerOutput:
					announcePowerOutput(kind);
					break;
				case CurrentSplitPowerOutput:
					announcePowerOutput(kind);
					break;
				case PreviousSplitPowerOutput:
					announcePowerOutput(kind);
					break;
				case TrailingSplitPowerOutput:
					announcePowerOutput(kind);
					break;
				case CurrentIntervalPowerOutput:
					announcePowerOutput(kind);
					break;
				case PreviousIntervalPowerOutput:
					announcePowerOutput(kind);
					break;
					
				// Power Intensity (Group)
					
				case PowerIntensity:
					announcePowerIntensity(kind);
					break;
				case CurrentSplitPowerIntensity:
					announcePowerIntensity(kind);
					break;
				case PreviousSplitPowerIntensity:
					announcePowerIntensity(kind);
					break;
				case TrailingSplitPowerIntensity:
					announcePowerIntensity(kind);
					break;
				case CurrentIntervalPowerIntensity:
					announcePowerIntensity(kind);
					break;
				case PreviousIntervalPowerIntensity:
					announcePowerIntensity(kind);
					break;
					
				// Power Variability (Group)
					
				case PowerVariability:
					announcePowerVariability(kind);
					break;
				case CurrentSplitPowerVariability:
					announcePowerVariability(kind);
					break;
				case PreviousSplitPowerVariability:
					announcePowerVariability(kind);
					break;
				case TrailingSplitPowerVariability:
					announcePowerVariability(kind);
					break;
				case CurrentIntervalPowerVariability:
					announcePowerVariability(kind);
					break;
				case PreviousIntervalPowerVariability:
					announcePowerVariability(kind);
					break;
					
				// Power Score (Group)
					
				case PowerScore:
					announcePowerScore(kind);
					break;
				case CurrentSplitPowerScore:
					announcePowerScore(kind);
					break;
				case PreviousSplitPowerScore:
					announcePowerScore(kind);
					break;
				case TrailingSplitPowerScore:
					announcePowerScore(kind);
					break;
				case CurrentIntervalPowerScore:
					announcePowerScore(kind);
					break;
				case PreviousIntervalPowerScore:
					announcePowerScore(kind);
					break;					
					
				// Cycle Cadence (Group)
				
				case CycleCadence:
					announceCycleCadence(kind);
					break;
				case AverageCycleCadence:
					announceCycleCadence(kind);
					break;
				case MaximumCycleCadence:
					announceCycleCadence(kind);
					break;
				case TrailingSplitAverageCycleCadence:
					announceCycleCadence(kind);
					break;
				case TrailingSplitMaximumCycleCadence:
					announceCycleCadence(kind);
					break;
				case CurrentSplitAverageCycleCadence:
					announceCycleCadence(kind);
					break;
				case PreviousSplitAverageCycleCadence:
					announceCycleCadence(kind);
					break;
				case CurrentSplitMaximumCycleCadence:
					announceCycleCadence(kind);
					break;
				case PreviousSplitMaximumCycleCadence:
					announceCycleCadence(kind);
					break;
				case CurrentIntervalAverageCycleCadence:
					announceCycleCadence(kind);
					break;
				case PreviousIntervalAverageCycleCadence:
					announceCycleCadence(kind);
					break;
				case CurrentIntervalMaximumCycleCadence:
					announceCycleCadence(kind);
					break;
				case PreviousIntervalMaximumCycleCadence:
					announceCycleCadence(kind);
					break;

					
				// Step Cadence (Group)
					
				case StepCadence:
					announceStepCadence(kind);
					break;
				case AverageStepCadence:
					announceStepCadence(kind);
					break;
				case MaximumStepCadence:
					announceStepCadence(kind);
					break;
				case CurrentSplitAverageStepCadence:
					announceStepCadence(kind);
					break;
				case PreviousSplitAverageStepCadence:
					announceStepCadence(kind);
					break;
				case CurrentSplitMaximumStepCadence:
					announceStepCadence(kind);
					break;
				case PreviousSplitMaximumStepCadence:
					announceStepCadence(kind);
					break;
				case CurrentIntervalAverageStepCadence:
					announceStepCadence(kind);
					break;
				case PreviousIntervalAverageStepCadence:
					announceStepCadence(kind);
					break;
				case CurrentIntervalMaximumStepCadence:
					announceStepCadence(kind);
					break;
				case PreviousIntervalMaximumStepCadence:
					announceStepCadence(kind);
					break;
				case TrailingSplitAverageStepCadence:
					announceStepCadence(kind);
					break;
				case TrailingSplitMaximumStepCadence:
					announceStepCadence(kind);
					break;

				// Step Count (Group)
				
				case Steps:
					announceSteps(kind);
					break;
				case CurrentSplitSteps:
					announceSteps(kind);
					break;
				case PreviousSplitSteps:
					announceSteps(kind);
					break;
				case CurrentIntervalSteps:
					announceSteps(kind);
					break;
				case PreviousIntervalSteps:
					announceSteps(kind);
					break;					
				case TrailingSplitSteps:
					announceSteps(kind);
					break;
					
				// Calorie Burn (Group)
				
				case Calories:
					announceCalories(kind);
					break;
				case CurrentSplitCalories:
					announceCalories(kind);
					break;
				case PreviousSplitCalories:
					announceCalories(kind);
					break;
				case CurrentIntervalCalories:
					announceCalories(kind);
					break;
				case PreviousIntervalCalories:
					announceCalories(kind);
					break;					
				case TrailingSplitCalories:
					announceCalories(kind);
					break;
					
				// Location (Group)
				
				case Elevation:
					announceElevation(kind);
					break;
				case Ascent:
					announceElevation(kind);
					break;
				case Descent:
					announceElevation(kind);
					break;					
				case CurrentSplitAscent:
					announceElevation(kind);
					break;
				case PreviousSplitAscent:
					announceElevation(kind);
					break;				
				case TrailingSplitAscent:
					announceElevation(kind);
					break;
				case CurrentIntervalAscent:
					announceElevation(kind);
					break;
				case PreviousIntervalAscent:
					announceElevation(kind);
					break;
				case CurrentSplitDescent:
					announceElevation(kind);
					break;
				case PreviousSplitDescent:
					announceElevation(kind);
					break;

				case TrailingSplitDescent:
					announceElevation(kind);
					break;					
				case CurrentIntervalDescent:
					announceElevation(kind);
					break;
				case PreviousIntervalDescent:
					announceElevation(kind);
					break;
					
				// Grade, ClimbSpeed and Direction call hooks that take no parameter, as do
				// Temperature, Humidity and BatteryLevel further down.
				case Grade:
					announceGrade();
					break;
				case ClimbSpeed:
					announceClimbSpeed();
					break;				
					
				case Direction:
					announceDirection();
					break;
					
				// Heart Rate (Group)
				
				case HeartRate:
					announceHeartRate(kind);
					break;
				case AverageHeartRate:
					announceHeartRate(kind);
					break;
				case MaximumHeartRate:
					announceHeartRate(kind);
					break;
				case CurrentSplitAverageHeartRate:
					announceHeartRate(kind);
					break;
				case PreviousSplitAverageHeartRate:
					announceHeartRate(kind);
					break;
				case CurrentSplitMaximumHeartRate:
					announceHeartRate(kind);
					break;				
				case PreviousSplitMaximumHeartRate:
					announceHeartRate(kind);
					break;
				case TrailingSplitAverageHeartRate:
					announceHeartRate(kind);
					break;
				case TrailingSplitMaximumHeartRate:
					announceHeartRate(kind);
					break;
					
				case CurrentIntervalAverageHeartRate:
					announceHeartRate(kind);
					break;
				case PreviousIntervalAverageHeartRate:
					announceHeartRate(kind);
					break;
				case CurrentIntervalMaximumHeartRate:
					announceHeartRate(kind);
					break;
				case PreviousIntervalMaximumHeartRate:
					announceHeartRate(kind);
					break;
					
				// Weather (Group)
				
				case Temperature:
					announceTemperature();
					break;
				case Humidity:
					announceHumidity();
					break;
					
				// Intervals (Group)
				
				case CurrentIntervalName:
					// CurrentIntervalName and PreviousIntervalName both go to
					// announceIntervalLabel, and the hook receives the kind to tell them apart.
					announceIntervalLabel(kind);
					break;
				case PreviousIntervalName:
					announceIntervalLabel(kind);
					break;
				case CurrentIntervalNumber:
					announceIntervalNumber(kind);
					break;
				case PreviousIntervalNumber:
					announceIntervalNumber(kind);
					break;
				case CurrentIntervalRepetition:
					announceIntervalRepetition(kind);
					break;
					
				// System (Group)
				
				case BatteryLevel:
					// BatteryLevel is the last case. Any kind after it in the enum without a case
					// is skipped silently.
					announceBatteryLevel();
					break;
				}
		}
	}
	
	/**
	 * The hooks from here on have empty base bodies. A kind whose hook is not overridden
	 * contributes nothing, although announceMetrics may already have set needsSpace for it.
	 */
	void announceClockTime()
	{
		
	}
	
	void announceArrivalTime()
	{
		
	}
	
	void announceCalories(MetricField calorieBurn)
	{
		
	}
	
	void announceClimbSpeed()
	{
		
	}

	void announceCompetitorsDistance()
	{
		
	}

	void announceCompetitorsTime()
	{
		
	}

	void announceCycleCadence(MetricField cycleCadenceMetric)
	{
		
	}

	void announceDirection()
	{
		
	}
	
	void announceElevation(MetricField elevation)
	{
		
	}
	
	void announceFromAnyBmw(MetricField benchmarkTarget)
	{
		
	}
	
	void announceFromReference(MetricField benchmarkTarget)
	{
		
	}
	
	void announceGrade()
	{
		
	}

	void announceHeartRate(MetricField heartRate)
	{
		
	}

	void announceHumidity()
	{
		
	}
	
	void announceIntervalLabel(MetricField interval)
	{
		
	}
	
	void announceIntervalNumber(MetricField interval)
	{
		
	}

	void announceIntervalRepetition(MetricField interval)
	{
		
	}
	
	/**
	 * Takes the raw interval number. announceIntervalDetails calls it instead of announceMetrics.
	 */
	void announceIntervalIndex(int interval)
	{
		
	}
	
	/**
	 * Takes the raw repetition count. announceIntervalDetails calls it before the index.
	 */
	void announceRepetitionCount(int repetition)
	{
		
	}

	void announceSteps(MetricField stepCount)
	{
		
	}
	
	void announceTemperature()
	{
		
	}
	
	void announceBatteryLevel()
	{
		
	}
	
	/**
	 * Matches only the Best time and Best distance reference kinds. Each ranked reference kind
	 * satisfies exactly one of isBest, isMedian and isWorst, and FromAnyBMW kinds satisfy none.
	 */
	boolean isBest(MetricField target)
	{
		return target == MetricField.FromBestTime || target == MetricField.FromBestDistance;
	}
	
	/**
	 * isDistanceBased and isTimeBased split the six ranked reference kinds three and three, so
	 * each of those kinds satisfies exactly one of the two.
	 */
	boolean isDistanceBased(MetricField target)
	{
		return target == MetricField.FromBestDistance || target == MetricField.FromMedianDistance || target == MetricField.FromWorstDistance;
	}
	
	boolean isMedian(MetricField target)
	{
		return target == MetricField.FromMedianTime || target == MetricField.FromMedianDistance;
	}

	boolean isTimeBased(MetricField target)
	{
		return target == MetricField.FromBestTime || target == MetricField.FromMedianTime || target == MetricField.FromWorstTime;
	}

	boolean isWorst(MetricField target)
	{
		return target == MetricField.FromWorstTime || target == MetricField.FromWorstDistance;
	}
	
	/**
	 * Called before the value part by every target-feedback entry point and before the metric
	 * items by announceWorkout. The base body adds nothing.
	 */
	void prepareTarget()
	{
		
	}
	
	/**
	 * Called after the value part or the metric items and before speak. The base body adds
	 * nothing.
	 */
	void finishAnnouncement()
	{
		
	}
	
	void announceStepCadence(MetricField stepCadenceMetric)
	{
		
	}
	
	void announceSpeed(MetricField speedMetric)
	{
		
	}
	
	void announcePace(MetricField paceMetric)
	{
		
	}
	
	void announcePower(MetricField powerMetric)
	{
		
	}
	
	void announcePowerBalance(MetricField powerBalanceMetric)
	{
		
	}
	
	void announcePowerOutput(MetricField powerOutputMetric)
	{
		
	}
	
	void announcePowerVariability(MetricField powerVariabilityMetric)
	{
		
	}
	
	void announcePowerIntensity(MetricField powerIntensityMetric)
	{
		
	}
	
	void announcePowerScore(MetricField powerScoreMetric)
	{
		
	}
	
	boolean isNeedsSpace()
	{
		return needsSpace;
	}

	void setNeedsSpace(boolean value)
	{
		needsSpace = value;
	}
	
	/**
	 * Returns false for null. Otherwise it scans the characters and stops at the first one that is
	 * not '0'. For example, "000" gives true, while "0100" gives false at its second character.
	 */
	boolean isZeroString(String text)
	{
		if (text == null)
			return false;
		
		boolean zero = true;
		
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			if (c != '0')
			{
				zero = false;
				break;
			}
		}
		
		return zero;
	}

	/**
	 * Stays null until an entry point or announceWorkout assigns a new AudioList. addPart, addText
	 * and speak all require it to be set.
	 */
	private AudioList builder = null;
	/**
	 * Read once per instance from Announcements.isShorten(). It is exposed through isValuesOnly
	 * and can be overwritten with setSpeakUnits.
	 */
	private boolean speakUnits = Announcements.isShorten();
	/**
	 * Set for a test announcement, which speaks demo values instead of the run's.
	 */
	private boolean useLapSource = false;
	
	/** Target time, used for time-based announcement templates.  When not valid, the time will update automatically. */
	private double targetTime = -1;
	/** Target distance, used for distance-based announcement templates.  When not valid, the distance will update automatically. */
	private double targetDistance = -1;
	/**
	 * Reported by isRunSplitMode and set through setEndPending.
	 */
	private boolean endPending = false;
	/**
	 * Among the entry points here, only endInterval sets this. isIntervalSplitMode reports it.
	 */
	private boolean intervalEnded = false;
	/**
	 * A one-shot request for a Space, consumed by the next addPart.
	 */
	private boolean needsSpace = false;
	/**
	 * Stays true until addPart appends a part other than Intro or Space, or addText appends
	 * non-empty text. announceMetrics reads it to decide when items need separators.
	 */
	private boolean introOnly = true;
	
	void setTargetTime(double value)
	{
		targetTime = value;
	}

	void setTargetDistance(double value)
	{
		targetDistance = value;
	}
	
	double getTargetTime()
	{
		return targetTime;
	}
	
	double getTargetDistance()
	{
		return targetDistance;
	}
	
	/**
	 * Returns the target time to use.
	 * 
	 * If the target time is not valid, returns the run model's value.
	 */
	Double getCurrentTarget()
	{
		// endInterval is the entry point here that sets targetTime. Any value AppUtils.isValidTime
		// rejects, including the initial -1 if rejected, falls through to the run model.
		if (AppUtils.isValidTime(targetTime))
			return targetTime;
		
		return RunModel.getCurrentDistance();
	}

	/**
	 * Returns the target distance to use.
	 * 
	 * If the target distance is not valid, returns the distance for the run.
	 */
	double getCurrentDistanceValue()
	{
		// endInterval supplies targetDistance. A value AppUtils.isValidDistance rejects falls
		// through to RunModel.getDistance().
		if (AppUtils.isValidDistance(targetDistance))
			return targetDistance;
		
		return RunModel.getDistance();
	}
	
	boolean isIntervalSplitMode()
	{
		return intervalEnded;
	}

	void setIntervalEnded(boolean state)
	{
		intervalEnded = state;
	}

	boolean isRunSplitMode()
	{
		return endPending;
	}

	void setEndPending(boolean state)
	{
		endPending = state;
	}

	boolean isIntroOnly()
	{
		return introOnly;
	}

	void setIntroOnly(boolean value)
	{
		introOnly = value;
	}

	boolean isValuesOnly()
	{
		// Returns the speakUnits field, so the result starts as Announcements.isShorten() unless
		// setSpeakUnits changed it.
		return speakUnits;
	}

	void setSpeakUnits(boolean value)
	{
		speakUnits = value;
	}

	void setUseLapSource(boolean state)
	{
		useLapSource = state;
	}

	boolean isDemo()
	{
		// Reads the same useLapSource flag that setUseLapSource writes. announceMetrics also uses
		// that flag to choose where the activity comes from.
		return useLapSource;
	}
	
	/**
	 * Every constant carries an explicit int code, which speak logs. The codes run from 0 to 35 in
	 * declaration order, and each code is used exactly once.
	 */
	enum AnnouncementType
	{
		None(0),
		Space(1),
		Start(2),
		Stop(3),
		Continue(4),
		Lap(5),
		Time(6),
		Distance(7),
		OnDemand(8),
		BeginSplit(9),
		EndSplit(10),
		Interval(11),
		BeginInterval(12),
		EndInterval(13),
		PassingEvent(14),
		HalfDistance(15),
		FullDistance(16),
		CycleCadenceGoFaster(17),
		CycleCadenceGoSlower(18),
		CycleCadenceOK(19),
		HeartRateGoFaster(20),
		HeartRateGoSlower(21),
		HeartRateOK(22),
		PaceGoFaster(23),
		PaceGoSlower(24),
		PaceOK(25),
		PowerGoFaster(26),
		PowerGoSlower(27),
		PowerOK(28),
		SpeedGoFaster(29),
		SpeedGoSlower(30),
		SpeedOK(31),
		StepCadenceGoFaster(32),
		StepCadenceGoSlower(33),
		StepCadenceOK(34),
		Test(35);
		
	    /**
	     * Maps each code to its constant. It is filled in the static block below, which runs after
	     * all the constants have been created.
	     */
	    private static final SparseArray byCode = new SparseArray();
		
	    static
	    {
	        for (final AnnouncementType announcement : EnumSet.allOf(AnnouncementType.class))
	        {
	            // If two constants ever shared a code, this check would keep the first one. With
	            // the current unique codes, every constant is stored.
	            if (byCode.get(announcement.getCode()) == null)
	                byCode.put(announcement.getCode(), announcement);
	        }
	    }
		
	    private final int code;
	    
	    AnnouncementType(int value)
	    {
	        code = value;
	    }
	    
	    int getCode()
	    {
	    	return code;
	    }
	}
}
