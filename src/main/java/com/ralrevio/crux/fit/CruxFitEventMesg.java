/*
 * Wraps a native event record held by a handle. The event, event type and timer trigger codes come
 * straight from native as ints. The four gear fields go through CruxFitValid.uint8z into boxed
 * Shorts. The time stamp is handed to CruxFitValid.validTimestampToTimeMs. crux_free releases the
 * handle on destroy.
 */
package com.ralrevio.crux.fit;

import com.ralrevio.crux.CruxObject;

public class CruxFitEventMesg extends CruxObject implements ICruxFitEventMesg {
    private static final String TAG = CruxFitEventMesg.class.getSimpleName();

    public CruxFitEventMesg(long pCppObj) {
        initCppObj(pCppObj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * @return {@link EventCode}
     */
    @Override
    public int getEventCode() {
        return get_event_code(mCppObj);
    }

    /**
     * @return {@link EventTypeCode}
     */
    @Override
    public int getEventTypeCode() {
        return get_event_type_code(mCppObj);
    }

    /**
     * @return Units: {@link FitGearChangeData}
     */
    @Override
    public Short getFrontGear() {
        // All four gear getters share uint8z, so the front and rear gear and gear count are
        // validated the same way; changing the helper for one alone would make them disagree.
        return CruxFitValid.uint8z(get_front_gear(mCppObj));
    }

    /**
     * @return Units: {@link FitGearChangeData}
     */
    @Override
    public Short getFrontGearNum() {
        return CruxFitValid.uint8z(get_front_gear_num(mCppObj));
    }

    /**
     * @return Units: {@link FitGearChangeData}
     */
    @Override
    public Short getRearGear() {
        return CruxFitValid.uint8z(get_rear_gear(mCppObj));
    }

    /**
     * @return Units: {@link FitGearChangeData}
     */
    @Override
    public Short getRearGearNum() {
        return CruxFitValid.uint8z(get_rear_gear_num(mCppObj));
    }

    /**
     * Seconds since UTC 00:00 Dec 31 1989. If &gt;= 0x10000000, this represents time since power on.
     *
     * @return Time in the {@link com.ralrevio.common.datatypes.Timestamp} date/time units
     */
    @Override
    public Long getTimeMs() {
        // The raw native time stamp is handed to validTimestampToTimeMs, and its Long result is
        // returned as-is.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    /**
     * @return {@link TimerTriggerCode}
     */
    @Override
    public int getTimerTriggerCode() {
        // Returns the primitive native int, so unlike the gear getters this one can never return
        // null.
        return get_timer_trigger(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        // Returns null rather than an empty iterable, so callers must check before iterating.
        return null;
    }

    private static native int get_event_code(long obj);

    private static native int get_event_type_code(long obj);

    private static native int get_front_gear(long obj);

    private static native int get_front_gear_num(long obj);

    private static native int get_rear_gear(long obj);

    private static native int get_rear_gear_num(long obj);

    private static native int get_time_stamp(long obj);

    private static native int get_timer_trigger(long obj);

}
