package com.ralrevio.crux.fit;

/**
 * What a FIT AntRx message gives; CruxFitAntRxMesg reads it from the native message.
 */
public interface ICruxFitAntRxMesg {

    Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();

    Byte[] getData();
}
