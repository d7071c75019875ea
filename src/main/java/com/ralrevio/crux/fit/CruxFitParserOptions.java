/*
 * Wraps an int of parser option bits unchanged; toString shows it in hex, so 255 prints as ff.
 */
package com.ralrevio.crux.fit;

/**
 * Option bits for the native FIT parser.
 */
public class CruxFitParserOptions {

    private final int mCode;

    public CruxFitParserOptions(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "CruxFitParserOptions [" + Integer.toHexString(mCode) + "]";
    }
}
