/*
 * Media player completion callback that stops audio on the owning intro screen once playback
 * reaches its end.
 */
package com.meldetec.rutando.intro;

import android.media.MediaPlayer;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final IntroActivity activity;

    PlaybackCompletionListener(IntroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.stopAudio();
    }

}
