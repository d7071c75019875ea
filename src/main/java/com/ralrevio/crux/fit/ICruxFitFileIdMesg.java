package com.ralrevio.crux.fit;

/**
 * What a FIT FileId message gives; CruxFitFileIdMesg reads it from the native message.
 */
public interface ICruxFitFileIdMesg {
}
