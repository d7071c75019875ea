/*
 * Replays a stored run's recorded location samples as a live sample source. create reads the run's
 * altitude adjustment settings and decodes every record from its location blobs into memory,
 * returning null when there are no blobs. start anchors a replay clock to two timestamps and
 * creates a timer whose ticks call advance, which passes each sample whose time has been reached
 * to the listener. After the last sample, the timer is cancelled and the run is stopped through
 * RunModel. An application-terminate notification also cancels the timer.
 */
package com.lanteza.meter;

final class TrackReplayer extends SampleSource {
    private int runId;
    private AdjustmentChoice altitudeMode;
    private double altitudeAdjustment;
    /**
     * Index of the next sample to send; it equals sampleCount once all samples have been sent.
     */
    private int sampleIndex;
    /**
     * Set by syncClock and added to the seconds elapsed since origin, less originOffset, to give
     * the replay time.
     */
    private double timeOffset;
    private Timestamp origin;
    private double originOffset;
    private int sampleCount;
    private PeriodicTimer timer;
    private Sample[] samples;
    private NotificationListener notificationListener;

    private TrackReplayer() {
    }

    private void syncClock(Timestamp timestamp) {
        // Makes the replay time at this timestamp equal the current sample's time. For example,
        // with a sample at 30, 100 seconds since origin and originOffset 10, timeOffset is 30 - 90
        // = -60, and currentTime at that moment is 100 - 60 - 10 = 30.
        this.timeOffset = samples[sampleIndex].time - (timestamp.secondsSince(this.origin) - this.originOffset);
    }

    private void advance() {
        if (this.sampleIndex < this.sampleCount) {
            // The replay time is read once per tick, and every sample at or before it is sent in
            // order.
            double currentTime = currentTime(Timestamp.now());
            while (true) {
                Sample sample = samples[sampleIndex];
                if (sample.time <= currentTime) {
                    CoordinateConverter point = toPoint(sample);
                    SampleListener listener = getListener();
                    if (listener != null) {
                        listener.onSample(this, point);
                    }
                    int i = sampleIndex + 1;
                    this.sampleIndex = i;
                    if (i >= this.sampleCount) {
                        break;
                    }
                } else {
                    // The next sample is still in the future, so it waits for a later tick.
                    return;
                }
            }
            finish();
            return;
        }
        // A tick that arrives with no samples left also ends the replay.
        finish();
    }

    private void cancelTimer() {
        PeriodicTimer periodicTimer = this.timer;
        if (periodicTimer != null) {
            periodicTimer.cancel();
            this.timer = null;
        }
    }

    private double currentTime(Timestamp timestamp) {
        // origin is set by start before the timer exists, so ticks always see the anchored origin.
        return (timestamp.secondsSince(this.origin) + this.timeOffset) - this.originOffset;
    }

    static TrackReplayer create(int runId, double seconds) {
        TrackReplayer trackReplayer = new TrackReplayer();
        return !trackReplayer.load(runId, seconds) ? null : trackReplayer;
    }

    private boolean load(int runId, double seconds) {
        this.runId = runId;
        // The run row supplies the altitude mode code and the adjustment value that toPoint
        // applies.
        SQLStatement create = new SQLStatement("SELECT altitudeAdjust, altitudeAdjustment FROM run WHERE runID=?");
        create.bindInt(runId);
        create.step();
        this.altitudeMode = AdjustmentChoice.fromCode(create.columnInt());
        this.altitudeAdjustment = create.columnDouble();
        create.close();
        this.sampleCount = 0;
        // This row count only decides whether to load; sampleCount is replaced later by the number
        // of decoded records.
        SQLStatement blobRowsStatement = new SQLStatement("SELECT COUNT(*) FROM locationBlob WHERE runID=?");
        blobRowsStatement.bindInt(runId);
        blobRowsStatement.step();
        this.sampleCount = blobRowsStatement.columnInt();
        blobRowsStatement.close();
        boolean loaded = false;
        if (this.sampleCount > 0) {
            this.sampleIndex = 0;
            this.timeOffset = 0.0d;
            this.origin = null;
            this.originOffset = 0.0d;
            PeriodicTimer periodicTimer = this.timer;
            if (periodicTimer != null) {
                periodicTimer.cancel();
                this.timer = null;
            }
            SQLStatement firstPassStatement = new SQLStatement("SELECT blob FROM locationBlob WHERE runID=? ORDER BY blobID ASC");
            firstPassStatement.bindInt(runId);
            AllProcessor.RecordReader recordReader = new AllProcessor.RecordReader();
            int recordSize = recordReader.recordSize();
            byte[] newBuffer = recordReader.newBuffer();
            this.sampleCount = 0;
            // First pass counts the records so the array can be sized.
            while (firstPassStatement.step()) {
                // Integer division ignores any trailing partial record. For example, a 1000-byte
                // blob with 48-byte records gives 20 records and leaves 40 bytes unused.
                this.sampleCount += firstPassStatement.columnBlob().length / recordSize;
            }
            this.samples = new Sample[this.sampleCount];
            firstPassStatement.close();
            // The second pass reads the same blobs in the same blobID order, because samples was
            // sized from the first pass's count.
            SQLStatement secondPassStatement = new SQLStatement("SELECT blob FROM locationBlob WHERE runID=? ORDER BY blobID ASC");
            secondPassStatement.bindInt(runId);
            int index = 0;
            while (secondPassStatement.step()) {
                byte[] columnBlob = secondPassStatement.columnBlob();
                int length = columnBlob.length / recordSize;
                for (int record = 0; record < length; record++) {
                    /**
                     * Each record is copied to the start of newBuffer before its fields are read.
                     */
                    System.arraycopy(columnBlob, record * recordSize, newBuffer, 0, recordSize);
                    Sample[] sampleArr = this.samples;
                    Sample sample = new Sample();
                    sampleArr[index] = sample;
                    sample.index = index;
                    sample.time = recordReader.readTime();
                    sample.latitude = recordReader.readLatitude();
                    sample.longitude = recordReader.readLongitude();
                    sample.altitude = recordReader.readAltitude();
                    sample.speed = recordReader.readSpeed();
                    sample.accuracy = recordReader.readAccuracy();
                    sample.power = recordReader.readPower();
                    sample.cadence = recordReader.readCadence();
                    index++;
                }
            }
            secondPassStatement.close();
            loaded = true;
        } else {
            // With no blobs the load fails, so create returns null after this notification.
            CadenceSensorCheck.notifyFullChange(runId);
        }
        if (loaded) {
            // The termination listener is subscribed only after a successful load.
            NotificationListener notificationListener = new NotificationListener() {
                @Override
                public void onNotification(String name, Object info) {
                    if (name.equals("ABApplicationWillTerminateNotification")) {
                        TrackReplayer.this.cancelTimer();
                    }
                }
            };
            this.notificationListener = notificationListener;
            NotificationCenter.subscribe("ABApplicationWillTerminateNotification", notificationListener);
        }
        return loaded;
    }

    private CoordinateConverter toPoint(Sample sample) {
        Timestamp now;
        if (this.origin != null) {
            // This inverts currentTime, giving the sample's wall-clock time as origin plus (time -
            // timeOffset + originOffset). Before start sets origin, the current time is used
            // instead.
            now = Timestamp.offsetFrom((sample.time - this.timeOffset) + this.originOffset, this.origin);
        } else {
            now = Timestamp.now();
        }
        CoordinateConverter coordinateConverter = new CoordinateConverter(sample.latitude, sample.longitude, sample.speed, sample.altitude, sample.accuracy, now, sample.power, sample.cadence);
        AdjustmentChoice adjustmentChoice = this.altitudeMode;
        // Yes marks the point as adjusted, and YesWithAdjustment also applies the stored
        // adjustment. Any other mode leaves the point unchanged.
        if (adjustmentChoice == AdjustmentChoice.Yes) {
            coordinateConverter.setAdjusted(true);
        } else if (adjustmentChoice == AdjustmentChoice.YesWithAdjustment) {
            coordinateConverter.setAdjusted(true);
            coordinateConverter.setAdjustment(this.altitudeAdjustment);
        }
        return coordinateConverter;
    }

    private void finish() {
        PeriodicTimer periodicTimer = this.timer;
        if (periodicTimer != null) {
            periodicTimer.cancel();
            this.timer = null;
        }
        // The second argument is true only when the start/stop announcement mode is Always.
        RunModel.stopRun(false, Announcements.getStartStop() == RemoteControlMode.Always, null);
    }

    void start(Timestamp timestamp, Timestamp timestamp2) {
        // timestamp2 becomes the origin, and timestamp is the moment at which the clock is synced
        // to the current sample. originOffset comes from the info for RunModel's current run, or 0
        // when there is none.
        this.origin = timestamp2;
        ActivityStore.ActivityInfo activityInfo = ActivityStore.getActivityInfo(RunModel.getRunId());
        this.originOffset = activityInfo != null ? activityInfo.getOffset() : 0.0d;
        syncClock(timestamp);
        PeriodicTimer periodicTimer = this.timer;
        // Any earlier timer is cancelled so that only one timer drives advance.
        if (periodicTimer != null) {
            periodicTimer.cancel();
            this.timer = null;
        }
        this.timer = new PeriodicTimer(1.0d, new PeriodicTimer.TimerCallback() {
            @Override
            void onTick(PeriodicTimer periodicTimer2) {
                TrackReplayer.this.advance();
            }
        });
    }

    void stop() {
        PeriodicTimer periodicTimer = this.timer;
        if (periodicTimer != null) {
            periodicTimer.cancel();
            this.timer = null;
        }
    }

    @Override
    CoordinateConverter peekPrevious() {
        int i = this.sampleIndex;
        if (i == 0) {
            // At index 0 this returns the first sample, which has not been sent yet; otherwise it
            // returns the last sample sent.
            return toPoint(this.samples[i]);
        }
        if (i <= this.sampleCount) {
            return toPoint(this.samples[i - 1]);
        }
        return null;
    }

    @Override
    void onResume() {
    }

    @Override
    void onPause() {
    }

    void reset() {
        // Rewinds the replay clock without touching the timer or the loaded samples; until start
        // sets a new origin, toPoint stamps samples with the current time.
        this.origin = null;
        this.sampleIndex = 0;
        this.timeOffset = 0.0d;
        this.originOffset = 0.0d;
    }

    /**
     * One decoded location record; index is its position in samples.
     */
    private static final class Sample {
        private int index;
        private float time;
        private double latitude;
        private double longitude;
        private float altitude;
        private float speed;
        private float accuracy;
        private float power;
        private float cadence;

        private Sample() {
        }
    }
}
