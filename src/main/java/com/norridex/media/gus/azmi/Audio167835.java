/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of tracks. onStart binds both services
 * and registers four broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * service and manager broadcasts reach this screen only between those two calls. The playlist is
 * either built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio167835_PlaylistManager, whose broadcasts the PlaylistManagerReceiver turns into the shared
 * playlist field. Player broadcasts update the seek bar, time labels, play and pause buttons and a
 * blink timer, and the context menu routes track info, ringtone setting behind permission checks,
 * sharing and cache actions. Shuffle and repeat modes persist in shared preferences and are
 * mirrored into both this playlist and the service's.
 */
package com.norridex.media.gus.azmi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio167835 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean trackingEnabled = true;
    /**
     * One static checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar swatch colour, set only when onToolbarSwatchReady receives a value other than -1,
     * and then painted behind the music controls.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText", restored in onCreate, and
     * compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Null until playerConnection reports the connection, and nulled again in onDestroy; nearly
     * every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set while the cache service connection is live; onStop and onServiceDisconnected clear it.
     */
    private boolean cacheServiceBound;
    /**
     * Filled by cacheConnection; CacheSyncTask, the context menu and isCachedFilePresent read it
     * and fall back when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one cache pass runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved under "TrackInfoScrollY" while the dialog
     * shows and reset to 0 for each new lookup result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by fillTrackInfo, read by onPrepareDialog for dialog 2,
     * and saved in the instance state so a recreated screen can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running or about to start; onPrepareDialog for dialog 3 reads it,
     * and it is saved under "GettingTrackInfo" so a restart knows a lookup was pending.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata lookup, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Stream uri compared in isNewStream; a live stream equal to it skips a new lookup. Kept under
     * "LastBad7Html" across restarts.
     */
    volatile String lastStreamWithoutStatus;
    /**
     * True when the playlist comes through the playlist manager rather than straight from resource
     * arrays; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts the first track and
     * then clears it.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, null until onCreateOptionsMenu keeps it;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed, so
     * onCreateOptionsMenu can show it later; also saved across restarts.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action belongs in the menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK and cancel paths clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. When the service holds a playlist with the same identity,
     * onServiceConnected adopts that object, so both sides then share one instance.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to AppConfig.getAppName for share text; -1 from the constructor until onCreate
     * fills it.
     */
    int sourceIndex;
    /**
     * Pending ringtone request type (1 ringtone, 2 notification, 3 alarm) and track index, kept
     * while the user passes through permission screens. -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackSource streamMode;
    private Toast toast;
    /**
     * accentColor paints active controls and tintColor, a dimmed version of it, paints inactive
     * shuffle and repeat indicators; applyThemeColors derives both.
     */
    private int accentColor;
    private int tintColor;
    /**
     * serviceBound is set once the player connection reports in; serviceBinding covers the time
     * between bindService and that report, so a second bind is not started.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate the context menu entries and their handlers; the constructor sets all of
     * them true.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    private boolean showShareAction;
    /**
     * Current phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and the lookup error paths post dialog work through it.
     */
    private final Handler handler;
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Toggles the current time label while playback is paused; started and stopped by the player
     * state broadcasts.
     */
    private BlinkTimer blinker;
    /**
     * Refreshes seek bar and current time every 1000 ms and re-posts itself only while the service
     * reports playing.
     */
    private Runnable progressUpdater;

    /**
     * Returning false leaves the window colour to the base activity's default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the controls and list, restores saved state, then either builds the playlist directly
     * or asks the playlist manager for it; manager results arrive later as broadcasts once onStart
     * has registered the receiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio167835_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later looks it up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden so no empty space is left for the
            // controls.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the other buttons only need their click listener.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // Declares that adapter content changes never resize the RecyclerView itself, which lets
        // it skip a relayout on notifyDataSetChanged.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 comes from the constructor, so the id is looked up once per instance.
        if (this.sourceIndex == -1) {
            this.sourceIndex = AppConfig.getAppId(this);
        }
        boolean gettingTrackInfo;
        // Restores the values onSaveInstanceState stored under the same keys; on a fresh start the
        // defaults from the constructor and field initialisers stand.
        if (bundle != null) {
            boolean showing = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastStreamWithoutStatus = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as getting track info even if the dialog was not yet
            // showing.
            gettingTrackInfo = this.pendingTrack != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Puts the restored title back on screen at once instead of waiting for a service
            // broadcast.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // Cleared here; only refreshPlaylistView and the player connection act on it, each
        // clearing it again.
        this.pendingRefresh = false;
        // When the manager is already loading, this screen waits for its broadcast instead of
        // starting another load.
        if (!Audio167835_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio167835_track_types,
                    R.array.Audio167835_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Requests the saved file with a maximum age of 86400000 ms (24 hours), or 0 when
                // track info was showing or pending, so that case passes a maximum age of zero.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built from the four resource arrays and shown at once; no
                // manager broadcast is involved and nothing is saved to file for it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio167835/playlist_590748_495624_167835";
                Playlist.PlaylistBuilder playlistBuilder = builder.addTracks(this, R.array.Audio167835_track_files,
                        R.array.Audio167835_track_titles,
                        R.array.Audio167835_track_descriptions,
                        R.array.Audio167835_track_types);
                playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager loads, the flags are computed from the resources;
            // on a restart the restored bundle values are kept.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio167835_track_types, R.array.Audio167835_track_files);
            }
            // An expansion already in flight shows the refresh spinner, or defers it through
            // progressWhenReady until the menu exists.
            if (Audio167835_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // With STREAM_MUSIC, the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the rotation is read from the default display.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // With -1 the colours come from the toolbar theme; onToolbarSwatchReady later reapplies
        // them with the real text colour.
        applyThemeColors(-1);
    }

    /**
     * Called with the toolbar colours; -1 as swatch leaves the controls background unchanged,
     * while the text colour is always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            // The controls root keeps the id R.id.music_controls because onCreate inflated its
            // stub with View.NO_ID.
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Names of activities treated as parents of this screen, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds the player and cache services and registers the four receivers. Each step is guarded
     * so that repeated onStart calls do not bind or register twice.
     */
    @Override
    protected void onStart() {
        // Re-read on each start, since the preference can change while the screen is stopped.
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first is still waiting for
        // onServiceConnected. BIND_AUTO_CREATE creates the service if it
        // is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with PLAYER_TYPE 0 goes to the player; the same intent identifies
            // the service to bind.
            Intent intent = new Intent("com.norridex.media.gus.azmi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound inside the same guard, so its binding follows the
            // player's flags; onStop unbinds both together.
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is null only after onStop, so a receiver is registered at most once
        // per start.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.norridex.media.gus.azmi.broadcast.ERROR");
            // The DEFAULT category is added to every filter in this method.
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norridex.media.gus.azmi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.ACTION_LOADED);
            cacheFilter.addAction(AudioCacheService.ACTION_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // If the player is not yet connected this only disables the seek bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to file on every stop unless the manager is already
        // saving.
        if (this.playlistExpandable && !Audio167835_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // Cancelled so the background pass does not read a playlist or cache service the screen is
        // letting go of.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds also while only a bind is pending; both flags are cleared so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Clearing these forces a fresh findViewById next time; a null titleView also makes
        // updateSeekBar reset the title from the service.
        this.titleView = null;
        this.seekBar = null;
        // Also clears progressWhenReady, so a restart does not bring back a stale spinner.
        hideRefreshProgress();
    }

    /**
     * Receives player broadcasts. Every action is ignored unless the service holds this screen's
     * playlist, so a player busy with another playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio167835.this.isServicePlaying()) {
                if ("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.norridex.media.gus.azmi.extra.STATE");
                    intent.getIntExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws for any other string and for null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button, stops the blink and resets progress to
                        // 0 and "0:00" before the new track reports a position.
                        case Preparing:
                            if (Audio167835.this.audioService != null) {
                                Audio167835.this.setTrackTitle(Audio167835.this.audioService.getNowPlayingText());
                            }
                            Audio167835.this.updatePlayPauseButtons(true);
                            Audio167835.this.stopBlinking();
                            if (Audio167835.this.seekBar != null) {
                                Audio167835.this.seekBar.setProgress(0);
                            }
                            Audio167835.this.setCurrentTime("0:00");
                            break;
                        // Stopped clears the title unless it already shows the no_track text, so
                        // that message stays visible.
                        case Stopped:
                            Audio167835.this.resetSeekBar();
                            Audio167835.this.updatePlayPauseButtons(false);
                            Audio167835.this.stopBlinking();
                            if (Audio167835.this.statusText != null && !Audio167835.this.statusText.equals(Audio167835.this.getString(R.string.no_track))) {
                                Audio167835.this.setTrackTitle("");
                            }
                            break;
                        // Playing calls updateSeekBar, which sets the maximum and restarts the
                        // 1000 ms progress loop.
                        case Playing:
                            Audio167835.this.updateSeekBar();
                            Audio167835.this.updatePlayPauseButtons(true);
                            Audio167835.this.stopBlinking();
                            break;
                        // Paused shows play and starts blinking the current time.
                        case Paused:
                            Audio167835.this.updatePlayPauseButtons(false);
                            Audio167835.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so per-track state shown by the adapter
                    // stays current.
                    RecyclerView.Adapter adapter = Audio167835.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra moves the bar and the time label together; 0 is used
                    // if the extra is missing.
                    if (Audio167835.this.seekBar != null) {
                        int position = intent.getIntExtra("com.norridex.media.gus.azmi.extra.SEEK_POSITION", 0);
                        Audio167835.this.seekBar.setProgress(position);
                        Audio167835.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT");
                    // Null or empty text becomes the no_track message; a non-empty text is blanked
                    // when the service is stopped and the title is not the no_track message.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio167835.this.getString(R.string.no_track);
                    } else if (Audio167835.this.audioService != null && Audio167835.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio167835.this.statusText != null && !Audio167835.this.statusText.equals(Audio167835.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio167835.this.setTrackTitle(nowPlayingText);
                } else if (!"com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED".equals(action)
                        && "com.norridex.media.gus.azmi.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.norridex.media.gus.azmi.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio167835.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norridex.media.gus.azmi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED replace the shared playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR may hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts true and is set false when the service should not receive the new playlist.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only if the service exists with no playlist or one from
                // the same source. Only then is the new playlist pushed to the service. That check
                // also guarantees audioService is non-null where updateService is used below.
                if (Audio167835.this.audioService == null
                        || Audio167835.this.audioService.getPlaylist() != null && !Audio167835.this.audioService.getPlaylist().isSamePlaylist(Audio167835.this.playlist)) {
                    updateService = false;
                }
                // The modes stored in preferences override whatever the loaded file held, so the
                // user's latest choice wins.
                Playlist.RepeatMode repeatMode = Audio167835.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio167835.this.getShuffleMode();
                // The manager hands the playlist over through a static field; null leaves the
                // screen unchanged.
                Playlist currentPlaylist = Audio167835_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio167835.this.playlist = currentPlaylist;
                    Audio167835.this.playlist.repeatMode = repeatMode;
                    Audio167835.this.playlist.shuffleMode = shuffleMode;
                    // Copies the service's current track selection into the new playlist before it
                    // is shown and saved.
                    Audio167835.this.syncWithServicePlaylist(Audio167835.this.playlist);
                    Audio167835.this.refreshPlaylistView();
                    Audio167835.this.updateModeIndicators();
                    // Saved again right after loading, so the file reflects the modes and
                    // selection just applied.
                    Audio167835.this.savePlaylistToFile();
                    if (updateService) {
                        Audio167835.this.audioService.setPlaylist(Audio167835.this.playlist);
                        Audio167835.this.audioService.retryCount = 0;
                    }
                    Audio167835.this.updateSeekBar();
                    // A load that lands while the service is paused on this playlist resumes the
                    // blinking time.
                    if (Audio167835.this.audioService != null && Audio167835.this.isServicePlaying()
                            && Audio167835.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio167835.this.startBlinking();
                    }
                }
            } else if ("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                Audio167835.this.loadPlaylistFromResources();
            } else if ("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio167835.this.audioService == null
                        || Audio167835.this.audioService.getPlaylist() != null && !Audio167835.this.audioService.getPlaylist().isSamePlaylist(Audio167835.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode2 = Audio167835.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio167835.this.getShuffleMode();
                Playlist currentPlaylist2 = Audio167835_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio167835.this.playlist = currentPlaylist2;
                    Audio167835.this.playlist.repeatMode = repeatMode2;
                    Audio167835.this.playlist.shuffleMode = shuffleMode2;
                    Audio167835.this.syncWithServicePlaylist(Audio167835.this.playlist);
                    Audio167835.this.refreshPlaylistView();
                    Audio167835.this.updateModeIndicators();
                    if (updateService) {
                        Audio167835.this.audioService.setPlaylist(Audio167835.this.playlist);
                        Audio167835.this.audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when the manager handed back no playlist.
                Audio167835.this.hideRefreshProgress();
            } else if (!"com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio167835.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the player. The
     * activity field must be set before execute, as startCacheSync does; the result says whether
     * any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio167835 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without both the playlist and a bound cache service there is nothing to reconcile
            // and the result is false.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // instead of the service's item, so no row is marked as the current one.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item so a replaced or stopped pass ends
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone (or caching turned off) is marked as not downloaded
                                if (cacheItem.downloaded && !(cachingEnabled && this.activity.isCachedFilePresent(uri))) {
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only with auto download on and
                                // only for cacheable tracks that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is rewritten on every pass, so a playing
                            // or paused current track always makes the result true. Example:
                            // current track streaming, so it is set to STREAMING and changed
                            // becomes true.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && this.activity.isCachedFilePresent(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for a pass that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A loaded cache map is checked against the files and the player; a download asked with
     * autoplay (group 11) plays once its file is in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A freshly loaded cache map triggers a new reconciliation pass.
            if (AudioCacheService.ACTION_LOADED.equals(intent.getAction())) {
                Audio167835.this.startCacheSync();
            } else if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && Audio167835.this.playlist != null) {
                int i = Audio167835.this.playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
                if (i >= 0) {
                    Audio167835.this.playTrack(i);
                }
            }
        }
    }

    /** Runs the cache pass anew, in place of one still running. */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // A fresh task is needed because an AsyncTask instance can be executed only once.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * color -1 means take the accent from the toolbar theme's foreground colour; any other value
     * is used as the accent directly.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int e = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is unset, so the accent keeps its previous
            // value.
            if (e != 0) {
                this.accentColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, e));
            }
        } else {
            this.accentColor = color;
        }
        // tintColor equals the accent unless a toolbar theme exists, in which case it is the
        // theme's dimmed form of the accent.
        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemedContext(this, toolbarTheme), this.accentColor);
        }
        // Active controls and text get the accent; only the shuffle and repeat indicators start
        // with the dimmed tint, and the update*Indicator methods switch them to the accent when
        // on.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and current track in preferences so refreshPlaylistView
        // can scroll back after recreation.
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled so it does not post a dialog for a destroyed screen.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        // A paused player's blinking time stops with the screen.
        this.blinker.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // showShareAction is true from the constructor, so share is normally shown as an
        // always-visible action with its own icon.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; progress asked for earlier
        // through progressWhenReady is shown now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the modes stored in preferences each time the menu
        // opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                // Any repeat mode other than the three named ones checks the off entry.
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Repeat choices are handled only with a playlist present; otherwise they go on to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            // Shuffle choices are applied even without a playlist but leave handled false, so the
            // superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll state, then rebuilds the playlist from resources through the
            // manager.
            case R.id.refresh:
                savePlaylistState();
                loadPlaylistFromResources();
                handled = true;
                break;
            // Without a loaded track the text comes from the playlist's selected item. Otherwise
            // it is the service's now-playing text, if it is not the no_track message, followed by
            // a space and the uri for remote items. Example: text "X" and remote uri u give the
            // listening_to text for X, a space and u.
            case R.id.share:
                String shareText = "";
                if (this.audioService == null || !this.audioService.isTrackLoaded()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (!(nowPlayingText == null || nowPlayingText.length() <= 0 || nowPlayingText.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                // Empty text falls back to the listening_to string with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.sourceIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Unhandled items go on to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows the track info view; OK and cancel both clear showingTrackInfo so it
            // is not reopened after a restart.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio167835.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio167835.this.showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is the lookup spinner. Cancelling it stops the lookup and removes the
            // dialog, so the next showDialog(3) builds it anew and runs onPrepareDialog again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio167835.this.metadataTask != null) {
                            Audio167835.this.metadataTask.cancel(true);
                            Audio167835.this.metadataTask = null;
                            Audio167835.this.pendingTrack = null;
                            Audio167835.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Every optional field follows the same rule: heading, divider line and text are
            // VISIBLE only when the value is non-empty, and GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // A missing or empty title shows the track_has_no_title text.
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // before layout would have no content height to scroll in.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio167835.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starting a lookup for the track stored in pendingTrack. Live streams are re-queried
            // only when their uri differs from lastStreamWithoutStatus. Otherwise the dialog opens with an empty
            // result.
            AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose uri differs from lastStreamWithoutStatus is queried again
                    // through MetadataFetcher; the listener receives the result.
                    if (isNewStream(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        TrackInfoDownloadListener callback = new TrackInfoDownloadListener(this, audioItem);
                        MetadataFetcher streamTask = new MetadataFetcher(callback);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        // Otherwise the dialog opens with ShoutcastInfo.empty(), so only the
                        // item's own title and description are filled.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrack = audioItem;
                    TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        LocalTrackInfoTask assetTask = new LocalTrackInfoTask(callback);
                        this.metadataTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            // Without a playlist the default playlist id serves as the asset
                            // folder. Example: folder "a" and uri "b.mp3" give "a/b.mp3"; a null
                            // or empty folder uses the uri alone.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio167835/playlist_590748_495624_167835";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. That path clears the lookup and opens the dialog with
                            // the track's own title and description only.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any non-asset, non-stream track is read by a remote lookup on its uri.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Second stage of setting a sound: needs WRITE_EXTERNAL_STORAGE. It asks for it, through a
     * rationale dialog when the system suggests one, or acts at once when already granted.
     */
    private void getPermissionToSetRingtone(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = trackIndex;
        // The permission request uses requestType as its
        // request code, so onRequestPermissionsResult switches on the same 1, 2 and 3.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button asks for the permission. The negative one, and any
                        // other button, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio167835.this.pendingPermissionRequest = -1;
                                Audio167835.this.pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio167835.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio167835.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio167835.this.pendingPermissionRequest = -1;
                                Audio167835.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio167835.this.pendingPermissionRequest = -1;
                        Audio167835.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                // The request code is the request type, so the result lands in the matching case
                // of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Permission already held: the type maps 1 to ringtone, 2 to notification and 3 to
            // alarm, and the pending values are cleared since nothing is waiting any more.
            switch (requestType) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Uses the track stored in pendingPermissionTrack, because the result carries only the request
     * code. A denial does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react: EXPANDED status re-expands from resources, SAVED
        // reloads the file with a 24 hour maximum age, and other statuses leave the playlist as it
        // is.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio167835_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending track is stored only when one exists, so onCreate reads null otherwise and
        // treats no lookup as pending.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastStreamWithoutStatus);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll is captured only while it is showing; otherwise the last stored
        // value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setTrackTitle(String title) {
        // statusText changes even if the view is missing, so the text survives into
        // onSaveInstanceState.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Builds share text for one item: title, then artist, album and year in parentheses, then the
     * uri for remote items. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)".
     * An item without a title uses its uri, or an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // The result is always wrapped in the listening_to string, even when the text part is
        // empty.
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String string;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                string = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                string = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                string = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return string;
    }

    /**
     * ringtoneType is a RingtoneManager type. External storage must be mounted. Live
     * streams are refused, and so is a ringtone on a device without a phone radio. The result
     * comes back as a SetRingtoneService broadcast.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                // An invalid index leaves audioItem null, which leads to the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The item, the playlist's folder and the type go to SetRingtoneService,
                        // which does the work off this screen.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Reached only when external storage is not mounted, since every branch above returns.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write settings screen; if the permission is now held,
        // the pending request continues to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    getPermissionToSetRingtone(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * First stage on Android M and later: stores the request, then explains and opens the system
     * write settings page for this package with request code 50.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio167835.this.pendingPermissionRequest = -1;
                        Audio167835.this.pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norridex.media.gus.azmi"));
                        Audio167835.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio167835.this.pendingPermissionRequest = -1;
                        Audio167835.this.pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio167835.this.pendingPermissionRequest = -1;
                Audio167835.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before Android M there is no runtime write settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Positions below 0 cannot be played and are ignored.
     */
    @Override
    public final void onRowClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry's group id names the action and its item id is the track index;
     * onContextItemSelected decodes both. CacheMenu.addItems gets the same index, and groups 11 to
     * 19 are handled there.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem audioItem = this.playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs both the flag and a phone radio.
            if (this.canSetRingtone && hasCellularRadio()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
            CacheMenu.addItems(contextMenu, i, audioItem, this.audioCacheService, this.audioService, this.playlist);
        }
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Transport clicks go to the service as intents; prev and next act on the service only when it
     * holds this playlist, and otherwise just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Play first hands the service this playlist, then starts at its selected
                        // index, or 0 without a playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isServicePlaying()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        // Only the selection moves here; nothing plays until the user presses
                        // play.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isServicePlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.TriggerReason.MANUAL);
                        RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast for
                    // each.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    if (repeatMode == Playlist.RepeatMode.OFF) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound: write settings
                // permission first if missing, then the storage permission, with the group id as
                // request type.
                case 1:
                    if (this.canSetRingtone) {
                        if (canWriteSettings()) {
                            getPermissionToSetRingtone(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.canSetNotificationSound) {
                        if (canWriteSettings()) {
                            getPermissionToSetRingtone(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.canSetAlarmSound) {
                        if (canWriteSettings()) {
                            getPermissionToSetRingtone(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.canShare) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, new Object[]{AppConfig.getAppName(this, this.sourceIndex)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the track and shows the spinner; onPrepareDialog for dialog 3 starts the
                // actual lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            this.pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay; a bound cache service is called directly, else
                // a DOWNLOAD intent with AUTOPLAY true is sent, and AudioCacheServiceReceiver
                // plays the track when the broadcast carries it back.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;
                // Group 12 is the same download without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    break;
                case 15:
                    playTrack(itemId);
                    break;
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist; autoplay is turned off first.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the current track the player seeks to 0 and the cache index is reset; for
                // any other track only the cache index resets. The list redraws when anything
                // changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setIndex(this.playlist.getTrackUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setIndex(this.playlist.getTrackUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting uses the bound cache service if present, else a DELETE intent to the
                // service class.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group counts as handled, even when its checks made it do nothing.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * The local playlist is reshuffled on SHUFFLE. The service's playlist is shuffled only if its
     * order differs from this one's, or always without a local playlist. The mode persists under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service, the local playlist, the indicator and the REPEAT_MODE preference are all
     * updated; the service is told through its own setter.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A null uri never counts as new. Otherwise the uri is compared with lastStreamWithoutStatus, which is kept
     * across restarts under "LastBad7Html".
     */
    private boolean isNewStream(String stream) {
        return stream != null && !stream.equals(this.lastStreamWithoutStatus);
    }

    /**
     * False without a bound cache service or with a null or empty uri; otherwise checks the
     * cache's file path on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Fills the dialog fields from a stream lookup. ShoutcastInfo.empty() is compared by identity
     * and yields just the title. A song title is appended after two line separators, for example
     * "Radio", a blank line, then "Tune". A status of 0 reads offline.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo downloadResult) {
        if (downloadResult != null && downloadResult != ShoutcastInfo.empty()) {
            String property = System.getProperty("line.separator");
            if (downloadResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + property + property + downloadResult.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(downloadResult.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(downloadResult.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(downloadResult.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared; the description always comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for lookup results. It clears the lookup fields at once and posts the dialog
     * work to the handler, so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo downloadResult) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner dialog is removed before the info dialog is shown, and the
                    // scroll restarts at the top.
                    Audio167835.this.removeDialog(3);
                    Audio167835.this.fillTrackInfo(audioItem, downloadResult);
                    Audio167835.this.trackInfoScrollY = 0;
                    Audio167835.this.showingTrackInfo = true;
                    Audio167835.this.showDialog(2);
                    Audio167835.this.isNewStream(audioItem.uri);
                }
            });
        }
    }

    /**
     * Before newPlaylist replaces the service's playlist, the track the service is on is selected
     * in it, provided both playlists share an identity. Example: service at index 4 on an item no
     * longer there, so newPlaylist is searched by item, then by uri.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                // When the service's playlist equals the current one, or has another identity, no
                // index is copied.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service reports as current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is carried over whenever the service has a playlist, then
                // newPlaylist is pushed to the service in every case where the service is bound.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Selects the track and plays it only if the adapter has an item there and the service is
     * bound. titleView is cleared so the next updateSeekBar sets the title again. Without a bound
     * service the play intent is also used to bind.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The selection changes even when nothing plays, so the row stays marked.
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", position);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * listIndex saved by savePlaylistState.
     */
    void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio167835));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int i = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // A pending refresh starts the first track only when the service is stopped, or
                // paused on another playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * The playlist goes to the manager through its static field; the SAVE intent itself carries
     * only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.action.SAVE", null, this, Audio167835_PlaylistManager.class);
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167835_playlist.json");
        Audio167835_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is the maximum age of the saved file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.action.LOAD", null, this, Audio167835_PlaylistManager.class);
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167835_playlist.json");
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A playlist built with only id, expansion mode, modes and owner is handed to the manager
     * first; the intent then names the resource arrays to expand, the file to write and that it
     * should save after expanding.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio167835_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio167835/playlist_590748_495624_167835";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio167835_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167835_track_files);
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167835_track_titles);
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167835_track_descriptions);
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167835_track_types);
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167835_playlist.json");
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Swaps the refresh item for a spinner; if the menu does not exist yet, progressWhenReady
     * tells onCreateOptionsMenu to do it.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
            return;
        }
        this.progressWhenReady = true;
    }

    void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition (no fully visible row) is stored as 0. Player
     * state and current index are stored only when a playlist exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    void updateSeekBar() {
        // The seek bar is looked up on every call, so it follows a recreated layout.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and nothing else changes.
            if (this.audioService != null && isServicePlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit; -1 positions show as 0 and "0:00".
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once-per-second refresh only while playing; progressUpdater
                        // re-posts itself as long as that holds.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the label
                // follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && Audio167835.this.audioService != null) {
                            if (Audio167835.this.isServicePlaying()) {
                                Audio167835.this.audioService.seekTo(i);
                            }
                            Audio167835.this.setCurrentTime(TimeFormat.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Blinking needs the blinker created in the constructor.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Also forces the label VISIBLE, since a stopped blink may have left it INVISIBLE.
     */
    private void stopBlinking() {
        // Also forces the time VISIBLE, since a stopped blink may have left it INVISIBLE.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True when the bound service holds this screen's playlist, whatever its playback state;
     * playing or paused is not checked.
     */
    private boolean isServicePlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * SHUFFLE keeps the current icon in the accent colour; SEQUENTIAL and any other mode restore
     * the plain icon in the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the accent colour,
     * OFF and unknown modes the dimmed tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The label view is looked up once and cached; it stays null if the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Pause shows only when playing and the service holds this playlist, and exactly one of the
     * two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaying();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; a stored string that names no constant makes
     * valueOf throw. The playlist, service and default fallbacks apply only if preferences are
     * unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE the same way, with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 in the index fields marks "not set" for the checks elsewhere in the class.
     */
    public Audio167835() {
        int i = -1;
        this.sourceIndex = i;
        this.pendingPermissionRequest = i;
        this.pendingPermissionTrack = i;
        this.streamMode = PlaybackSource.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.canSetRingtone = true;
        this.canSetNotificationSound = true;
        this.canSetAlarmSound = true;
        this.canShare = true;
        this.showShareAction = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.displayRotation = i;
        // On connect the service reference is taken from the binder, the seek bar and blink state
        // are synced, and the two playlists are reconciled.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio167835.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio167835.this.serviceBound = true;
                Audio167835.this.updateSeekBar();
                if (Audio167835.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio167835.this.startBlinking();
                }
                if (Audio167835.this.playlist != null && Audio167835.this.audioService != null) {
                    Playlist servicePlaylist = Audio167835.this.audioService.getPlaylist();
                    // A service playlist with the same identity replaces the local one, so both
                    // share one object; an empty or missing service playlist receives the local
                    // one instead.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio167835.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio167835.this.playlist = servicePlaylist;
                            Audio167835.this.audioService.retryCount = 0;
                            Audio167835.this.audioService.setAutoPlay(false);
                            AudioListAdapter audioListAdapter = (AudioListAdapter) Audio167835.this.recyclerView.getAdapter();
                            if (audioListAdapter != null) {
                                audioListAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio167835.this.audioService.setPlaylist(Audio167835.this.playlist);
                        Audio167835.this.audioService.retryCount = 0;
                        Audio167835.this.audioService.setAutoPlay(false);
                    }
                    // A refresh waiting for the service starts the first track once connected.
                    if (Audio167835.this.pendingRefresh) {
                        Audio167835.this.playTrack(0);
                        Audio167835.this.pendingRefresh = false;
                    }
                }
                Audio167835.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio167835.this.serviceBound = false;
            }
        };
        // On connect the cache service queues the cache file and a reconciliation pass starts.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio167835.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio167835.this.cacheServiceBound = true;
                Audio167835.this.audioCacheService.queueFile("Audio167835_cache.dat");
                Audio167835.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio167835.this.cacheServiceBound = false;
                Audio167835.this.audioCache = null;
            }
        };
        // Each tick flips blinkState. Example: false hides the label and sets true; the next tick
        // shows it and sets false.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                boolean visible = false;
                if (Audio167835.this.currentTimeView != null) {
                    // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the view's space,
                    // so the controls do not shift while paused.
                    if (Audio167835.this.blinkState) {
                        Audio167835.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio167835.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    if (!Audio167835.this.blinkState) {
                        visible = true;
                    }
                    Audio167835.this.blinkState = visible;
                }
            }
        });
        // A position of -1 is passed to setProgress, which clamps it to 0, and the label shows
        // "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio167835.this.audioService != null) {
                    if (Audio167835.this.seekBar != null) {
                        int position = Audio167835.this.audioService.getPosition();
                        if (position != -1) {
                            Audio167835.this.seekBar.setProgress(position);
                            Audio167835.this.setCurrentTime(TimeFormat.format(position));
                        } else {
                            Audio167835.this.seekBar.setProgress(position);
                            Audio167835.this.setCurrentTime("0:00");
                        }
                        if (Audio167835.this.audioService.isPlaying()) {
                            Audio167835.this.seekBar.postDelayed(Audio167835.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
}
