package com.meldetec.rutando.intro.JGView_04;

import android.media.MediaPlayer;

/**
 * Runs prepareSelection once the audio finishes.
 */
class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
  final GuideFragment host;

  /**
   * Constructor
   * @param item GuideFragment
   */
  AudioCompletionListener(GuideFragment item) {
    host = item;
  }

  /**
   * Este método se llama al terminar el audio
   * @param mp MediaPlayer
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    host.stopAudio();
  }
}
