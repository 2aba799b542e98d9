/*
 * Restarts playback from the beginning. The seek to zero happens only once the player is prepared,
 * and play is called either way.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

class ReplayClickListener implements android.view.View.OnClickListener {

    final JGAudioPlayer player;

    ReplayClickListener(JGAudioPlayer player){
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        if(player.prepared)
            player.mediaPlayer.seekTo(0);

        player.play();
    }
}
