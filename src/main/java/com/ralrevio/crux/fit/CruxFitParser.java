/*
 * Drives a native FIT decoder and turns each decoded message into a typed Java wrapper, which it
 * passes to a protected no-op hook. The constructor creates the native parser from a path and
 * option bits. parseSync, or parseAsync which only wraps parseSync in a TimedAsyncTask, runs
 * parse_all on that handle. Each message handed to putCruxResponseLong is cloned, wrapped by its
 * message number and dispatched. Event and record messages also go to finer hooks for timer and
 * gear events and for locations. One parser object allows one background parse at a time.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.ralrevio.common.android.TimedAsyncTask;
import com.ralrevio.crux.CruxObject;

import app.units.Angle;
import app.time.TimeUtils;

import app.log.LogHelper;
import app.log.FormatUtils;

/**
 * Parses a FIT file and forwards each message to overridable callbacks. To use, extend this class
 * and override only the onXXX callbacks you are interested in.
 */
public class CruxFitParser extends CruxObject {

    /**
     * Receives the outcome of parseAsync when the background task ends; success is false when the
     * task produced no result.
     */
    public interface CruxFitParserCallback {

        void onComplete(boolean success);
    }

    private static final String TAG = "CruxFitParser";

    /**
     * Kept only so getPath can report it; parsing itself works on the native handle built from it.
     */
    private final String mPath;

    /**
     * Non-null while a parseAsync task is running, so it doubles as the busy flag; the task's
     * onComplete clears it.
     */
    private TimedAsyncTask mTask;

    public CruxFitParser(@NonNull String path, @NonNull CruxFitParserOptions options) {
        LogHelper.verbose3(TAG, "CruxFitParser", path, options);
        mPath = path;
        // options.getCode() becomes the native flag_bits, and initCppObj registers the returned
        // handle so parseSync can later use it as mCppObj.
        long bm23Obj = create_cpp_obj(path, options.getCode());
        initCppObj(bm23Obj);
    }

    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long bm23Obj) {
        // Releases the native parser created in the constructor, using the handle the base class
        // passes in.
        destroy_cpp_obj(bm23Obj);
    }

    public String getPath() { return mPath; }

    /**
     * Dispatches timer start, timer stop, timer stop all and gear change events to their specific
     * callbacks. Gear changes are notified with index 0 for event code 42 and index 1 for 43.
     */
    private void notifyEventMesgs(int eventCode, ICruxFitEventMesg mesg) {
        // Only event code 0 is split further by event type. Any other code or type reaches no
        // specific hook here, though onEventMesg has already run for it. For example, code 0 with
        // type 4 ends in onEventMesgTimerStopAll, while code 0 with type 2 is dropped.
        switch (eventCode) {
            case 0:
                final int eventType = mesg.getEventTypeCode();
                switch (eventType) {
                    case 0:
                        onEventMesgTimerStart(mesg);
                        break;
                    case 1:
                        onEventMesgTimerStop(mesg);
                        break;
                    case 4:
                        onEventMesgTimerStopAll(mesg);
                        break;
                }
                break;
            case 42:
                onEventMesgGearChange(0, mesg);
                break;
            case 43:
                onEventMesgGearChange(1, mesg);
                break;
        }
    }

    /**
     * Notifies {@link #onLocation(long, double, double)} when the record has a position with a
     * plausible latitude.
     */
    private void notifyLocation(ICruxFitRecordMesg mesg) {
        // Latitude and longitude come back as Integer so a missing field is null; a location is
        // reported only when both are present.
        Integer positionLat = mesg.getPositionLat();
        Integer positionLong = mesg.getPositionLong();
        if (positionLat != null && positionLong != null) {
            double latDeg = Angle.semicirclesToDeg(positionLat.intValue());
            double lngDeg = Angle.semicirclesToDeg(positionLong.intValue());
            // The bounds are exclusive, so a latitude of exactly 90 or -90 degrees is logged as
            // junk; longitude is not range-checked at all.
            if (latDeg < 90.0 && latDeg > -90.0) {
                onLocation(mesg.getTimeMs(), latDeg, lngDeg);
            } else {
                LogHelper.error3(TAG, "CruxFitParser junk lat", latDeg, lngDeg);
            }
        }
    }

    /**
     * Runs {@link #parseSync()} in a background task. Ignored while a parse is already running.
     */
    @SuppressLint("StaticFieldLeak")
    public void parseAsync(@NonNull final CruxFitParserCallback callback) {
        // A second call while busy returns without ever invoking its callback, so a caller must
        // not wait on that callback.
        if (mTask != null) {
            LogHelper.error(TAG, "parseAsync busy");
            return;
        }

        mTask = new TimedAsyncTask<Void, Void, Boolean>(TAG, "parseAsync") {

            @Override
            protected Boolean onBackground(Void... voids) {
                return parseSync();
            }

            @Override
            protected void onComplete(Boolean result, boolean isCancelled) {
                // A null result, as from a cancelled task, is reported as failure rather than
                // passed on as null.
                if (result == null)
                    result = false;
                // Cleared before notifying, so the callback may start a new parseAsync right away.
                mTask = null;
                callback.onComplete(result);
            }

        }.start();
    }

    /**
     * @return true if parsing succeeded
     */
    public boolean parseSync() {
        final long parseFileMs = TimeUtils.nowMs();
        // Blocks the calling thread for the whole parse; the elapsed time is logged at debug level
        // on success and as an error on failure.
        final boolean success = parse_all(mCppObj);

        LogHelper.debugOrError4(TAG, success, "parseSync", FormatUtils.okOrFailed(success), "took", TimeUtils.elapsedMs(parseFileMs) + " ms");
        return success;
    }

    // ----------------------------------------------------------------------------------------------
    // parse_all callbacks
    // ----------------------------------------------------------------------------------------------

    protected void onProgressPercent(int percent) {
    }

    /**
     * Receives the record time and the degrees produced by Angle.semicirclesToDeg; for a given
     * record it runs before onRecordMesg.
     */
    protected void onLocation(long timeMs, double latDeg, double lngDeg) {
    }

    protected void onActivityMesg(@NonNull final ICruxFitActivityMesg mesg) {
    }

    /**
     * Called for every event message, before any of the event-specific hooks below.
     */
    protected void onEventMesg(@NonNull final ICruxFitEventMesg mesg) {
    }

    /**
     * see {@link #onEventMesg(ICruxFitEventMesg)}
     */
    protected void onEventMesgTimerStart(@NonNull final ICruxFitEventMesg mesg) {
    }

    /**
     * see {@link #onEventMesg(ICruxFitEventMesg)}
     */
    protected void onEventMesgTimerStop(@NonNull final ICruxFitEventMesg mesg) {
    }

    /**
     * see {@link #onEventMesg(ICruxFitEventMesg)}
     */
    protected void onEventMesgTimerStopAll(@NonNull final ICruxFitEventMesg mesg) {
    }

    /**
     * see {@link #onEventMesg(ICruxFitEventMesg)}
     */
    protected void onEventMesgGearChange(int index, @NonNull final ICruxFitEventMesg mesg) {
    }

    protected void onFileIdMesg(@NonNull final ICruxFitFileIdMesg mesg) {
    }

    protected void onHrZoneMesg(@NonNull final ICruxFitHrZoneMesg mesg) {
    }

    protected void onLapMesg(@NonNull final ICruxFitLapMesg mesg) {
    }

    protected void onRecordMesg(@NonNull final ICruxFitRecordMesg mesg) {
    }

    protected void onSessionMesg(@NonNull final ICruxFitSessionMesg mesg) {
    }

    protected void onPowerZoneMesg(@NonNull final ICruxFitPowerZoneMesg mesg) {
    }

    protected void onSpeedZoneMesg(@NonNull final ICruxFitSpeedZoneMesg mesg) {
    }

    protected void onWahooIdMesg(@NonNull final ICruxFitWahooIdMesg mesg) {
    }

    protected void onWahooSegmentLeaderboardEntryMesg(@NonNull final ICruxFitWahooSegmentLeaderboardEntryMesg mesg) {
    }

    protected void onAntRxMesg(@NonNull final ICruxFitAntRxMesg mesg) {
    }

    protected void onCoursePointMesg(@NonNull final ICruxFitCoursePointMesg mesg) {
    }

    protected void onDeviceInfoMesg(@NonNull final ICruxFitDeviceInfoMesg mesg) {
    }

    protected void onCourseMesg(@NonNull final ICruxFitCourseMesg mesg) {
    }

    protected void onLengthMesg(@NonNull final ICruxFitLengthMesg mesg) {
    }

    protected void onSegmentLapMesg(@NonNull final ICruxFitSegmentLapMesg mesg) {
    }

    protected void onSportMesg(@NonNull final ICruxFitSportMesg mesg) {
    }

    protected void onWorkoutMesg(@NonNull final ICruxFitWorkoutMesg mesg) {
    }

    // ----------------------------------------------------------------------------------------------
    // mesg clone
    // ----------------------------------------------------------------------------------------------

    /**
     * Clones the native message for the FIT message number and forwards it to the matching
     * callback. Unexpected message numbers are logged and the clone is freed.
     */
    @SuppressLint("SwitchIntDef")
    @Override
    public int putCruxResponseLong(int type, @NonNull String json, long mesgCppObj) {
        // Cases are FIT global message numbers. The clone is a separate native object from
        // mesgCppObj, and each wrapper below takes ownership of it and frees it on destroy. The
        // ignored 206 and 207 and the default branch free the clone themselves.
        final long cloneCppObj = clone_mesg(type, mesgCppObj);

        // Each case builds the wrapper that matches its message number. A new message type needs a
        // wrapper and a case here; otherwise it falls to default and is only logged.
        switch (type) {
            case 80:
                onAntRxMesg(new CruxFitAntRxMesg(cloneCppObj));
                break;
            case 34:
                onActivityMesg(new CruxFitActivityMesg(cloneCppObj));
                break;
            case 31:
                onCourseMesg(new CruxFitCourseMesg(cloneCppObj));
                break;
            case 32:
                onCoursePointMesg(new CruxFitCoursePointMesg(cloneCppObj));
                break;
            case 23:
                onDeviceInfoMesg(new CruxFitDeviceInfoMesg(cloneCppObj));
                break;
            case 21: {
                // Wrapped once and shared, so onEventMesg and the specific event hook see the same
                // object.
                final CruxFitEventMesg eventMesg = new CruxFitEventMesg(cloneCppObj);
                onEventMesg(eventMesg);
                notifyEventMesgs(eventMesg.getEventCode(), eventMesg);
                break;
            }
            case 0:
                onFileIdMesg(new CruxFitFileIdMesg(cloneCppObj));
                break;
            case 8:
                onHrZoneMesg(new CruxFitHrZoneMesg(cloneCppObj));
                break;
            case 19:
                onLapMesg(new CruxFitLapMesg(cloneCppObj));
                break;
            case 101:
                onLengthMesg(new CruxFitLengthMesg(cloneCppObj));
                break;
            case 9:
                onPowerZoneMesg(new CruxFitPowerZoneMesg(cloneCppObj));
                break;
            case 20:
            // Both numbers share one wrapper type and one path; hooks tell them apart with
            // isActive().
            case 65280: {
                // only message number 20 is marked active
                final CruxFitRecordMesg recordMesg = new CruxFitRecordMesg(cloneCppObj, type == 20);
                // The location check runs before onRecordMesg, so whenever onLocation fires for a
                // record it fires first.
                notifyLocation(recordMesg);
                onRecordMesg(recordMesg);
                break;
            }
            case 142:
                onSegmentLapMesg(new CruxFitSegmentLapMesg(cloneCppObj));
                break;
            case 18:
                onSessionMesg(new CruxFitSessionMesg(cloneCppObj));
                break;
            case 12:
                onSportMesg(new CruxFitSportMesg(cloneCppObj));
                break;
            case 53:
                onSpeedZoneMesg(new CruxFitSpeedZoneMesg(cloneCppObj));
                break;
            case 65281:
                onWahooIdMesg(new CruxFitWahooIdMesg(cloneCppObj));
                break;
            case 65282:
                onWahooSegmentLeaderboardEntryMesg(new CruxFitWahooSegmentLeaderboardEntryMesg(cloneCppObj));
                break;
            case 206:
            case 207:
                // Recognised but handed to no hook; freed here because no wrapper owns this clone.
                crux_free(cloneCppObj);
                break;
            case 26:
                onWorkoutMesg(new CruxFitWorkoutMesg(cloneCppObj));
                break;
            default:
                LogHelper.error2(TAG, "putCruxResponseLong unexpected fitMesgNum", type);
                crux_free(cloneCppObj);
                break;
        }

        // Returns 0 for every message number, including unexpected ones.
        return 0;
    }

    /**
     * mesgNum is a long while the caller passes the int type; the value widens unchanged.
     */
    private static native long clone_mesg(long mesgNum, long cppObj);

    // ----------------------------------------------------------------------------------------------
    // obj
    // ----------------------------------------------------------------------------------------------

    private native long create_cpp_obj(String path, int flag_bits);

    private native void destroy_cpp_obj(long cppObj);

    /**
     * Returns true when the native parse succeeds; parseSync reports this value as it is.
     */
    private native boolean parse_all(long cppObj);
}
