/*
 * Tracks a running count, its peak and the total number of increments, all changed under the lock
 * on one Stats object, and logs the three at verbose level when the count lands on a multiple of
 * logEvery.
 */
package app.log;

/**
 * Counts increments and decrements, periodically logging the count, its peak and the total increments
 */
public class Counter {

    private static class Stats {
        long count, peak, increments;
    }

    private final Stats stats = new Stats();

    private final String tag;
    private final int logEvery;

    public Counter(String tag, int logEvery) {
        this.tag = tag+"-LogCount";
        this.logEvery = logEvery;
    }



    public void decrement() {
        synchronized (stats) {
            --stats.count;
            // With logEvery 100 a decrement logs at counts 100 and 0; since 0 % logEvery is 0, a
            // return to zero is reported as well.
            if(stats.count % logEvery == 0) {
                LogHelper.verbose4(tag, "decrement", stats.count, stats.peak, stats.increments);
            }
        }
    }

    public void increment() {
        synchronized (stats) {
            stats.count++;
            stats.increments++;
            if(stats.count > stats.peak) stats.peak = stats.count;
            if(stats.count == 1 || stats.count % logEvery == 0) {
                LogHelper.verbose4(tag, "increment", stats.count, stats.peak, stats.increments);
            }
        }
    }
}
