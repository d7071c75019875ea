/*
 * Speaks one text at a time through Android TextToSpeech. Each speak call creates a new engine,
 * which is shut down when the utterance finishes, errors or fails to start. Because engine init is
 * asynchronous, speak stores the text and the init listener speaks it once init succeeds. Rate,
 * pitch and the engine availability flag are static and shared by all instances. Without
 * initSpeech, engineStatus stays 0 and isAvailable reports false.
 */
package com.lanteza.meter;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashMap;
import java.util.Locale;

final class TtsSpeaker {

    private TextToSpeech tts;
    private boolean speaking;
    private String pendingText;
    private InitState initState;
    private boolean voiceChecked;
    private SpeakerCallback callback;
    private final HashMap extras = new HashMap();
    private static float rate;
    private static float pitch;
    /**
     * -1 means not yet probed, 0 means no engine, and 1 means at least one engine. resetEngine
     * sets 0, so isAvailable then reports false without probing again.
     */
    private static int engineStatus;

    TtsSpeaker() {
        extras.put("utteranceId", "utteranceID");
    }

    static void initSpeech() {
        ApplicationLog.logDebug("Speak init");
        pitch = 1.0F;
        rate = 1.0F;
        engineStatus = -1;
    }

    static void resetEngine() {
        engineStatus = 0;
    }

    /**
     * The shared end path for a finished utterance, an utterance error, a rejected speak and a
     * failed init. The callback is notified each time.
     */
    private void stopAndShutdown() {
        speaking = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        if (callback != null) {
            callback.onFinished(this);
        }

    }

    static boolean isAvailable() {
        if (engineStatus == -1) {
            // The probe engine is created without an init listener and shut down at once. Only
            // getEngines() is used, and its result is cached in engineStatus.
            TextToSpeech probe = new TextToSpeech(MeterApplication.getAppContext(), null);
            engineStatus = probe.getEngines().isEmpty() ? 0 : 1;
            probe.shutdown();
        }

        return engineStatus == 1;
    }

    static float getRate() {
        return rate;
    }

    static void setRate(float r) {
        rate = r;
    }

    static void setPitch(float p) {
        pitch = p;
    }

    private boolean speakNow(String text) {
        if (!voiceChecked) {
            validateLanguage();
        }

        // voiceChecked is never cleared, so the language is checked only before this instance's
        // first utterance, although every speak() creates a new engine.
        return this.tts.speak(text, TextToSpeech.QUEUE_ADD, null, "utteranceID") == TextToSpeech.SUCCESS;
    }

    /**
     * Runs before the first utterance of an instance. It compares the voice's ISO 639-2 language
     * code with the app's supported code and, on a mismatch, sets the engine language to the
     * matching locale.
     */
    private void validateLanguage() {
        String iso3 = LanguageManager.getSupportedIso3Code();
        Voice voice = null;

        try {
            voice = this.tts.getVoice();
        } catch (Exception e) {
            ApplicationLog.logFormatted("Speak validateLanguage", "getVoice, exception, %s", e.toString());
        }

        if (voice == null) {
            try {
                voice = this.tts.getDefaultVoice();
            } catch (Exception e) {
                ApplicationLog.logFormatted("Speak validateLanguage", "getDefaultVoice, exception, %s", e.toString());
            }
        }

        // When neither voice can be read, the app's own ISO3 language is compared instead of the
        // voice's.
        String voiceIso3 = voice != null ? voice.getLocale().getISO3Language() : null;
        String language = voiceIso3 != null ? voiceIso3 : LanguageManager.getIso3Language();
        if (!language.equalsIgnoreCase(iso3)) {
            // Fall back to English for languages without a dedicated locale
            switch (iso3) {
                case "deu":
                    this.tts.setLanguage(Locale.GERMAN);
                    break;
                case "fra":
                    this.tts.setLanguage(Locale.FRENCH);
                    break;
                case "ita":
                    this.tts.setLanguage(Locale.ITALIAN);
                    break;
                case "jpn":
                    this.tts.setLanguage(Locale.JAPANESE);
                    break;
                default:
                    this.tts.setLanguage(Locale.ENGLISH);
                    break;
            }
        }

        this.voiceChecked = true;
    }

    void setCallback(SpeakerCallback callback) {
        this.callback = callback;
    }

    void speak(final String text) {
        if (isAvailable()) {
            // Each call stops and shuts down any earlier engine first, so a new speak cuts off the
            // utterance in progress.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }

            // Reset before the engine is built, so the branch below sees None unless the init
            // listener has already run.
            initState = InitState.None;
            pendingText = null;
            tts = new TextToSpeech(MeterApplication.getAppContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Pending text is spoken now, or the engine is shut down if speaking fails or
                    // init reports an error.
                    if (status == TextToSpeech.SUCCESS) {
                        TtsSpeaker.this.initState = InitState.Success;
                        if (TtsSpeaker.this.pendingText != null && !TtsSpeaker.this.speakNow(TtsSpeaker.this.pendingText)) {
                            TtsSpeaker.this.stopAndShutdown();
                        }
                    } else {
                        TtsSpeaker.this.initState = InitState.Error;
                        if (TtsSpeaker.this.pendingText != null) {
                            TtsSpeaker.this.stopAndShutdown();
                        }
                    }

                }
            });
            // Both done and error end through stopAndShutdown, which shuts this engine down, so
            // each engine speaks one utterance.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    TtsSpeaker.this.stopAndShutdown();
                }

                @Override
                public void onError(String utteranceId) {
                    TtsSpeaker.this.stopAndShutdown();
                }
            });
            speaking = true;
            // While init is still pending, the text is kept for onInit to speak.
            if (initState == InitState.None) {
                pendingText = text;
            } else if (initState == InitState.Success) {
                if (!speakNow(pendingText)) {
                    stopAndShutdown();
                }
            } else {
                stopAndShutdown();
            }

        }
    }

    /**
     * Unlike stopAndShutdown, this does not notify the callback, and it does nothing when no
     * engine is available.
     */
    void stop() {
        if (isAvailable()) {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }

            speaking = false;
        }
    }

    private enum InitState {
        Success,
        Error,
        None
    }

    abstract static class SpeakerCallback {
        abstract void onFinished(TtsSpeaker speaker);
    }
}
