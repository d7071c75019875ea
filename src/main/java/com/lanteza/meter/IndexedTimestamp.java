/*
 * Pairs an int index with a time in milliseconds; the no-argument constructor sets both to -1.
 */
package com.lanteza.meter;

class IndexedTimestamp {
    int index;
    long timeMillis;

    IndexedTimestamp() {
        index = -1;
        timeMillis = -1L;
    }

    IndexedTimestamp(int index, long timeMillis) {
        this.index = index;
        this.timeMillis = timeMillis;
    }
}
