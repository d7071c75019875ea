/*
 * Keeps a run's sensor samples in two forms: rows in the sensorData table, and a compressed,
 * delta-encoded blob in the run's cSensorData column. saveSensorBlob reads the rows in sequence
 * order, stores each field as a difference from the previous row, compresses the result and writes
 * it together with flags that record which data are present. loadSamples reverses this, filling
 * samples and the inherited count. insertSamples rebuilds the rows from the blob when none exist.
 * getSample and insertSamples depend on samples having been loaded first.
 */
package com.lanteza.meter;

// Sensor samples of a run, kept delta-encoded in a packed blob.
final class SensorDataStore extends ValueConverter {
    /**
     * Filled only by loadSamples and null until then; it is read by index from 0 up to count.
     */
    private SensorSample[] samples;

    SensorDataStore(int id) {
        super(id);
    }

    // Delete sensor data.
    void deleteSensorData() {
        // Only this run's sensorData rows are removed; the blob and its flags in run are left as
        // they are.
        SQLStatement sql = SQLStatement.getCachedStatement("DELETE FROM sensorData WHERE runID=?");
        sql.bindInt(runId);
        sql.step();
        sql.deactivate();
    }

    // Load sample list from the compressed blob.
    void loadSamples() {
        SQLStatement sql = SQLStatement.getCachedStatement("SELECT cSensorData FROM run WHERE runID=?");
        sql.bindInt(runId);
        sql.step();
        byte[] data = sql.columnBlob();
        sql.deactivate();
        // An empty blob, or a null result from decompress, returns early and leaves samples and count
        // as they were.
        if (data.length <= 0) {
            return;
        }

        byte[] decoded = decompress(data);
        if (decoded == null) {
            return;
        }

        SensorRowWriter row = new SensorRowWriter();
        int rowSize = row.getSize();
        // Any trailing bytes that do not make a whole row are dropped. For example, if rowSize
        // were 16, a 100-byte result would give 6 samples.
        count = decoded.length / rowSize;
        byte[] buffer = row.getData();
        samples = new SensorSample[count];

        int offset = 0;
        int time = 0;
        short wheelRpm = 0;
        int accumWheelRevs = 0;
        short crankRpm = 0;
        short power = 0;
        short powerBalance = 0;

        for (int i = 0; i < count; i++) {
            // Each row's bytes are copied into the row's data buffer, from which the getters below
            // read their values.
            System.arraycopy(decoded, offset, buffer, 0, rowSize);
            // The first row holds absolute values, and each later row holds a difference that is
            // added to the running totals. Stored time offsets of 1000, 500 and 750 decode to
            // 1000, 1500 and 2250.
            if (i == 0) {
                time = row.getTimeOffset();
                wheelRpm = row.getWheelRpm();
                accumWheelRevs = row.getAccumWheelRevs();
                crankRpm = row.getCrankRpm();
                power = row.getPower();
                powerBalance = row.getPowerBalance();
            } else {
                time += row.getTimeOffset();
                // The short casts wrap in 16 bits, matching the encoder's short subtractions, so
                // any value that fits a short decodes back to itself.
                wheelRpm = (short) (wheelRpm + row.getWheelRpm());
                accumWheelRevs += row.getAccumWheelRevs();
                crankRpm = (short) (crankRpm + row.getCrankRpm());
                power = (short) (power + row.getPower());
                powerBalance = (short) (powerBalance + row.getPowerBalance());
            }

            SensorSample sample = new SensorSample();
            // Time is summed as an integer and converted back to seconds only per sample, so no
            // rounding error builds up across rows.
            sample.timeSeconds = fromThousandths(time);
            sample.wheelRpm = wheelRpm;
            sample.accumWheelRevs = accumWheelRevs;
            sample.crankRpm = crankRpm;
            sample.power = power;
            sample.powerBalance = powerBalance;
            samples[i] = sample;
            offset += rowSize;
        }
    }

    // Get sample data.
    SensorSample getSample(int index) {
        // This needs loadSamples to have run, and index must be below count.
        return samples[index];
    }

    // Clear sensor data.
    void clearSensorData() {
        // The blob is emptied and all four flags are reset, but the sensorData rows are kept;
        // deleteSensorData removes those.
        SQLStatement sql = SQLStatement.getCachedStatement("UPDATE run SET cSensorData='', cHaveWheelRPMData=0, cHaveCrankRPMData=0, cHavePowerData=0, cCanCalibrate=0 WHERE runID=?");
        sql.bindInt(runId);
        sql.step();
        sql.deactivate();
    }

    // Insert samples to database when no rows exist yet.
    void insertSamples() {
        // Rows are written only when the run has none; otherwise the existing rows are kept and
        // nothing is written.
        if (AppUtils.countRows("sensorData", runId) == 0) {
            loadSamples();
            SQLStatement sql = SQLStatement.getCachedStatement("INSERT INTO sensorData (runID, sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

            for (int i = 0; i < count; i++) {
                SensorSample sample = samples[i];
                // The bind order follows the INSERT column list, and the sample's position i
                // becomes its sequenceID.
                sql.bindInt(runId);
                sql.bindInt(i);
                sql.bindDouble(sample.timeSeconds);
                sql.bindInt(sample.wheelRpm);
                sql.bindInt(sample.accumWheelRevs);
                sql.bindInt(sample.crankRpm);
                sql.bindInt(sample.power);
                sql.bindInt(sample.powerBalance);
                sql.step();
                sql.deactivate();
            }
        }
    }

    // Save sensor blob data.
    void saveSensorBlob() {
        // Rows are counted first to size the buffer. When there are no rows, the run's blob and
        // flags are left unchanged.
        int rowCount = AppUtils.countRows("sensorData", runId);
        if (rowCount > 0) {
            SensorRowWriter row = new SensorRowWriter();
            int rowSize = row.getSize();
            byte[] buffer = new byte[rowCount * rowSize];
            SQLStatement sql = SQLStatement.getCachedStatement("SELECT sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance FROM sensorData WHERE runID=? ORDER BY sequenceID ASC");
            sql.bindInt(runId);

            int offset = 0;
            boolean first = true;
            boolean hasWheelRpm = false;
            boolean hasCrankRpm = false;
            boolean hasPower = false;
            boolean canCalibrate = false;
            int prevTime = 0;
            short prevWheelRpm = 0;
            int prevAccumWheelRevs = 0;
            short prevCrankRpm = 0;
            short prevPower = 0;
            short prevPowerBalance = 0;

            while (sql.step()) {
                // The column getters take no index, so they are called in the SELECT's column
                // order.
                int sequenceId = sql.columnInt();
                double timeSeconds = sql.columnDouble();
                int wheelRpm = sql.columnInt();
                if (wheelRpm > 0) {
                    hasWheelRpm = true;
                }

                int accumWheelRevs = sql.columnInt();
                // canCalibrate is set only from the row whose sequenceID is 200, and only when
                // that row has positive accumulated wheel revolutions.
                if (sequenceId == 200 && accumWheelRevs > 0) {
                    canCalibrate = true;
                }

                int crankRpm = sql.columnInt();
                if (crankRpm > 0) {
                    hasCrankRpm = true;
                }

                int power = sql.columnInt();
                if (power > 0) {
                    hasPower = true;
                }

                int powerBalance = sql.columnInt();
                // Time is turned into an integer before differencing, so the decoder can rebuild
                // it by integer sums.
                int timeOffset = toThousandthsInt(timeSeconds);
                short currentWheelRpm = (short) wheelRpm;
                short currentCrankRpm = (short) crankRpm;
                short currentPower = (short) power;
                short currentPowerBalance = (short) powerBalance;

                // The first row is stored as absolute values, and each later row as its difference
                // from the previous row.
                if (first) {
                    row.setTimeOffset(timeOffset);
                    row.setWheelRpm(currentWheelRpm);
                    row.setAccumWheelRevs(accumWheelRevs);
                    row.setCrankRpm(currentCrankRpm);
                    row.setPower(currentPower);
                    row.setPowerBalance(currentPowerBalance);
                    first = false;
                } else {
                    row.setTimeOffset(timeOffset - prevTime);
                    row.setWheelRpm((short) (currentWheelRpm - prevWheelRpm));
                    row.setAccumWheelRevs(accumWheelRevs - prevAccumWheelRevs);
                    row.setCrankRpm((short) (currentCrankRpm - prevCrankRpm));
                    row.setPower((short) (currentPower - prevPower));
                    row.setPowerBalance((short) (currentPowerBalance - prevPowerBalance));
                }

                // The previous values are updated after every row, including the first, so each
                // difference refers to the row just before it.
                prevTime = timeOffset;
                prevWheelRpm = currentWheelRpm;
                prevAccumWheelRevs = accumWheelRevs;
                prevCrankRpm = currentCrankRpm;
                prevPower = currentPower;
                prevPowerBalance = currentPowerBalance;
                System.arraycopy(row.getData(), 0, buffer, offset, rowSize);
                offset += rowSize;
            }

            sql.deactivate();
            // The whole buffer is compressed once, and the presence flags are stored in the same
            // update as the blob.
            byte[] encoded = compress(buffer);
            SQLStatement update = SQLStatement.getCachedStatement("UPDATE run SET cSensorData=?, cHaveWheelRPMData=?, cHaveCrankRPMData=?, cHavePowerData=?, cCanCalibrate=? WHERE runID=?");
            update.bindBlob(encoded);
            update.bindBoolean(hasWheelRpm);
            update.bindBoolean(hasCrankRpm);
            update.bindBoolean(hasPower);
            update.bindBoolean(canCalibrate);
            update.bindInt(runId);
            update.step();
            update.deactivate();
        }
    }

    // Row layout of one delta-encoded sensor sample.
    static class SensorRowWriter extends DataBlock {
        /**
         * One schema serves both encoding and decoding. Changing the order or size of its fields
         * changes how blobs that are already stored decode.
         */
        private static final DataBlock.Layout SCHEMA = new DataBlock.Layout();

        static {
            SCHEMA.addInt("timeOffset");
            SCHEMA.addInt("accumWheelRevs");
            SCHEMA.addShort("wheelRPM");
            SCHEMA.addShort("crankRPM");
            SCHEMA.addShort("power");
            SCHEMA.addShort("powerBalance");
        }

        SensorRowWriter() {
            super(SCHEMA);
        }

        void setPowerBalance(short value) {
            setShort("powerBalance", value);
        }

        void setTimeOffset(int value) {
            setInt("timeOffset", value);
        }

        void setWheelRpm(short value) {
            setShort("wheelRPM", value);
        }

        Integer getAccumWheelRevs() {
            return getInt("accumWheelRevs");
        }

        Short getCrankRpm() {
            return getShort("crankRPM");
        }

        Short getPower() {
            return getShort("power");
        }

        Short getPowerBalance() {
            return getShort("powerBalance");
        }

        Integer getTimeOffset() {
            return getInt("timeOffset");
        }

        Short getWheelRpm() {
            return getShort("wheelRPM");
        }

        void setAccumWheelRevs(int value) {
            setInt("accumWheelRevs", value);
        }

        void setCrankRpm(short value) {
            setShort("crankRPM", value);
        }

        void setPower(short value) {
            setShort("power", value);
        }
    }

    // Decoded sensor sample.
    static class SensorSample {
        /**
         * The fields are ints and double, while the rpm, power and balance values they hold come
         * from 16-bit shorts.
         */
        double timeSeconds;
        int wheelRpm;
        int accumWheelRevs;
        int crankRpm;
        int power;
        int powerBalance;
    }
}
