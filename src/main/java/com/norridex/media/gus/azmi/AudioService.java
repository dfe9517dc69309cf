package com.norridex.media.gus.azmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * The player service. It plays the tracks of a {@link Playlist} with a {@link Player}: assets
 * through their file descriptors, remote files and live streams through their URLs. The audio
 * screens bind it (onBind gives a {@link ServiceBinder}), hand it their playlist, send it the
 * intents named by the action getters, and follow its broadcasts. SoundboardService extends it.
 * A remote file that the offline cache (AudioCacheService, bound while the service lives) holds
 * plays from its cached file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String ACTION_PLAY = "com.norridex.media.gus.azmi.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.norridex.media.gus.azmi.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.norridex.media.gus.azmi.audio.action.STOP";
    private static final String ACTION_NEXT = "com.norridex.media.gus.azmi.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.norridex.media.gus.azmi.audio.action.PREVIOUS";
    private static final String ACTION_REWIND = "com.norridex.media.gus.azmi.audio.action.REWIND";

    /** The playlist index to play, with the play action (int; none or invalid: the current track). */
    public static final String EXTRA_TRACK_INDEX = "com.norridex.media.gus.azmi.extra.TRACK_INDEX";

    /** Broadcast with EXTRA_STATE (a PlaybackState name) and EXTRA_CURRENT_ITEM (AudioItem). */
    public static final String BROADCAST_STATE_CHANGED = "com.norridex.media.gus.azmi.broadcast.STATE_CHANGED";
    /** Broadcast with EXTRA_NOW_PLAYING_TEXT. */
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /** Broadcast after a seek, with EXTRA_SEEK_POSITION (int ms). */
    public static final String BROADCAST_POSITION_CHANGED = "com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED";
    /** Broadcast when a track is loaded, with EXTRA_CURRENT_ITEM. */
    public static final String BROADCAST_TRACK_CHANGED = "com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED";
    /** Broadcast when a track can't be played, with EXTRA_ERROR_MESSAGE. */
    public static final String BROADCAST_ERROR = "com.norridex.media.gus.azmi.broadcast.ERROR";

    public static final String EXTRA_STATE = "com.norridex.media.gus.azmi.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.norridex.media.gus.azmi.extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.norridex.media.gus.azmi.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.norridex.media.gus.azmi.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "com.norridex.media.gus.azmi.audio";
    /** The volume while another app may play over this one */
    private static final float DUCK_VOLUME = 0.1f;

    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /** How often a remote track that fails is opened again before its error is reported. */
    static final int MAX_RETRIES = 2;

    /** Failed opens of the current track; set to 0 by the screens each time they start a track. */
    public int retryCount;

    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The data source of the player: an asset path or a URL. */
    private String source;
    /** Whether playback paused by a loss of audio focus resumes when focus comes back. */
    private boolean autoPlay;
    private String notificationText = "";
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper();
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        releasePlayer();
        audioFocusHelper.abandonFocus();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    int getPlayNotificationId() {
        return 3;
    }

    int getPausedNotificationId() {
        return 4;
    }

    /** Called when the player starts playing */
    protected void onPlayed() {
    }

    /** Called when the player pauses */
    protected void onPaused() {
    }

    /** Called when the player stops */
    protected void onStopped() {
    }

    /** Called when the track went back to its start */
    protected void onRewound() {
    }

    /**
     * Called when the position of the track was set
     *
     * @param sourceId The data source
     * @param elapsed The position (ms)
     */
    protected void onProgress(String sourceId, long elapsed) {
    }

    /**
     * Called when the player gets a new data source
     *
     * @param sourceId The data source
     */
    protected void onSource(String sourceId) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that the play, skip and previous actions work on; the track playing goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track loaded or last played, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the track is played from the network. */
    public boolean isStreaming() {
        return isPlaying() && URLUtil.isNetworkUrl(source);
    }

    /** Whether a track is prepared, so that it has a position and a duration. */
    public boolean isTrackLoaded() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /** The position in the track (ms), or -1 when no track is loaded. */
    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The length of the track (ms), or -1 when no track is loaded or it has none. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** The title of the current track (its uri when it has none), or "" when there is none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the playlist track at the intent's EXTRA_TRACK_INDEX, or the current one. The track
     * already loaded resumes when paused and goes on when playing.
     */
    void play(Intent intent) {
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        boolean sameTrack = playlist == null || !playlist.isValidIndex(index)
                || AudioItem.areSame(playlist.getItem(index), currentItem);
        if (sameTrack && playbackState == PlaybackState.Paused) {
            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);
            updateNotification(getNowPlayingText());
            showNotification();
        } else if (playlist != null && (!sameTrack || playbackState == PlaybackState.Stopped)) {
            playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
            playItem(playlist.getCurrentItem());
        }
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void loadUrl(Intent intent) {
        if (intent.getData() != null) {
            String url = intent.getData().toString();
            playItem(new AudioItem(url, null, null, TrackType.fromString(null, url)));
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * Pauses a playing track
     *
     * @param byUser Whether the user paused it; if not (audio focus lost for a while), it resumes
     *               when the focus comes back, unless setAutoPlay(false) was called meanwhile
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            autoPlay = !byUser;
            updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
            showNotification();
        }
    }

    /** Stops playback, removes the notification and gives up audio focus. */
    void stop() {
        releasePlayer();
        autoPlay = false;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getPausedNotificationId());
        if (audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
        stopSelf();
    }

    /** Plays the next track of the playlist; past the last one, the first when repeating all tracks. */
    void skip() {
        if (playlist != null && playlist.next(Playlist.TriggerReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Plays the previous track of the playlist. */
    void previous() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Goes back to the start of the track. */
    void rewind() {
        if (isTrackLoaded() && player.supportsCommand(Player.PlayerCommand.SEEK_TO)) {
            seekTo(0);
            onRewound();
        }
    }

    /**
     * Sets the position in the track, and broadcasts it
     *
     * @param position The position (ms)
     */
    public void seekTo(int position) {
        if (isTrackLoaded() && player.supportsCommand(Player.PlayerCommand.SEEK_TO)) {
            player.seekTo(position);
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
            onProgress(source, position);
        }
    }

    void requestAudioFocus() {
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Sets the state, starts or pauses the player to match, and broadcasts it
     *
     * @param state The new state
     */
    void setPlaybackState(PlaybackState state) {
        if (player != null && state == PlaybackState.Playing) {
            float volume = audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1f;
            player.setVolume(volume, volume);
            player.start();
        } else if (player != null && state == PlaybackState.Paused) {
            player.pause();
        }
        playbackState = state;
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
        if (state == PlaybackState.Playing) {
            onPlayed();
        } else if (state == PlaybackState.Paused) {
            onPaused();
        } else if (state == PlaybackState.Stopped) {
            onStopped();
        }
    }

    /**
     * Sets the text of the notification that showNotification posts
     *
     * @param text The text
     */
    void updateNotification(String text) {
        notificationText = text;
    }

    /**
     * Posts the notification: while playing or preparing under the play id, with the service in
     * the foreground; while paused under the paused id. A tap opens the screen of the playlist.
     */
    void showNotification() {
        Intent open = playlist != null && playlist.ownerClassName != null
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable))
                .setOngoing(playbackState != PlaybackState.Paused)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (playbackState == PlaybackState.Paused) {
            stopForeground(true);
            manager.notify(getPausedNotificationId(), notification);
        } else {
            manager.cancel(getPausedNotificationId());
            startForeground(getPlayNotificationId(), notification);
        }
    }

    /**
     * Loads a track into a new player and prepares it; onPrepared starts it. A track that can't
     * be opened goes to onError.
     */
    private void playItem(AudioItem item) {
        releasePlayer();
        currentItem = item;
        if (item == null) {
            stop();
            return;
        }
        requestAudioFocus();
        player = new Player();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.seekable = !item.trackType.isLiveStream();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                source = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                source = item.uri;
                if (cache != null && cache.hasFile(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
                    source = cache.getFilePath(item.uri);
                }
                player.setDataSource(source);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        onSource(source);
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_CURRENT_ITEM, item));
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setPlaybackState(PlaybackState.Preparing);
        updateNotification(getNowPlayingText());
        showNotification();
        player.prepareAsync();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        showNotification();
    }

    /** Goes on to the next track as the repeat mode says, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.TriggerReason.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** Stops, then broadcasts the error, so that the screens show it over the stopped state. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (currentItem != null && !currentItem.isAsset() && retryCount < MAX_RETRIES) {
            retryCount++;
            playItem(currentItem);
            return true;
        }
        String message = getString(R.string.audio_error_playing, getNowPlayingText());
        stop();
        sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        return true;
    }

    /**
     * Asks for and gives up audio focus, and follows its changes: ducks while another app may
     * play over this one, pauses while it must not, and resumes when the focus comes back.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
                if (autoPlay && isPaused()) {
                    play(null);
                } else if (isTrackLoaded()) {
                    player.setVolume(1f, 1f);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                audioFocus = AudioFocus.NoFocusCanDuck;
                if (isTrackLoaded()) {
                    player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
            } else {
                audioFocus = AudioFocus.NoFocusNoDuck;
                pause(focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            }
        }
    }
}
