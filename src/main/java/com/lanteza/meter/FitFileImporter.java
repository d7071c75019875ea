/*
 * Imports a FIT activity file: a pre-parse supplies the file time, sport and first and last times,
 * then the SDK decoder streams messages into the onMesg handlers. Records are held in
 * pendingRecord and merged while their timestamps match; every other message first commits that
 * record, so its samples land before the lap, event or session that follows. Samples are timed in
 * seconds from startTime. The session summary is kept during decoding and applied after the stream
 * ends, followed by synthetic timer events if the file had none, all inside one database
 * transaction.
 */
package com.lanteza.meter;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventMesgListener;
import com.garmin.fit.EventType;
import com.garmin.fit.Fit;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.Sport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/// Import activity data from a FIT file.
final class FitFileImporter
  extends FileImporter
  implements ActivityMesgListener, SessionMesgListener, LapMesgListener, RecordMesgListener, EventMesgListener
{
  /**
   * Origin for every elapsed offset; importFile sets it before decoding starts, so the handlers
   * can subtract from it.
   */
  private DateTime     startTime           = null;
  /**
   * Set for cycling sports; only then is cadence read as cycling cadence for records, laps and the
   * session.
   */
  private boolean      hasPowerSensor;
  /**
   * Set for foot sports; the reported cadence is then doubled and stored as running cadence.
   */
  private boolean      hasCadenceSensor;
  private boolean      hasSessionData;
  private SessionMesg  sessionSummary;
  /**
   * Last cumulative distance from a record, used to turn the running total into per-record deltas.
   */
  private double       previousCumulative;
  private double       previousTime;
  /**
   * Previous position; 0 means none yet, which disables the great-circle fallback for the first
   * fix.
   */
  private double       previousLatitude;
  private double       previousLongitude;
  /**
   * Record awaiting commit; only meaningful while hasPendingRecord is true.
   */
  private RecordMesg   pendingRecord;
  private boolean      hasPendingRecord;
  /**
   * Set once a timer event is seen; suppresses the synthetic start and stop events added after
   * decoding.
   */
  private boolean      hasTimerEvents;

  FitFileImporter()
  {
    setSupportsRecords(true);
  }

  private double distanceBetween(double fromLat, double fromLng, double toLat, double toLng)
  {
    CoordinateConverter first = new CoordinateConverter(fromLat, fromLng);
    CoordinateConverter second = new CoordinateConverter(toLat, toLng);
    return AppUtils.distanceMeters(first, second);
  }

  /**
   * Turns the merged pending record into samples and clears the pending flag; a no-op when nothing
   * is pending, so every handler can call it unconditionally.
   */
  private void flushPendingRecord()
  {
    if (!hasPendingRecord)
    {
      return;
    }
    double lat, lng;
    double elapsed, dist, startAlt, lastAlt, speed, maxSpeed;
    Float floatValue;
    Short shortValue;
    Integer intValue;
    DateTime timestamp = pendingRecord.getTimestamp();
    // A record without a timestamp cannot be placed in time, so it only sets the activity position
    // and altitude and adds no samples.
    if (timestamp == null)
    {
      Integer latitude = pendingRecord.getPositionLat();
      Integer longitude = pendingRecord.getPositionLong();
      if ((latitude != null) && (longitude != null))
      {
        lat = ActivityMapper.semicirclesToDegrees(latitude);
        lng = ActivityMapper.semicirclesToDegrees(longitude);
        setPosition(lat, lng);
      }

      floatValue = pendingRecord.getAltitude();
      if (floatValue != null)
      {
        startAlt = floatValue;
        // Zero altitude is dropped unless keepZero allows it, and values at or below -9999 are
        // dropped as invalid.
        if (((startAlt != 0) || keepZero()) && (startAlt > -9999))
        {
          setAltitude(startAlt);
        }
      }
    }
    else
    {
      // Seconds since startTime, e.g. a record 95 seconds after the start gives elapsed 95.
      elapsed = timestamp.getTimestamp() - startTime.getTimestamp();
      Integer latitude = pendingRecord.getPositionLat();
      Integer longitude = pendingRecord.getPositionLong();
      if (latitude != null && longitude != null)
      {
        lat = ActivityMapper.semicirclesToDegrees(latitude);
        lng = ActivityMapper.semicirclesToDegrees(longitude);
        boolean estimateDistance = true;
        floatValue = pendingRecord.getDistance();
        if (floatValue == null)
        {
          // Without a distance value the position is used instead.
          dist = 0;
        }
        else
        {
          double cumulative = floatValue.floatValue();
          // Example: cumulative 1500 after 1200 gives a 300 metre delta.
          dist = cumulative - previousCumulative;
          if (dist < 0 || dist > 10000000)
          {
            // Some devices produce invalid distance values.
            // Deltas above 10,000 kilometers are discarded.
            dist = 0;
          }
          else
          {
            estimateDistance = false;
          }

          // Updated even when the delta was rejected, so the next delta is measured from this
          // value.
          previousCumulative = cumulative;
        }

        // The first fix has no previous position, so it keeps dist 0.
        if (estimateDistance && previousLatitude != 0 && previousLongitude != 0)
        {
          // Use the great-circle distance from the previous position.
          dist = distanceBetween(previousLatitude, previousLongitude, lat, lng);
        }

        // -1 marks a missing speed.
        speed = -1;
        Float feedback = pendingRecord.getSpeed();
        if (feedback != null)
        {
          speed = feedback.floatValue();
        }

        addRecord(lat, lng, elapsed, dist, speed);
        // Only the gap since the previous positioned record is added, e.g. elapsed 95 after 90
        // adds 5 seconds.
        addElapsedTime(elapsed - previousTime);
        previousTime = elapsed;
        previousLatitude = lat;
        previousLongitude = lng;
      }

      floatValue = pendingRecord.getAltitude();
      if (floatValue != null)
      {
        lastAlt = floatValue;
        if (((lastAlt != 0) || keepZero()) && (lastAlt > -9999))
        {
          addAltitudeSample(lastAlt, elapsed);
        }
      }

      floatValue = pendingRecord.getSpeed();
      if (floatValue != null)
      {
        maxSpeed = floatValue;
        // Max speed is replaced when nothing valid is stored yet or the new speed is higher.
        double prevMaxSpeed = getMaxSpeed();
        if (AppUtils.isValid(prevMaxSpeed))
        {
          if (maxSpeed > prevMaxSpeed)
          {
            setMaxSpeed(maxSpeed);
          }
        }
        else
        {
          setMaxSpeed(maxSpeed);
        }
      }

      short heartRate = 0;
      shortValue = pendingRecord.getHeartRate();
      if (shortValue != null)
      {
        heartRate = shortValue;
      }

      // -1 marks missing cadence; it is read here only for cycling sports.
      short cadence = -1;
      if (hasPowerSensor)
      {
        shortValue = pendingRecord.getCadence();
        if (shortValue != null)
        {
          cadence = shortValue;
        }
      }

      int power = -1;
      int leftRight = -1;
      intValue = pendingRecord.getPower();
      if (intValue != null)
      {
        power = intValue;
        shortValue = pendingRecord.getLeftRightBalance();
        if (shortValue != null && !shortValue.equals(Fit.UINT8_INVALID))
        {
          // When bit 0x80 is set the low seven bits are taken as the other side's share, so 0xB4
          // (flag plus 52) gives 100 - 52 = 48; otherwise the raw value is used.
          if ((shortValue & 0x80) != 0)
          {
            leftRight = 100 - (shortValue & 0x7F);
          }
          else
          {
            leftRight = shortValue;
          }
        }
      }

      if (AppUtils.isValidHeartRate(heartRate))
      {
        addHeartRate(heartRate, elapsed);
      }

      // A cycling sample is written if either cadence or power is valid, so one of them may still
      // be -1.
      if (AppUtils.isValidCadence(cadence) || AppUtils.isValidPower(power))
      {
        addCyclingSample(cadence, power, leftRight, elapsed);
      }

      if (hasCadenceSensor)
      {
        shortValue = pendingRecord.getCadence();
        if (shortValue != null)
        {
          // Doubled cadence, e.g. 85 becomes 170; the first argument is passed as -1.
          addRunningSample(-1, shortValue * 2, elapsed);
        }
      }

      Short quality = pendingRecord.getGpsAccuracy();
      if (quality != null)
      {
        addQualitySample(quality, elapsed);
      }
    }

    // Cleared last, after every field of the pending record has been read.
    hasPendingRecord = false;
  }

  /**
   * Merges records that share a timestamp into pendingRecord, with non-null fields from the newer
   * record overwriting; a record with a new timestamp commits the pending one and takes its place.
   */
  private void queueRecord(RecordMesg record)
  {
    if (hasPendingRecord)
    {
      if (record.getTimestamp().equals(pendingRecord.getTimestamp()))
      {
        // Combine any sensor data in one place
        Float floatValue;
        Integer intValue;
        Short shortValue;
        Byte byteValue;
        Integer latitude = record.getPositionLat();
        if (latitude != null) pendingRecord.setPositionLat(latitude);
        Integer longitude = record.getPositionLong();
        if (longitude != null) pendingRecord.setPositionLong(longitude);
        Float distance = record.getDistance();
        if (distance != null) pendingRecord.setDistance(distance);
        Float time = record.getTime128();
        if (time != null) pendingRecord.setTime128(time);
        floatValue = record.getAltitude();
        if (floatValue != null) pendingRecord.setAltitude(floatValue);
        floatValue = record.getSpeed();
        if (floatValue != null) pendingRecord.setSpeed(floatValue);
        intValue = record.getPower();
        if (intValue != null) pendingRecord.setPower(intValue);
        shortValue = record.getLeftRightBalance();
        if (shortValue != null) pendingRecord.setLeftRightBalance(shortValue);
        shortValue = record.getHeartRate();
        if (shortValue != null) pendingRecord.setHeartRate(shortValue);
        shortValue = record.getCadence();
        if (shortValue != null) pendingRecord.setCadence(shortValue);
        shortValue = record.getGpsAccuracy();
        if (shortValue != null) pendingRecord.setGpsAccuracy(shortValue);
        byteValue = record.getTemperature();
        if (byteValue != null) pendingRecord.setTemperature(byteValue);
      }
      else
      {
        // Commit before replacing, otherwise the earlier record's data would be lost.
        flushPendingRecord();
        pendingRecord = new RecordMesg(record);
        hasPendingRecord = true;
      }
    }
    else
    {
      pendingRecord = new RecordMesg(record);
      hasPendingRecord = true;
    }
  }

  /**
   * Delegates the format check to FitFileDetector.
   */
  boolean isImportable(ImportItem item)
  {
    FitFileDetector detector = new FitFileDetector();
    return detector.isFitFile(item);
  }

  @Override
  public void onMesg(ActivityMesg block)
  {
    /// Commit the pending record.
    flushPendingRecord();
  }

  @Override
  public void onMesg(EventMesg event)
  {
    /// Commit the pending record and add timer start and stop events.
    flushPendingRecord();

    Event eventType = event.getEvent();
    EventType action = event.getEventType();
    DateTime time = event.getTimestamp();
    // Only timer events with both a type and a timestamp are recorded; other events still flushed
    // the pending record above.
    if (eventType != Event.TIMER || action == null || time == null)
    {
      return;
    }

    double delta = time.getTimestamp() - startTime.getTimestamp();
    // Any timer type other than START is recorded as stopped.
    if (action == EventType.START)
    {
      addStateChange(RecordingState.Running, delta);
      addEvent(AutoEvent.Start, delta);
    }
    else
    {
      addStateChange(RecordingState.Stopped, delta);
      addEvent(AutoEvent.Stop, delta);
    }

    hasTimerEvents = true;
  }

  @Override
  public void onMesg(SessionMesg session)
  {
    // Process the session summary for the file.
    flushPendingRecord();
    // The summary is applied only after decoding completes, in importFile.
    hasSessionData = true;
    sessionSummary = new SessionMesg(session);
  }

  @Override
  public void onMesg(LapMesg lap)
  {
    // Process the lap summary for the file.
    flushPendingRecord();
    MeasureKind kind;
    Float floatValue;
    Integer intValue;
    Short shortValue;
    // Laps whose trigger maps to None are stored as plain laps.
    kind = ActivityMapper.toAutoLapMode(lap.getLapTrigger());
    if (kind == MeasureKind.None)
    {
      kind = MeasureKind.Lap;
    }

    // -1 marks missing lap values, except ascent and descent, which use -11000, and heart rates,
    // which use 0.
    double elapsed = -1;
    DateTime stampTime = lap.getTimestamp();
    if (stampTime != null)
    {
      elapsed = stampTime.getTimestamp() - startTime.getTimestamp();
    }

    double duration = -1;
    floatValue = lap.getTotalElapsedTime();
    if (floatValue != null) { duration = floatValue; }
    double timerTime = -1;
    floatValue = lap.getTotalTimerTime();
    if (floatValue != null) { timerTime = floatValue; }
    double pausedTime = -1;
    // Paused time is derived only when both totals exist, e.g. 3600 elapsed and 3400 timer give
    // 200.
    if ((duration >= 0) && (timerTime >= 0))
    {
      pausedTime = duration - timerTime;
    }

    double distance = -1;
    floatValue = lap.getTotalDistance();
    if (floatValue != null) { distance = floatValue; }
    double ascent = -11000;
    intValue = lap.getTotalAscent();
    if (intValue != null) { ascent = intValue; }
    double descent = -11000;
    intValue = lap.getTotalDescent();
    if (intValue != null) { descent = intValue; }
    double calories = -1;
    intValue = lap.getTotalCalories();
    if (intValue != null) { calories = intValue; }
    double averageSpeed = -1;
    floatValue = lap.getAvgSpeed();
    if (floatValue != null) { averageSpeed = floatValue; }
    double maxSpeed = -1;
    floatValue = lap.getMaxSpeed();
    if (floatValue != null) { maxSpeed = floatValue; }
    short avgHeartRate = 0;
    shortValue = lap.getAvgHeartRate();
    if (shortValue != null) { avgHeartRate = shortValue; }
    short maxHeartRate = 0;
    shortValue = lap.getMaxHeartRate();
    if (shortValue != null) { maxHeartRate = shortValue; }
    short avgCadence = -1;
    short maxCadence = -1;
    int avgStepCadence = -1;
    int maxStepCadence = -1;
    int strideCount = -1;
    // Cycling reads cadence as is, foot sports use the doubled branch, and other sports keep -1
    // for all cadence and stride values.
    if (hasPowerSensor)
    {
      shortValue = lap.getAvgCadence();
      if (shortValue != null) { avgCadence = shortValue; }
      shortValue = lap.getMaxCadence();
      if (shortValue != null) { maxCadence = shortValue; }
    }
    else if (hasCadenceSensor)
    {
      // The reported cadence is doubled here.
      int estimatedStrides = -1;
      shortValue = lap.getAvgCadence();
      if (shortValue != null)
      {
        avgStepCadence = shortValue * 2;
        // Example: average 85 doubles to 170, and with 600 seconds of timer time the estimate is
        // 170 * 600 / 60 = 1700.
        if ((lap.getTotalStrides() == null) && (timerTime > 0))
        {
          // Estimate the strides from the cadence and the timer time.
          estimatedStrides = (int)(avgStepCadence * timerTime / 60);
        }
      }

      shortValue = lap.getMaxCadence();
      if (shortValue != null) { maxStepCadence = shortValue * 2; }
      Long totalStrides = lap.getTotalStrides();
      // A reported stride total is doubled and takes precedence over the estimate.
      strideCount = (totalStrides != null) ? (int)(totalStrides * 2) : estimatedStrides;
    }

    int avgPower = -1;
    int leftRight = -1;
    intValue = lap.getAvgPower();
    if (intValue != null)
    {
      avgPower = intValue;
      Integer balance = lap.getLeftRightBalance();
      // Same flag decoding as for records, but the invalid marker checked is the 16-bit one.
      if (balance != null && !balance.equals(Fit.UINT16_INVALID))
      {
        if ((balance & 0x80) != 0)
        {
          leftRight = 100 - (balance & 0x7F);
        }
        else
        {
          leftRight = balance;
        }
      }
    }

    int maxPower = -1;
    intValue = lap.getMaxPower();
    if (intValue != null) { maxPower = intValue; }

    // Missing values reach addLap as the markers set above.
    addLap(kind, elapsed, timerTime, distance, timerTime,
        pausedTime, distance, ascent, descent, calories,
        averageSpeed, maxSpeed, avgHeartRate, maxHeartRate,
        avgCadence, maxCadence, avgPower, leftRight, maxPower,
           avgStepCadence, maxStepCadence, strideCount);
  }

  /**
   * Records are not committed here; a later record with a different timestamp or any other message
   * commits them.
   */
  @Override
  public void onMesg(RecordMesg record)
  {
    /// Records with the same timestamp are merged before they are committed.
    queueRecord(record);
  }

  /**
   * Runs the whole import: pre-parse, decode, apply the summary, then hand off to the base class.
   * A pre-parse failure returns before the transaction begins; an open or decode error ends the
   * transaction and skips the base import.
   */
  @Override
  void importFile(File file)
  {
    Float floatValue;
    Integer intValue;
    Short shortValue;
    FileParseResult parseResult = new FileParseResult(getContext());
    if (!parseResult.parseFile(file))
    {
      setErrorMessage(parseResult.getErrorMessage());
      return;
    }

    FileInputStream stream = null;
    setErrorMessage(null);
    Timestamp stopWatch = Timestamp.now();
    SQLStatement.beginTransaction();
    // Clears importer state before the new file's values are set.
    reset();
    setSourceFile(file);

    // The start time defaults to the file time or now.
    startTime = parseResult.getFileTime();
    Timestamp openTime = null;
    // startTime must be non-null before decoding, since every handler subtracts it.
    if (startTime != null)
    {
      openTime = new Timestamp(startTime.getDate());
    }

    if (openTime == null)
    {
      openTime = Timestamp.now();
      startTime = new DateTime(openTime);
    }

    DateTime firstTime = parseResult.getFirstTime();
    Long lastTime = parseResult.getLastTime();
    java.util.TimeZone offset = null;
    if ((firstTime != null) && (lastTime != null))
    {
      // The difference between the last time and the first timestamp, cast to int, is passed to
      // toOffsetZone.
      offset = toOffsetZone((int)(lastTime - firstTime.getTimestamp()));
    }

    applyTimes(openTime, offset);
    Sport activityType = parseResult.getActivityType();
    if (activityType != null)
    {
      // These two flags decide how cadence is interpreted in records, laps and the session
      // summary.
      hasPowerSensor = ActivityMapper.isCycling(activityType);
      hasCadenceSensor = ActivityMapper.isFootActivity(activityType);
      setSportType(ActivityMapper.toSportType(activityType, parseResult.getSubType()));
      if (parseResult.getSubType() != null)
      {
        switch (parseResult.getSubType())
        {
          case INDOOR_CYCLING:
          case INDOOR_ROWING:
          case INDOOR_SKIING:
          case INDOOR_WALKING:
          case INDOOR_RUNNING:
            setIndoor(true);
            break;
          default:
            break;
        }
      }
    }

    try
    {
      stream = new FileInputStream(file);
    }
    catch (FileNotFoundException e)
    {
      setErrorMessage(e.getLocalizedMessage());
    }

    // Read the FIT file and dispatch each fragment of the message to the registered callbacks.
    if (stream != null)
    {
      Decode session = new Decode();
      MesgBroadcaster dispatcher = new MesgBroadcaster(session);
      dispatcher.addListener((ActivityMesgListener) this);
      dispatcher.addListener((SessionMesgListener) this);
      dispatcher.addListener((LapMesgListener) this);
      dispatcher.addListener((RecordMesgListener) this);
      dispatcher.addListener((EventMesgListener) this);
      try
      {
        // Decoding calls the onMesg handlers synchronously; any exception is kept as the error
        // message.
        session.read(stream, dispatcher, dispatcher);
      }
      catch (Exception e)
      {
        setErrorMessage(e.getLocalizedMessage());
      }

      try
      {
        // Close failures are ignored; the data has already been read.
        stream.close();
      }
      catch (IOException e)
      {
      }
    }

    // Now that the session is imported, apply the session summary data.
    if (getErrorMessage() != null)
    {
      // An open or decode error ends the transaction without applying the summary or calling the
      // base import.
      SQLStatement.endTransactionIfOutermost();
      return;
    }

    if (hasSessionData)
    {
      floatValue = sessionSummary.getTotalDistance();
      // Zero distance is ignored so the value accumulated from records stays.
      if ((floatValue != null) && (floatValue > 0))
      {
        setTotalDistance(floatValue);
      }

      floatValue = sessionSummary.getTotalElapsedTime();
      if ((floatValue != null) && (floatValue > 0))
      {
        // Paused time is total elapsed minus the timer-based total, e.g. 3700 - 3500 = 200.
        setPausedTime(floatValue - getTotalTime());
      }

      intValue = sessionSummary.getTotalCalories();
      if (intValue != null) { setCalories(intValue); }
      floatValue = sessionSummary.getMaxSpeed();
      // Pace comes from the summary max speed, or else from the max speed gathered from records.
      if (floatValue != null)
      {
        setMaxSpeed(floatValue);
        setPace(AppUtils.speedToPace(floatValue));
      }
      else if (AppUtils.isValid(getMaxSpeed()))
      {
        setPace(AppUtils.speedToPace(getMaxSpeed()));
      }

      shortValue = sessionSummary.getAvgHeartRate();
      if (shortValue != null) { setAverageHeartRate(shortValue); }
      shortValue = sessionSummary.getMaxHeartRate();
      if (shortValue != null) { setMaxHeartRate(shortValue); }

      if (hasPowerSensor)
      {
        shortValue =  sessionSummary.getAvgCadence();
        if (shortValue != null) { setAverageSensorValue(shortValue); }
        shortValue =  sessionSummary.getMaxCadence();
        if (shortValue != null) { setMaxSensorValue(shortValue); }
      }
      else if (hasCadenceSensor)
      {
        shortValue = sessionSummary.getAvgCadence();
        if (shortValue != null)
        {
          // Order matters: the average cadence must be set before getAverageCadence feeds the
          // stride estimate, which a reported stride total then overrides below.
          setAverageCadenceFromSensor(shortValue * 2);
          if (sessionSummary.getTotalStrides() == null)
          {
            setTotalStrides((int)((getAverageCadence() * getTotalTime()) / 60));
          }
        }

        shortValue = sessionSummary.getMaxCadence();
        if (shortValue != null) { setMaxCadenceFromSensor(shortValue * 2); }
        Long totalStrides = sessionSummary.getTotalStrides();
        if (totalStrides != null) { setTotalStrides((int)(totalStrides * 2)); }
      }

      intValue = sessionSummary.getAvgPower();
      if (intValue != null)
      {
        setAveragePower(intValue);
        intValue = sessionSummary.getLeftRightBalance();
        if (intValue != null && !intValue.equals(Fit.UINT16_INVALID))
        {
          // Same left-right decoding as in records and laps.
          if ((intValue & 0x80) != 0)
          {
            setLeftRightBalance(100 - (intValue & 0x7F));
          }
          else
          {
            setLeftRightBalance(intValue);
          }
        }
      }

      intValue = sessionSummary.getMaxPower();
      if (intValue != null)
      {
        setMaxPower(intValue);
      }

      Byte temperature = sessionSummary.getMaxTemperature();
      if (temperature != null) { setMaxTemperature(temperature.intValue()); }
      intValue = sessionSummary.getTotalAscent();
      if (intValue != null) { setTotalAscent(intValue); }
    }

    if (!hasTimerEvents)
    {
      // Without timer events one running span from 0 to total plus paused time is synthesised,
      // e.g. 3500 + 200 gives a stop at 3700.
      double total = 0;
      if (getTotalTime() > 0)
      {
        total += getTotalTime();
      }

      if (getPausedTime() > 0)
      {
        total += getPausedTime();
      }

      if (total > 0)
      {
        addStateChange(RecordingState.Running, 0);
        addEvent(AutoEvent.Start, 0);
        addStateChange(RecordingState.Stopped, total);
        addEvent(AutoEvent.Stop, total);
      }
    }

    // The base-class import runs inside the transaction, which is ended only afterwards.
    super.importFile(file);
    SQLStatement.endTransactionIfOutermost();
    ApplicationLog.logFormatted("Import importFileURL", "%.1f seconds", -stopWatch.elapsedSeconds());
  }

  @Override
  TrackFormat getFormat()
  {
    return TrackFormat.FIT;
  }
}
