/*
 * Handles playlist LOAD, EXPAND and SAVE intents one after another on the IntentService worker
 * thread and announces each result by broadcast. LOAD reads a file and, when its timestamp is
 * recent enough, stores it as the process-wide currentPlaylist. EXPAND rebuilds currentPlaylist
 * with tracks from string-array resources and may save the result, and SAVE writes currentPlaylist
 * out to a file. Each state change goes through setStatus, which updates a field and a private
 * preferences entry; the static query methods read that entry with no service instance needed.
 * CANCEL is acted on in onStartCommand on the main thread, which signals the worker through
 * volatile fields and stops the service.
 */
package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167849_PlaylistManager extends IntentService {

    /**
     * Static, so every instance in the process shares it and it outlives the service. EXPAND and
     * SAVE use the value last stored by LOAD, EXPAND or setCurrentPlaylist, and both broadcast an
     * error when it is null.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The file object of the most recent load or save. It is kept here so onStartCommand and
     * onDestroy, running on the main thread, can set it cancelled while the worker is using it;
     * volatile makes the write visible across threads.
     */
    private volatile Playlist.PlaylistFile loader = null;
    /**
     * The builder of the most recent EXPAND. It stays set after the expansion, so later LOAD
     * requests also consult its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Becomes true only through a CANCEL intent and is never reset. From then on, each LOAD or
     * EXPAND in this instance ends with a cancelled status.
     */
    private volatile boolean cancelled = false;

    /**
     * Field copy of the status last given to setStatus. Broadcasts and onDestroy use this copy;
     * other components use the persisted one through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor for use with Intents
     */
    public Audio167849_PlaylistManager() {
        // The name is handed to IntentService for its worker thread.
        super("Audio167849_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Loads filename into a new PlaylistFile and returns a Playlist only if the load was neither
     * failed nor cancelled and the timestamp falls within maxAgeMillis. In every other case it
     * returns null and status holds the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();

        if(loader != null) {

            try {

                // Now is sampled before load, so read time does not add to the computed age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // When the file object reports cancelled or failed, no status is set here, and the
                // LOADING set by the caller remains.
                if(!loader.isCancelled() && !loader.isFailed()) {

                    final long ageMillis = currentTimeMillis - loader.timestamp;

                    // Worked case: with the one-day default of 86400000 ms, a file stamped
                    // 90000000 ms ago is over the limit and becomes STALE. A stamp in the future
                    // gives a negative age and is STALE too. A maxAgeMillis of 0 or below turns
                    // the age check off.
                    if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }

                }

            } catch(final FileNotFoundException fileNotFoundException) {
                // FileNotFoundException extends IOException, so it has to be caught first to map
                // to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return(playlist);

    }


    /**
     * Reads back the status that setStatus stored, giving UNKNOWN when nothing has been stored.
     * The text is parsed with valueOf, so it has to match a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctxWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = ctxWrapper.getSharedPreferences(
                                                    "com.norridex.media.gus.azmi.Audio167849.PlaylistManager",
                                                    Context.MODE_PRIVATE);

        if(sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPref.
                            getString("STATUS",
                                                PlaylistStatus.UNKNOWN.name()));
        }

        return(status);

    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field and the preferences entry in step. commit writes synchronously on the
     * calling thread, so getStatus calls made afterwards see the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences sharedPref = getSharedPreferences(
                                                    "com.norridex.media.gus.azmi.Audio167849.PlaylistManager",
                                                    Context.MODE_PRIVATE);

        if(sharedPref != null) {

            SharedPreferences.Editor editor = sharedPref.edit();

            if(editor != null) {
                editor.putString("STATUS",
                                            newStatus.name());
                editor.commit();
            }

        }

    }

    /**
     * Saves playlist under filename and broadcasts PLAYLIST_SAVED with that name. A null playlist,
     * a null or empty filename, or an IOException leads instead to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // From here on, loader refers to this save's file object, so a CANCEL now marks it
            // CANCELLED. onDestroy skips it for as long as status stays SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
/*
 Broadcast the saved filename
*/
                Intent intent = new Intent();
                intent.setAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
/*
 We end up here if no playlist or filename was provided
 or if an exception is thrown
*/
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null on this path, and then the error broadcast has no FILENAME extra.
        broadcastError(filename, null);
    }

    /**
     * These helpers rely on the persisted status, so any ContextWrapper can call them without a
     * service running. The value outlives the process, so a status such as EXPANDING lasts until
     * setStatus runs again.
     */
    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        return(Audio167849_PlaylistManager.getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {

        boolean isLoadingOrExpanding = false;

        final PlaylistStatus status = Audio167849_PlaylistManager.getStatus(ctxWrapper);

        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }

        return(isLoadingOrExpanding);

    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {

        boolean isSavingOrExpanding = false;

        PlaylistStatus status = Audio167849_PlaylistManager.getStatus(ctxWrapper);

        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }

        return(isSavingOrExpanding);

    }

    /**
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on service termination
     */
    @Override
    public void onDestroy() {

/*
 Cancel any outstanding load (a save is left to finish) and expansion
*/
        if(status != PlaylistStatus.SAVING) {
            // The SAVING test uses the in-memory field, so this instance's save is protected only
            // while that field still says SAVING.
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Handle an intent when the service is explicitly instructed to do something
     * @param intent The intent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // IntentService invokes this on one worker thread for each queued intent in turn, so LOAD,
        // EXPAND and SAVE never run at the same time within an instance. A null intent does
        // nothing.
        if(intent != null) {

            final String action = intent.getAction();

            if("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is written first, so isLoadingOrExpanding is true for the whole of this
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME");

                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation outranks a successful load. The cancelled flag, a cancelled
                    // file object, or a cancelled builder left from an earlier EXPAND each give
                    // CANCELLED_LOADING, even with a non-null playlist.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
/*
 Setting to FRESH happens at the end of loadPlaylist, which may only be called by us
 so we needn't set it again here
*/
                        if(playlist != null) {
/*
 Broadcast the loaded Playlist
*/
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only this branch replaces currentPlaylist, so a stale or unreadable
                            // file keeps the earlier playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is the one loadPlaylist left, for example STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the file object failed without
                        // an exception.
                        notLoadedIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);

                    }

                } else {
                    // An empty or null filename means no load is attempted. If it is null, the
                    // error broadcast omits FILENAME.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.action.EXPAND".equals(action)) {
/*
 Set status so anyone using the service will know what's happening
*/
                setStatus(PlaylistStatus.EXPANDING);

                // A single read into a local keeps the source fixed even if setCurrentPlaylist is
                // called from another thread during the build.
                final Playlist expandingPlaylist = currentPlaylist;

                if(expandingPlaylist != null) {

                    final String idExpandingPlaylist = expandingPlaylist.id;

                    // An absent extra yields resource id 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    final int filesResId = intent.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME");
                    // null is not equal to the empty string, so a missing filename can still leave
                    // this flag true. savePlaylist then reports ERROR_SAVING for the null name.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    // cancelled is sampled once, so the early report and the later branch stay
                    // consistent even if a CANCEL comes in between.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                    } else if (expandingPlaylist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            expander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
/*
 Copy the details of the existing Playlist object to the builder
*/
                                expander.author = expandingPlaylist.author;
                                expander.artworkUrl = expandingPlaylist.artworkUrl;
                                expander.description = expandingPlaylist.description;
                                expander.category = expandingPlaylist.category;

                                // Only the tracks come from the resources; the id, title, author,
                                // artwork, description and category are copied.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }

                        }

                    }

                    if (cancelledBeforeExpanding) {
                        // Reported above.
                    } else if(expander != null && expander.isCancelled()) {
                        // A cancel that lands while the builder is working is detected here and
                        // reported instead of any playlist the build returned.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idExpandingPlaylist);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
/*
 Broadcast the expanded Playlist
*/
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist is stored before the broadcast goes out, so
                            // getCurrentPlaylist already returns it to receivers.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save happens in the same worker call, so the status runs
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, with a broadcast
                            // at each step.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idExpandingPlaylist);
                    }

                } else {
                    // Nothing to expand: the error broadcast has neither a filename nor a playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is visible from the start of the request. If currentPlaylist is null,
                // savePlaylist ends it at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }

        }

    }

    /**
     * This is called on the main thread as each intent is delivered, before it is queued. That
     * lets a CANCEL act immediately rather than waiting behind LOAD or EXPAND work on the worker.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if(intent != null) {
            if("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

                // The flag covers requests still queued, and the file object and builder are
                // cancelled directly so work already under way can stop.
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

/*
 Stop the service
*/
                stopSelf();

            }
        }

        // The CANCEL intent still reaches the queue, where onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Broadcasts ERROR with the current status name, and includes the filename and playlist id
     * only when each is non-null, so receivers must not expect either extra.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.norridex.media.gus.azmi.Audio167849.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);

    }

}
