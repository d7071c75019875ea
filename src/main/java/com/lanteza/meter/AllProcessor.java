package com.lanteza.meter;

import java.nio.ByteBuffer;

/**
 * Keeps every location of a recording, as it came in, in the locationBlob table: fixed-size
 * records packed into blobs of up to RECORDS_PER_BLOB, in blobID order. The locations CSV and GPX
 * exports and the track replayer read them back through the nested record views.
 */
final class AllProcessor extends LocationProcessor {

    static final int RECORDS_PER_BLOB = 60;

    private ByteBuffer pending;
    private int nextBlobId;

    /**
     * One record: wall-clock and fix time offsets from the run's start (float seconds), latitude
     * and longitude (double degrees), horizontal accuracy, altitude, vertical accuracy, adjusted
     * altitude, speed and course (floats; -1 where unknown).
     */
    static class Sample {
        static final int SIZE = 4 + 4 + 8 + 8 + 4 * 6;

        final ByteBuffer record = ByteBuffer.allocate(SIZE);

        int recordSize() {
            return SIZE;
        }

        /** The bytes of the record being read; copy a record in before reading its fields. */
        byte[] buffer() {
            return record.array();
        }

        float wcTimeOffset() {
            return record.getFloat(0);
        }

        float clTimeOffset() {
            return record.getFloat(4);
        }

        double latitude() {
            return record.getDouble(8);
        }

        double longitude() {
            return record.getDouble(16);
        }

        float hAccuracy() {
            return record.getFloat(24);
        }

        float altitude() {
            return record.getFloat(28);
        }

        float vAccuracy() {
            return record.getFloat(32);
        }

        float sAltitude() {
            return record.getFloat(36);
        }

        float speed() {
            return record.getFloat(40);
        }

        float course() {
            return record.getFloat(44);
        }

        /** Packs a fix taken during a run that started at start. */
        void write(CoordinateConverter location, Timestamp start) {
            Double adjustment = location.getAltitudeAdjustment();
            record.putFloat(0, (float) location.getReceivedTime().secondsSince(start));
            record.putFloat(4, (float) location.getTimestamp().secondsSince(start));
            record.putDouble(8, location.getLatitude());
            record.putDouble(16, location.getLongitude());
            record.putFloat(24, (float) location.getHorizontalAccuracy());
            record.putFloat(28, (float) location.getAltitude());
            record.putFloat(32, (float) location.getVerticalAccuracy());
            record.putFloat(36, (float) (adjustment != null ? location.getAltitude() + adjustment : location.getAltitude()));
            record.putFloat(40, (float) location.getSpeed());
            record.putFloat(44, -1.0f);
        }
    }

    /** The record as the GPX export reads it. */
    static final class LocationRecord extends Sample {
        int getSize() {
            return recordSize();
        }

        byte[] getBuffer() {
            return buffer();
        }

        Float getTime() {
            return wcTimeOffset();
        }

        double getLatitude() {
            return latitude();
        }

        double getLongitude() {
            return longitude();
        }

        Float getAltitude() {
            return altitude();
        }
    }

    /**
     * The record as the track replayer reads it. Its power and cadence slots carry the record's
     * vertical accuracy and course, which a replayed fix does not use.
     */
    static final class RecordReader extends Sample {
        byte[] newBuffer() {
            return buffer();
        }

        float readTime() {
            return wcTimeOffset();
        }

        double readLatitude() {
            return latitude();
        }

        double readLongitude() {
            return longitude();
        }

        float readAltitude() {
            return altitude();
        }

        float readSpeed() {
            return speed();
        }

        float readAccuracy() {
            return hAccuracy();
        }

        float readPower() {
            return vAccuracy();
        }

        float readCadence() {
            return course();
        }
    }

    @Override
    void onStart(int runId, Timestamp startTime, Timestamp resumeTime, Timestamp lastTime, double distance) {
        super.onStart(runId, startTime, resumeTime, lastTime, distance);
        pending = ByteBuffer.allocate(Sample.SIZE * RECORDS_PER_BLOB);
        // A resumed run appends after the blobs it already has.
        SQLStatement statement = new SQLStatement("SELECT COALESCE(MAX(blobID), -1) FROM locationBlob WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        nextBlobId = statement.columnInt() + 1;
        statement.close();
    }

    @Override
    void onLocation(CoordinateConverter location, RecordingState state) {
        if (!isActive() || pending == null || getStartTime() == null || location.getReceivedTime().secondsSince(getStartTime()) < 0.0) {
            return;
        }
        Sample sample = new Sample();
        sample.write(location, getStartTime());
        pending.put(sample.buffer());
        if (!pending.hasRemaining()) {
            flush();
        }
    }

    @Override
    void onStop(Timestamp stopTime) {
        flush();
        pending = null;
        super.onStop(stopTime);
    }

    @Override
    void reset() {
        pending = null;
        super.reset();
    }

    @Override
    boolean acceptsOlderLocations() {
        return true;
    }

    /** Stores the records gathered so far as the run's next blob. */
    private void flush() {
        if (pending == null || pending.position() == 0 || !isActive()) {
            return;
        }
        byte[] blob = new byte[pending.position()];
        pending.flip();
        pending.get(blob);
        pending.clear();
        SQLStatement statement = new SQLStatement("INSERT INTO locationBlob(runID, blobID, blob) VALUES (?, ?, ?)");
        statement.bindInt(getRunId());
        statement.bindInt(nextBlobId++);
        statement.bindBlob(blob);
        statement.step();
        statement.close();
    }
}
