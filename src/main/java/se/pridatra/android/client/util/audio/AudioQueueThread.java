package se.pridatra.android.client.util.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import se.pridatra.android.client.platform.SoundPlayer;
import se.pridatra.palette.api.AppServices;

/**
 * A thread that plays a list of media players consecutively
 */
public final class AudioQueueThread extends Thread implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * The play loop waits on this monitor; onPrepared and onCompletion notify it so the loop can
	 * move on before its one-second wait expires.
	 */
	final Object lock = new Object();

	/** What audio files (media players) that are available to play */
	volatile List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
	/** What media player that is currently playing */
	volatile MediaPlayer currentPlayer = null;
	/**
	 * Counts completed tracks, which is also the list index of the track to play next; it reaches
	 * trackCount once the last track completes.
	 */
	AtomicInteger playedIndex = new AtomicInteger(0);
	private final AudioManager audioManager;
	/** Should the play loop continue to run */
	private boolean running = true;
	final int trackCount;
	float volume = 1f;
	private int waitTicks = 0;

	/**
	 * The list must hold at least one player, since get(0) on an empty list throws. Tracks play in
	 * list order, and every player starts preparing here before the thread runs.
	 */
	public AudioQueueThread(ArrayList<MediaPlayer> list, AudioManager manager) {
		audioManager = manager;
		trackCount = list.size();

		currentPlayer = list.get(0);
		// During a call the clips play at a tenth of full volume; onPrepared applies this to each
		// player.
		if( manager.getMode() == AudioManager.MODE_IN_CALL ||
			manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
			volume = 0.1f;
		}
		// Attach listeners and start preparing each media player
		for(int trackIndex=0; trackIndex<trackCount; ++trackIndex) {
			final MediaPlayer player = list.get(trackIndex);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					if(volume != 1f)
						player.setVolume(volume,volume);
					// Holds players that are prepared but not yet started; the loop removes a
					// player just before starting it.
					players.add(player);
					synchronized (lock) {
						lock.notify();
					}
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// The finished player is released here, so it must not be touched again. With
					// trackCount 3, the third completion sees playedIndex 2 >= 2, clears
					// currentPlayer and leaves playedIndex at 3, which ends the loop.
					player.reset();
					player.release();
					if(playedIndex.get() >= trackCount-1) {
						currentPlayer = null;
						playedIndex.incrementAndGet();
					}
					else {
						playedIndex.incrementAndGet();
						currentPlayer = list.get(playedIndex.get());
					}
					synchronized (lock) {
						lock.notify();
					}
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("AndroidMediaPlayer", "Error in media player what " + what + " extra " + extra);
					// Returning false makes MediaPlayer call the completion listener next, so a
					// failed track still advances the queue.
					return false;
				}
			});

			player.prepareAsync();
		}
	}

	@Override
	public void run() {
		// request audio focus
		try
		{
			int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			if(result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.e("AndroidMediaPlayer", "requestAudioFocus failed: " + result);
			}
			// Solo mutes other streams until it is turned off after the loop.
			audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);

			try
			{
				// main play loop
				while (running) {

					// wait until current player has been prepared for playback
					while(currentPlayer != null && !players.contains(currentPlayer)) {
						synchronized (lock) {
							lock.wait(1000L);
						}
						// a timeout of more than 7 seconds is unacceptable, abort loop otherwise it will go on forever
						if(waitTicks++ > 7) {
							running = false;
							break;
						}

					}
					waitTicks = 0;

					// A null currentPlayer means every track has completed.
					if(currentPlayer != null && running) {
						players.remove(currentPlayer);
						// start playing the sound
						currentPlayer.start();
					}
					else {
						running = false;
					}
				}
			} catch(Exception ex) {
				Log.e("AndroidMediaPlayer", "Sound loop threw exception, should it be running? " + running, ex);
			}

			// Focus and stream solo are released whether the loop ended normally, timed out or
			// threw, because the inner catch absorbs loop failures.
			if( audioManager.abandonAudioFocus(this) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.e("AndroidMediaPlayer", "abandonAudioFocus failed!");
			}
			audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
		}
		catch(Exception ex) {
			Log.e("AndroidMediaPlayer", "Failed to play sound", ex);
		}
		finally {
			((SoundPlayer) AppServices.buffer).markFinished();
		}
	}


	/**
	 * Unused interface implementation: android.media.AudioManager.OnAudioFocusChangeListener
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

	}

}
