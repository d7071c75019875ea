package com.ralrevio.crux.fit;

/**
 * What a FIT Course message gives; CruxFitCourseMesg reads it from the native message.
 */
public interface ICruxFitCourseMesg {

    String getName();

    int getSportCode();
}
