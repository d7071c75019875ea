package com.lanteza.meter;

import java.io.File;

import org.xml.sax.Attributes;

/**
 * Imports TCX activities: each Trackpoint's time, position, altitude and heart rate, and each Lap
 * with its totals. A new Track within a Lap follows a pause; the first Track of the next Lap follows
 * one only for the time that the Lap before was not timing. Times are offsets from the first time
 * in the file, the activity's Id.
 */
final class TcxFileImporter extends FileImporter
{
    private Timestamp startTime;
    private boolean inTrackpoint;
    private boolean inLap;
    /** Whose Value is read next: HeartRateBpm, AverageHeartRateBpm or MaximumHeartRateBpm. */
    private String valueOwner;

    private double time;
    private double latitude;
    private double longitude;
    private double altitude;
    private int heartRate;

    /** The start of the stretch of running under way; NaN before the first point. */
    private double stretchStart;
    private double trackEnd;
    /** A Track has begun whose first timed point is still to come. */
    private boolean trackStarting;
    /** The Track to come is the Lap's first. */
    private boolean lapStarting;
    /** Where the Lap before stopped timing (its start, timer time and pauses); NaN if unknown. */
    private double lapTimerEnd;
    private double lapPaused;
    /** Where the Lap before ended, from which the app runs this one: a pause between them is this one's stopped time. */
    private double lapEnd;

    private double lapStart;
    private double lapTime;
    private double lapDistance;
    private double lapMaxSpeed;
    private short lapAverageHeartRate;
    private short lapMaxHeartRate;
    private MeasureKind lapKind;
    private int lapCalories;
    /** The Laps' Calories so far: the run's. */
    private int calories;

    TcxFileImporter()
    {
        setEditable(true);
    }

    /** The element name without its namespace prefix. */
    private static String name(String qName)
    {
        return qName.substring(qName.indexOf(':') + 1);
    }

    /** The time's offset from the start, which the first time read sets; NaN for no time. */
    private double offset(String text)
    {
        Timestamp value = AppUtils.parseTimestamp(text, AppUtils.timestampFormat);
        if (value == null)
            return Double.NaN;
        if (startTime == null)
        {
            startTime = value;
            setStartTime(value, null);
        }
        return value.intervalSince(startTime);
    }

    private double number(double otherwise)
    {
        Double value = AppUtils.parseDouble(getCollectedText());
        return value != null ? value.doubleValue() : otherwise;
    }

    @Override
    void startElement(String uri, String localName, String qName, Attributes attrs)
    {
        super.startElement(uri, localName, qName, attrs);
        String element = name(qName);
        if (element.equals("Activity"))
        {
            String sport = attrs.getValue("Sport");
            if ("Running".equals(sport))
                setSportType(ActivityKind.Run);
            else if ("Biking".equals(sport))
                setSportType(ActivityKind.Cycle);
        }
        else if (element.equals("Lap"))
        {
            inLap = true;
            lapStart = offset(attrs.getValue("StartTime"));
            lapTime = lapDistance = lapMaxSpeed = -1.0;
            lapAverageHeartRate = lapMaxHeartRate = 0;
            lapCalories = -1;
            lapKind = MeasureKind.Lap;
            lapPaused = 0.0;
            lapStarting = true;
        }
        else if (element.equals("Track"))
        {
            trackStarting = true;
        }
        else if (element.equals("Trackpoint"))
        {
            inTrackpoint = true;
            time = latitude = longitude = altitude = Double.NaN;
            heartRate = -1;
        }
        else if (element.endsWith("HeartRateBpm"))
        {
            valueOwner = element;
        }
        else
        {
            setCollectText(true);
        }
    }

    @Override
    void endElement(String uri, String localName, String qName)
    {
        super.endElement(uri, localName, qName);
        String element = name(qName);
        if (element.equals("Trackpoint"))
        {
            inTrackpoint = false;
            if (Double.isNaN(time))
                return;
            if (Double.isNaN(stretchStart))
                startStretch(time);
            else if (trackStarting)
            {
                // The gap since the track before is a pause, at a new lap only what the lap
                // before did not time.
                double gap = time - trackEnd;
                double paused = lapStarting && !Double.isNaN(lapStart) && !Double.isNaN(lapTimerEnd)
                        ? Math.min(gap, Math.max(0.0, lapStart - lapTimerEnd)) : gap;
                if (paused > 0.0)
                {
                    endStretch(time - paused);
                    addPausedTime(paused);
                    lapPaused += lapStarting ? 0.0 : paused;
                    startStretch(time);
                    startSegment();
                }
            }
            trackStarting = lapStarting = false;
            trackEnd = time;
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude))
                addTimedCoordinate(latitude, longitude, time);
            if (!Double.isNaN(altitude) && (altitude != 0.0 || allowsZeroAltitude()) && altitude > -9999.0)
                addTimedAltitude(altitude, time);
            if (AppUtils.isValidHeartRate(heartRate))
                addHeartRate(heartRate, time);
        }
        else if (element.equals("Activity"))
        {
            if (!Double.isNaN(stretchStart))
                endStretch(trackEnd);
        }
        else if (element.equals("Lap"))
        {
            inLap = false;
            lapTimerEnd = lapTime >= 0.0 ? lapStart + lapTime + lapPaused : Double.NaN;
            // The lap ends at its last point, or its timer time after its start when that is later.
            double end = Math.max(lapStart + lapTime, trackEnd);
            double averageSpeed = lapTime > 0.0 && lapDistance >= 0.0 ? lapDistance / lapTime : -1.0;
            addLap(lapKind, end, lapTime, lapDistance, lapTime, Math.max(0.0, end - lapEnd - lapTime), lapDistance,
                    -11000, -11000, lapCalories, averageSpeed, lapMaxSpeed, lapAverageHeartRate, lapMaxHeartRate,
                    (short) -1, (short) -1, -1, -1, -1, -1, -1, -1);
            lapEnd = end;
        }
        else if (element.equals("Time"))
        {
            if (inTrackpoint)
                time = offset(getCollectedText());
        }
        else if (element.equals("LatitudeDegrees"))
        {
            latitude = number(Double.NaN);
        }
        else if (element.equals("LongitudeDegrees"))
        {
            longitude = number(Double.NaN);
        }
        else if (element.equals("AltitudeMeters"))
        {
            altitude = number(Double.NaN);
        }
        else if (element.equals("Value"))
        {
            int value = (int) number(-1.0);
            if ("HeartRateBpm".equals(valueOwner) && inTrackpoint)
                heartRate = value;
            else if ("AverageHeartRateBpm".equals(valueOwner) && inLap)
                lapAverageHeartRate = (short) value;
            else if ("MaximumHeartRateBpm".equals(valueOwner) && inLap)
                lapMaxHeartRate = (short) value;
        }
        else if (inLap && !inTrackpoint)
        {
            if (element.equals("TotalTimeSeconds"))
                lapTime = number(-1.0);
            else if (element.equals("DistanceMeters"))
                lapDistance = number(-1.0);
            else if (element.equals("MaximumSpeed"))
                lapMaxSpeed = number(-1.0);
            else if (element.equals("Calories"))
                setCalories(calories += lapCalories = (int) number(0.0));
            else if (element.equals("TriggerMethod"))
            {
                String method = getCollectedText();
                if ("Time".equals(method))
                    lapKind = MeasureKind.RunTime;
                else if ("Distance".equals(method))
                    lapKind = MeasureKind.Distance;
                else if ("Location".equals(method))
                    lapKind = MeasureKind.Location;
            }
        }
        else if (element.equals("Id"))
        {
            offset(getCollectedText());
        }
    }

    private void startStretch(double time)
    {
        stretchStart = time;
        addState(RecordingState.Running, time);
        addEvent(AutoEvent.Start, time);
    }

    private void endStretch(double time)
    {
        addState(RecordingState.Stopped, time);
        addEvent(AutoEvent.Stop, time);
        addActiveTime(time - stretchStart);
        stretchStart = Double.NaN;
    }

    @Override
    void parseFile(File file)
    {
        prepareImport();
        startTime = null;
        trackEnd = lapEnd = 0.0;
        calories = 0;
        stretchStart = lapTimerEnd = Double.NaN;
        setSourceFile(file);
        super.parseFile(file);
    }

    @Override
    TrackFormat getFormat()
    {
        return TrackFormat.TCX;
    }
}
