/*
 * Toggles playback from a single button: it pauses when the player reports playing and otherwise
 * starts playback.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

class PlayPauseClickListener implements android.view.View.OnClickListener{

    final JGAudioPlayer player;

    PlayPauseClickListener(JGAudioPlayer player){
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        if(player.playing)
            player.pause();
        else
            player.play();
    }
}
