/*
 * Exports a run's recorded location samples as CSV. All the work happens in the constructor. It
 * reads the run's location blobs in order and unpacks the fixed-size sample records in each. It
 * writes one row per sample, with distance, ascent and descent measured against the previous
 * sample, and then closes the writer. The remaining methods hand out the finished file or its
 * bytes, and the bytes stay cached until release.
 */
package com.lanteza.meter;

import java.io.File;

final class CsvExporter
{
    private CsvWriter writer;
    private byte[] cachedBytes;

    /**
     * With no location blobs for the run, writer stays null and there is no file.
     */
    CsvExporter(int runID, boolean compressFile, boolean deleteFile)
    {
        this(runID, compressFile, deleteFile, ActivityTab.Run);
    }

    /**
     * The run's CSV is named after the run, the locations CSV after its Locations tab.
     */
    CsvExporter(int runID, boolean compressFile, boolean deleteFile, ActivityTab tab)
    {
        int blobCount = LocationBlobQueries.countLocationBlobs(runID);
        if (blobCount > 0)
        {
            MeterApplication.beforeStartup();

            String filePath = ActivityStore.getFilePath(runID, "csv", tab);

            writer = new CsvWriter(filePath, deleteFile);
            writer.setDeleteOnClose(deleteFile);
            writer.setCompress(compressFile);

            // Coordinates are formatted according to whether the locale uses a comma as its
            // decimal separator.
            final boolean commaDecimalSep = AppUtils.decimalSeparator.equals(",");

            // The header has fourteen columns, matching the fourteen fields written for each
            // sample row below.
            writer.writeField("sequenceID");
            writer.writeField("wcTimeOffset");
            writer.writeField("clTimeOffset");
            writer.writeField("latitude");
            writer.writeField("longitude");
            writer.writeField("hAccuracy");
            writer.writeField("altitude");
            writer.writeField("vAccuarcy");
            writer.writeField("sAltitude");
            writer.writeField("speed");
            writer.writeField("course");
            writer.writeField("distance");
            writer.writeField("ascent");
            writer.writeField("descent");
            writer.endRow();

            // Blobs are read in blobID order, so samples keep their recorded order and sequence
            // numbers.
            SQLStatement blobStatement = new SQLStatement("SELECT blob FROM locationBlob WHERE runID=? ORDER BY blobID ASC");
            blobStatement.bindInt(runID);

            // The sample reads its fields from its own buffer, so each record is copied into that
            // buffer before the accessors are called.
            AllProcessor.Sample sample = new AllProcessor.Sample();
            int sampleSize = sample.recordSize();
            byte[] blobBuff = sample.buffer();

            // sequenceID counts samples across all blobs, starting at 0, rather than restarting
            // for each blob.
            int sequenceID = 0;
            CoordinateConverter previousCoord = null;
            double previousAltitude = 0f;

            while (blobStatement.step())
            {
                byte[] rawBuff = blobStatement.columnBlob();

                // A blob holds whole records packed back to back, and any trailing partial record
                // is ignored. For example, a 250-byte blob with 64-byte records yields 3 samples.
                int sampleCount = rawBuff.length / sampleSize;
                for (int i = 0; i < sampleCount; i++)
                {
                    System.arraycopy(rawBuff, i * sampleSize, blobBuff, 0, sampleSize);

                    writer.writeField(AppUtils.formatInt(sequenceID));
                    writer.writeField(AppUtils.formatTimeOffset(sample.wcTimeOffset()));
                    writer.writeField(AppUtils.formatTimeOffset(sample.clTimeOffset()));
                    writer.writeField(AppUtils.formatCoordinate(sample.latitude(), commaDecimalSep));
                    writer.writeField(AppUtils.formatCoordinate(sample.longitude(), commaDecimalSep));
                    writer.writeField(AppUtils.formatDecimal(sample.hAccuracy()));
                    writer.writeField(AppUtils.formatDecimal(sample.altitude()));
                    writer.writeField(AppUtils.formatDecimal(sample.vAccuracy()));
                    writer.writeField(AppUtils.formatDecimal(sample.sAltitude()));
                    writer.writeField(AppUtils.formatDecimal(sample.speed()));
                    writer.writeField(AppUtils.formatDecimal(sample.course()));

                    double sampleDistance;
                    double ascent;
                    double descent;

                    // The first sample has no predecessor, so its distance, ascent and descent are
                    // 0 and it only seeds previousCoord.
                    if (previousCoord != null)
                    {
                        CoordinateConverter currentCoord = new CoordinateConverter(sample.latitude(), sample.longitude());
                        sampleDistance = currentCoord.distanceTo(previousCoord);

                        // Each change in altitude counts as either ascent or descent. For example,
                        // going from 100 to 103 gives ascent 3, going from 100 to 98 gives descent
                        // 2, and equal altitudes give 0 for both.
                        if (sample.altitude() > previousAltitude)
                        {
                            ascent = (double)sample.altitude() - previousAltitude;
                            descent = 0;
                        }
                        else
                        {
                            descent = previousAltitude - (double)sample.altitude();
                            ascent = 0;
                        }

                        previousCoord = currentCoord;
                    }
                    else
                    {
                        previousCoord = new CoordinateConverter(sample.latitude(), sample.longitude());
                        sampleDistance = 0;
                        ascent = 0;
                        descent = 0;
                    }

                    previousAltitude = sample.altitude();

                    writer.writeField(AppUtils.formatDecimal(sampleDistance));
                    writer.writeField(AppUtils.formatDecimal(ascent));
                    writer.writeField(AppUtils.formatDecimal(descent));
                    writer.endRow();

                    sequenceID += 1;
                }
            }
            blobStatement.close();

            // The writer is closed here, so getFile and getBytes see the complete output.
            writer.close();

            MeterApplication.afterStartup();
        }
    }

    byte[] getBytes()
    {
        // The bytes are read from the writer once and then reused until release clears the cache.
        return cachedBytes != null ? cachedBytes : (cachedBytes = writer.getBytes());
    }

    File getFile()
    {
        // Returns null when the run had no location blobs.
        return writer != null ? writer.getFile() : null;
    }

    File getOutputFile()
    {
        return getFile();
    }

    byte[] getFileBytes()
    {
        return getBytes();
    }

    /**
     * A kept file stays when the writer closes.
     */
    void setKeepFile(boolean keepFile)
    {
        // Keeping the file turns delete-on-close off, and not keeping it turns delete-on-close on.
        setCompressed(!keepFile);
    }

    void release()
    {
        cachedBytes = null;
    }

    String getFileName()
    {
        return writer.getFileName();
    }

    /**
     * Despite its name, this sets only the writer's delete-on-close flag, not compression.
     */
    void setCompressed(boolean deleteFileOnClose)
    {
        writer.setDeleteOnClose(deleteFileOnClose);
    }
}
