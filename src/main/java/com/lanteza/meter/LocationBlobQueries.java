/*
 * Counts the locationBlob rows stored for one run with a single bound COUNT(*) query and closes
 * the statement before returning the count.
 */
package com.lanteza.meter;

abstract class LocationBlobQueries {
    static int countLocationBlobs(int runId) {
        SQLStatement payloadCountStatement = new SQLStatement("SELECT COUNT(*) FROM locationBlob WHERE runID=?");
        payloadCountStatement.bindInt(runId);
        payloadCountStatement.step();
        int payloadCount = payloadCountStatement.columnInt();
        payloadCountStatement.close();
        return payloadCount;
    }
}
