/*
 * Plays a batch of sound ids by building one MediaPlayer per id and handing the list to an
 * AudioQueueThread. Each player reads from the bundled assets or from the app's external files
 * directory. A playing flag blocks new batches from the moment playback starts until markFinished
 * clears it, and hasData reports that flag.
 */
package se.pridatra.android.client.platform;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import se.pridatra.android.client.debug.AppConfig;
import se.pridatra.android.client.util.audio.AudioQueueThread;
import se.pridatra.android.client.util.audio.MediaUtils;
import se.pridatra.gps.UserSettings;
import se.pridatra.gps.SoundEncoder;
import se.pridatra.palette.api.SoundOutput;

public final class SoundPlayer implements SoundOutput {
  private Context context;
  private boolean playing = false;

  public SoundPlayer(Context context) {
    this.context = context;
  }


  private MediaPlayer createPlayer(final int policeSound) throws IOException {
    boolean secondLanguage = UserSettings.getInstance().getLanguage().externalSounds;
    String status;
    File parentPath;
    status = Environment.getExternalStorageState();
    parentPath = context.getExternalFilesDir(null);
    MediaPlayer mediaPlayer;
    String soundPath = SoundEncoder.buildSoundPath(policeSound, true);
    // Regional sounds come from the assets, and so does every sound when the language has no
    // external sounds. The descriptor is closed once setDataSource has taken it.
    if (SoundEncoder.isRegionalSound(policeSound) || !secondLanguage) {
      AssetFileDescriptor assetFileDescriptor = MediaUtils.openAssetFd(context, soundPath);
      try {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
      } finally {
        assetFileDescriptor.close();
      }
    } else if (status.equals(Environment.MEDIA_MOUNTED)) {
      File file = new File(parentPath.getAbsolutePath() + "/" + soundPath);
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setDataSource(file.getAbsolutePath());
    } else {
      throw new IllegalStateException("Could not locate sound file: " + soundPath + " status: " + status);
    }
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    return mediaPlayer;
  }

  @Override
  public final void fill(byte[] buffer, int size) {
    boolean playSound = !UserSettings.getInstance().showHints;
    // Nothing plays while the showHints setting is on.
    if (!playSound) {
      return;
    }
    // A batch that arrives while another is playing is dropped, not queued.
    if (playing) {
      if (AppConfig.soundLogging) {
        Log.d("AndroidMediaSoundPlayer", "Sound has not been played, some other sound is already playing");
      }
      return;
    }
    ArrayList<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
    for (int i = 0; i < size; i++) {
      // Bytes are signed, so stored values above 127 arrive as negative ids.
      final int policeSound = buffer[i];
      MediaPlayer mediaPlayer;
      try {
        mediaPlayer = createPlayer(policeSound);
        mediaPlayers.add(mediaPlayer);
      } catch (Exception e) {
        // A sound that fails to load is skipped, so the rest of the batch still plays.
        Log.e("AndroidMediaSoundPlayer", "Failed to load media player", e);
      }
    }

    if (mediaPlayers.size() > 0) {
      playing = true;
      try {
        AudioQueueThread mediaPlayerQueue = new AudioQueueThread(mediaPlayers, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        mediaPlayerQueue.start();
      } catch (Exception e) {
        Log.e("AndroidMediaSoundPlayer", "Failed to start media player", e);
        // Clearing the flag after a failed start keeps later batches from being blocked.
        playing = false;
      }
    }
  }

  @Override
  public final boolean hasData() {
    return playing;
  }

  public final void markFinished() {
    playing = false;
  }
}
