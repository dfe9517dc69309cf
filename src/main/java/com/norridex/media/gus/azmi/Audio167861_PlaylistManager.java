/*
 * Runs playlist work on the IntentService worker thread and reports each outcome by broadcast.
 * onHandleIntent dispatches on the action. LOAD reads a playlist file through loadPlaylist and
 * checks its age. EXPAND builds a new playlist from the current one plus track arrays taken from
 * string-array resources. SAVE writes the current playlist through savePlaylist. LOAD and EXPAND
 * store their result in the static currentPlaylist, which EXPAND and SAVE read, so a successful
 * load or setCurrentPlaylist must come first. Progress is written by setStatus to a field and to
 * private shared preferences, where the static isLoading, isSaving and isExpanding read it;
 * cancellation arrives on the main thread through onStartCommand and reaches the worker through
 * volatile fields.
 */
package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167861_PlaylistManager extends IntentService {

    /**
     * Actions supported by this service.
     */
    public static final String ACTION_LOAD =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.action.CANCEL";

    /**
     * Used to pass information to activities/services via intents.
     */
    public static final String EXTRA_FILENAME =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        "com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS";

    public static final String PLAYLIST_MANAGER_PREFS =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager";
    public static final String PLAYLIST_MANAGER_STATUS =
        "STATUS";

    /**
     * Broadcast actions supported by this service.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives any single service instance; written only after a successful load or
     * expansion or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread; each load or save replaces loader, so a cancel
     * reaches only the most recent one.
     */
    private volatile
    Playlist.PlaylistFile loader;
    private volatile
    Playlist.PlaylistBuilder expander;
    /**
     * Once set by ACTION_CANCEL it stays true for this instance, so any later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile
    boolean cancelled;
    /**
     * Holds the last value given to setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name.
     */
    private volatile
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio167861_PlaylistManager() {
        super("Audio167861_PlaylistManager");
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loaded without cancel or failure and is fresh enough;
     * otherwise it returns null and records why in the status. After a cancel or failure the
     * status stays LOADING, as set by the caller.
     */
    private Playlist loadPlaylist (String playlistFilename,
                                   long maxPlaylistAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Taken before the load so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);

                // A cancelled or failed load leaves result null and sets no status; the caller
                // detects cancellation through loader.isCancelled().
                if (loader.isCancelled() || loader.isFailed()) {
                }
                else {
                    long age = now - loader.timestamp;

                    // A maxPlaylistAge of zero or less turns the check off. Example with the
                    // default 86400000: a file stamped 25 hours ago has an age of 90000000, which
                    // is above the limit, so it is STALE and null is returned. A timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if ((maxPlaylistAge > 0L) && ((age < 0L) || (age > maxPlaylistAge))) {

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is a normal outcome: the caller broadcasts NOT_LOADED carrying
                // this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted value rather than the field, so any component can call it without
     * holding the service instance; a missing key or missing preferences gives UNKNOWN.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
                result =
                    PlaylistStatus.valueOf (prefs.getString(PLAYLIST_MANAGER_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a completed save sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist (Playlist playlist, String playlistFileName) {
        if (playlist != null) {
            if ((playlistFileName != null) &&
                !"".equals (playlistFileName)) {

                setStatus(PlaylistStatus.SAVING);

                // Replacing loader here also puts it where onDestroy checks it, and onDestroy does
                // not cancel it while status is SAVING.
                loader = new Playlist.PlaylistFile(playlist);

                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    sendBroadcast(responseIntent);

                    // The early return keeps the success path away from the ERROR_SAVING lines
                    // below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus (PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs =
            getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status name is always included; the file name and playlist id are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError (String filename,
                                 String playlistId) {

        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(responseIntent);
    }

    /**
     * Based on the persisted status, so it reflects whichever service run wrote last.
     */
    static boolean isExpanding (ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an EXPAND request can
     * end with a save.
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);

        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving (ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);

        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A load that is pending or running is cancelled unless a save is in progress, so a file being
     * written is not cut off; an expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. Cancel is handled here because
     * onHandleIntent takes intents one at a time and a queued CANCEL would wait until the running
     * work finished.
     */
    @Override
    public int onStartCommand (final Intent intent,
                               final int flags,
                               final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop any load or expansion that is still running.
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below and queued, and onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the single worker thread, one intent at a time, in the order they were started.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxPlaylistAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);

                Playlist loadedPlaylist = null;

                // A missing or empty file name is reported as ERROR_LOADING without touching the
                // file system.
                if ((playlistFilename == null) ||
                    "".equals(playlistFilename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    loadedPlaylist =
                        loadPlaylist (playlistFilename, maxPlaylistAge);

                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a cancel is dropped and currentPlaylist keeps its previous value.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (loadedPlaylist != null) {

                        if (loadedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // On success the status stays FRESH as set by loadPlaylist.
                            setCurrentPlaylist (loadedPlaylist);
                            responseIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(responseIntent);
                        }
                    }
                    else {
                        // Reached with a null result and no cancel: the status is STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING after a failed load, and
                        // EXTRA_STATUS lets receivers tell these apart.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local once, so a setCurrentPlaylist call during this run does not
                // change the source used here.
                final Playlist srcPlaylist = Audio167861_PlaylistManager.currentPlaylist;
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;

                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    expandedPlaylistId = srcPlaylist.id;

                    // All four ids must be supplied: the default 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedPlaylistFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a file name of "" gives false whatever the flag; a missing name
                    // (null) passes this test, so with the flag set savePlaylist is called with
                    // null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Read once so the early report and the final branch below agree even if a
                    // cancel arrives during expansion.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                    } else if (srcPlaylist != null) {
                        Resources res = getResources();
                        String[] trackFiles = null;
                        String[] trackTitles = null;
                        String[] trackDescriptions = null;
                        String[] trackTypes = null;

                        if (res != null) {
                            // Stored in the volatile field before the tracks are added, so
                            // onStartCommand or onDestroy can cancel it while addTracks and build
                            // run.
                            expander =
                                new Playlist.PlaylistBuilder(srcPlaylist.id,
                                                             srcPlaylist.title);

                            if (expander != null) {
                                trackFiles = res.getStringArray(filesResId);
                                trackTitles = res.getStringArray(titlesResId);
                                trackDescriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = srcPlaylist.description;
                                builder.artworkUrl = srcPlaylist.artworkUrl;
                                builder.author = srcPlaylist.author;
                                builder.category = srcPlaylist.category;
                                expandedPlaylist =
                                builder.addTracks(trackFiles,
                                                  trackTitles,
                                                  trackDescriptions,
                                                  trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Order matters: cancel before expanding, then cancel during expanding, then a
                    // null result, and only then success.
                    if (cancelledBeforeExpanding) {
                        // Reported above.
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else {
                        // If a save follows, savePlaylist moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING after the EXPANDED broadcast has been sent.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist (expandedPlaylist);
                            responseIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(responseIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before currentPlaylist is read so isSaving is already true; a null current
                // playlist ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename =
                    intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(Audio167861_PlaylistManager.currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
}
