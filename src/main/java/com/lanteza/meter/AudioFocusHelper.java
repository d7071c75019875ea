/*
 * Keeps one app-wide hold on transient audio focus in static state. requestFocus asks the
 * AudioManager for focus only while focus is not already held. scheduleRelease posts one callback
 * that gives up focus 5 seconds later and clears the held flag. A requestFocus during that wait
 * cancels the callback, so focus is kept across back-to-back uses. init must run first because it
 * creates the queue used for the delayed release; release cancels queued work and runs any pending
 * release at once.
 */
package com.lanteza.meter;

import android.content.Context;
import android.media.AudioManager;

abstract class AudioFocusHelper {

    /**
     * The listener does nothing on focus changes; the same instance is passed to requestAudioFocus
     * and abandonAudioFocus so the system can match the abandon to the request.
     */
    private static final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };
    /**
     * True from the first granted request until the delayed release runs, so repeated requests do
     * not call the system again.
     */
    private static boolean audioFocusHeld;
    /**
     * Created by init and nulled by release; requestFocus and scheduleRelease use it without a
     * null check.
     */
    private static DelayedTaskQueue fadeTask;
    private static DelayedTaskQueue.Callback fadeCallback;

    static void init() {
        Logger.logDebug("Audio init");
        fadeTask = new DelayedTaskQueue();
    }

    static void release() {
        if (fadeTask != null) {
            fadeTask.cancelAll();
            fadeTask = null;
        }
        if (fadeCallback != null) {
            fadeCallback.onResult(null);
        }
    }

    static void requestFocus(final boolean withDucking) {
        if (fadeCallback != null) {
            // Cancelling the pending release keeps the focus already held, instead of dropping it
            // 5 seconds after this new request.
            fadeTask.cancelFor(fadeCallback, null);
            fadeCallback = null;
        }
        if (!audioFocusHeld) {
            audioFocusHeld = true;
            final Context context = MeterApplication.getAppContext();
            final AudioManager audioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioMan != null) {
                // withDucking picks AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, which lets other audio
                // continue at lower volume; otherwise it picks AUDIOFOCUS_GAIN_TRANSIENT.
                audioMan.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, withDucking ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }

    static void scheduleRelease() {

        // Only one release waits at a time; further calls while it waits do not push the 5 second
        // deadline back.
        if (fadeCallback == null) {
            fadeCallback = new DelayedTaskQueue.Callback() {
                @Override
                void onResult(Object result) {
                    final Context context = MeterApplication.getAppContext();
                    if (context != null) {
                        final AudioManager audioMan = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioMan != null) {
                            audioMan.abandonAudioFocus(focusListener);
                        }
                    }
                    // Resetting both lets the next requestFocus ask the system again and the next
                    // scheduleRelease post a fresh callback.
                    audioFocusHeld = false;
                    fadeCallback = null;
                }
            };
            fadeTask.postAfter(5.0, fadeCallback);
        }
    }

    static boolean isAudioActive() {
        return false;
    }
}
