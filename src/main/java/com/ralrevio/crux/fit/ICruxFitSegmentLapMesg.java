package com.ralrevio.crux.fit;

/**
 * What a FIT SegmentLap message gives; CruxFitSegmentLapMesg reads it from the native message.
 */
public interface ICruxFitSegmentLapMesg {

    String getName();

    Long getStartTimeMs();

    Float getTotalTimerTime();

    String getUuid();
}
