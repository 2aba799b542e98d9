/*
 * Calls stopAudio when playback finishes, the same call used when the AR selection is cleared.
 */
package com.meldetec.rutando.jg.ar;

import android.media.MediaPlayer;

class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    final ArScreen owner;

    PlayerCompletionListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        owner.stopAudio();
    }
}
