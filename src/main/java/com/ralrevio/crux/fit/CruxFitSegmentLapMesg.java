/*
 * Wraps a native segment lap message and exposes its name, uuid, start time and timer time. The
 * strings come straight from the natives. The start time goes through
 * CruxFitValid.validTimestampToTimeMs to become a millisecond time or null. The timer time is a
 * uint32 read with scale 1000.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitSegmentLapMesg extends CruxObject implements ICruxFitSegmentLapMesg {

    private static final String TAG = "CruxFitSegmentLapMesg";

    public CruxFitSegmentLapMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    // ----------------------------------------------------------------------------------------------
    // ICruxFitSegmentLapMesg
    // ----------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public String getName() {
        return get_name(mCppObj);
    }

    @Nullable
    @Override
    public Long getStartTimeMs() {
        return CruxFitValid.validTimestampToTimeMs(get_start_time(mCppObj));
    }

    @Nullable
    @Override
    public Float getTotalTimerTime() {
        // With scale 1000, a raw 90500 reads as 90.5 seconds.
        return CruxFitValid.uint32(get_total_timer(mCppObj), 1000.0F);
    }

    @Nullable
    @Override
    public String getUuid() {
        return get_uuid(mCppObj);
    }

    // ----------------------------------------------------------------------------------------------
    // obj
    // ----------------------------------------------------------------------------------------------

    private static native String get_name(long cppObj);

    /**
     * Start time and timer time are read as long, so unsigned 32-bit raw values stay positive.
     */
    private static native long get_start_time(long cppObj);

    private static native long get_total_timer(long cppObj);

    private static native String get_uuid(long cppObj);
}
