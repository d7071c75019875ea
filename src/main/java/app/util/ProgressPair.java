package app.util;

import android.util.Pair;

/**
 * Two progress values: first the current item's, second the overall one.
 */
public class ProgressPair extends Pair<Integer, Integer> {

    public ProgressPair(int first, int second) {
        super(first, second);
    }
}
