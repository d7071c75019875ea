package com.lanteza.meter;

/**
 * Small convenience holder for two ints.
 */
final class IntPair {
    /**
     * Primary integer value.
     */
    int first;

    /**
     * Secondary integer value.
     */
    int second;

    private IntPair() {

    }

    /**
     * The only way to build one, since the constructor is private.
     */
    static IntPair of(int first, int second) {
        IntPair result = new IntPair();
        result.first = first;
        result.second = second;

        return result;
    }
}
