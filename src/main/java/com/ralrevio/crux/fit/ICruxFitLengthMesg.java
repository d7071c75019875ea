package com.ralrevio.crux.fit;

/**
 * What a FIT Length message gives; CruxFitLengthMesg reads it from the native message.
 */
public interface ICruxFitLengthMesg {
}
