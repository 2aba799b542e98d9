package com.meldetec.rutando.intro.JGView_04;

import android.media.MediaPlayer;

/**
 * Resumes playback at playPosition once the audio is prepared.
 */
class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
  final GuideFragment host;

  /**
   * Constructor
   * @param item GuideFragment
   */
  AudioPreparedListener(GuideFragment item) {
    host = item;
  }

  /**
   * Este método se llama al prepararse un audio
   * @param mp MediaPlayer
   */
  @Override
  public void onPrepared(MediaPlayer mp) {
    synchronized(this) {
      // The player may be cleared before preparation ends. In that case nothing starts.
      if (host.mediaPlayer != null) {
        host.mediaPlayer.seekTo(host.audioState);
        host.mediaPlayer.start();
      }
    }
  }
}
