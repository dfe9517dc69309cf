package com.norridex.media.gus.azmi;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The soundboard service
 */
public class SoundboardService extends AudioService {

    /**
     * Each action string must match both its getter and the dispatch in onStartCommand. URL,
     * PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter and are reached only through that
     * dispatch.
     */
    private static final String SOUNDBOARD_PLAY_ACTION = "com.norridex.media.gus.azmi.soundboard.action.PLAY";
    private static final String SOUNDBOARD_PAUSE_ACTION = "com.norridex.media.gus.azmi.soundboard.action.PAUSE";
    private static final String SOUNDBOARD_STOP_ACTION = "com.norridex.media.gus.azmi.soundboard.action.STOP";
    private static final String SOUNDBOARD_SKIP_ACTION = "com.norridex.media.gus.azmi.soundboard.action.SKIP";
    private static final String SOUNDBOARD_REWIND_ACTION = "com.norridex.media.gus.azmi.soundboard.action.REWIND";
    private static final String SOUNDBOARD_URL_ACTION = "com.norridex.media.gus.azmi.soundboard.action.URL";
    private static final String SOUNDBOARD_PAUSE_IF_PLAYING_ACTION = "com.norridex.media.gus.azmi.soundboard.action.PAUSE_IF_PLAYING";
    private static final String SOUNDBOARD_PLAY_IF_PAUSED_ACTION = "com.norridex.media.gus.azmi.soundboard.action.PLAY_IF_PAUSED";

    /**
     * Called when the player starts playing
     */
    @Override
    protected final void onPlayed() {

    }

    /**
     * The on paused callback
     */
    @Override
    protected final void onPaused() {

    }

    /**
     * Called when the player stops
     */
    @Override
    protected final void onStopped() {

    }

    /**
     * The rewind callback
     */
    @Override
    protected final void onRewound() {

    }

    /**
     * The progression callback
     *
     * @param sourceId The source id
     * @param elapsed The elapsed time
     */
    @Override
    protected final void onProgress(String sourceId, long elapsed) {

    }

    @Override
    public final String getPlayAction() {
        return SOUNDBOARD_PLAY_ACTION;
    }

    @Override
    public final String getPauseAction() {
        return SOUNDBOARD_PAUSE_ACTION;
    }

    @Override
    public final String getStopAction() {
        return SOUNDBOARD_STOP_ACTION;
    }

    @Override
    public final String getNextAction() {
        return SOUNDBOARD_SKIP_ACTION;
    }

    @Override
    public final String getRewindAction() {
        return SOUNDBOARD_REWIND_ACTION;
    }

    /**
     * Gets the notification id
     *
     * @return The notification id
     */
    @Override
    final int getPlayNotificationId() {
        // The play and paused notifications use different ids, 1 and 2, so each is posted and
        // updated on its own.
        return 1;
    }

    /**
     * Gets the paused notification id
     *
     * @return The paused notification id
     */
    @Override
    final int getPausedNotificationId() {
        return 2;
    }

    /**
     * The source callback
     *
     * @param sourceId The source id
     */
    @Override
    protected final void onSource(String sourceId) {

    }

    /**
     * Plays the service
     */
    @Override
    final void play(final Intent intent) {
        // Rewind if playing
        if (playbackState == PlaybackState.Playing && player != null && player.supportsCommand(Player.PlayerCommand.SEEK_TO)) {
            // A play request while already playing restarts the track from zero instead of being
            // ignored. The seek is skipped when there is no player or it cannot seek.
            player.seekTo(0);
        }

        // The superclass play runs in every case, after the optional rewind.
        super.play(intent);
    }

    /**
     * Requests audio focus
     */
    @Override
    final void requestAudioFocus() {
        // Focus is requested only when not already held. The state changes only if a helper exists
        // and grants the request; otherwise it keeps its old value.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Binds to this service
     *
     * @param intent The intent
     * @return The binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares this player
     *
     * @param mediaPlayer The media player
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification text is built, so the notification
        // shows the playing label.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    /**
     * Handles a start command sent to this service
     *
     * @param intent The intent
     * @param flags The flags
     * @param startId The start id
     * @return The restart mode of this service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and so does an action that matches none of the branches.
        if (intent != null) {
            String action = intent.getAction();
            if (SOUNDBOARD_PLAY_ACTION.equals(action)) {
                play(intent);
            }
            else if (SOUNDBOARD_PAUSE_ACTION.equals(action)) {
                pause(true);
            }
            else if (SOUNDBOARD_SKIP_ACTION.equals(action)) {
                skip();
            }
            else if (SOUNDBOARD_STOP_ACTION.equals(action)) {
                stop();
            }
            else if (SOUNDBOARD_REWIND_ACTION.equals(action)) {
                rewind();
            }
            else if (SOUNDBOARD_URL_ACTION.equals(action)) {
                loadUrl(intent);
            }
            else if (SOUNDBOARD_PAUSE_IF_PLAYING_ACTION.equals(action)) {
                pauseIfPlaying();
            }
            else if (SOUNDBOARD_PLAY_IF_PAUSED_ACTION.equals(action)) {
                playIfPaused(intent);
            }
        }

        // The system will not recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }
}
