package com.norridex.media.gus.azmi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.norridex.media.gus.azmi.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * A service which manages an audio file cache. It keeps a map of cached audio files in memory,
 * downloads files into the cache, and loads and saves the map through {@link AudioCacheLoader}
 * and {@link AudioCacheSaver}.
 * <p>
 * The service is driven by intents sent to {@link #onStartCommand(Intent, int, int)}. It may also
 * be used directly: bind to the service, then call the appropriate public methods.
 */

public class AudioCacheService extends Service implements AudioCache {

    /**
     * The cache file to save or load. If this extra is not defined for an intent with the action {@link #ACTION_SAVE_CACHE}
     * or {@link #ACTION_LOAD_CACHE}, a default name will be used ("com.norridex.media.gus.azmi_cache.dat").
     */
    public static final String EXTRA_FILENAME = "com.norridex.media.gus.azmi.extra.FILENAME";

    /**
     * The audio cache map handed to the saver and returned by the loader.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.norridex.media.gus.azmi.extra.AUDIO_CACHE";

    /**
     * The action used when sending an intent to the AudioCacheService requesting that the currently loaded cache be saved to a file.
     */
    public static final String ACTION_SAVE_CACHE = "com.norridex.media.gus.azmi.AudioCache.action.SAVE_CACHE";

    /**
     * The action used when sending an intent to the AudioCacheService requesting that a cache file be loaded.
     */
    public static final String ACTION_LOAD_CACHE = "com.norridex.media.gus.azmi.AudioCache.action.LOAD_CACHE";

    /**
     * The action used when sending an intent to the AudioCacheService on startup.
     */
    public static final String ACTION_START = "com.norridex.media.gus.azmi.AudioCache.action.START";

    /**
     * The action used when sending an intent to the AudioCacheService requesting a download.
     */
    public static final String ACTION_DOWNLOAD = "com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD";

    /**
     * The action used when sending an intent to the AudioCacheService requesting that a cached file be deleted.
     */
    public static final String ACTION_DELETE = "com.norridex.media.gus.azmi.AudioCache.action.DELETE";

    /**
     * The action used when sending an intent to the AudioCacheService requesting that an item in the cache be set.
     */
    public static final String ACTION_SET_ITEM = "com.norridex.media.gus.azmi.AudioCache.action.SET_ITEM";

    /**
     * A broadcast indicating that the cached data has been saved to a file. The file name for the saved file may be retrieved by calling
     * {@link android.content.Intent#getStringExtra(String)} with the argument {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVED = "com.norridex.media.gus.azmi.AudioCache.broadcast.SAVED";

    /**
     * A broadcast indicating that the cached data has been loaded from a file. The file name for the loaded file may be retrieved by calling
     * {@link android.content.Intent#getStringExtra(String)} with the argument {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_LOADED = "com.norridex.media.gus.azmi.AudioCache.broadcast.LOADED";

    /**
     * A broadcast indicating that the save or load of the cache data was cancelled. The file path for the file may be retrieved by calling
     * {@link android.content.Intent#getStringExtra(String)} with the argument {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_CANCELLED = "com.norridex.media.gus.azmi.AudioCache.broadcast.CANCELLED";

    /**
     * A broadcast indicating that an error occurred.
     */
    public static final String ACTION_ERROR = "com.norridex.media.gus.azmi.AudioCache.broadcast.ERROR";

    /**
     * A broadcast indicating that a cached file has been deleted. The source URI and the deleted path may be retrieved
     * with the extras {@link #EXTRA_FROM_URI} and {@link #EXTRA_TO_PATH}.
     */
    public static final String ACTION_DELETED = "com.norridex.media.gus.azmi.AudioCache.broadcast.DELETED";

    /**
     * A broadcast indicating that a an audio file is in the process of downloading to the specified path. If the caching
     * service has set a valid status for the specified URI, the status will be changed to
     * {@link com.norridex.media.gus.azmi.CacheItem.CacheState#DOWNLOADING DOWNLOADING}.
     * The from URI and the
     * destination path may be retrieved by calling
     * {@link android.content.Intent#getStringExtra(String)} with the arguments
     * {@link #EXTRA_FROM_URI} and {@link #EXTRA_TO_PATH} respectively.
     */
    public static final String ACTION_DOWNLOADING = "com.norridex.media.gus.azmi.AudioCache.broadcast.DOWNLOADING";

    /**
     * A broadcast indicating the status of a cache item has changed. The status string and the item may be retrieved by calling
     * {@link android.content.Intent#getStringExtra(String)} with the arguments
     * {@link #EXTRA_STATUS} and {@link #EXTRA_FILE} respectively.
     */
    public static final String ACTION_STATUS_CHANGE = "com.norridex.media.gus.azmi.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * A broadcast indicating that a download has completed. The source URI and the path of the downloaded file
     * may be accessed via the extras {@link #EXTRA_FROM_URI} and {@link #EXTRA_TO_PATH}.
     */
    public static final String ACTION_DOWNLOADED = "com.norridex.media.gus.azmi.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent by download when the file is already cached and overwrite is false. It carries
     * EXTRA_FROM_URI, EXTRA_TO_PATH and EXTRA_AUTOPLAY.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.norridex.media.gus.azmi.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Set on the error broadcast sent when a cached file cannot be deleted.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.norridex.media.gus.azmi.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.norridex.media.gus.azmi.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.norridex.media.gus.azmi.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.norridex.media.gus.azmi.extra.ACCEPT_HEADER";
    /**
     * Holds CacheState.name(), so receivers can turn it back with CacheState.valueOf.
     */
    public static final String EXTRA_STATUS = "com.norridex.media.gus.azmi.extra.STATUS";
    public static final String EXTRA_FILE = "com.norridex.media.gus.azmi.extra.FILE";
    /**
     * Read from ACTION_DOWNLOAD intents; defaults to false.
     */
    public static final String EXTRA_OVERWRITE = "com.norridex.media.gus.azmi.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.norridex.media.gus.azmi.extra.AUTOPLAY";

    /**
     * Name of the cache file a save was started for, or "" when no save is running. It blocks a
     * second save of the same file and filters saver broadcasts meant for other saves.
     */
    private String savingFile;
    /**
     * Same role as savingFile, for the loader: "" when idle, otherwise the file whose load result
     * this service waits for.
     */
    private String loadingFile;
    /**
     * Stays "" until a load completes. Only a non-empty value is saved back on destroy or before
     * switching files in queueFile.
     */
    private String loadedFile = "";
    /**
     * File to load once the save of the current cache ends, whether it succeeds, fails or is
     * cancelled. "" means nothing is waiting.
     */
    private String pendingFile = "";

    private boolean saving;
    private boolean loading;
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Declared as AudioCache, but startSave and the loader receiver cast it to AudioCacheMap, so only
     * AudioCacheMap instances may be stored here. It is null after onDestroy, which is why every
     * delegating method checks it.
     */
    private AudioCache cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    public AudioCacheService() {}

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for clients that bind again
        // later.
        return true;
    }

    @Override
    public void onCreate() {
        // The map may already hold entries, or be the shared EMPTY instance, which must not get a
        // listener or be filled.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change is both broadcast and forwarded to the bound client's listener, if
        // one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String uriString, CacheState status) {
                broadcastStatus(uriString, status);
                if (listener != null) {
                    listener.onStatusChanged(uriString, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norridex.media.gus.azmi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norridex.media.gus.azmi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norridex.media.gus.azmi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norridex.media.gus.azmi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norridex.media.gus.azmi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norridex.media.gus.azmi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norridex.media.gus.azmi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13, receivers can be registered with an export flag. RECEIVER_NOT_EXPORTED
        // delivers only broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Automatically save the current cache when the service is shut down.
        startSave(loadedFile);
        if (cache != null) {
            // Detach before dropping the map, so late status changes no longer reach this service
            // or its client.
            cache.setListener(null);
        }
        cache = null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to the default cache file, as documented on
            // EXTRA_FILENAME.
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.norridex.media.gus.azmi_cache.dat";
            }
            startSave(fileName);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.norridex.media.gus.azmi_cache.dat";
            }
            startLoad(fileName);
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals(ACTION_DELETE)) {
            // The item to delete is identified by its source URI, not by a file name.
            String uriString = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(uriString);
        }
        else if (action.equals(ACTION_SET_ITEM)) {

        }
        // Do not have the service restarted after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String uriString) {
        // Without a cache, the getters return neutral defaults (empty item, false, NONE, "")
        // instead of failing.
        return cache != null ? cache.getItem(uriString) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uriString) {
        return cache != null ? cache.hasItem(uriString) : false;
    }

    @Override
    public boolean hasFile(String uriString) {
        return cache != null ? cache.hasFile(uriString) : false;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setIndex(String uriString, int index) {
        if (cache != null) {
            cache.setIndex(uriString, index);
        }
    }

    @Override
    public void setStatusAt(String uriString, int index, CacheState status) {
        if (cache != null) {
            cache.setStatusAt(uriString, index, status);
        }
    }

    @Override
    public void setStatus(String uriString, CacheState status) {
        if (cache != null) {
            cache.setStatus(uriString, status);
        }
    }

    @Override
    public CacheState getStatus(String uriString) {
        return cache != null ? cache.getStatus(uriString) : CacheState.NONE;
    }

    @Override
    public void setPath(String uriString, String filePath) {
        if (cache != null) {
            cache.setPath(uriString, filePath);
        }
    }

    @Override
    public void setDownloaded(String uriString, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uriString, downloaded);
        }
    }

    @Override
    public String getFilePath(String uriString) {
        return cache != null ? cache.getFilePath(uriString) : "";
    }

    @Override
    public String getFileName(String filePath) {
        return cache != null ? cache.getFileName(filePath) : "";
    }

    @Override
    public String makeFilePath(String uriString) {
        return cache != null ? cache.makeFilePath(uriString) : "";
    }

    @Override
    public String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }
    
    /**
     * Starts saving the current cache to the given file, unless that file is already being saved.
     *
     * @param fileName the file which will receive the saved data
     */
    private void startSave(String fileName) {
        // An empty name, a destroyed cache or a save already running for this file ends the call
        // without starting anything.
        if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map travels as a Parcelable extra, so the cast requires cache to be an
        // AudioCacheMap.
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        saving = true;
        savingFile = fileName;
        AudioCacheService.this.startService(intent);
    }

    /**
     * Starts loading the cache from the given file, unless that file is already being loaded.
     *
     * @param fileName the file which will be read into memory
     */
    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() == 0 || cache == null || fileName.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        loading = true;
        loadingFile = fileName;
        AudioCacheService.this.startService(intent);
        // A load started directly for the queued file also satisfies the queue entry.
        if (fileName.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Selects the cache file to use. If another cache file is loaded, it is saved first and the
     * given file is loaded afterwards.
     *
     * @param fileName the full path to the file
     */
    public void queueFile(String fileName) {
        // An empty name is ignored.
        if (fileName.length() > 0) {
            // Nothing is loaded yet, so there is nothing to save first.
            if (loadedFile == null || loadedFile.length() == 0) {
                startLoad(fileName);
            }
            else {
                // Remember the file to load once the current cache has been saved.
                if (!fileName.equals(loadedFile)) {
                    // If a save of loadedFile is already running, startSave returns at once. The
                    // pending file is still loaded when that save reports back.
                    pendingFile = fileName;
                    startSave(loadedFile);
                }
                else {
                    // Queuing the file that is already loaded cancels any earlier queued switch.
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Requests a download into the cache. If the file is already cached and overwrite is false,
     * an {@link #ACTION_ALREADY_IN_CACHE} broadcast is sent instead.
     *
     * @param uriString the path of the audio to download
     * @param overwrite whether to download even if the file is already cached
     * @param autoplay passed on with the resulting broadcasts
     * @return true if a download was started or the file is already cached
     */
    public boolean download(String uriString, boolean overwrite, boolean autoplay) {
        if (cache != null && uriString != null && uriString.length() > 0) {
            // A download starts when overwrite is requested, when the URI has no cache entry, or
            // when the entry's file no longer exists on disk. Only an entry with its file present
            // counts as cached.
            if (overwrite || !hasFile(uriString) || !new File(getFilePath(uriString)).exists()) {
                // When caching is off, nothing is queued and the status is left unchanged.
                if (CacheSettings.isCachingEnabled()) {
                    // The item is marked QUEUED before the download starts. The downloader
                    // receiver only acts on URIs the cache already holds.
                    setStatus(uriString, CacheState.QUEUED);
                    final File path = new File(getCachePath());
                    // The cache directory may not exist yet. A failure here is not checked, and
                    // the downloader gets the path anyway.
                    path.mkdirs();
                    final String file = makeFilePath(uriString);
                    setPath(uriString, file);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
                    // The path is read back from the cache after setPath, so the downloader writes
                    // where the entry points.
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, getFilePath(uriString));
                    intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.norridex.media.gus.azmi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    AudioCacheService.this.startService(intent);
                    return true;
                }
                else {
                    // Caching is not allowed, so do not download the file.
                    return false;
                }
            }
            else {
                // The requested file is already in the local cache
                setStatus(uriString, CacheState.READY);
                final String file = getFilePath(uriString);
                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, file);
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                AudioCacheService.this.sendBroadcast(intent);
                // True covers both cases, a download was started or the file is already there.
                // False means invalid input, no cache, or caching disabled.
                return true;
            }
        }
        // An invalid uri string or operation was attempted.
        return false;
    }

    /**
     * Requests cancellation of a file download.
     *
     * @param uriString the URI of a file that is currently downloading
     */
    public void cancelDownload(String uriString) {
        if (cache != null && uriString != null && uriString.length() > 0) {
            CacheState status = getStatus(uriString);
            // Only a DOWNLOADING item gets a cancel request sent to the downloader. Other states
            // send nothing.
            if (status == CacheState.QUEUED) {

            }
            else if (status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.norridex.media.gus.azmi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
                AudioCacheService.this.startService(intent);
            }
        }
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error names no file; EXTRA_FILE is set to "".
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Called for every status change of the cache through the listener set in onCreate or after a
     * load.
     */
    final void broadcastStatus(String uriString, CacheItem.CacheState status) {
        // Notify other receivers that a cache status change has occured.
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, uriString);
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Deletes a cached file.
     *
     * @param uriString the URI whose cached file is deleted
     * @return false if there is no cache, the URI is empty, caching is not allowed or the URI has no cached file
     */
    public boolean deleteCachedFile(String uriString) {
        boolean valid = false;
        // With caching disabled, cached files are not deleted through this method, and false is
        // returned.
        if (cache != null && uriString != null && uriString.length() > 0 && CacheSettings.isCachingEnabled() && hasFile(uriString)) {
            // True means the request was accepted, not that the file is gone. The result arrives
            // later as ACTION_DELETED or ACTION_ERROR.
            valid = true;
            final String path = getFilePath(uriString);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    final String uri = uriString;
                    // The deletion runs off the calling thread. The cache entry is reset only
                    // after the file was actually removed, through this service's methods, which
                    // skip the cache once onDestroy has dropped it.
                    new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                setDownloaded(uri, false);
                                setStatus(uri, CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastDeleteError(uri, path);
                            }
                        }
                    }).execute(path);
                }
                else {
                    // The file is already gone, so only the entry is reset, and no broadcast is
                    // sent.
                    cache.setDownloaded(uriString, false);
                    cache.setStatus(uriString, CacheState.READY);
                }
            }
        }
        return valid;
    }

    private void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        AudioCacheService.this.sendBroadcast(intent);
    }

    private void broadcastDeleteError(String uriString, String attemptedPath) {
        // The message is built from the R.string.unable_to_delete_file resource with the attempted
        // path filled in.
        String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, attemptedPath);
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, uriString);
        AudioCacheService.this.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that a save or load operation has been cancelled
     *
     * @param fileName the name of the cache file
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        AudioCacheService.this.sendBroadcast(intent);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.media.gus.azmi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Results for a file other than the one being saved are ignored, including the
                // result of the save started in onDestroy, whose receiver is already gone.
                if (fileName != null && fileName.equals(savingFile)) {
                    Intent save = new Intent();
                    save.setAction(ACTION_SAVED);
                    save.addCategory(Intent.CATEGORY_DEFAULT);
                    save.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    AudioCacheService.this.sendBroadcast(save);
                    saving = false;
                    savingFile = "";
                    // Success, error and cancellation all release the queued load, so a failed
                    // save does not block switching files. loadedFile is not changed here.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.norridex.media.gus.azmi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.norridex.media.gus.azmi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.media.gus.azmi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    loadedFile = fileName;
                    // The loaded map replaces the in-memory cache entirely. Entries and listeners
                    // of the previous map are dropped.
                    cache = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // Attach the service's listener to the newly loaded cache.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String uriString, CacheState status) {
                            broadcastStatus(uriString, status);
                            if (listener != null) {
                                listener.onStatusChanged(uriString, status);
                            }
                        }
                    });
                    Intent load = new Intent();
                    load.setAction(ACTION_LOADED);
                    load.addCategory(Intent.CATEGORY_DEFAULT);
                    load.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    AudioCacheService.this.sendBroadcast(load);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.norridex.media.gus.azmi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A failed or cancelled load leaves loadedFile and the current cache untouched.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.norridex.media.gus.azmi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.media.gus.azmi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Downloader broadcasts for URIs the cache has no item for are ignored.
                if (uriString != null && uriString.length() > 0 && AudioCacheService.this.cache.hasItem(uriString)) {
                    final String file = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    AudioCacheService.this.cache.setStatus(uriString, CacheItem.CacheState.DOWNLOADING);
                    Intent downloading = new Intent();
                    downloading.setAction(ACTION_DOWNLOADING);
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
                    downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, file);
                    AudioCacheService.this.sendBroadcast(downloading);
                }
            }
            if ("com.norridex.media.gus.azmi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 && AudioCacheService.this.cache.hasItem(uriString)) {
                    String filePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The downloaded flag is set before the status change, so listeners notified
                    // of DOWNLOADED see the flag already set.
                    AudioCacheService.this.cache.setDownloaded(uriString, true);
                    AudioCacheService.this.cache.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);
                    Intent download = new Intent();
                    // The autoplay value the download request carried comes back with the
                    // downloader's broadcast and is passed on.
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    download.setAction(ACTION_DOWNLOADED);
                    download.addCategory(Intent.CATEGORY_DEFAULT);
                    download.putExtra(AudioCacheService.EXTRA_FROM_URI, uriString);
                    download.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
                    download.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    AudioCacheService.this.sendBroadcast(download);
                }
            }
            else if ("com.norridex.media.gus.azmi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 && AudioCacheService.this.cache.hasItem(uriString)) {
                    AudioCacheService.this.cache.setStatus(uriString, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.norridex.media.gus.azmi.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uriString != null && uriString.length() > 0 && AudioCacheService.this.cache.hasItem(uriString)) {
                    AudioCacheService.this.cache.setStatus(uriString, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // Without a message from the downloader, the generic error with an empty
                    // EXTRA_FILE is sent.
                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();
                        error.setAction(ACTION_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                        AudioCacheService.this.sendBroadcast(error);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }
}
