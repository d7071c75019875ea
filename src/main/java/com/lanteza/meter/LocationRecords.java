package com.lanteza.meter;

/**
 * The raw location records of a run: the locationBlob rows that the recorder writes, each a blob
 * of packed fixes. TrackReplayer and the locations CSV export read them back.
 */
final class LocationRecords {
    private LocationRecords() {
    }

    /**
     * The number of locationBlob rows stored for the run; 0 when it has none. It counts blobs, not
     * the fixes packed inside them, which is enough to tell whether there is anything to export.
     */
    static int count(int runId) {
        SQLStatement statement = new SQLStatement("SELECT COUNT(*) FROM locationBlob WHERE runID=?");
        statement.bindInt(runId);
        statement.step();
        int count = statement.columnInt();
        statement.close();
        return count;
    }
}
