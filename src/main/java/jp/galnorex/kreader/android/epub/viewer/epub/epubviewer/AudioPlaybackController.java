package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.valvizo.ReflectFile;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

/**
 * Audio playback controller based on MediaPlayer.
 * Handles start, pause, resume, seek and release, and reports playback
 * progress to a listener every 500 ms.
 */
public class AudioPlaybackController {

    /**
     * Listener for audio playback events and progress updates.
     */
    public interface PlaybackListener {
        void onCompleted();
        /**
         * Durations and positions are in milliseconds; the string forms come from formatTime.
         */
        void onPaused(String strDuration, String strCurrent, int duration, int current);
        void onResumed(String strDuration, String strCurrent, int duration, int current);
        void onProgress(String strSeekBarProgress, int progress);
    }

    private ReflectFile tempAudioFile;
    private MediaPlayer mediaPlayer;
    private ScheduledExecutorService progressExecutor;
    private Handler handler;
    private PlaybackListener listener;
    private int savedPosition;
    /**
     * True only while a pause made by pauseAndNotify(true) is in effect, so resumeAndNotify(true)
     * resumes nothing else.
     */
    private boolean pausedFlag = false;

    /**
     * Constructor. Starts audio playback immediately from the given Uri.
     * @param context The context.
     * @param uri The Uri for audio data.
     * @param listener PlaybackListener for callbacks (can be null).
     * @throws IOException if the data source cannot be set or prepared.
     */
    public AudioPlaybackController(Activity context, Uri uri, PlaybackListener listener) throws IOException {
        this.tempAudioFile = null;
        this.savedPosition = 0;
        this.mediaPlayer = null;
        this.progressExecutor = null;
        this.handler = null;

        if (this.listener == null) {
            if (listener != null) {
                this.listener = listener;
            }
        }

        // Bound to the constructor thread's looper, so the listener's progress calls run on that
        // thread.
        this.handler = new Handler();
        this.progressExecutor = Executors.newSingleThreadScheduledExecutor();

        // Schedule a repeating task to update playback progress every 500ms.
        this.progressExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Ticks run on the executor thread and only post; the player and listener are
                // touched inside the posted runnable. Once release nulls handler, ticks post
                // nothing.
                final Handler handler = AudioPlaybackController.this.handler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            MediaPlayer player = mediaPlayer;
                            // The player may have been released after this runnable was posted.
                            if (player == null) return;
                            if (player.isPlaying()) {
                                if (AudioPlaybackController.this.listener == null) return;
                                int position = mediaPlayer.getCurrentPosition();
                                AudioPlaybackController.this.listener.onProgress(formatTime(position), position);
                            }
                        }
                    });
                }
            }
        }, 0, 500, TimeUnit.MILLISECONDS);

        // Initialize MediaPlayer and set data source from URI
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        try {
            mp.setDataSource(context, uri);
        } catch (IOException e) {
            discardAfterFailure(mp);
            throw e;
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                // Rewinds so the next start plays from the beginning, and clears the flag so a
                // flagged resume does not restart finished audio.
                AudioPlaybackController.this.savedPosition = 0;
                AudioPlaybackController.this.mediaPlayer.seekTo(AudioPlaybackController.this.savedPosition);
                AudioPlaybackController.this.pausedFlag = false;
                if (AudioPlaybackController.this.listener != null) {
                    AudioPlaybackController.this.listener.onCompleted();
                }
                if (KReaderLog.enabled) {
                    KReaderLog.debug("mMediaPlayer onCompletion:" + player.toString());
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (KReaderLog.enabled) {
                    KReaderLog.debug("mMediaPlayer onError:" + player.toString() + ",i:" + what + ",i1:" + extra);
                }
                // Returning false lets MediaPlayer go on to call the completion listener.
                return false;
            }
        });

        // Prepare and start playback
        try {
            mp.prepare();
        } catch (IOException e) {
            discardAfterFailure(mp);
            throw e;
        }
        mp.start();

        // Reported as onResumed so the listener shows the initial playing state with its duration.
        if (this.listener != null) {
            int duration = mp.getDuration();
            int position = mp.getCurrentPosition();
            this.listener.onResumed(formatTime(duration), formatTime(position), duration, position);
        }
    }

    /**
     * Stops progress ticks and frees the player when construction cannot complete.
     */
    private void discardAfterFailure(MediaPlayer mp) {
        progressExecutor.shutdown();
        progressExecutor = null;
        handler = null;
        mp.release();
        mediaPlayer = null;
    }

    /**
     * Delete temp file to free storage.
     */
    private void deleteTempFile() {
        if (tempAudioFile == null) return;

        if (KReaderLog.enabled) {
            KReaderLog.debug("!!!delete audio temp file:" + tempAudioFile);
        }
        boolean isDeleted = tempAudioFile.delete();
        if (!isDeleted) {
            KReaderLog.error("Failed to delete audio file :" + tempAudioFile.toString());
        }

        boolean isExist = tempAudioFile.exists();
        if (isExist) {
            KReaderLog.error("Failed to delete audio file :" + tempAudioFile.toString());
        }
        // Cleared even when deletion failed, so no later call retries it.
        tempAudioFile = null;
    }

    /**
     * Converts milliseconds to a "minutes:seconds" string.
     * @param millis The time in milliseconds.
     * @return Formatted string.
     */
    private String formatTime(int millis) {
        String strTime = "00:00";
        // For example 754000 ms gives 12 min 34 s, "12:34"; 65000 ms gives 1 min 5 s,
        // MINUTE_PREFIX followed by "1:05".
        int minutes = millis / 60000;
        int seconds = (millis % 60000) / 1000;

        if (minutes >= 10 && seconds >= 10) {
            return minutes + ":" + seconds;
        }
        if (minutes < 10 && seconds < 10) {
            return AppStrings.MINUTE_PREFIX + minutes + ":0" + seconds;
        }
        if (minutes < 10 && seconds >= 10) {
            return AppStrings.MINUTE_PREFIX + minutes + ":" + seconds;
        }
        if (minutes >= 10 && seconds < 10) {
            return minutes + ":0" + seconds;
        }
        return strTime;
    }

    /**
     * Seeks to a specific position in the audio.
     * @param millis Position in milliseconds.
     */
    public void seekTo(int millis) {
        MediaPlayer player = mediaPlayer;
        if (player == null) return;
        player.seekTo(millis);

        if (listener != null) {
            int position = mediaPlayer.getCurrentPosition();
            listener.onProgress(formatTime(position), position);
        }
    }

    public void pause() {
        pauseAndNotify(false);
    }

    /**
     * Pauses audio playback and saves the current position.
     */
    public void pauseAndNotify(boolean isFromLifecycle) {
        if (mediaPlayer != null) {
            // Saved even when the player is not playing.
            savedPosition = mediaPlayer.getCurrentPosition();
        }
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) return;
        // Only an actual pause updates the flag; a plain pause clears it, so a flagged resume
        // cannot undo it.
        pausedFlag = isFromLifecycle;
        mediaPlayer.pause();

        if (listener != null) {
            int duration = mediaPlayer.getDuration();
            int current = mediaPlayer.getCurrentPosition();
            listener.onPaused(formatTime(duration), formatTime(current), duration, current);
        }
    }

    public void resume() {
        resumeAndNotify(false);
    }

    /**
     * Resumes audio playback from the last paused position.
     */
    public void resumeAndNotify(boolean isFromLifecycle) {
        MediaPlayer player = mediaPlayer;

        if (player == null) return;
        if (player.isPlaying()) return;
        // When requested with the flag, only resume a pause that was made with the flag.
        if (isFromLifecycle && !pausedFlag)
            return;

        // Restarts from the player's own current position.
        mediaPlayer.start();

        if (listener != null) {
            int duration = mediaPlayer.getDuration();
            int current = mediaPlayer.getCurrentPosition();
            listener.onResumed(formatTime(duration), formatTime(current), duration, current);
        }
    }

    /**
     * Stops playback and releases the MediaPlayer resource.
     */
    public void stopAndRelease() {
        MediaPlayer player = mediaPlayer;
        if (player == null) return;
        // After this the field is null, so every other method returns early for this controller.
        player.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Stops playback, releases resources, and shuts down background threads.
     */
    public void release() {
        final ExecutorService executor = progressExecutor;
        if (executor != null) {
            // Ticks stop first; handler and listener are then cleared so ticks and callbacks
            // already posted do nothing.
            executor.shutdown();
            progressExecutor = null;
        }

        final Handler handler = this.handler;
        if (handler != null) {
            this.handler = null;
        }

        final PlaybackListener listener = this.listener;
        if (listener != null) {
            this.listener = null;
        }

        final MediaPlayer player = mediaPlayer;
        if (player != null) {
            player.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        deleteTempFile();
    }

}
