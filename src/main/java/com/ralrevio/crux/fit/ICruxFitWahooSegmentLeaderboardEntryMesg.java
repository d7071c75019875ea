package com.ralrevio.crux.fit;

/**
 * What a FIT WahooSegmentLeaderboardEntry message gives; CruxFitWahooSegmentLeaderboardEntryMesg reads it from the native message.
 */
public interface ICruxFitWahooSegmentLeaderboardEntryMesg {

    Long getActivityId();

    String getActivityIdString();

    Long getGroupPrimaryKey();

    Integer getMessageIndex();

    String getName();

    Float getSegmentTime();

    String getSegmentUuid();

    int getSegmentLeaderboardType();
}
