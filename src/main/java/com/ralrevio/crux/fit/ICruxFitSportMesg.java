package com.ralrevio.crux.fit;

/**
 * What a FIT Sport message gives; CruxFitSportMesg reads it from the native message.
 */
public interface ICruxFitSportMesg {

    int getSportCode();

    int getSubSportCode();
}
