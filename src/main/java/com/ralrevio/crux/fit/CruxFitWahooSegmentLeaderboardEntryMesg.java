/*
 * Wraps one native leaderboard entry message and reads its fields through static native getters,
 * using the handle passed to the constructor. Numeric fields pass through CruxFitValid checks,
 * while string fields come back unchanged.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

/**
 * Leader board entry.
 */
public class CruxFitWahooSegmentLeaderboardEntryMesg extends CruxObject implements ICruxFitWahooSegmentLeaderboardEntryMesg {

    @SuppressWarnings("unused")
    private static final String TAG = "CruxFitWahooSegmentLeaderboardEntryMesg";

    protected String TAG() {
        return TAG;
    }

    public CruxFitWahooSegmentLeaderboardEntryMesg(long cppObj) {
        initCppObj(cppObj);
    }

    /**
     * Link To activity from which the effort was recorded
     */
    @Override
    public Long getActivityId() {
        // Same link as getActivityIdString, but read as a number through CruxFitValid.uint32.
        return CruxFitValid.uint32(get_activity_id(mCppObj));
    }

    /**
     * Link To activity from which the effort was recorded
     */
    @Override
    public String getActivityIdString() {
        // Returned as the native side gives it; unlike the numeric id, it gets no validity check.
        return get_activity_id_string(mCppObj);
    }

    /**
     * Group primary key
     */
    @Override
    public Long getGroupPrimaryKey() {
        return CruxFitValid.uint32(get_group_primary_key(mCppObj));
    }

    /**
     * Number = leaderboard entry location on leaderboard
     */
    @Override
    public Integer getMessageIndex() {
        return CruxFitValid.uint16(get_message_index(mCppObj));
    }

    /**
     * Entry name
     */
    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    /**
     * Group Entry time (ms)
     */
    @Override
    public Float getSegmentTime() {
        final long value = get_segment_time(mCppObj);
        // CruxFitValid.uint32 serves only as a validity test. When it gives non-null, the raw
        // value itself is cast to float, so a raw 61500 becomes 61500.0; otherwise the result is
        // null.
        return CruxFitValid.uint32(value) != null ? (float) value : null; // ms
    }

    /**
     * Segment full uuid
     */
    @Override
    public String getSegmentUuid() {
        return get_segment_uuid(mCppObj);
    }

    @Override
    public int getSegmentLeaderboardType() {
        // Fixed at 255 for every entry; no native field is read.
        return 255;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // JNI METHODS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static native long get_activity_id(long wahoo_segment_leaderboard_entry_mesg);

    private static native String get_activity_id_string(long wahoo_segment_leaderboard_entry_mesg);

    private static native long get_group_primary_key(long wahoo_segment_leaderboard_entry_mesg);

    private static native int get_message_index(long wahoo_segment_leaderboard_entry_mesg);

    private static native String get_name(long wahoo_segment_leaderboard_entry_mesg);

    private static native long get_segment_time(long wahoo_segment_leaderboard_entry_mesg);

    private static native String get_segment_uuid(long wahoo_segment_leaderboard_entry_mesg);

}
