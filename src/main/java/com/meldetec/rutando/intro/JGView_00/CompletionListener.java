/*
 * Stops the audio player as soon as the media player reaches the end of its track.
 */
package com.meldetec.rutando.intro.JGView_00;

class CompletionListener implements android.media.MediaPlayer.OnCompletionListener{

    final JGAudioPlayer player;

    CompletionListener(JGAudioPlayer player){
        this.player = player;
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        player.stop();
    }
}
