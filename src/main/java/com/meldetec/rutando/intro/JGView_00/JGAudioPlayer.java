/*
 * A RelativeLayout that plays one audio file through a MediaPlayer and mirrors its state in child
 * play/pause, rewind and on/off buttons, a seek bar and a progress label. loadAudio or
 * setAudioFile stores the file and calls prepare, which stops playback, finds the child views on
 * first use and starts asynchronous preparation. The playing flag records the requested state, but
 * the MediaPlayer is only started or paused once prepared is true. While playing, ProgressHandler
 * polls the position into the seek bar. suspend records the position and play state, then frees
 * the player.
 */
package com.meldetec.rutando.intro.JGView_00;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.visita_siguenza.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class JGAudioPlayer extends RelativeLayout {

    /**
     * When this is null, prepare releases the player instead of loading anything.
     */
    private File audioFile;
    private ImageButton playPauseButton;
    private ImageButton rewindButton;
    private ImageButton onOffButton;
    TextView progressNameView;
    SeekBar progressBar;
    /**
     * The first message is sent by startProgressUpdates; after that the handler reschedules itself
     * while playback runs.
     */
    private final ProgressHandler progressHandler = new ProgressHandler(this);
    /**
     * Template taken from the label's initial layout text; hasFormat is true when it contains
     * "%s".
     */
    private String progressFormat;
    private boolean hasFormat;
    private boolean initialized = false;

    /**
     * savedPosition and wasPlaying are written only by suspend, just before the player is
     * released.
     */
    int savedPosition = 0;
    boolean wasPlaying;
    /**
     * While true, the progress loop stops rescheduling itself.
     */
    boolean seeking;
    MediaPlayer mediaPlayer;
    String name;
    /**
     * Cleared at the start of every prepare; pause, play and stop call into the MediaPlayer only
     * while it is true.
     */
    boolean prepared;
    /**
     * -1 means no seek is pending.
     */
    int pendingPosition;
    int duration;
    boolean playing;
    boolean enabled;

    public JGAudioPlayer(Context context) {
        super(context);
    }

    public JGAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JGAudioPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Splits a count into minutes and a two-digit remainder, e.g. 125 gives "2:05".
     */
    String formatTime(int time) {
        int mins = time / 60;
        int secs = time % 60;
        return String.format(Locale.getDefault(), "%d:%02d", mins, secs);
    }

    /**
     * Without "%s" in the template, the raw position and duration are formatted as they are. With
     * it, the output is the formatted time plus the name, or an empty string when there is no
     * name.
     */
    String formatProgress(int pos, int dur) {
        if (!hasFormat)
            return String.format(progressFormat, pos, dur);
        if (JGTextManager.isEmpty(name))
            return "";
        return String.format(progressFormat, formatTime(pos), name);
    }

    /**
     * Each call resets the play state, disables the seek bar until preparation finishes and starts
     * loading asynchronously; autoplay is passed on to the prepared listener.
     */
    private void prepare(boolean autoplay) {
        // Stopping first clears playing and rewinds the seek bar before the player is reset.
        stop();
        // Child views are looked up lazily, on the first load rather than in the constructors.
        if (!initialized)
            initViews();
        if (progressBar != null)
            progressBar.setEnabled(false);
        prepared = false;
        pendingPosition = -1;
        if (audioFile != null) {
            initPlayer(autoplay);
            try {
                FileInputStream fis = new FileInputStream(audioFile);
                try {
                    // The stream is closed straight after setDataSource, which is allowed for a
                    // MediaPlayer file descriptor once the call returns.
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                mediaPlayer.prepareAsync();
                return;
            } catch (IOException ignored) {
            }
        }
        // Reached when there is no file or opening it failed; the player is freed and prepared
        // stays false.
        release();
    }

    /**
     * Listeners are attached only when a new MediaPlayer is built. A reused player is reset and
     * keeps the listener, and the autoplay value, from when it was created.
     */
    private void initPlayer(boolean autoplay) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new PreparedListener(this, autoplay));
            mediaPlayer.setOnCompletionListener(new CompletionListener(this));
        } else
            mediaPlayer.reset();
    }

    /**
     * Buttons are synced to the current playing and enabled flags, because setPlayerEnabled may
     * have run before these views were found.
     */
    private void initViews() {
        initialized = true;

        seeking = false;
        hasFormat = false;
        progressNameView = (TextView) findViewById(R.id.audioProgressName);
        if (progressNameView != null) {
            // The label's layout text serves as the format, then the label is emptied until
            // progress is written.
            progressFormat = progressNameView.getText().toString();
            hasFormat = progressFormat.contains("%s");
            progressNameView.setText(null);
        }
        playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
        onOffButton = (ImageButton) findViewById(R.id.btnOnOff);
        rewindButton = (ImageButton) findViewById(R.id.btnRewind);
        ViewUtils.setSelected(playPauseButton, playing);
        ViewUtils.setSelected(onOffButton, enabled);
        ViewUtils.setEnabled(rewindButton, enabled);
        ViewUtils.setEnabled(playPauseButton, enabled);
        if (rewindButton != null)
            rewindButton.setOnClickListener(new ReplayClickListener(this));
        if (playPauseButton != null)
            playPauseButton.setOnClickListener(new PlayPauseClickListener(this));
        if (onOffButton != null)
            onOffButton.setOnClickListener(new PlayerEnableClickListener(this));
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        if (progressBar != null)
            progressBar.setOnSeekBarChangeListener(new SeekBarListener(this));
    }

    /**
     * Only starts polling if there is a view to update.
     */
    final void startProgressUpdates() {
        if (progressBar != null || progressNameView != null)
            progressHandler.sendEmptyMessage(ProgressHandler.MSG_UPDATE_PROGRESS);
    }

    private void stopProgressUpdates() {
        progressHandler.removeMessages(ProgressHandler.MSG_UPDATE_PROGRESS);
    }

    final void setProgress(int pos) {
        if (progressBar != null)
            progressBar.setProgress(pos);
    }

    /**
     * Before preparation only the flag and button change, since the MediaPlayer must not be paused
     * in that state.
     */
    public synchronized void pause() {

        if (playing) {
            playing = false;
            ViewUtils.setSelected(playPauseButton, false);
            if (mediaPlayer != null && prepared) {
                mediaPlayer.pause();
                stopProgressUpdates();
            }
        }
    }

    public void loadAudio(File file, boolean enablePlayer) {
        setPlayerEnabled(enablePlayer);
        audioFile = file;
        prepare(false);
    }

    /**
     * Before preparation this only records the request and selects the button; the MediaPlayer is
     * started only once prepared.
     */
    public synchronized void play() {

        if (!playing) {
            playing = true;
            ViewUtils.setSelected(playPauseButton, true);
            if (mediaPlayer != null && prepared) {
                mediaPlayer.start();
                startProgressUpdates();
            }
        }
    }

    /**
     * Setting the field to null makes the next prepare build a new MediaPlayer with fresh
     * listeners.
     */
    public synchronized void release() {
        if (mediaPlayer != null) {
            stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Unlike loadAudio, this requests autoplay.
     */
    public synchronized void reload() {
        if (audioFile != null)
            prepare(true);
    }

    /**
     * The saved position is 0 when there is no player or the player is disabled, otherwise the
     * current position.
     */
    public synchronized void suspend() {
        wasPlaying = playing;
        if (mediaPlayer == null || !enabled)
            savedPosition = 0;
        else {
            savedPosition = mediaPlayer.getCurrentPosition();
        }
        release();
    }

    /**
     * Rewinds the player and the seek bar to 0 even when nothing was playing.
     */
    public synchronized void stop() {

        if (playing) {
            playing = false;
            ViewUtils.setSelected(playPauseButton, false);
            if (mediaPlayer != null && prepared) {
                stopProgressUpdates();
                mediaPlayer.pause();
            }
        }
        if (mediaPlayer != null)
            mediaPlayer.seekTo(0);
        setProgress(0);
    }

    /**
     * Like loadAudio, but always leaves the player disabled.
     */
    public synchronized void setAudioFile(File file) {
        setPlayerEnabled(false);
        audioFile = file;
        prepare(false);
    }

    /**
     * Only updates the flag and the controls; it does not pause or stop playback.
     */
    public void setPlayerEnabled(boolean enablePlayer) {
        enabled = enablePlayer;
        ViewUtils.setSelected(onOffButton, enablePlayer);
        ViewUtils.setEnabled(rewindButton, enablePlayer);
        ViewUtils.setEnabled(playPauseButton, enablePlayer);
        ViewUtils.setEnabled(progressBar, enablePlayer);
    }

    /**
     * Holds the player through a weak reference, so queued messages do not keep the view alive.
     */
    private static class ProgressHandler extends Handler {
        private final WeakReference<JGAudioPlayer> playerRef;
        static final int MSG_UPDATE_PROGRESS = 0x1;

        public ProgressHandler(JGAudioPlayer activity) {
            playerRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            JGAudioPlayer player = playerRef.get();

            if (player != null) {
                switch (msg.what) {
                    case MSG_UPDATE_PROGRESS:
                        // The loop ends by not re-sending when playback stopped or the user is
                        // seeking; startProgressUpdates restarts it.
                        if (!(player.playing) || (player.seeking))
                            break;
                        player.setProgress(player.mediaPlayer.getCurrentPosition());
                        // A 50 ms delay gives about 20 seek bar updates per second.
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), 50);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }
}
