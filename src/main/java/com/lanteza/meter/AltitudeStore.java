/*
 * Keeps a run's altitude track in two forms and converts between them: one row per sample in the
 * altitude table, and one compressed blob in run.cAltitude. compressAltitudes reads the rows in
 * sequence order, turns each value into an integer, delta-encodes it into fixed-size
 * AltitudeRecord byte blocks, compresses the packed bytes and stores them in the blob.
 * loadAltitudes reverses this into the samples array and count, and saveAltitudes writes those
 * samples back as rows. clearAltitudeTrack empties the blob and deleteAltitudes removes the rows,
 * both keyed by the inherited runId.
 */
package com.lanteza.meter;

final class AltitudeStore extends ValueConverter {
    /**
     * Filled only by loadAltitudes; index i holds the sample that saveAltitudes writes with
     * sequenceID i.
     */
    private AltitudeSample[] samples;

    AltitudeStore(int i) {
        super(i);
    }

    /**
     * Removes every altitude row of this run; the blob in run.cAltitude is left as it is.
     */
    void deleteAltitudes() {
        SQLStatement cachedStatement = SQLStatement.getCachedStatement("DELETE FROM altitude WHERE runID=?");
        cachedStatement.bindInt(this.runId);
        cachedStatement.step();
        cachedStatement.deactivate();
    }

    /**
     * Rebuilds samples from run.cAltitude. An empty blob, or a null result from decompress, leaves
     * count and samples as they were.
     */
    void loadAltitudes() {
        SQLStatement cachedStatement = SQLStatement.getCachedStatement("SELECT cAltitude FROM run WHERE runID=?");
        cachedStatement.bindInt(this.runId);
        cachedStatement.step();
        byte[] columnBlob = cachedStatement.columnBlob();
        cachedStatement.deactivate();
        if (columnBlob.length > 0) {
            byte[] decompressed = decompress(columnBlob);
            if (decompressed != null) {
                AltitudeRecord altitudeRecord = new AltitudeRecord();
                int size = altitudeRecord.getSize();
                // Integer division: a decompressed length that is not a multiple of the record
                // size leaves its trailing bytes unread.
                this.count = decompressed.length / size;
                byte[] data = altitudeRecord.getData();
                this.samples = new AltitudeSample[this.count];
                int offset = 0;
                // Running totals: after record k each holds the sum of records 0 to k, which is
                // the integer value of sample k.
                int timeOffset = 0;
                int altitude = 0;
                int distanceDelta = 0;
                short climbSpeed = (short) 0;
                int longAltitude = 0;
                short grade = (short) 0;
                int index = 0;
                while (true) {
                    if (index >= this.count) {
                        break;
                    }
                    // Each record's bytes are copied into the record's data array before its
                    // getters are read.
                    System.arraycopy(decompressed, offset, data, 0, size);
                    // The first record holds absolute values, the following ones deltas.
                    if (index == 0) {
                        timeOffset = altitudeRecord.getTimeOffset().intValue();
                        altitude = altitudeRecord.getAltitude().intValue();
                        distanceDelta = altitudeRecord.getDistanceDelta().intValue();
                        climbSpeed = altitudeRecord.getClimbSpeed().shortValue();
                        longAltitude = altitudeRecord.getLongAltitude().intValue();
                        grade = altitudeRecord.getGrade().shortValue();
                    } else {
                        timeOffset += altitudeRecord.getTimeOffset().intValue();
                        altitude += altitudeRecord.getAltitude().intValue();
                        distanceDelta += altitudeRecord.getDistanceDelta().intValue();
                        climbSpeed += altitudeRecord.getClimbSpeed().shortValue();
                        longAltitude += altitudeRecord.getLongAltitude().intValue();
                        grade += altitudeRecord.getGrade().shortValue();
                    }
                    AltitudeSample altitudeSample = new AltitudeSample();
                    altitudeSample.timeOffset = fromThousandths(timeOffset);
                    // Worked example: stored altitude records 1000, 5 and -7 give running totals
                    // 1000, 1005 and 998, which fromTenths turns into the samples' altitudes.
                    altitudeSample.altitude = fromTenths(altitude);
                    altitudeSample.distanceDelta = fromTenths(distanceDelta);
                    altitudeSample.climbSpeed = fromHundredths(climbSpeed);
                    altitudeSample.longAltitude = fromTenths(longAltitude);
                    altitudeSample.grade = fromHundredths(grade);
                    this.samples[index] = altitudeSample;
                    offset += size;
                    index++;
                }
            }
        }
    }

    /**
     * Requires a loadAltitudes call that decoded a blob; i must be below count.
     */
    AltitudeSample getSample(int i) {
        return this.samples[i];
    }

    void clearAltitudeTrack() {
        SQLStatement cachedStatement = SQLStatement.getCachedStatement("UPDATE run SET cAltitude='' WHERE runID=?");
        cachedStatement.bindInt(this.runId);
        cachedStatement.step();
        cachedStatement.deactivate();
    }

    /**
     * Expands the blob into rows only when the run has no altitude rows yet, so existing rows are
     * never duplicated or overwritten. Each sample i becomes the row with sequenceID i, which
     * compressAltitudes reads back in ascending order.
     */
    void saveAltitudes() {
        if (AppUtils.countRows("altitude", this.runId) == 0) {
            loadAltitudes();
            SQLStatement cachedStatement = SQLStatement.getCachedStatement("INSERT INTO altitude (runID, sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            for (int i = 0; i < this.count; i++) {
                AltitudeSample altitudeSample = this.samples[i];
                cachedStatement.bindInt(this.runId);
                cachedStatement.bindInt(i);
                cachedStatement.bindDouble(altitudeSample.timeOffset);
                cachedStatement.bindDouble(altitudeSample.altitude);
                cachedStatement.bindDouble(altitudeSample.distanceDelta);
                cachedStatement.bindDouble(altitudeSample.climbSpeed);
                cachedStatement.bindDouble(altitudeSample.longAltitude);
                cachedStatement.bindDouble(altitudeSample.grade);
                cachedStatement.step();
                cachedStatement.deactivate();
            }
        }
    }

    /**
     * Packs this run's altitude rows into run.cAltitude; with no rows the blob is left unchanged.
     * The buffer holds countRows records of size bytes, filled in sequenceID order.
     */
    void compressAltitudes() {
        int countRows = AppUtils.countRows("altitude", this.runId);
        if (countRows > 0) {
            AltitudeRecord altitudeRecord = new AltitudeRecord();
            int size = altitudeRecord.getSize();
            byte[] packed = new byte[(countRows * size)];
            SQLStatement cachedStatement = SQLStatement.getCachedStatement("SELECT timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade FROM altitude WHERE runID=? ORDER BY sequenceID ASC");
            cachedStatement.bindInt(this.runId);
            boolean first = true;
            int prevTimeOffset = 0;
            int prevAltitude = 0;
            int prevDistanceDelta = 0;
            short climbSpeed = (short) 0;
            int prevLongAltitude = 0;
            short prevGrade = (short) 0;
            int offset = 0;
            while (cachedStatement.step()) {
                double timeOffsetValue = cachedStatement.columnDouble();
                double altitudeValue = cachedStatement.columnDouble();
                double distanceDeltaValue = cachedStatement.columnDouble();
                // prevClimbSpeed takes the previous row's integer climb speed before climbSpeed is
                // overwritten below; the other previous values are updated at the end of the loop
                // body instead.
                short prevClimbSpeed = climbSpeed;
                double climbSpeedValue = cachedStatement.columnDouble();
                double longAltitudeValue = cachedStatement.columnDouble();
                double gradeValue = cachedStatement.columnDouble();
                int timeOffset = toThousandthsInt(timeOffsetValue);
                int altitude = toTenthsInt(altitudeValue);
                int distanceDelta = toTenthsInt(distanceDeltaValue);
                climbSpeed = toHundredthsShort(climbSpeedValue);
                int longAltitude = toTenthsInt(longAltitudeValue);
                short grade = toHundredthsShort(gradeValue);
                // The first record is stored as absolute values, the following ones as deltas.
                if (first) {
                    altitudeRecord.setTimeOffset(timeOffset);
                    altitudeRecord.setAltitude(altitude);
                    altitudeRecord.setDistanceDelta(distanceDelta);
                    altitudeRecord.setClimbSpeed(climbSpeed);
                    altitudeRecord.setLongAltitude(longAltitude);
                    altitudeRecord.setGrade(grade);
                    first = false;
                } else {
                    // Example: integer altitudes 1000, 1005 and 998 are stored as 1000, 5 and -7.
                    altitudeRecord.setTimeOffset(timeOffset - prevTimeOffset);
                    altitudeRecord.setAltitude(altitude - prevAltitude);
                    altitudeRecord.setDistanceDelta(distanceDelta - prevDistanceDelta);
                    // The short differences are cast back to short, wrapping modulo 2^16; the
                    // short += in loadAltitudes wraps the same way, so decoding still recovers
                    // each value even when a difference leaves the short range.
                    altitudeRecord.setClimbSpeed((short) (climbSpeed - prevClimbSpeed));
                    altitudeRecord.setLongAltitude(longAltitude - prevLongAltitude);
                    altitudeRecord.setGrade((short) (grade - prevGrade));
                }
                // Copies the record's current bytes out, so the single AltitudeRecord can be
                // reused for the next row.
                System.arraycopy(altitudeRecord.getData(), 0, packed, offset, size);
                offset += size;
                prevGrade = grade;
                prevLongAltitude = longAltitude;
                prevTimeOffset = timeOffset;
                prevAltitude = altitude;
                prevDistanceDelta = distanceDelta;
            }
            cachedStatement.deactivate();
            // The whole track is compressed at once; loadAltitudes undoes it with decompress.
            byte[] compressed = compress(packed);
            cachedStatement = SQLStatement.getCachedStatement("UPDATE run SET cAltitude=? WHERE runID=?");
            cachedStatement.bindBlob(compressed);
            cachedStatement.bindInt(this.runId);
            cachedStatement.step();
            cachedStatement.deactivate();
        }
    }

    /**
     * Byte record of four int and two short fields added to one shared SCHEMA in the static block;
     * compressAltitudes writes and loadAltitudes reads blobs through this same schema, so changing
     * it changes how stored tracks decode.
     */
    static class AltitudeRecord extends DataBlock {
        private static final Layout SCHEMA = new Layout();

        AltitudeRecord() {
            super(SCHEMA);
        }

        static {
            SCHEMA.addInt("timeOffset");
            SCHEMA.addInt("altitude");
            SCHEMA.addInt("distanceDelta");
            SCHEMA.addInt("longAltitude");
            SCHEMA.addShort("climbSpeed");
            SCHEMA.addShort("grade");
        }

        void setGrade(short s) {
            setShort("grade", s);
        }

        void setLongAltitude(int i) {
            setInt("longAltitude", i);
        }

        void setTimeOffset(int i) {
            setInt("timeOffset", i);
        }

        Integer getAltitude() {
            return getInt("altitude");
        }

        Short getClimbSpeed() {
            return getShort("climbSpeed");
        }

        Integer getDistanceDelta() {
            return getInt("distanceDelta");
        }

        Short getGrade() {
            return getShort("grade");
        }

        Integer getLongAltitude() {
            return getInt("longAltitude");
        }

        Integer getTimeOffset() {
            return getInt("timeOffset");
        }

        void setAltitude(int i) {
            setInt("altitude", i);
        }

        void setClimbSpeed(short s) {
            setShort("climbSpeed", s);
        }

        void setDistanceDelta(int i) {
            setInt("distanceDelta", i);
        }
    }

}
