/*
 * Finishes setup once the media player is prepared. It sizes the progress bar from the track
 * duration, marks the player prepared and decides whether playback starts.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.view.View;

import com.meldetec.library.extensions.ViewUtils;

class PreparedListener implements android.media.MediaPlayer.OnPreparedListener {

    final JGAudioPlayer player;
    final boolean autoPlay;

    PreparedListener(JGAudioPlayer player, boolean autoPlay){
        this.player = player;
        this.autoPlay = autoPlay;
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mp) {
        synchronized (this) {
            if (player.progressBar != null) {
                int evenMilis;
                // The duration is kept in whole seconds for the label, while the bar's maximum
                // stays in milliseconds. For example, 125400 ms gives 125 seconds and a bar
                // maximum of 125400.
                if((evenMilis =  mp.getDuration()) > 0) {
                    player.duration = evenMilis / 1000;
                    ViewUtils.setVisibility(player.progressBar, View.VISIBLE);
                    ViewUtils.setVisibility(player.progressNameView, View.VISIBLE);
                    player.name = player.formatTime(player.duration);
                    player.progressBar.setMax((evenMilis));
                    player.progressBar.setEnabled(player.enabled);
                }
                else {
                    // A non-positive duration hides the progress views and shows a time of zero.
                    player.duration = 0;
                    ViewUtils.setVisibility(player.progressBar, View.INVISIBLE);
                    ViewUtils.setVisibility(player.progressNameView, View.INVISIBLE);
                    player.name = player.formatTime(player.duration);
                }
            }

            player.prepared = true;
            // With autoPlay, the saved position is restored first and playback resumes only if it
            // was playing before. Without autoPlay, an enabled player starts at once.
            if (autoPlay) {
                if (player.savedPosition > 0) {
                    player.mediaPlayer.seekTo(player.savedPosition);
                    player.setProgress(player.savedPosition);
                }
                if (player.wasPlaying)
                    player.play();
            }
            else if (player.enabled)
                player.play();
        }
    }
}
