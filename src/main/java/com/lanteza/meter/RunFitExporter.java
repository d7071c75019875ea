/*
 * Writes one stored run as a FIT activity file. generate works out which sensor streams exist,
 * loads the per-second sources, the lap split mode and the activity summary, then opens a
 * FileEncoder on the output file. writeActivity then writes a file id message, then the records,
 * timer events and laps that reach lapListener through the LapSet built in generate, then session,
 * optional device info and activity messages, and closes the encoder. The listener and
 * writeActivity share the run start time, a lap message counter, and the lap and session
 * coordinates that generate resets before each write. On success the file can be gzipped; reset
 * drops per-run state and deletes the file unless keepFile is set.
 */
package com.lanteza.meter;

import com.garmin.fit.FitRuntimeException;
import com.google.android.gms.maps.model.LatLng;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapTrigger;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionTrigger;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

import java.io.File;
import java.util.Calendar;

final class RunFitExporter {

  /**
   * Lap message index: generate sets it to 0 and each lap takes the next value, while the session
   * always writes index 0.
   */
  private int messageIndex;
  /**
   * Base for every absolute timestamp; startTime.at(seconds) offsets it by seconds into the run.
   */
  private Timestamp startTime;
  private Timestamp activityEndTime;
  /**
   * Finish time shifted by the activity's time zone offset, written as the activity's local
   * timestamp.
   */
  private Timestamp localTimestamp;
  /**
   * Lap start position comes from the first valid fix after the previous lap message and the end
   * position from the latest fix. All four values are cleared after each lap message, so a lap
   * with no fix gets null positions.
   */
  private Integer lapStartLatitude;
  private Integer lapStartLongitude;
  private Integer lapEndLatitude;
  private Integer lapEndLongitude;
  /**
   * First valid fix of the whole run; set once and written as the session start position.
   */
  private Integer startLatitude;
  private Integer startLongitude;
  private boolean outputToExternal;
  private boolean manualStart;
  /**
   * When set, step counts are halved before being written as total strides.
   */
  private boolean halveTimes;
  private boolean compressOutput;
  private boolean keepFile;
  /**
   * Holds the Sport value written to laps and the session, and zoneOffset holds the SubSport, both
   * taken from ActivityMapper in generate.
   */
  private Sport timeOffset;
  private SubSport zoneOffset;

  private final int activityIndex;
  private String fileName;
  private File outputFile;
  private FileEncoder fitEncoder;
  private ActivityStore activity;
  /**
   * These flags are set in generate and control which record fields are written. hasTemperature
   * controls power and balance, hasAltitude controls temperature, hasCrankRate controls step
   * cadence, and hasIntervals only feeds hasSpeed.
   */
  private boolean hasIntervals;
  private boolean hasSpeed;
  private boolean hasHeartRate;
  private boolean hasCadence;
  private boolean hasTemperature;
  private boolean hasCrankRate;
  private boolean hasAltitude;
  /**
   * Any of these sources may be null, so each read in onRecord also checks for null.
   */
  private DistanceSeries speedSource;
  private CadenceRepo heartRateSource;
  private CompactRunData cadenceSource;
  private RunLapData powerSource;
  private AltitudeGraphBase altitudeSource;
  private LapSet lapTracker;
  private Timestamp creationTime;
  /**
   * Cached contents of the output file, filled by getFileBytes and cleared by generate and reset.
   */
  private byte[] fileBytes;

  private final LapSet.LapListener lapListener = new LapSet.LapListener() {
    @Override
    void onLapStart(LapSet source, IntervalItem interval) {
    }

    @Override
    void onSetStart(LapSet source) {
    }

    @Override
    void onLapEnd(LapSet source, IntervalItem interval) {
      LapMesg message = new LapMesg();
      // Interval times are seconds from the run start and become absolute through startTime.
      message.setTimestamp(new DateTime(startTime.at(interval.getEndTime())));
      message.setStartTime(new DateTime(startTime.at(interval.getStartTime())));
      // Elapsed time spans end minus start including pauses, while timer time comes from the
      // interval itself.
      message.setTotalElapsedTime((float)(interval.getEndTime() - interval.getStartTime()));
      message.setTotalTimerTime((float)interval.getTimerTime());
      message.setTotalDistance((float)interval.getDistance());

      // Unlike the other fields, a raw average cadence of zero is still written.
      if (interval.getAvgCadenceRaw() >= 0.0)
        message.setAvgCadence(interval.getAvgCadence());

      if (interval.getAvgSpeed() > 0.0)
        message.setAvgSpeed((float)interval.getAvgSpeed());

      if (interval.getMaxSpeed() > 0.0)
        message.setMaxSpeed((float)interval.getMaxSpeed());

      if (interval.getAvgHeartRate() > 0)
        message.setAvgHeartRate(interval.getAvgHeartRate());

      // The max cadence from getMaxCadence is nested here, so it is written only when the lap has
      // a positive max heart rate.
      if (interval.getMaxHeartRate() > 0) {
        message.setMaxHeartRate(interval.getMaxHeartRate());

        if (AppUtils.isValidInt(interval.getMaxCadence()))
          message.setMaxCadence(interval.getMaxCadence());
      }

      // Average and maximum power set here are replaced below by getAvgPowerValue and
      // getMaxPowerValue when those are positive.
      if (interval.getPowerSampleCount() > 0.0)
        message.setAvgPower(interval.getAvgPower());

      if (interval.getMaxPowerSampleCount() > 0.0)
        message.setMaxPower(interval.getMaxPower());

      if (interval.getIndex() > 0)
        message.setWktStepIndex(interval.getIndex());

      // FIT balance: bit 0x80 marks the right share, so a left share of 48 is written as 0x80 | 52.
      if (interval.getAvgPowerBalance() > 0)
        message.setLeftRightBalance((100 - interval.getAvgPowerBalance()) | 0x80);

      if (interval.getMaxCadenceValue() > 0)
        message.setMaxCadence(interval.getMaxCadenceValue());

      if (interval.getAvgPowerValue() > 0)
        message.setAvgPower(interval.getAvgPowerValue());

      if (interval.getMaxPowerValue() > 0)
        message.setMaxPower(interval.getMaxPowerValue());

      // Step cadence is written as strides per minute and replaces the cycling cadence set above.
      // Example: 301 gives Math.round(150.5) = 151.
      if (interval.getAvgStepCadence() > 0)
        message.setAvgCadence((short)Math.round(interval.getAvgStepCadence() / 2.0));

      if (interval.getMaxStepCadence() > 0)
        message.setMaxCadence((short)Math.round(interval.getMaxStepCadence() / 2.0));

      // With halveTimes, 1001 steps give Math.round(500.5) = 501 strides; otherwise 1001 is
      // written as is.
      if (interval.getSteps() > 0) {
        int duration = interval.getSteps();
        message.setTotalStrides(halveTimes ? Math.round(duration / 2.0) : (long)duration);
      }

      // Every lap is written with the same trigger and as a LAP STOP event.
      message.setLapTrigger(LapTrigger.SESSION_END);
      message.setEvent(Event.LAP);
      message.setEventType(EventType.STOP);
      // Post-increment, so the first lap gets index 0.
      message.setMessageIndex(messageIndex++);
      message.setStartPositionLat(lapStartLatitude);
      message.setStartPositionLong(lapStartLongitude);
      message.setEndPositionLat(lapEndLatitude);
      message.setEndPositionLong(lapEndLongitude);
      message.setSport(timeOffset);
      message.setSubSport(zoneOffset);

      fitEncoder.write(message);

      // Cleared so the next lap takes its start from its own first fix.
      lapStartLatitude = null;
      lapStartLongitude = null;
      lapEndLatitude = null;
      lapEndLongitude = null;
    }

    @Override
    void onSetEnd(LapSet source) {
    }

    @Override
    void onRecord(LapSet source, double seconds, double latitude, double longitude, double altitude, boolean isSplit) {
      RecordMesg message = new RecordMesg();
      message.setTimestamp(new DateTime(startTime.at(seconds)));

      // Position and altitude are written only for non-split records with a valid fix, so a record
      // without a fix carries no altitude.
      if (!isSplit && AppUtils.isValidLatLng(latitude, longitude)) {
        // When the chinaGPSOffset flag is set and CoordinateConverter reports that the point needs
        // it, the converted coordinates are used for the record, lap and session positions.
        boolean reversed = AppUtils.chinaGPSOffset;

        if (reversed && CoordinateConverter.needsConversion(latitude, longitude)) {
          LatLng pos = CoordinateConverter.convert(latitude, longitude);
          latitude = pos.latitude;
          longitude = pos.longitude;
        }

        // degrees to semicircles
        int coordinateY = (int)((latitude / 180.0) * Integer.MAX_VALUE);
        // Example: latitude 90 gives 0.5 × 2147483647 = 1073741823.5, which the int cast truncates
        // to 1073741823.
        int coordinateX = (int)((longitude / 180.0) * Integer.MAX_VALUE);

        message.setPositionLat(coordinateY);
        message.setPositionLong(coordinateX);

        // Only the first valid fix of the run sets the session start.
        if (startLatitude == null) {
          startLatitude = coordinateY;
          startLongitude = coordinateX;
        }

        if (lapStartLatitude == null) {
          lapStartLatitude = coordinateY;
          lapStartLongitude = coordinateX;
        }

        lapEndLatitude = coordinateY;
        lapEndLongitude = coordinateX;

        if (AppUtils.isValidAltitude(altitude))
          message.setAltitude((float)altitude);
      }

      // Cumulative distance is written only when hasSpeed is set, the same flag that controls
      // speed below.
      if (hasSpeed && speedSource != null)
        message.setDistance((float)speedSource.distanceAt(seconds));

      if (hasHeartRate && heartRateSource != null) {
        Integer value = heartRateSource.heartRateAt(seconds);

        if (value != null && AppUtils.isValidHeartRate(value))
          message.setHeartRate((short)value.intValue());
      }

      if (hasCadence && cadenceSource != null) {
        Integer value = cadenceSource.cycleCadenceAt(seconds);

        if (value != null && AppUtils.isValidCadence(value))
          message.setCadence((short)value.intValue());
      }

      if (hasSpeed && speedSource != null) {
        Double value = speedSource.speedAt(seconds);

        if (value != null && AppUtils.isValidSpeed(value))
          message.setSpeed((float)value.doubleValue());
      }

      // Power and balance are written only when hasTemperature is set; a balance of 48 becomes
      // (100 − 48) | 0x80 = 180.
      if (hasTemperature && cadenceSource != null) {
        Integer value = cadenceSource.powerAt(seconds);

        if (value != null && AppUtils.isValidPower(value)) {
          message.setPower(value);
          Integer balance = cadenceSource.powerBalanceAt(seconds);

          if (balance != null && balance >= 0)
            message.setLeftRightBalance((short)((100 - balance) | 0x80));
        }
      }

      // Records with no step cadence, or zero, keep any crank cadence set above.
      if (hasCrankRate && powerSource != null) {
        Integer value = powerSource.stepCadenceAt(seconds);

        // Step cadence is halved and written as cadence, so it replaces any cadence set above.
        // Example: 181 gives Math.round(90.5) = 91.
        if (value != null && value > 0)
          message.setCadence((short)Math.round(value.intValue() / 2.0));
      }

      if (hasAltitude && altitudeSource != null) {
        Double value = altitudeSource.temperatureAt(seconds);

        // The double is truncated toward zero before the byte cast, so 21.7 becomes 21.
        if (value != null && AppUtils.isValidAltitudeSample(value))
          message.setTemperature((byte)(int)value.doubleValue());
      }

      fitEncoder.write(message);
    }

    @Override
    void onAutoEvent(LapSet source, AutoEvent event, double seconds) {
      EventMesg message = new EventMesg();
      message.setTimestamp(new DateTime(startTime.at(seconds)));
      message.setEvent(Event.TIMER);
      // Start and AutoStart map to a timer START; every other event maps to STOP.
      message.setEventType(event == AutoEvent.Start || event == AutoEvent.AutoStart ? EventType.START : EventType.STOP);
      fitEncoder.write(message);
    }
  };

  RunFitExporter(int index) {
    activityIndex = index;
  }

  /**
   * Writes every message after the file id in a fixed order and returns true only when the encoder
   * closes without error. The MeterApplication calls bracket the whole write.
   */
  private boolean writeActivity() {
    boolean success = false;
    MeterApplication.beforeStartup();

    FileIdMesg identity = new FileIdMesg();
    identity.setTimeCreated(new DateTime(creationTime));
    identity.setManufacturer(255);
    identity.setType(com.garmin.fit.File.ACTIVITY);
    fitEncoder.write(identity);

    // With a LapSet, reset is called on it, and records, events and laps come only through
    // lapListener's callbacks. Without one, only the run's first interval is written, as a single
    // lap with no records.
    if (lapTracker != null) {
      lapTracker.reset();
    } else {
      IntervalList source = IntervalList.forRun(activityIndex);

      if (source != null) {
        IntervalItem interval = source.getFirst();

        if (interval != null) {
          lapListener.onLapStart(lapTracker, interval);
          lapListener.onLapEnd(lapTracker, interval);
        }
      }
    }

    SessionMesg session = new SessionMesg();
    session.setTimestamp(new DateTime(activityEndTime));
    session.setStartTime(new DateTime(startTime));
    // Elapsed time is timer plus pause seconds, matching activityEndTime.
    session.setTotalElapsedTime((float)(activity.getTimerSeconds() + activity.getPauseSeconds()));
    session.setTotalTimerTime((float)activity.getTimerSeconds());
    session.setTotalDistance((float)activity.getDistance());

    if (activity.getCalories() > 0.0)
      session.setTotalCalories((int)activity.getCalories());

    if (activity.getAvgAltitude() > 0.0)
      session.setAvgAltitude((float)activity.getAvgAltitude());

    if (activity.getMaxAltitude() > 0.0)
      session.setMaxAltitude((float)activity.getMaxAltitude());

    if (activity.getAvgHeartRate() > 0)
      session.setAvgHeartRate((short)activity.getAvgHeartRate());

    // As in the lap message, getMaxCadence is written only when a positive max heart rate exists.
    if (activity.getMaxHeartRate() > 0) {
      session.setMaxHeartRate((short)activity.getMaxHeartRate());

      if (AppUtils.isValidInt(activity.getMaxCadence())) {
        session.setMaxCadence(activity.getMaxCadence());
      }
    }

    if (activity.getAvgPower() > 0.0)
      session.setAvgPower(activity.getAvgPower());

    if (activity.getMaxPower() > 0.0)
      session.setMaxPower(activity.getMaxPower());

    if (activity.getAvgCadence() > 0)
      session.setAvgCadence(activity.getAvgCadence());

    if (activity.getTotalAscent() > 0)
      session.setTotalAscent((int)Math.round(activity.getTotalAscent()));

    if (activity.getTotalDescent() > 0.0)
      session.setTotalDescent((int)Math.round(activity.getTotalDescent()));

    if (activity.getAvgPowerBalance() > 0)
      session.setLeftRightBalance((100 - activity.getAvgPowerBalance()) | 0x80);

    if (activity.getMaxCadenceValue() > 0)
      session.setMaxCadence((short)activity.getMaxCadenceValue());

    if (activity.getAvgPowerValue() > 0)
      session.setAvgPower(activity.getAvgPowerValue());

    if (activity.getMaxPowerValue() > 0)
      session.setMaxPower(activity.getMaxPowerValue());

    // Average cadence as strides per minute replaces getAvgCadence; for example, 6000 steps over
    // 1800 timer seconds give 6000 × 30 / 1800 = 100.
    if (activity.getStepCount() > 0 && activity.getTimerSeconds() > 0)
      session.setAvgCadence((short)Math.round(activity.getStepCount() * 30.0 / activity.getTimerSeconds()));

    // Halved step cadence replaces any max cadence set above; 181 gives Math.round(90.5) = 91.
    if (activity.getMaxStepCadence() > 0)
      session.setMaxCadence((short)Math.round(activity.getMaxStepCadence() / 2.0));

    if (activity.getStepCount() > 0)
      session.setTotalStrides(halveTimes ? Math.round(activity.getStepCount() / 2.0) : (long)activity.getStepCount());

    session.setSport(timeOffset);
    session.setSubSport(zoneOffset);
    session.setTrigger(SessionTrigger.ACTIVITY_END);
    session.setEvent(Event.LAP);
    session.setEventType(EventType.STOP);
    // The session always declares one lap, whatever number of lap messages was written.
    session.setNumLaps(1);
    session.setFirstLapIndex(32768);
    session.setStartPositionLat(startLatitude);
    session.setStartPositionLong(startLongitude);
    session.setMessageIndex(0);
    fitEncoder.write(session);

    if (activity.hasDeviceInfo()) {
      DeviceInfoMesg device = new DeviceInfoMesg();
      // Device type depends on manualStart: 32 when it is set, 1 otherwise.
      device.setDeviceType((short)(manualStart ? 32 : 1));
      device.setProduct(1567);
      fitEncoder.write(device);
    }

    ActivityMesg activityInfo = new ActivityMesg();
    activityInfo.setTimestamp(new DateTime(activityEndTime));
    activityInfo.setTotalTimerTime((float)activity.getTimerSeconds());
    activityInfo.setLocalTimestamp(new DateTime(localTimestamp).getTimestamp());
    activityInfo.setNumSessions(1);
    activityInfo.setType(Activity.MANUAL);
    activityInfo.setEvent(Event.ACTIVITY);
    activityInfo.setEventType(EventType.STOP);
    fitEncoder.write(activityInfo);

    // If closing fails, the partial file is deleted and the encoder dropped, so false is returned.
    // afterStartup still runs on that path.
    try {
      fitEncoder.close();
      success = true;
    } catch (FitRuntimeException e) {
      ApplicationLog.logFormatted("RunFIT generateFile", "exception, %s", e.toString());
      deleteOutputFile();
      fitEncoder = null;
    }

    MeterApplication.afterStartup();
    return success;
  }

  /**
   * Nulling outputFile lets generate and reset treat the file as gone.
   */
  private void deleteOutputFile() {
    if (outputFile != null) {
      outputFile.delete();
      outputFile = null;
    }
  }

  /**
   * Reads the file only once per generate and returns the cached bytes after that.
   */
  byte[] getFileBytes() {
    if (fileBytes != null)
      return fileBytes;

    fileBytes = AppUtils.readFileBytes(outputFile.getAbsolutePath());
    return fileBytes;
  }

  boolean generate() {
    boolean success = false;
    double startTimestamp = AppUtils.nowSeconds();
    final boolean hasDistance = ActivityStore.hasDistance(activityIndex);
    hasIntervals = RunSensorData.hasAveragePowerData(activityIndex);
    final boolean hasStepDistance = RunStepData.hasStepDistance(activityIndex);
    hasHeartRate = RunHeartRateData.checkHeartRateData(activityIndex);
    hasCadence = RunSensorData.hasCrankRpmData(activityIndex);
    hasTemperature = RunSensorData.hasPowerData(activityIndex);
    // Speed and distance are written unless the run has stored distance and neither power averages
    // nor step distance; with only stored distance, hasSpeed is false.
    hasSpeed = !hasDistance || hasIntervals || hasStepDistance;
    hasCrankRate = RunStepData.hasStepData(activityIndex);
    hasAltitude = TemperatureData.hasTemperatureData(activityIndex);
    speedSource = ActivityStore.loadDistanceSeries(activityIndex);
    heartRateSource = CadenceRepo.forRunOrNull(activityIndex);
    cadenceSource = CompactRunData.create(activityIndex);
    powerSource = RunLapData.forRunOrNull(activityIndex);
    altitudeSource = AltitudeGraphBase.forRun(activityIndex);

    IntervalList splits;

    // Lap source by mode: IntervalsOrRun uses SilentTrack, IntervalsOrSplits uses intervals and
    // falls back to splits when there are none, SplitsOnly uses splits, and any other mode passes
    // null.
    if (AppUtils.tcxLaps == RunMode.IntervalsOrRun) {
      splits = SilentTrack.create(activityIndex);
    } else if (AppUtils.tcxLaps == RunMode.IntervalsOrSplits) {
      splits = IntervalList.forRun(activityIndex);

      if (splits.size() == 0)
        splits = IntervalList.splitsForRun(activityIndex);
    } else if (AppUtils.tcxLaps == RunMode.SplitsOnly) {
      splits = IntervalList.splitsForRun(activityIndex);
    } else {
      splits = null;
    }

    // The LapSet gets lapListener here, and that listener writes to fitEncoder, so the encoder
    // opened below must exist before writeActivity runs.
    lapTracker = LapSet.create(activityIndex, splits, lapListener);
    fileBytes = null;
    fileName = ActivityStore.buildFileName(activityIndex, getFileExtension(), ActivityTab.Run);
    outputFile = new File(AppUtils.directoryFor(outputToExternal), fileName);

    // If the encoder cannot be created, the file reference is dropped, the writing block below is
    // skipped and false is returned.
    try {
      fitEncoder = new FileEncoder(outputFile, Fit.ProtocolVersion.V1_0);
    } catch (FitRuntimeException e) {
      ApplicationLog.logFormatted("RunFIT generate", "exception, %s", e.toString());
      deleteOutputFile();
      fitEncoder = null;
    }

    if (outputFile != null) {
      // The keys listed select which summary fields ActivityStore.load fills for the session and
      // activity messages.
      ItemSet flags = ItemSet.ofAll(FieldKey.RouteID, FieldKey.ActivityID, FieldKey.StartTime, FieldKey.StartTimeZone,
                                    FieldKey.RunTime, FieldKey.StoppedTime, FieldKey.Distance, FieldKey.Ascent, FieldKey.Descent,
                                    FieldKey.Calories, FieldKey.AverageSpeed, FieldKey.MaxSpeed, FieldKey.AvgPower, FieldKey.MaxPower,
                                    FieldKey.AdjustedPower, FieldKey.PowerIntensity, FieldKey.PowerScore,
                                    FieldKey.AvgHeartRate, FieldKey.MaxHeartRate, FieldKey.AvgCrankRPM, FieldKey.MaxCrankRPM,
                                    FieldKey.AvgStepsPM, FieldKey.MaxStepsPM, FieldKey.Steps, FieldKey.AltitudeFromAltimeter, FieldKey.UseIndoors,
                                    FieldKey.BitsEnd);

      activity = ActivityStore.load(activityIndex, flags);

      creationTime = Timestamp.now();
      startTime = activity.getStartTimestamp();
      // End time is start plus timer plus pause seconds; for example, 3000 s of timer and 600 s of
      // pause give 3600 s after the start.
      activityEndTime = startTime.at(activity.getTimerSeconds() + activity.getPauseSeconds());
      Timestamp finishTime = activity.getStartTimestamp().at(activity.getTimerSeconds() + activity.getPauseSeconds());
      Calendar calendar = AppUtils.createCalendar();
      calendar.setTime(finishTime);
      calendar.setTimeZone(activity.getTimeZone());
      // The zone offset at the finish, in milliseconds, becomes seconds; at UTC+2, 7200000 ms
      // gives a local timestamp 7200 s after the finish.
      localTimestamp = finishTime.at(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / 1000.0);
      // Coordinate state and the lap counter are reset here so a second generate on the same
      // instance starts clean.
      lapStartLatitude = null;
      lapStartLongitude = null;
      lapEndLatitude = null;
      lapEndLongitude = null;
      startLatitude = null;
      startLongitude = null;
      messageIndex = 0;
      ActivityMapper.SportSubtype offsetInfo = ActivityMapper.toSportSubtype(activity.getSportInfo().getSportType(), activity.getSubSportType());
      timeOffset = offsetInfo.getActivityType();
      zoneOffset = offsetInfo.getSubType();
      success = writeActivity();

      if (success) {
        // After a successful compression the .gz file and name replace the originals. After a
        // failed one, any partial .gz is deleted and the uncompressed file is kept.
        if (compressOutput) {
          String sourcePath = outputFile.getAbsolutePath();
          String destinationPath = sourcePath.concat(".gz");

          if (AppUtils.compressFile(sourcePath, destinationPath)) {
            outputFile.delete();
            outputFile = new File(destinationPath);
            fileName = fileName.concat(".gz");
          } else {
            new File(destinationPath).delete();
          }
        }

        double endTimestamp = AppUtils.nowSeconds();
        double duration = endTimestamp - startTimestamp;
        double fileSize = outputFile != null ? outputFile.length() : 0;
        ApplicationLog.logFormatted("RunFIT generate", "%s, %.3f secs, %.1f KB", fileName, duration, fileSize / 1024.0);
      }
    }

    return success;
  }

  File getOutputFile() {
    return outputFile;
  }

  String getFileExtension() {
    return "fit";
  }

  String getFileName() {
    return fileName;
  }

  /**
   * Clears all per-run state but keeps the option flags set through the setters. With keepFile
   * set, only the reference is dropped and the file stays on disk.
   */
  void reset() {
    speedSource = null;
    heartRateSource = null;
    cadenceSource = null;
    powerSource = null;
    altitudeSource = null;
    lapTracker = null;
    fileBytes = null;

    if (outputFile != null) {
      if (keepFile)
        outputFile = null;
      else
        deleteOutputFile();
    }

    fitEncoder = null;
    fileName = null;
    activity = null;
    creationTime = null;
    startTime = null;
    activityEndTime = null;
    localTimestamp = null;
    lapStartLatitude = null;
    lapStartLongitude = null;
    lapEndLatitude = null;
    lapEndLongitude = null;
    startLatitude = null;
    startLongitude = null;
    timeOffset = null;
    zoneOffset = null;
  }

  void setHalveTimes(boolean value) {
    halveTimes = value;
  }

  void setOutputToExternal(boolean enabled) {
    outputToExternal = enabled;
  }

  void setCompressOutput(boolean enabled) {
    compressOutput = enabled;
  }

  void setKeepFile(boolean enabled) {
    keepFile = enabled;
  }

  void setManualStart(boolean enabled) {
    manualStart = enabled;
  }
}
