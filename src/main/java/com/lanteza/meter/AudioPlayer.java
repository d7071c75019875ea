/*
 * Plays one audio asset through a MediaPlayer. open loads the asset into a prepared player and
 * returns null if loading fails, so callers must check for null. play, setVolume and stop act on
 * that player and do nothing once release has cleared it. Completion and error events from the
 * player go to an optional listener set with setListener.
 */
package com.lanteza.meter;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

// Audio playback. If the audio file cannot be loaded, construction
// fails with a null instance, so always check the instance.
final class AudioPlayer {

	/**
	 * These stay non-null from a successful load until release, which nulls them so that a second
	 * release call does nothing.
	 */
	private MediaPlayer player;
	private AssetFileDescriptor fileDescriptor;
	private AudioPlayerListener listener;

	private AudioPlayer()
	{
	}

	static AudioPlayer open(String assetFileName)
	{
		AudioPlayer audioPlayer = new AudioPlayer();
		boolean wasLoaded = audioPlayer.load(assetFileName);
		// A failed load can leave an open descriptor or a created player behind, so both are
		// released before null is returned.
		if (!wasLoaded)
			audioPlayer.release();
		return wasLoaded ? audioPlayer : null;
	}

	private boolean load(String assetFileName)
	{
		boolean wasLoaded = false;

		try
		{
			// Open the asset file.
			fileDescriptor = MeterApplication.getAppContext().getAssets().openFd(assetFileName);

			player = new MediaPlayer();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (listener != null)
						listener.onPlaybackComplete(AudioPlayer.this);
				}
			});

			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					if (listener != null)
						listener.onPlaybackError(AudioPlayer.this);

					return true; // Handle the error condition internally, preventing OnCompletionListener being called.
				}
			});

			// Set the player's data source.
			player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			// prepare is synchronous, so a returned instance can start playing at once; only
			// IOException is caught and counted as a failed load.
			player.prepare();

			wasLoaded = true;
		}
		catch (IOException ioe)
		{
			ApplicationLog.logFormatted("AudioPlayer init", "exception, %s", ioe.toString());
		}

		return wasLoaded;
	}

	void play()
	{
		if (player != null)
			player.start();
	}

	void release()
	{
		if (fileDescriptor != null)
		{
			try
			{
				fileDescriptor.close();
			}
			catch (IOException ioe)
			{
				ApplicationLog.logFormatted("AudioPlayer release", "exception, %s", ioe.toString());
			}

			fileDescriptor = null;
		}

		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	void setListener(AudioPlayerListener listener)
	{
		this.listener = listener;
	}

	void setVolume(float value)
	{
		if (player != null)
			player.setVolume(value, value);
	}

	void stop()
	{
		// Checking isPlaying first leaves a finished or never-started player untouched.
		if (player != null && player.isPlaying())
			player.stop();
	}

	static abstract class AudioPlayerListener {

		abstract void onPlaybackComplete(AudioPlayer audioPlayer);

		abstract void onPlaybackError(AudioPlayer audioPlayer);

	}

}
