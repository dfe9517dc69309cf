package com.norridex.media.gus.azmi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

/**
 * The activity is its own click listener for the transport and mode buttons, and it is also the
 * row-click and context-menu callback handed to AudioListAdapter in refreshPlaylistView. As a
 * result, tapping a row, long-pressing a row and pressing a control all end up in this class.
 */
public class Audio167849 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Dialog identifiers */
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * These ids are used with the managed dialog API. showDialog(GETTING_TRACK_INFO_DIALOG) shows
     * a spinner, and its onPrepareDialog step starts the lookup. When the lookup finishes, it
     * calls showDialog(TRACK_INFO_DIALOG), whose onPrepareDialog fills the result view from the
     * track* fields.
     */
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /* Request codes for permission requests */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Codes 1 to 3 do double duty. They are passed to ActivityCompat.requestPermissions and they
     * are stored in pendingRequestCode, where requestStorageThenSet and onRequestPermissionsResult
     * map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Code 50 only
     * marks the system write-settings screen in onActivityResult, so it must not collide with 1 to
     * 3.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST_CODE  = 2;
    private static final int ALARM_PERMISSIONS_REQUEST_CODE = 3;

    /* Instance identifier */
    int activityId = -1;

    private static boolean initialized = true;

    /* Pending request while a permission is being asked for */
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry one "set as" request across the rationale
     * dialog, the write-settings screen and the runtime permission prompt. A value of -1 in both
     * means no request is pending. Every result path and every cancel path resets both to -1, so a
     * later result cannot act on an earlier track.
     */
    private int pendingTrackIndex = -1;

    /**
     * This is the activity's working playlist. onServiceConnected replaces it with the service's
     * own instance when both describe the same playlist, and the LOADED and EXPANDED broadcasts
     * replace it with the manager's current playlist. CacheSyncTask reads it from a background
     * thread. It stays null while the manager is still loading or expanding at creation time.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    /**
     * This field is refreshed from PodcastPreferences on every onStart. The intents built in this
     * class send the literal 0 as their PLAYER_TYPE extra rather than this value.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors start as a translucent white until applyToolbarColors replaces them. accentColor
     * tints the play, pause, previous and next controls, the time and title labels, and a shuffle
     * or repeat indicator that is switched on. iconColor is a dimmed variant used for indicators
     * that are off.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * audioService is set in onServiceConnected and cleared only in onDestroy. Because
     * onServiceDisconnected and onStop leave it in place, it can refer to a service that is no
     * longer bound, and every use in this class checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound becomes true when the playback connection arrives. bindRequested marks a bind
     * already issued, so a second onStart does not bind again while the first connection is
     * pending. onStop unbinds both connections whenever either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * These flags gate both building the context menu and acting on the chosen entry. Clearing one
     * therefore hides the entry and also ignores a selection of that group. shareMenuEnabled
     * instead controls the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareTrackMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * cacheBound mirrors the cache connection state. audioCacheService, like audioService, is only
     * assigned from its connection callback.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one cache pass is tracked. startCacheSync cancels the previous one before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    private View trackInfoView;
    /**
     * The trackInfo* and track* fields hold the content of the track-info dialog.
     * onSaveInstanceState saves them and onCreate restores them, so an open dialog can be refilled
     * after the activity is recreated without running the lookup again.
     */
    boolean trackInfoOpen;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * pendingItem is the track whose info is being fetched. It is non-null from the context-menu
     * selection until the lookup result is posted. It is saved as a Parcelable, and onCreate
     * treats a restored non-null value as "track info was showing".
     */
    AudioItem pendingItem;
    /**
     * infoTask holds the running lookup so that onDestroy and cancelling the spinner dialog can
     * cancel it. Each result path sets it back to null.
     */
    MetadataTask infoTask;

    // Last stream address checked for track info.
    volatile String lastStreamWithoutStatus;

    /**
     * This checker is shared by every instance through a static field and is only consulted in
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private boolean playlistExpandable;

    /**
     * playFirstOnConnect is a one-shot request to start track 0. It is consumed, and then cleared,
     * either in onServiceConnected or in refreshPlaylistView, whichever runs first with a playlist
     * and a service. onCreate sets it to false.
     */
    private boolean playFirstOnConnect;
    /**
     * This is set true when a configuration-change instance is being retained and reset to false
     * in onPause.
     */
    private boolean retainingInstance;

    /**
     * These three fields form a handshake for the refresh spinner. If showRefreshSpinner runs
     * before the options menu exists, progressPending records the request and onCreateOptionsMenu
     * replays it. refreshNeeded decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * statusText is the last text given to setTrackTitle. It survives recreation through the saved
     * state. The Stopped and NOW_PLAYING handlers compare it with the no_track string to decide
     * whether the title may be blanked.
     */
    private String statusText;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity. The
     * info lookups post their dialog updates through it so those updates run on that thread.
     */
    private final Handler handler = new Handler();


    // View holders for reuse
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Runnables for blinking the playhead and updating progress
    private boolean blinkVisible = false;
    /**
     * The blinker toggles the current-time label while playback is paused. It is started on
     * Paused, and on connect when the service is already paused. It is stopped on Playing,
     * Preparing and Stopped, and each of those stops also forces the label back to VISIBLE so it
     * never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after the visibility is applied, so each tick shows the opposite
                // of the previous one. Starting from false, the first tick hides the label.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This runnable polls the service position once per second while playing. It reschedules
     * itself only while isPlaying() is true, so the chain ends by itself on pause or stop.
     * updateSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The seek bar still
                    // receives -1, which ProgressBar clamps into its range, and the label is reset
                    // to 0:00 rather than formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio167849.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio167849.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on the seek bar's view, so it runs on the UI
                        // thread 1000 ms later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Display rotation at creation.
    private int lastRotation = -1;

    /**
     * When the playback service connects, this callback reconciles the activity's playlist with
     * the service's, starts any pending play, and repaints the seek bar, the blinker and the mode
     * icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            ServiceBinder audioBinder;
            Playlist audioPlaylist;

            audioBinder = (ServiceBinder) binder;
            // ServiceBinder only exposes the service through serviceReference, so the instance is
            // fetched from it and cast to AudioService.
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;
            Audio167849.this.updateSeekBar();
            // A service that is already paused when the screen connects gets the blinking time
            // straight away, because no Paused broadcast will arrive for it.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Update the adapter as needed.
            if (playlist != null && audioService != null) {
                audioPlaylist = audioService.getPlaylist();
                // If the service has no tracks, it is given this playlist without autoplay. If it
                // already holds the same playlist, the activity adopts the service's instance
                // instead, so the adapter and the service share one object and show the same
                // current index and state. If it holds a different playlist, it is left untouched.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the service's copy of this playlist.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // Update adapter after getting tracks.
                        AudioListAdapter adapter;
                        adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // The deferred play runs only after the playlists are reconciled, so that
                // playTrack hands the service the adopted instance.
                if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Refresh the shuffle and repeat mode.
            updateShuffleIcon(getShuffleMode());
            // The icons are reread from preferences, because the mode may have changed on another
            // screen while this one was unbound.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps the stale reference, and onStart will
            // not rebind while bindRequested is still true.
            Audio167849.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected, it queues the file "Audio167849_cache.dat"
     * and runs the cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connecting to the cache service queues this screen's cache file and then runs a cache
        // pass. That pass only does work once the playlist is also available.
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder cacheBinder = (ServiceBinder) service;
            Audio167849.this.audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            Audio167849.this.cacheBound = true;
            // The file name is fixed per screen, so each audio screen queues its own cache map.
            audioCacheService.queueFile("Audio167849_cache.dat");
            startCacheSync();
        }

        @Override public final void onServiceDisconnected(ComponentName className) {
            Audio167849.this.cacheBound = false;
            // Losing the cache service also drops audioCache.
            Audio167849.this.audioCache = null;
        }
    };

    // Keeps the service's current track when handing it the reloaded playlist.
    private void applyTrackSync(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                // isEqualTo() compares against the playlist field, which both callers have already
                // set to newPlaylist. When it matches, the index mapping is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // This branch runs when the service index no longer points at the item the
                    // service is playing, for example after a reload reordered the tracks. The
                    // current item is then found in the new playlist, first by item and then by
                    // URI. If the playing track is found at position 5, that becomes newPlaylist's
                    // current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, when no item is playing or it was not found, leaves
                    // newPlaylist's own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied whenever the service had a playlist,
                // including the isEqualTo() case.
                newPlaylist.playerState = audioService.getState();
            }
            // retryCount is reset to 0 after every setPlaylist, the same order used everywhere
            // else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Translates playback-service broadcasts into seek bar, button, blinker and title updates. It
     * only reacts while the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the broadcast unless the service is playing this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.norridex.media.gus.azmi.extra.STATE");
                intent.getIntExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
                // A missing STATE extra (null) makes valueOf throw a NullPointerException, and an
                // unknown name makes it throw an IllegalArgumentException. Both propagate out of
                // onReceive.
                AudioService.PlaybackState parsedState = AudioService.PlaybackState.valueOf(playerState);
                switch (parsedState) {
                    case Playing:
                        Audio167849.this.updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so the Stopped handler looks the view up again
                        // before resetting it to 0.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        // That text therefore stays on screen once it is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            Audio167849.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        // No action.
                        break;
                }
                RecyclerView.Adapter adapter;
                // Every state change redraws the whole list so that per-row play indicators follow
                // the new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.norridex.media.gus.azmi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT");
                // Empty or absent text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped, unless the title already shows no_track. This
                // matches the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // While stopped, clear the text unless the status shows no track.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED".equals(action)) {
                // No action.
            } else if ("com.norridex.media.gus.azmi.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.norridex.media.gus.azmi.extra.ERROR_MESSAGE");
                // An error message replaces the title only when the broadcast carries one. An
                // ERROR broadcast without a message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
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
            // A loaded cache map triggers a fresh cache pass. Every other action registered in
            // onStart (DOWNLOADED or ALREADY_IN_CACHE) plays the track only if the request asked
            // for autoplay and its URI is found in the current playlist; indexOfUri returning -1
            // skips playback.
            if (AudioCacheService.ACTION_LOADED.equals(intent.getAction())) {
                startCacheSync();
            } else if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
                int trackIndex = playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
                if (trackIndex >= 0) {
                    playTrack(trackIndex);
                }
            }
        }
    }

    /**
     * Runs the cache pass anew, in place of one still running.
     */
    private void startCacheSync() {
        // cancel(true) makes isCancelled() true, which ends the old task's track loop between
        // tracks. It also makes AsyncTask skip onPostExecute for that task, so a stale result
        // never redraws the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Each cache pass reconciles every track's cache record with the files on disk and with the
     * player, on a background thread. Its activity field must be set before execute(), because
     * doInBackground reaches all its state through that field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio167849 activity;

        @Override
        protected final void onCancelled() {
            // no action
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service the pass does nothing and returns false,
            // so the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean offlineEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the player is bound, the pass also aligns the play and stream status
                    // with the service. Otherwise, in the branch below, it only checks the
                    // downloaded files.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    int trackIndex = 0;
                    // The loop checks isCancelled() at each track, so a replaced or stopped pass
                    // ends part-way without touching the rest of the list.
                    while (trackIndex < trackCount && ! isCancelled()) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String mediaUri = track.uri;

                            boolean isCurrentTrack = track.matches(currentTrack);
                            // Sync local cache state.
                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);

                                // Fix cache status for items that were deleted from device
                                // outside of the app.
                                if (cacheItem.downloaded) {
                                    File localFile;
                                    boolean exists = false;
                                    // With caching disabled, or with an empty URI, exists stays
                                    // false. In that case every item flagged as downloaded is
                                    // flagged as not downloaded. Otherwise the flag is cleared
                                    // only when the file at getFilePath no longer exists.
                                    if (cachingEnabled && activity.audioCacheService != null) {
                                        if (mediaUri != null && mediaUri.length() > 0) {
                                            localFile = new File(activity.audioCacheService.getFilePath(mediaUri));
                                            exists = localFile.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(mediaUri, false);
                                        changed = true;
                                    }
                                }

                                // Sync cache state of media.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is only started when automatic download is on.
                                // Live streams and non-cacheable tracks are skipped, and the
                                // download is requested without autoplay.
                                if (offlineEnabled
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable()) {
                                        if (!track.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(track.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && ( ! isPlayingCurrentPlaylist || ! isCurrentTrack)) {
                                    // A PLAYING or STREAMING record left on a track that is no
                                    // longer the current one (or that belongs to a playlist the
                                    // service is not playing) is reset to STOPPED.
                                    activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is rewritten on every pass while it plays
                            // or is paused. changed is then true and the list redraws, even when
                            // the state was already correct.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        trackIndex++;
                    }
                } else {
                    // This branch runs without a bound player. Only the downloaded-file check
                    // applies here, and play status records are left as they are.
                    int trackCount = activity.playlist.size();
                    int trackIndex = 0;
                    while (trackIndex < trackCount && ! isCancelled()) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String mediaUri = track.uri;

                            // Fix cache status for items that were deleted from device
                            // outside of the app.
                            if (activity.audioCacheService.hasItem(mediaUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    File localFile;
                                    boolean exists = false;
                                    if (cachingEnabled && activity.audioCacheService != null) {
                                        if (mediaUri != null && mediaUri.length() > 0) {
                                            localFile = new File(activity.audioCacheService.getFilePath(mediaUri));
                                            exists = localFile.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(mediaUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        trackIndex++;
                    }
                }
            }
            // The result is boxed because the raw AsyncTask returns Object. onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread. The list is redrawn only if the pass changed a
            // record and was not cancelled, and only while the activity still has its
            // RecyclerView.
            Boolean changedResult = (Boolean) result;
            boolean cancelled = isCancelled();
            if (!cancelled && changedResult.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED swap in the manager's playlist,
     * NOT_LOADED falls back to expanding from resources, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            if ("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // expanding is decided before the playlist field is replaced. It is true when the
                // service has no playlist, or when the service holds the same playlist as the old
                // one here; in that case the service is given the new playlist below.
                boolean expanding = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        expanding = true;
                    }
                }
                // Get the playlist.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static current playlist, not from
                // the broadcast extras.
                newPlaylist = Audio167849_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded file's modes are overridden by the user's stored shuffle and
                    // repeat choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio167849.this.applyTrackSync(playlist);

                    Audio167849.this.refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back straight away. The EXPANDED branch below
                    // does not save, because expandPlaylist asks the manager to save after
                    // expanding.
                    Audio167849.this.savePlaylist();

                    // expanding can only be true when audioService was non-null, so this
                    // dereference cannot reach a null service.
                    if (expanding) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    Audio167849.this.updateSeekBar();
                    // As in onServiceConnected, a service already paused on this playlist restarts
                    // the blinking time, because no Paused broadcast will come.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Not saved, so expand the playlist from scratch.
                Audio167849.this.expandPlaylist();
            } else if ("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action.
            } else if ("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean expanding = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        expanding = true;
                    }
                }

                // Get the new playlist.
                repeatMode = getRepeatMode();
                // The expanded playlist takes the same path as a loaded one: stored modes, track
                // sync, a view refresh and the icons.
                shuffleMode = getShuffleMode();
                newPlaylist = Audio167849_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio167849.this.applyTrackSync(playlist);

                    Audio167849.this.refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The player receives the expanded playlist only when it was idle or already
                    // on this playlist. Playback of another screen's playlist is not disturbed.
                    if (expanding) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden whether or not the manager produced a playlist.
                hideRefreshSpinner();
            } else if ("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING has a
                    // visible effect, which is stopping the spinner.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone-service outcomes are received and then deliberately left without any
            // visible effect.
            String action = intent.getAction();
            // Neither result is shown to the user.
            if ("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norridex.media.gus.azmi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio167849_activity_title);
        // The transport controls live in a ViewStub that is inflated here with the music_controls
        // layout. If inflation yields no view, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Set shuffle button click handler.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Set repeat button click handler.
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityId is resolved from the app config only once and keeps -1 until then. It is
        // later used to look up the app name for share text.
        if (activityId == -1) {
            activityId = AppConfig.getAppId(Audio167849.this);
        }

        /* Restore instance data */
        boolean showingTrackInfo = false;
        // True when the track info dialog was open, or a lookup was pending, when the state was
        // saved.
        if (savedInstanceState != null) {
            // The dialog is treated as showing when either the dialog itself was open or a lookup
            // was still pending. Only the first case restores trackInfoOpen.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoOpen = showingTrackInfo;
            lastStreamWithoutStatus = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        // No automatic play is requested on creation.
        playFirstOnConnect = false;

        // Check for an existing task before trying to load again.
        if ( ! Audio167849_PlaylistManager.isLoadingOrExpanding(this)) {
            // The resource arrays decide whether this playlist needs loading or expanding, or can
            // be built locally and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio167849_track_types,
                    R.array.Audio167849_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // The playlist file is loaded with a maximum age of 24*60*60*1000 = 86,400,000 ms
                // (one day). The age is 0 when the track-info dialog was showing before
                // recreation.
                loadPlaylist((showingTrackInfo ? 0L : 24 * 60 * 60 * 1000L));
            } else {

                // Build the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This fixed id is repeated in expandPlaylist, so both builds of this screen's
                // playlist carry the same id.
                builder.id = "Audio167849/playlist_590748_495624_167849";
                builder = builder.addTracks(this,
                        R.array.Audio167849_track_files,
                        R.array.Audio167849_track_titles,
                        R.array.Audio167849_track_descriptions,
                        R.array.Audio167849_track_types);
                // Modes come from the stored preferences, so a fresh build starts in the user's
                // last shuffle and repeat state.
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is still busy, so the playlist stays null until its broadcast arrives.
            // Flags are only recomputed on a fresh start; a restored state keeps its saved flags,
            // and an ongoing expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio167849_track_types,
                        R.array.Audio167849_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio167849_PlaylistManager.isExpanding(Audio167849.this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout. AdManager handles this and onRestart refreshes
        // it.
        AdManager.loadAd(this, adLayout);

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // Initialize with default color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, and only once per start cycle. BIND_AUTO_CREATE
        // creates a service that is not yet running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.norridex.media.gus.azmi.audio.action.START", null,
                    Audio167849.this, AudioService.class);
            // The bind intent carries player type 0.
            bindIntent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, Audio167849.this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.media.gus.azmi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.media.gus.azmi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // The cache receiver listens for the loaded map plus the two download outcomes whose
            // autoplay flag may start playback.
            IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_LOADED);
            filter.addAction(AudioCacheService.ACTION_DOWNLOADED);
            filter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        // The seek bar is updated before the new connection arrives. It may use an audioService
        // kept from an earlier binding, which onStop does not clear.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable && !Audio167849_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled before unbinding, because it keeps calling audioCacheService
        // from its thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are released together, mirroring the single bind block in onStart.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Nulling titleView and seekBar makes the next setTrackTitle and updateSeekBar look the
        // views up again. With titleView null, updateSeekBar also reloads the title from the
        // service.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled and its item dropped, so no result arrives for a
        // destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // A paused player's blinking time stops with the screen.
        blinker.stop();
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean currentlyPlayingPlaylist = false;
        // Pause is shown only while playing and only when the service plays this playlist. If
        // another screen's playlist is playing, this screen still shows play.
        if (playing && isPlayingCurrentPlaylist()) {
            currentlyPlayingPlaylist = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This reports true unless the TelephonyManager reports PHONE_TYPE_NONE, and also when there
     * is no TelephonyManager at all.
     */
    private boolean isPhoneActive() {
        boolean active = true;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                active = false;
            }
        }
        return active;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTrackAs(int trackIndex, int ringtoneType) {
        // The checks run in this order: external storage mounted, playlist present, valid item,
        // not a live stream, and for a ringtone, a phone present. Only when all pass is
        // SetRingtoneService started. Each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // SetRingtoneService does the work.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    // Error message.
                    Toast.makeText(Audio167849.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (item.trackType.isLiveStream()) {
                        // Error message.
                        String typeName = getMediaTypeName(ringtoneType);
                        String message =
                                getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audio167849.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone. Notification and alarm sounds are
                        // allowed on a device without telephony.
                        if (!isPhoneActive() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Error message.
                            String message =
                                    getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio167849.this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setAsIntent =
                                    new Intent(Audio167849.this, SetRingtoneService.class);
                            // The playlist folder goes with the item so that the service can
                            // locate the track's file.
                            String audioFolder = playlist.folder;
                            setAsIntent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_ITEM", item);
                            setAsIntent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                            setAsIntent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setAsIntent);
                        }
                    }
                }
            } else {
                // Error message.
                Toast.makeText(Audio167849.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Error message.
            String typeName = getMediaTypeName(ringtoneType);
            String message =
                    getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio167849.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays a row by index. The index is set on the local playlist first, then the service gets
     * the playlist, autoplay off and a retry count of 0, and a play intent carrying the index is
     * started.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The current index is changed even when nothing is played afterwards, for example
            // when there is no service.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = null;
        if (adapter != null) {
            currentTrack = adapter.getItem(trackIndex);
        }
        // Nothing plays unless the adapter has an item at that index and the service reference
        // exists.
        if (currentTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio167849.this, audioService.getClass());
                startIntent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // Clearing titleView makes the title be looked up again and refreshed from the
                // service on the next updateSeekBar.
                titleView = null;
                // If the connection was lost, the play intent also serves as the bind intent, so
                // that later state broadcasts can reach this screen.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    Audio167849.this.updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Every menu item uses the track index as its item id, and onContextItemSelected reads it
        // back with getItemId. Group ids 1 to 4 and 6 select the action.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) {
                menu.setHeaderTitle(currentTrack.title);
                // The track-info entry is added only when the track exists. Without one, the
                // header falls back to a generic title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneActive()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // CacheMenu adds the cache-related entries for this track. onContextItemSelected also
            // handles groups 11 to 19, which this method does not add itself.
            CacheMenu.addItems(menu, trackIndex, currentTrack, audioCacheService, audioService, playlist);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index. An id of -1 is not a track entry and goes to the
        // superclass.
        int trackIndex = item.getItemId();
        boolean handled;
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The order is write-settings permission first, then storage. For a
                        // ringtone without write-settings access: dialog, system settings screen,
                        // onActivityResult, requestStorageThenSet, runtime prompt,
                        // onRequestPermissionsResult, setTrackAs.
                        if (canWriteSettings()) {
                            requestStorageThenSet(RINGTONE_PERMISSIONS_REQUEST_CODE, trackIndex);
                            break;
                        }
                        requestWriteSettingsThenSet(RINGTONE_PERMISSIONS_REQUEST_CODE, trackIndex);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(NOTIFICATION_PERMISSIONS_REQUEST_CODE, trackIndex);
                            break;
                        }
                        requestWriteSettingsThenSet(NOTIFICATION_PERMISSIONS_REQUEST_CODE, trackIndex);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(ALARM_PERMISSIONS_REQUEST_CODE, trackIndex);
                            break;
                        }
                        requestWriteSettingsThenSet(ALARM_PERMISSIONS_REQUEST_CODE, trackIndex);
                    }
                    break;
                case 4:
                    if (shareTrackMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String trackInfo = describeTrack(track);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            AppConfig.getAppName(Audio167849.this, activityId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(Audio167849.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(Audio167849.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.trackType.isLiveStream();
                            // Only pendingItem is stored here. The lookup itself starts when
                            // onPrepareDialog prepares the spinner dialog.
                            pendingItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay and group 12 without. A bound cache service is
                // called directly; otherwise the same request goes to AudioCacheService as a
                // DOWNLOAD intent. The autoplay flag comes back through AudioCacheServiceReceiver,
                // which then plays the track.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        // Live streams and non-cacheable tracks are never downloaded from here.
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the selected track.
                case 14:
                    playTrack(trackIndex);
                    break;
                case 15:
                    playTrack(trackIndex);
                    break;
                // Pause and stop (groups 16 and 17) only act on the track the service is currently
                // playing from this same playlist. For any other row they do nothing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio167849.this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio167849.this,
                                audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the playing track, group 18 rewinds playback to 0 and also resets
                        // its stored position. For another track, only the stored position in the
                        // cache service is reset. Without a cache service, nothing changes and
                        // nothing is redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getTrackUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getTrackUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file directly when the service is bound, or through
                // a DELETE intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports the item as handled, even when its guards skipped all
            // work.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * When the refresh item exists, its action view is swapped for the indeterminate progress
     * layout. Otherwise progressPending lets onCreateOptionsMenu show the spinner later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh item and clears any deferred spinner request, so a spinner asked for
     * before the menu existed is dropped too.
     */
    void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Before Android M, apps could write system settings without this check, so the method reports
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The pending fields are set first, because the rationale dialog's listener and
     * onRequestPermissionsResult read them rather than the arguments.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex)
    {
        // Remember the request until the permission result arrives.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When storage permission is already granted, the sound is set right away and the pending
        // request is cleared. Otherwise the runtime prompt is shown, preceded by a rationale
        // dialog when the system advises one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Declining or cancelling the rationale dialog drops the pending request. Accepting it
            // asks for the permission with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener;
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio167849.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener;
                cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio167849.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // An unknown request code sets nothing, but it still clears the pending request.
            switch (requestCode) {
                case RINGTONE_PERMISSIONS_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSIONS_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSIONS_REQUEST_CODE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * This dialog is always shown. Accepting it opens the system write-settings screen for this
     * package; the answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case Dialog.BUTTON_POSITIVE:
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.norridex.media.gus.azmi"));
                        startActivityForResult(settingsIntent, SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            // The result code from the settings screen is not used. The permission is checked
            // again instead, and the pending request resumes with the storage step only if it was
            // granted.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // The track index comes from pendingTrackIndex rather than from the callback, and only the
        // first grant result is checked.
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or denied, including codes
        // passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote track then gets " " plus its URI; the whole text is wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem currentTrack) {
        String description = "";
        if (currentTrack != null) {
            description = currentTrack.title;
            if (description == null || description.length() == 0) {
                if (currentTrack.uri == null || currentTrack.uri.length() == 0) {
                    description = "";
                } else {
                    description = currentTrack.uri;
                }
            } else {
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                boolean showingMetadata = false;
                if (artist == null || artist.length() == 0) {
                    artist = "";
                } else {
                    showingMetadata = true;
                }
                if (album == null || album.length() == 0) {
                    album = "";
                } else {
                    showingMetadata = true;
                }
                if (year == null || year.length() == 0) {
                    year = "";
                } else {
                    showingMetadata = true;
                }
                // Metadata in parentheses is added only when at least one field is present. Commas
                // appear only between fields that are present, so album alone gives "Song
                // (Album)".
                if (showingMetadata) {
                    description += " (";
                    if (artist.length() > 0) {
                        description += artist;
                        if (album.length() > 0) {
                            description += ", " + album;
                        }
                        if (year.length() > 0) {
                            description += ", " + year;
                        }
                    } else if (album.length() > 0) {
                        description += album;
                        if (year.length() > 0) {
                            description += ", " + year;
                        }
                    } else if (year.length() > 0) {
                        description += year;
                    }
                    description += ")";
                }
                // With no title the result is just the URI, or empty, and the remote URI is not
                // appended a second time.
                if (currentTrack.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentTrack.uri;
                }
            }
        }
        // Even a null track or an empty description is wrapped, so the returned text always starts
        // from listening_to.
        description = getString(R.string.listening_to, description);
        return description;
    }

    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once, with this activity as all three callbacks. Later
                // refreshes only swap its playlist.
                recyclerView.setAdapter(new AudioListAdapter(Audio167849.this, Audio167849.this, Audio167849.this, playlist, R.layout.audio_list_row_audio167849));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The list scroll position saved by savePlaylistState is restored, defaulting to
                // the top. It is restored on every refresh.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playFirstOnConnect && playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isPlayingCurrentPlaylist = true;
                }
                // The pending first-track play starts only when the service is stopped, or paused
                // on another screen's playlist. A paused session of this playlist is left to
                // resume.
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is absent, so the saved state still holds
        // the last title.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Like setTotalTime and setTrackTitle, this looks the view up lazily and silently skips the
     * update if the layout lacks it.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent;
        loadPlaylistIntent = new Intent("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.action.LOAD", null,
                Audio167849.this, Audio167849_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167849_playlist.json");

        // The maximum age goes in milliseconds. Callers pass one day (86,400,000) or 0.
        loadPlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(loadPlaylistIntent);
    }

    private void savePlaylist() {
        Intent savePlaylistIntent;
        savePlaylistIntent = new Intent("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.action.SAVE", null, Audio167849.this,
                Audio167849_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167849_playlist.json");
        // The manager saves its static current playlist, so it is set before the save intent is
        // sent.
        Audio167849_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Builds an empty playlist with this screen's id and modes, makes it the manager's current
     * playlist, and asks the manager to fill it from the resource arrays and then save it. The
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent;
        expandPlaylistIntent = new Intent("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio167849_PlaylistManager.class);

        // Build the playlist for service to expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This uses the same id as the local build in onCreate.
        builder.id = "Audio167849/playlist_590748_495624_167849";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = builder.build();
        // The empty shell is handed over before the intent, so the manager expands this object.
        Audio167849_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        // Tell service which resources to expand.
        expandPlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio167849_track_files);
        expandPlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio167849_track_titles);
        expandPlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio167849_track_descriptions);
        expandPlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio167849_track_types);

        // Let expanded playlist be saved.
        expandPlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME",
                "Audio167849_playlist.json");
        // Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
        expandPlaylistIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        // The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshSpinner();
    }

    void updateSeekBar() {
        // The view is looked up on every call, because onStop nulls the seekBar field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enableSeekBar = false;
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    enableSeekBar = true;
                }
            }
            if (enableSeekBar) {
                seekBar.setEnabled(true);

                // The seek bar is enabled only while the service plays this playlist. Its range
                // and labels are filled only once a track is loaded; otherwise it just shows 0.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title is set from the service only after titleView was cleared, as onStop
                    // and playTrack do.
                    if (titleView == null) {
                        Audio167849.this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress chain is started only while playing, and progressUpdater then
                    // keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A user drag seeks only when the service
                // plays this playlist, but the time label follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio167849.this.audioService != null) {
                                if (Audio167849.this.isPlayingCurrentPlaylist()) {
                                    Audio167849.this.audioService.seekTo(progress);
                                }
                                Audio167849.this.setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The buttons follow the service's play state here, and they are also checked
                // against the current playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A disabled seek bar keeps whatever progress it last had.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Negative row indexes, such as a header or no position, are ignored.
     */
    @Override
    public void onRowClick(int rowIndex) {
        if (rowIndex >= 0) {
            playTrack(rowIndex);
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as this
     * screen's, as judged by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingCurrentPlaylist;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands the service this screen's playlist first, so pressing play
                    // here can take the player over from another screen.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio167849.this, audioService.getClass());
                    // The current index is sent as the start track, or 0 when there is no
                    // playlist.
                    startIntent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio167849.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio167849.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise they just move the local cursor and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, Audio167849.this,
                            audioService.getClass());
                    startService(rewindIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Error message.
                        Toast.makeText(Audio167849.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null, Audio167849.this,
                            audioService.getClass());
                    startService(skipIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TriggerReason.MANUAL);
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Error message.
                        Toast.makeText(Audio167849.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step
                // shows its own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();


        // The scroll position and play state are saved on every pause, so refreshPlaylistView can
        // scroll back later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained before delegating.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio167849_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // State is restored in onCreate().
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item under lookup is saved only while one is pending, and onCreate reads it back
        // under the same key.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastStreamWithoutStatus);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoOpen);
        // The scroll offset is read from the dialog's scroll view only while the dialog is open.
        // Otherwise the last stored trackInfoScrollY is not written.
        if (trackInfoOpen && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private boolean isNewStream(String stream) {
        // Returns true only for a non-null value that differs from lastStreamWithoutStatus; null never differs.
        boolean isNew = false;
        if (stream != null && (! stream.equals(lastStreamWithoutStatus))) {
            isNew = true;
        }
        return isNew;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    private void applyToolbarColors(int swatchColor) {
        // Color.WHITE is 0xFFFFFFFF, which as an int is -1. So the call from onCreate with -1, or
        // a white text color from the toolbar, takes the theme branch; any other value becomes the
        // accent color directly.
        if (swatchColor != Color.WHITE) {
            accentColor = swatchColor;
        } else {
            // No swatch color, so derive the accent color from the toolbar theme.
            int styleResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                Context toolbarTheme = ThemeAttrs.getThemedContext(this, styleResId);
                accentColor = ThemeAttrs.getForegroundColor(toolbarTheme);
            }
        }

        // Indicator icons use a color derived from the toolbar theme.
        iconColor = accentColor;
        // The icon color is recomputed from the toolbar theme on every call. If the theme
        // attribute is absent, it equals the accent color.
        int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            Context toolbarTheme = ThemeAttrs.getThemedContext(this, toolbarStyle);
            iconColor = ThemeAttrs.getDimmedColor(toolbarTheme, accentColor);
        }

        // Playback controls and time labels take the accent color, while the two indicators take
        // iconColor. updateShuffleIcon and updateRepeatIcon later tint an active indicator with
        // the accent color.
        ImageView icon = findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        icon = findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        label = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none, so the controls' background color is left unchanged. The text
        // color is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The text color becomes the accent color, unless it is white, in which case the theme's
        // foreground color is used.
        applyToolbarColors(textColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the action bar when sharing is enabled, and it is
        // removed from the menu otherwise.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need refreshing. Any spinner requested
        // before the menu existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked items in submenus.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        // The submenu items are checked from the stored modes every time the menu opens, so they
        // follow changes made by the buttons.
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                int shuffleModeItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleModeSubmenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                int repeatModeItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubmenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The superclass gets any item left unhandled, including the shuffle items, which leave
        // handled false after applying the mode.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio167849.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // This item always shows the no_current_track toast and never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(Audio167849.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // A refresh saves the scroll position before starting the expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                String trackInfo;
                trackInfo = "";

                // Get summary of current track.
                if (audioService != null && audioService.isTrackLoaded()) {
                    AudioItem currentTrack;
                    // With a loaded track, the share text comes from the service's now-playing
                    // text, unless that is empty or no_track. A remote track's URI is appended
                    // after a space.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && ! trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentTrack.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track, the local current track is described instead,
                    // provided the playlist has a current index.
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }
                // If every source is empty, the share text falls back to "listening to" the app
                // name.
                if (trackInfo.length() == 0) {
                    String appName = AppConfig.getAppName(Audio167849.this, activityId);
                    trackInfo = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle items apply the mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items change the mode only when a playlist exists. Otherwise the
            // selection is passed to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertBuilder;
        alertBuilder = new AlertDialog.Builder(Audio167849.this);
        // One listener serves both buttons and tells them apart by the button constant. The cancel
        // listener covers dismissal by back press or by touching outside.
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are created once per id and reused until removeDialog. Each showDialog
        // then calls onPrepareDialog, which is where content is filled and lookups start.
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The result view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlog, int which) {
                                trackInfoOpen = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlog) {
                                trackInfoOpen = false;
                            }
                        }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlog) {
                        // Cancelling the spinner stops the lookup and removes the dialog only
                        // while a task is running. Otherwise the cancel just dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The result dialog is filled only while trackInfoOpen is true. Each optional section
            // (artist, album, year, stream status, description) is hidden with its heading and
            // line when its text is null or empty.
            if (trackInfoOpen) {
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, because the
                            // new text is not yet laid out when the dialog is prepared.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The lookup starts each time the spinner dialog is prepared, so a pendingItem
            // restored after recreation starts a fresh lookup.
            if (pendingItem != null) {
                if (! pendingItem.trackType.isLiveStream()) {
                    // Not a live stream.
                    final AudioItem requestItem = pendingItem;
                    // Both lookups for ordinary tracks share this callback. It clears the task
                    // state and posts the dialog swap through handler.
                    InfoCallback callback = new InfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        // The title and description are the item's own. Album,
                                        // artist and year are the tags read, blank when the track
                                        // could not be read.
                                        trackTitle = requestItem.title;
                                        // A null info yields empty album, artist and year fields,
                                        // so those sections are hidden.
                                        trackAlbum = info != null ? info.album : "";
                                        trackArtist = info != null ? info.artist : "";
                                        trackYear = info != null ? info.year : "";
                                        trackShoutcast = "";
                                        trackDescription = requestItem.description;
                                        trackInfoScrollY = 0;
                                        trackInfoOpen = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled asset tracks are read locally from an asset file descriptor. All
                    // other tracks go to RemoteTrackInfoTask by URI.
                    if (requestItem.isAsset()) {
                        LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                        infoTask = localTask;
                        try {
                            final String unencodedPath = requestItem.uri;
                            // The asset path is the folder joined to the track URI. For example,
                            // folder "a" and URI "b.mp3" give "a/b.mp3". Without a playlist, the
                            // playlist id string serves as the folder.
                            String folder = (playlist != null) ? playlist.folder : "Audio167849/playlist_590748_495624_167849";
                            final String decodedPath;
                            if (folder == null || "".equals(folder)) {
                                decodedPath = unencodedPath;
                            } else {
                                decodedPath = folder + "/" + unencodedPath;
                            }
                            AssetManager manager = getAssets();
                            AssetFileDescriptor fileDescriptor;
                            fileDescriptor =
                                    manager.openFd(decodedPath);
                            localTask.execute(fileDescriptor);
                        } catch (IOException ex) {
                            // If the asset cannot be opened (for example it does not exist, or it
                            // is stored compressed so openFd cannot map it), the spinner is
                            // replaced by the no_track_info result dialog.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        trackTitle =
                                                getString(R.string.error_no_track_info);
                                        trackDescription =
                                                getString(R.string.display_no_metadata_inf);
                                        trackShoutcast = "";
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackInfoOpen = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // A remote track's info is fetched with its URI as the only argument.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(requestItem.uri);
                    }
                } else {
                    // Live streams are queried only when the URI differs from lastStreamWithoutStatus; otherwise
                    // the dialog opens with an empty result.
                    if (isNewStream(pendingItem.uri)) {
                        final AudioItem requestItem = pendingItem;
                        // The listener's onError leaves the work to onDownloaded, which receives
                        // ShoutcastInfo.empty() as stated.
                        MetadataFetcher.DownloadListener callback = new MetadataFetcher.DownloadListener() {
                            @Override
                            public void onDownloaded(ShoutcastInfo result) {
                                showTrackInfo(requestItem, result);
                            }

                            @Override
                            public void onError(String stream, int code) {
                                // ShoutcastInfo.empty() follows in onDownloaded.
                            }
                        };
                        // The fetcher is kept in infoTask so that cancelling the spinner or
                        // destroying the activity can stop it.
                        MetadataFetcher task = new MetadataFetcher(callback);
                        infoTask = task;
                        task.execute(requestItem.uri);
                    } else {
                        // A stream that matches lastStreamWithoutStatus goes straight to the
                        // result dialog with an empty result, without any network request.
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                }
            } else {
                // With no item to look up, for example after the state was lost, the spinner is
                // left open and a no_track_info result dialog is shown over it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackTitle =
                                    getString(R.string.error_no_track_info);
                            trackDescription =
                                    getString(R.string.display_no_metadata_inf);
                            trackShoutcast = "";
                            trackAlbum = "";
                            trackArtist = "";
                            trackYear = "";
                            trackInfoOpen = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the icon, stores the
     * mode, and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the local playlist every time. Switching to
            // SEQUENTIAL only changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one, or when there is no local playlist.
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored under PLAYLIST_MODE in the shared AudioActivity preferences file,
        // which getShuffleMode reads back first.
        SharedPreferences sharedPrefs = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Callers from the options menu pass null, so no toast appears there.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL restores the plain shuffle icon in iconColor. SHUFFLE keeps the current
            // drawable and only tints it with the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable drawable = Audio167849.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable = Audio167849.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(defaultDrawable);
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the local playlist, and the mode is stored under REPEAT_MODE
     * for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        Drawable drawable;
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the repeat icon in iconColor, ONE_TRACK shows the repeat-one icon in the
            // accent color, and ALL_TRACKS shows the repeat icon in the accent color.
            switch (repeatMode) {
                case OFF:
                    drawable = Audio167849.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = Audio167849.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = Audio167849.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeAttrs.getAttrColor(Audio167849.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = Audio167849.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preference first, then the playlist, then the service.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String repeatModeName = Playlist.RepeatMode.OFF.name();
            repeatModeName = sharedPrefs.getString("REPEAT_MODE", repeatModeName);
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException. The playlist and service fallbacks are reached only when
            // getSharedPreferences returns null.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The lookup order is the same as getRepeatMode: stored PLAYLIST_MODE (default SEQUENTIAL),
     * then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String shuffleModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleModeName = sharedPrefs.getString("PLAYLIST_MODE", shuffleModeName);
            // As with the repeat mode, an unknown stored name throws. Otherwise the default name
            // keeps shuffleMode non-null.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick presses replace the visible message instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(Audio167849.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first row fully visible is saved, or row 0 when none is fully visible.
            // refreshPlaylistView scrolls back to that row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state and current index are written next to the
                        // scroll position in the activity's own preferences.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    void showTrackInfo(AudioItem audioItem, ShoutcastInfo result) {
        // The task and pending item are cleared at once. The dialog changes themselves are posted
        // through handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // A null result and the shared empty result both give a plain title with no
                    // stream status. Album, artist and year are always blanked for streams.
                    if (result != null) {
                        // Compared by reference with ShoutcastInfo.empty(). The empty result
                        // keeps only the item's title.
                        if (result != ShoutcastInfo.empty()) {
                            String lineSeparator = System.getProperty("line.separator");
                            // A non-empty song title is added under the item title after two line
                            // separators, giving "Station", a blank line, then "Song".
                            if (result.getSongTitle().length() > 0) {
                                trackTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                            } else {
                                trackTitle = audioItem.title;
                            }
                            // The stream block reads Online if status is non-zero and Offline
                            // otherwise, then current and unique listeners, peak, maximum and
                            // bitrate, one line each.
                            trackShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline)) +
                                    lineSeparator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                                    lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                        } else {
                            trackTitle = audioItem.title;
                            trackShoutcast = "";
                        }
                        trackAlbum = "";
                        trackArtist = "";
                        trackYear = "";
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                        trackAlbum = "";
                        trackArtist = "";
                        trackYear = "";
                    }
                    // The description always comes from the item, and the scroll is reset to the
                    // top for the new content.
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    trackInfoOpen = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStream(audioItem.uri);
                }
            });
        }
    }
}
