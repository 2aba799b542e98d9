/*
 * Links the progress bar to the audio player. Dragging updates the time label, and releasing the
 * bar seeks and resumes playback.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.widget.SeekBar;

class SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    final JGAudioPlayer player;

    SeekBarListener(JGAudioPlayer player){
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(player.progressNameView != null) {
            int sec;
            // The label is rewritten only when the whole second changes; for example, progress
            // 4200 and 4999 both map to second 4.
            if ((sec = progress / 1000) != player.pendingPosition) {
                player.pendingPosition = sec;
                player.progressNameView.setText(
                        player.formatProgress(sec, player.duration));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        player.seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        // Positive progress seeks to that point, and zero seeks to the start only once prepared.
        // The seeking flag is cleared after play, before progress updates restart.
        if (progress > 0)
            player.mediaPlayer.seekTo(progress);
        else if (player.prepared)
            player.mediaPlayer.seekTo(0);

        player.play();
        player.seeking = false;
        player.startProgressUpdates();
    }
}
