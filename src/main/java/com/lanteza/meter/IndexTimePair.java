/*
 * Pairs an index with a timestamp; the no-argument form sets both to -1.
 */
package com.lanteza.meter;

class IndexTimePair {
    int index;

    long timestamp;

    IndexTimePair() {
        index = -1;
        timestamp = -1;
    }

    IndexTimePair(int index, long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
    }
}
