/*
 * Reads and steers other apps' playback through the system AudioManager, fetched anew from the
 * application context on each call. Without a context every method does nothing, and isPlaying
 * answers false. duck and restore each send one whole press of the pause or play media key.
 */
package com.lanteza.meter;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * The music of other apps, which an interrupting announcement pauses and then resumes through the
 * media keys.
 */
abstract class OtherAudio {

    private static AudioManager getAudioManager() {
        Context context = MeterApplication.getAppContext();
        return context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
    }

    static boolean isPlaying() {
        AudioManager audioManager = getAudioManager();
        return audioManager != null && audioManager.isMusicActive();
    }

    static void duck() {
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    static void restore() {
        pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    private static void pressMediaKey(int keyCode) {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            // A press is the down event followed by the up event, so both are sent, in that order.
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }
}
