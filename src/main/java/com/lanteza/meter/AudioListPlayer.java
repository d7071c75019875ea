/*
 * Plays queued AudioLists one item at a time through static state shared by every method. play()
 * adds each list to queue, and playNext() moves the head list into current and takes its next
 * item. An item with a title is played as a file; otherwise its detail text is spoken. The file
 * player's and speaker's completion callbacks schedule playNext() through delayTimer after a short
 * pause, so the chain runs until no list is left. Then stopAll() releases focus, restores ducked
 * audio and clears timer. init() must run before play(), because queue and delayTimer are created
 * there and reset() sets them back to null.
 */
package com.lanteza.meter;

import java.util.ArrayList;

abstract class AudioListPlayer
{
    private static TtsSpeaker speechPlayer;
    private static AudioPlayer audioPlayer;
    /**
     * Set to now each time an item starts and cleared by stopAll() and reset(); non-null means
     * something is playing, which isPlaying() and play() depend on.
     */
    private static Timestamp timer;
    /**
     * Lists waiting to play, taken from index 0 onward by playNext().
     */
    private static ArrayList queue;
    /**
     * The list now playing; null when idle, which playNext() uses to tell the first list after
     * idle from a later one.
     */
    private static AudioList current;
    private static float volume;
    private static boolean pauseOthers;
    /**
     * Both this and otherAudioDucked must be true for stopAll() to restore other audio, so only
     * ducking done here is undone.
     */
    private static boolean usesAudioFocus;
    private static boolean otherAudioDucked;

    /**
     * Requests audio focus, passing true for looping lists, and stops any earlier file player so
     * only one exists. It then opens fileName and plays it at the current volume. Returns false
     * when the file cannot be opened, and playNext() then calls stopAll().
     */
    private static boolean playAudioFile(String fileName)
    {
        boolean result = true;
        boolean focus = current.isLooping();
        AudioFocusHelper.requestFocus(focus);
        stopAudioFilePlayer();

        audioPlayer = AudioPlayer.open(fileName);

        if(audioPlayer != null)
        {
            audioPlayer.setListener(new AudioPlayer.AudioPlayerListener()
            {
                @Override
                void onPlaybackComplete(AudioPlayer player)
                {
                    // The finished player is released before the next item is scheduled; the
                    // 0.25-second pause comes between consecutive items.
                    stopAudioFile();

                    final double delay = 0.25;
                    
                    delayTimer.postAfter(delay, new DelayedTaskQueue.Callback()
                    {
                        @Override
                        void onResult(Object keyValue)
                        {
                            playNextAfterDelay();
                        }
                    });
                }

                @Override
                void onPlaybackError(AudioPlayer player)
                {
                    ApplicationLog.logLine("AudioListPlayer audioPlayerErrorDidOccur");
                    // A playback error ends the whole queue rather than skipping to the next item.
                    stopAll();
                }
            });

            audioPlayer.setVolume(volume);
            audioPlayer.play();
        }
        else
        {
            ApplicationLog.logPair("AudioListPlayer playAudioFile", "failure");
            result = false;
        }

        return result;
    }

    static void stopAudioFile()
    {
        stopAudioFilePlayer();
    }

    static void playNextAfterDelay()
    {
        playNext();
    }

    static void stopSpeech()
    {
        stopSpeechPlayer();
    }

    /**
     * Cuts off the file now playing and moves straight to the next item without waiting for a
     * completion callback.
     */
    private static void abortKeepAliveSilence()
    {
        ApplicationLog.logLine("AudioListPlayer abortKeepAliveSilence");
        stopAudioFilePlayer();
        playNext();
    }

    private static DelayedTaskQueue delayTimer;
    private static final Object lock = new Object();

    static void init()
    {
        ApplicationLog.logDebug("AudioListPlayer init");
        queue = new ArrayList();
        volume = 1.0f;
        delayTimer = new DelayedTaskQueue();
    }

    /**
     * Cancels pending delayed steps and drops all state; queue and delayTimer become null, so
     * init() must run again before play().
     */
    static void reset()
    {
        if(delayTimer != null)
        {
            delayTimer.cancelAll();
            delayTimer = null;
        }

        queue = null;
        current = null;
        stopAudioFilePlayer();
        stopSpeechPlayer();
        timer = null;
    }

    /**
     * Stops, releases and detaches the file player; does nothing when none exists.
     */
    private static void stopAudioFilePlayer()
    {
        if(audioPlayer != null)
        {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer.setListener(null);
            audioPlayer = null;
        }
    }

    /**
     * Guarded by lock; the callback is cleared before the speaker reference is dropped.
     */
    private static void stopSpeechPlayer()
    {
        synchronized(lock)
        {
            if(speechPlayer != null)
            {
                speechPlayer.stop();
                speechPlayer.setCallback(null);
                speechPlayer = null;
            }
        }
    }

    /**
     * Builds one log line from the list's items: titles are passed through lastPathComponent,
     * details are quoted, and rows with neither are skipped. For example, two details "Lap 2" and
     * "Pace" give "Lap 2", "Pace" with their quotes kept.
     */
    private static void logQueue(AudioList list)
    {
        String text = "";
        ArrayList<SettingRow> items = list.getItems();

        for(SettingRow row : items)
        {
            String title = row.getTitle();
            String next;

            if(title != null)
            {
                next = AppUtils.lastPathComponent(title);

                if(text != null && !text.isEmpty())
                {
                    next = text.concat(AppUtils.formatString(", %s", next));
                }

                text = next;
            }
            else
            {
                String detail = row.getDetail();

                if(detail != null)
                {
                    if(text != null && !text.isEmpty())
                    {
                        text = text.concat(AppUtils.formatString(", \"%s\"", detail));
                    }
                    else
                    {
                        text = AppUtils.formatString("\"%s\"", detail);
                    }
                }
            }
        }

        // A non-null timer means this list will wait behind one already playing, hence the "queue"
        // label.
        if(timer != null)
        {
            ApplicationLog.logFormatted("AudioListPlayer queue", "%s", text);
        }
        else
        {
            ApplicationLog.logFormatted("AudioListPlayer play", "%s", text);
        }
    }

    static void play(AudioList audioList)
    {
        if(audioList != null)
        {
            // Kill any long running queue.
            if(timer != null)
            {
                // playNext() resets timer for every item, so this limit counts from when the last
                // item began, not from the start of the queue. Past 180 seconds the old queue is
                // dropped before the new list is added.
                double seconds = -timer.timeIntervalSinceNow();

                if(seconds > 180.0)
                {
                    ApplicationLog.logPair("AudioListPlayer play", "playing too long, aborting");
                    stopAll();
                }
            }

            logQueue(audioList);
            AudioList copy = new AudioList(audioList);
            queue.add(copy);

            if(timer != null)
            {
                // While something plays, a keep-alive list cuts the current file short so the
                // queue moves on at once.
                if(audioList.isKeepAlive())
                {
                    abortKeepAliveSilence();
                }
            }
            else // !timer
            {
                // Only the first list after idle sets the pause, focus and ducking flags; they
                // stay as set until stopAll().
                pauseOthers = audioList.isLooping();
                boolean audioFocus = audioList.isStopped();
                usesAudioFocus = audioFocus;
                otherAudioDucked = false;

                if(audioFocus)
                {
                    // Other audio is ducked only if it is playing, and the flag records that so
                    // stopAll() restores exactly that case.
                    boolean ducked = OtherAudio.isPlaying();

                    if(ducked)
                    {
                        OtherAudio.duck();
                        otherAudioDucked = ducked;
                    }
                }

                playNext();
            }
        }
        else
        {
            ApplicationLog.logPair("AudioListPlayer play", "nil audioList");
        }
    }

    private static void playNext()
    {
        boolean start = (current == null); // first list after idle may get the bluetooth wake-up item

        if(current != null)
        {
            // An exhausted list is released here. start was taken before this, so going from a
            // finished list to a queued one counts as not-start and gets a Space item instead of
            // the Bluetooth wake-up item.
            boolean exhausted = current.isExhausted();

            if(exhausted)
            {
                current.release();
                current = null;
            }
        }

        if(current == null && !queue.isEmpty())
        {
            current = (AudioList)(queue.get(0));
            queue.remove(0);

            if(start)
            {
                AutoMode bluetooth = Announcements.getAwakenBluetoothAudio();

                // Auto prepends the wake-up item only while audio is active, On always prepends
                // it, and any other setting adds nothing.
                switch(bluetooth)
                {
                    case Auto:
                    {
                        boolean active = AudioFocusHelper.isAudioActive();

                        if(active)
                        {
                            current.prependAudio(VoiceMessage.SpaceBluetooth);
                        }

                        break;
                    }
                    case On:
                    {
                        current.prependAudio(VoiceMessage.SpaceBluetooth);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
            else
            {
                current.prependAudio(VoiceMessage.Space);
            }
        }

        if(current != null)
        {
            // An item with a title is a file to play; otherwise its detail is spoken; an item with
            // neither ends playback.
            SettingRow item = current.next();
            String filePath = item.getTitle();

            if(filePath != null)
            {
                if(playAudioFile(filePath))
                {
                    // The start time is taken per item, so it feeds both isPlaying() and the
                    // 180-second check in play().
                    timer = Timestamp.now();
                }
                else
                {
                    stopAll();
                }
            }
            else
            {
                String text = item.getDetail();

                if(text != null)
                {
                    // Speech requests focus the same way as files and replaces any earlier
                    // speaker; its finish callback waits 0.1 s before the next item.
                    boolean focus = current.isLooping();
                    AudioFocusHelper.requestFocus(focus);
                    stopSpeechPlayer();
                    speechPlayer = new TtsSpeaker();

                    speechPlayer.setCallback(new TtsSpeaker.SpeakerCallback()
                    {
                        @Override
                        void onFinished(TtsSpeaker speaker)
                        {
                            stopSpeech();

                            final double delay = 0.1;

                            delayTimer.postAfter(delay, new DelayedTaskQueue.Callback()
                            {
                                @Override
                                void onResult(Object keyValue)
                                {
                                    playNextAfterDelay();
                                }
                            });
                        }
                    });

                    speechPlayer.speak(text);
                    timer = Timestamp.now();
                }
                else
                {
                    ApplicationLog.logPair("AudioListPlayer playNextItem", "no filePath and no text");
                    stopAll();
                }
            }
        }
        else
        {
            // There is no current list and the queue is empty, so playback is over.
            stopAll();
        }
    }

    static boolean isPlaying()
    {
        return (timer != null);
    }

    /**
     * Only files started afterwards use the new level, since playAudioFile() is the one place
     * volume is applied.
     */
    static void setVolume(float level)
    {
        volume = level;
    }

    /**
     * Schedules focus release, restores ducked audio if this player ducked it, releases the
     * current list, empties the queue and stops both players. Clearing timer makes isPlaying()
     * false and lets the next play() start fresh.
     */
    static void stopAll()
    {
        AudioFocusHelper.scheduleRelease();

        if(usesAudioFocus && otherAudioDucked)
        {
            OtherAudio.restore();
        }

        if(current != null)
        {
            current.release();
            current = null;
        }

        queue.clear();
        stopAudioFilePlayer();
        stopSpeechPlayer();
        timer = null;
    }
}
