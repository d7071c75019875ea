/*
 * Keeps a run's path in two forms: one coordinate row per point, and a compressed, delta-encoded
 * blob in the run's cCoordinate column with the summed distance deltas in cSumDistanceDelta.
 * saveEncodedPath builds the blob from the rows in sequenceID order, loadCoordinates decodes the
 * blob into the points array and the inherited count, and insertCoordinates writes those points
 * back as rows when the run has none. clearCoordinates empties only the blob form and
 * deleteCoordinates only the rows. runId, count and the compress and number conversion helpers are
 * inherited.
 */
package com.lanteza.meter;

final class RunCoordinateStore extends ValueConverter
{

    /**
     * One fixed-size binary record of the blob: four int fields and two short fields in a shared
     * layout.
     */
    static class CoordinateRecord extends DataBlock
    {

        static {
            // Field order and types set the byte format of stored blobs; changing them makes blobs
            // saved earlier decode wrongly.
            Layout layout = new Layout();
            layout.addInt("latitude");
            layout.addInt("longitude");
            layout.addInt("timeOffset");
            layout.addInt("distanceDelta");
            layout.addShort("speed");
            layout.addShort("longSpeed");
            layout2 = layout;
        }

        CoordinateRecord()
        {
            super(layout2);
        }

        void setLongitude(int v)
        {
            setInt("longitude", v);
        }

        void setSpeed(short v)
        {
            setShort("speed", v);
        }

        void setTimeOffset(int v)
        {
            setInt("timeOffset", v);
        }

        Integer getDistanceDelta()
        {
            return getInt("distanceDelta");
        }

        Integer getLatitude()
        {
            return getInt("latitude");
        }

        Short getLongSpeed()
        {
            return getShort("longSpeed");
        }

        Integer getLongitude()
        {
            return getInt("longitude");
        }

        Short getSpeed()
        {
            return getShort("speed");
        }

        Integer getTimeOffset()
        {
            return getInt("timeOffset");
        }

        void setDistanceDelta(int v)
        {
            setInt("distanceDelta", v);
        }

        void setLatitude(int v)
        {
            setInt("latitude", v);
        }

        void setLongSpeed(short v)
        {
            setShort("longSpeed", v);
        }

        /**
         * Assigned once by the static block and shared by every record.
         */
        private static final Layout layout2;

    }

    /**
     * A decoded point in the units the conversion helpers return, as opposed to the fixed-point
     * record values.
     */
    static class CoordinatePoint
    {
        double distanceDelta;
        double latitude;
        double longSpeed;
        double longitude;
        double speed;
        double timeOffset;

    }

    /**
     * Filled by loadCoordinates; holds count points after a successful decode.
     */
    private CoordinatePoint points[];

    RunCoordinateStore(int sampleId)
    {
        super(sampleId);
    }

    void clearCoordinates()
    {
        // The coordinate rows are left as they are.
        SQLStatement query = SQLStatement.getCachedStatement("UPDATE run SET cCoordinate='', cSumDistanceDelta=0 WHERE runID=?");
        query.bindInt(runId);
        query.step();
        query.deactivate();
    }

    void deleteCoordinates()
    {
        // The blob and summed distance on the run are left as they are.
        SQLStatement query = SQLStatement.getCachedStatement("DELETE FROM coordinate WHERE runID=?");
        query.bindInt(runId);
        query.step();
        query.deactivate();
    }

    /**
     * This is only valid after loadCoordinates has decoded a non-empty blob. index runs from 0 to
     * count - 1.
     */
    CoordinatePoint getPoint(int index)
    {
        return points[index];
    }

    void insertCoordinates()
    {
        // A run that already has coordinate rows is left alone, so repeated calls never duplicate
        // rows.
        if (Utils.countRows("coordinate", runId) != 0)
            return;
        loadCoordinates();
        SQLStatement query = SQLStatement.getCachedStatement("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        for (int i = 0; i < count; i++)
        {
            CoordinatePoint point = points[i];
            query.bindInt(runId);
            // The sequence ID is the point's position, the order saveEncodedPath reads rows back
            // in.
            query.bindInt(i);
            // Values are the decoded doubles, so they carry only the precision kept in the blob.
            query.bindDouble(point.timeOffset);
            query.bindDouble(point.latitude);
            query.bindDouble(point.longitude);
            query.bindDouble(point.distanceDelta);
            query.bindDouble(point.speed);
            query.bindDouble(point.longSpeed);
            query.step();
            query.deactivate();
        }

    }

    void loadCoordinates()
    {
        SQLStatement query = SQLStatement.getCachedStatement("SELECT cCoordinate FROM run WHERE runID=?");
        query.bindInt(runId);
        query.step();
        byte bytes[] = query.columnBlob();
        query.deactivate();
        // An empty blob, or one that decompress rejects, leaves points and count unchanged.
        if (bytes.length > 0)
        {
            bytes = decompress(bytes);
            if (bytes != null) 
            {
                int offset = 0;
                int absoluteTime = 0;
                int absoluteLat = 0;
                int absoluteLng = 0;
                int absoluteDist = 0;
                short absoluteSpeed = 0;
                short absoluteLongSpeed = 0;
                CoordinateRecord rec = new CoordinateRecord();
                int len = rec.getSize();
                // Any tail shorter than one record is dropped by this integer division.
                count = bytes.length / len;

                // Each record's bytes are copied into this array and then read back through the
                // record's getters.
                byte temp[] = rec.getData();
                points = new CoordinatePoint[count];
                for (int i = 0; i < count; i++)
                {
                    CoordinatePoint point;
                    System.arraycopy(bytes, offset, temp, 0, len);
                    // Each record after the first holds the difference to the previous one
                    if (i == 0)
                    {
                        absoluteTime = rec.getTimeOffset().intValue();
                        absoluteLat = rec.getLatitude().intValue();
                        absoluteLng = rec.getLongitude().intValue();
                        absoluteDist = rec.getDistanceDelta().intValue();
                        absoluteSpeed = rec.getSpeed().shortValue();
                        absoluteLongSpeed = rec.getLongSpeed().shortValue();
                    }
                    else
                    {
                        // Adding each delta restores the values: stored 1000, 5, -3 give 1000,
                        // 1005, 1002.
                        absoluteTime += rec.getTimeOffset().intValue();
                        absoluteLat += rec.getLatitude().intValue();
                        absoluteLng += rec.getLongitude().intValue();
                        absoluteDist += rec.getDistanceDelta().intValue();
                        // Compound addition on shorts wraps to 16 bits, the same wrap the
                        // encoder's short casts produce.
                        absoluteSpeed += rec.getSpeed().shortValue();
                        absoluteLongSpeed += rec.getLongSpeed().shortValue();
                    }
                    point = new CoordinatePoint();
                    point.timeOffset = fromThousandths(absoluteTime);
                    point.latitude = toDegrees(absoluteLat);
                    point.longitude = toDegrees(absoluteLng);
                    // Since the encoder stores differences of each row's own distanceDelta, this
                    // is that row's delta again, not a running total.
                    point.distanceDelta = fromTenths(absoluteDist);
                    point.speed = fromHundredths(absoluteSpeed);
                    point.longSpeed = fromHundredths(absoluteLongSpeed);
                    points[i] = point;
                    offset += len;
                }

            }
        }
    }

    void saveEncodedPath()
    {
        int expectedCount;
        // The buffer is sized from this count, taken before the rows are read.
        expectedCount = Utils.countRows("coordinate", runId);
        // With no rows nothing is written, so an existing blob stays.
        if (expectedCount > 0)
        {
            int offset = 0;
            int prevTime = 0;
            int prevLat = 0;
            int prevLng = 0;
            int prevDist = 0;
            short prevSpeed = 0;
            short prevLongSpeed = 0;
            CoordinateRecord rec = new CoordinateRecord();
            int len = rec.getSize();
            byte temp[] = new byte[expectedCount * len];
            double distance = 0.0D;
            SQLStatement query = SQLStatement.getCachedStatement("SELECT timeOffset, latitude, longitude, distanceDelta, speed, longSpeed FROM coordinate WHERE runID=? ORDER BY sequenceID ASC");
            query.bindInt(runId);
            boolean isFirst = true;
            do
            {
                if (!query.step())
                    break;
                double timeOffset = query.columnDouble();
                double latitude = query.columnDouble();
                double longitude = query.columnDouble();
                double distanceDelta = query.columnDouble();
                // The total is summed from the raw doubles before rounding to fixed point.
                distance += distanceDelta;
                double speed = query.columnDouble();
                double longSpeed = query.columnDouble();
                // Each value becomes a fixed-point int or short through the inherited helpers that
                // loadCoordinates reverses.
                int timeOffsetInt = toThousandthsInt(timeOffset);
                int latitudeInt = toAngleInt(latitude);
                int longitudeInt = toAngleInt(longitude);
                int distanceDeltaInt = toTenthsInt(distanceDelta);
                short speedShort = toHundredthsShort(speed);
                short longSpeedShort = toHundredthsShort(longSpeed);
                // The first record is stored as is, the following ones as differences
                if (isFirst)
                {
                    rec.setTimeOffset(timeOffsetInt);
                    rec.setLatitude(latitudeInt);
                    rec.setLongitude(longitudeInt);
                    rec.setDistanceDelta(distanceDeltaInt);
                    rec.setSpeed(speedShort);
                    rec.setLongSpeed(longSpeedShort);
                    isFirst = false;
                }
                else
                {
                    // Example: latitudes 5000, 5012, 5009 are stored as 5000, 12, -3.
                    rec.setTimeOffset(timeOffsetInt - prevTime);
                    rec.setLatitude(latitudeInt - prevLat);
                    rec.setLongitude(longitudeInt - prevLng);
                    rec.setDistanceDelta(distanceDeltaInt - prevDist);
                    // The short casts are needed because subtracting two shorts yields an int.
                    rec.setSpeed((short)(speedShort - prevSpeed));
                    rec.setLongSpeed((short)(longSpeedShort - prevLongSpeed));
                }
                System.arraycopy(rec.getData(), 0, temp, offset, len);
                offset += len;
                // The previous values kept are the absolute ones, not the stored differences.
                prevTime = timeOffsetInt;
                prevLat = latitudeInt;
                prevLng = longitudeInt;
                prevDist = distanceDeltaInt;
                prevSpeed = speedShort;
                prevLongSpeed = longSpeedShort;
            } while (true);

            query.deactivate();
            temp = compress(temp);
            // The compressed blob and the distance total are written together on the run row.
            query = SQLStatement.getCachedStatement("UPDATE run SET cCoordinate=?, cSumDistanceDelta=? WHERE runID=?");
            query.bindBlob(temp);
            query.bindDouble(distance);
            query.bindInt(runId);
            query.step();
            query.deactivate();
        }
    }

}
