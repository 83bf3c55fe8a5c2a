/*
 * Holds two MediaPlayers: mPlayer for the voice note named by setData and begun by start, and
 * mResPlayer for one-shot raw tones. start releases any earlier players, builds a new one and
 * prepares it asynchronously. onPrepared starts playback only if that player is still current and
 * stop has not been called since. pause and continuePlay toggle the pause flag. stop halts both
 * players but keeps them until release, and each tone's player is freed when it completes or is
 * replaced.
 */
package com.garmedex.scale.recorder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 播放工具: plays a voice note (local path or http URL) and short raw tones such as the weigh-done
 * sound. stop() and release() are safe in any state; after release() setData/start make a new
 * player. Call-backs to PlayImp come on the thread that called start() (the UI thread).
 */
public class SoundPlayer {
	private volatile MediaPlayer mPlayer = null;
	private MediaPlayer mResPlayer = null;
	private String path;
	private volatile boolean pause;
	private boolean stopped;

	public interface PlayImp {
		/** playback has started */
		void run();

		/** playback has ended (or failed) */
		void finish();
	}

	/**
	 * Plays a raw resource once on the music stream.
	 */
	public void playResSound(Context context, int resId) {
		// One tone at a time: a new tone cuts off and frees the previous one.
		releaseResPlayer();
		MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Identity check, so a completion from a player already replaced cannot release
				// the newer one.
				if (mp == mResPlayer) {
					releaseResPlayer();
				}
			}
		});
		mResPlayer = player;
		try {
			AssetFileDescriptor file = context.getResources().openRawResourceFd(resId);
			player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			// MediaPlayer holds its own reference once setDataSource returns, so the descriptor
			// may be closed before prepare.
			file.close();
			player.prepare();
			player.start();
		} catch (Exception e) {
			System.out.print(e.getMessage());
			// On any failure the tone player is freed and nothing plays.
			releaseResPlayer();
		}
	}

	public void setData(String path) {
		this.path = path;
	}

	/**
	 * Prepares the data source in the background, starts, then calls playImp.run(); on completion
	 * calls playImp.finish().
	 */
	public void start(final PlayImp playImp) {
		// Also frees any tone player, so starting a note silences a tone.
		release();
		// With no path set, nothing plays and playImp gets no call-back.
		if (path == null) {
			return;
		}
		// Cleared here so that an earlier stop does not block this new player's onPrepared.
		stopped = false;
		final MediaPlayer player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Ignores a prepare that finishes after this player was replaced or released, or
				// after stop, so a stopped note never starts late.
				if (mp != mPlayer || stopped) {
					return;
				}
				mp.start();
				if (playImp != null) {
					playImp.run();
				}
			}
		});
		// Also reached after an error, since the error listener leaves it unhandled.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion clears the pause flag but keeps the player; isPlaying then returns
				// false.
				pause = false;
				if (playImp != null) {
					playImp.finish();
				}
			}
		});
		mPlayer = player;
		try {
			player.setDataSource(path);
			// prepareAsync returns at once; a remote URL may take a while to reach onPrepared.
			player.prepareAsync();
		} catch (Exception e) {
			System.out.print(e.getMessage());
			// A setup failure is reported through finish, so the caller can reset its UI.
			release();
			if (playImp != null) {
				playImp.finish();
			}
		}
	}

	public boolean isPlaying() {
		// Local copy, because release may set the volatile mPlayer to null between the check and
		// the call.
		MediaPlayer player = mPlayer;
		if (player == null) {
			return false;
		}
		try {
			return player.isPlaying();
		} catch (IllegalStateException e) {
			// released meanwhile on the UI thread
			return false;
		}
	}

	public void pause() {
		if (isPlaying()) {
			// pause sets the flag that continuePlay needs before it resumes.
			mPlayer.pause();
			pause = true;
		}
	}

	public void continuePlay() {
		// Only resumes a player paused through pause(); after stop the flag is false, so it stays
		// stopped.
		if (mPlayer != null && pause) {
			mPlayer.start();
			pause = false;
		}
	}

	public boolean isPause() {
		return pause;
	}

	/** 时长(毫秒) */
	public int getDuration() {
		MediaPlayer player = mPlayer;
		if (player == null) {
			return 0;
		}
		try {
			return player.getDuration();
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	public void stop() {
		pause = false;
		// stopped keeps a pending onPrepared from starting playback.
		stopped = true;
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				// not started or already stopped
			}
		}
		if (mResPlayer != null) {
			try {
				mResPlayer.stop();
			} catch (IllegalStateException e) {
			}
		}
	}

	public void release() {
		pause = false;
		MediaPlayer player = mPlayer;
		// Cleared before release so that other threads reading mPlayer see null rather than a
		// released player.
		mPlayer = null;
		if (player != null) {
			player.release();
		}
		releaseResPlayer();
	}

	private void releaseResPlayer() {
		if (mResPlayer != null) {
			mResPlayer.release();
			mResPlayer = null;
		}
	}
}
