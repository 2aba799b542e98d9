/*
 * Starts playback once the player is prepared, resuming from ArScreen's saved audio position.
 */
package com.meldetec.rutando.jg.ar;

import android.media.MediaPlayer;

class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    final ArScreen owner;

    PlayerPreparedListener(ArScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        synchronized (PlayerPreparedListener.this) {
            // Skipped when owner.mediaPlayer is null by then.
            if (owner.mediaPlayer != null) {
                owner.mediaPlayer.seekTo(owner.audioIndex);
                owner.mediaPlayer.start();
            }
        }
    }
}
