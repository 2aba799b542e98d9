/*
 * Flips the player's enabled state, then reads the flag again. It plays if the flag is now set and
 * stops otherwise.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

class PlayerEnableClickListener implements android.view.View.OnClickListener {

    final JGAudioPlayer player;

    PlayerEnableClickListener(JGAudioPlayer player){
        this.player = player;
    }

    @Override
    public void onClick(View v) {
        player.setPlayerEnabled(!player.enabled);
        if(player.enabled)
            player.play();
        else
            player.stop();
    }
}
