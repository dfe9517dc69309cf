package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norridex.media.gus.azmi.Playlist.PlaylistBuilder;
import com.norridex.media.gus.azmi.Playlist.PlaylistFile;
import com.norridex.media.gus.azmi.Playlist.PlaylistFile.CancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlists.
 * 
 * This IntentService holds up to one each of the PlaylistFile and
 * PlaylistBuilder workers. The workers are used for loading and saving
 * Playlist files and for expanding a Playlist with more information respectively.
 * 
 * This manager can handle four commands, sent as Intent action Strings:
 * LOAD, EXPAND, SAVE, and CANCEL.
 * 
 * LOAD: Creates a PlaylistFile object to load a specified file.
 * 			-- If the specified file is successfully loaded, then a PLAYLIST_LOADED
 * broadcast Intent is sent with an EXTRA for the file name.
 * 			-- If the specified file fails to load, then a PLAYLIST_NOT_LOADED
 * broadcast Intent is sent with EXTRAs for the PlaylistManager status and the file name. 
 * 
 * EXPAND: Creates a PlaylistBuilder object to expand the current Playlist.
 * 			-- If the Playlist is successfully expanded, then a PLAYLIST_EXPANDED
 * broadcast Intent is sent with an EXTRA for the Playlist ID, and the Playlist
 * is optionally saved afterwards.
 * 			-- If the Playlist fails to expand, then an ERROR broadcast Intent
 * is sent with an EXTRA for the PlaylistManager status.
 * 
 * SAVE: Creates a PlaylistFile object to save the current Playlist.
 * 			-- If the Playlist is successfully saved, then a PLAYLIST_SAVED
 * broadcast Intent is sent with an EXTRA for the file name.
 * 			-- If the Playlist fails to save, then an ERROR broadcast Intent
 * is sent with an EXTRA for the PlaylistManager status.
 * 
 * CANCEL: Cancels each non-null worker object and stops the service.
 * 
 * Whenever the status changes, its String name is written to a shared preference.
 * 
 */
public class Audio167837_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistFile worker;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and other components can read it.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    /**
     * Status comes from shared preferences, so these checks work without a running service;
     * EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper context){
    		PlaylistStatus status = readStatus(context);
    		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context){
    		PlaylistStatus status = readStatus(context);
    		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
        
    static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist currentPlaylist){
    	Audio167837_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    public Audio167837_PlaylistManager() {
        super("Audio167837_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled; only a pending or running load, and any
        // running expansion, are stopped.
        if(status != PlaylistStatus.SAVING
        		&& (worker != null && (worker.isPending() || worker.isRunning() ))){
        	worker.state = CancelState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
        	expander.cancel();
        }
       super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
        	if(ACTION_LOAD.equals(action)) { 	    		
	    	    setStatus(PlaylistStatus.LOADING);
	    	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	    // Default maximum age is one day, 86,400,000 ms; zero or less disables the age
	    	    // check.
	    	    final long maxAge =
	    	    		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	    	    				MILLISECS_PER_DAY);	    	    
	    	    // A null or empty filename fails at once with ERROR_LOADING and an error
	    	    // broadcast.
	    	    if(filename == null || "".equals(filename)){	    	    	
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    	    	broadcastError(filename,null);
	    	    }
	    	    else {
	    	    	final Playlist p = loadPlaylist(filename, maxAge);
	    	    	// Cancellation is checked after the load, so a cancel overrides whatever the
	    	    	// load returned and reports CANCELLED_LOADING.
	    	    	if(cancelled || (worker != null && worker.isCancelled())
	    	    			|| (expander != null && expander.isCancelled())){	    		
	    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    		broadcastError(filename,null);
	    	    	}
	    	    	else {
	    	    		if(p != null){
	    	    		    if(p != null){
	    	    		    Intent i = new Intent();	    	          
	    	    		    i.setAction(BROADCAST_PLAYLIST_LOADED);
	    	    		    i.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		    // currentPlaylist is replaced before the broadcast so receivers
	    	    		    // already see the new playlist; status stays FRESH.
	    	    		    Audio167837_PlaylistManager.currentPlaylist = p;
	    	    		    i.putExtra(EXTRA_FILENAME, filename);
	    	    		    sendBroadcast(i);
	    	    		    }		           		    
	    	    		}
	    	    		else{
	    	    		    Intent i = new Intent();	    	          
	    	    		    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	    		    i.addCategory(Intent.CATEGORY_DEFAULT);
	    	    		    // The status here is whatever loadPlaylist left, such as STALE or
	    	    		    // NOT_FOUND.
	    	    		    i.putExtra(EXTRA_STATUS, status.name());
	    	    		    i.putExtra(EXTRA_FILENAME, filename);
	    	    		    sendBroadcast(i);
	    	    		}
	    	    	}
	    	    }
	    	}	
	        else if(ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist playlist = getCurrentPlaylist();
	        	if(playlist != null) {
	        	final String id = playlist.id;
	        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
	        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
	        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
	        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saving needs both a non-empty filename and the extra set to true; a null
	        	// filename passes this test, and savePlaylist then reports ERROR_SAVING.
	        	final boolean saveAfter = (!"".equals(filename))
	        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
	        	
	        	Playlist p = null;
    	    	final boolean cancelledBeforeExpanding = cancelled;
    	    	if(cancelledBeforeExpanding){	    		
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null,playlist.id);
    	    	}
    	    	else if(playlist != null) {
    	    		p = expandPlaylist(playlist,
    	    				filesResId, titlesResId, descriptionsResId, trackTypesResId);
    	    	}    	    	

    	    	// As with loading, a cancelled expander overrides the result and reports
    	    	// CANCELLED_EXPANDING.
    	    	if(cancelledBeforeExpanding) {
    	    		// Reported above.
    	    	} else if(expander != null && expander.isCancelled()){
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null,id);
    	    	}
    	    	else if(p != null){    	    		
    	    		setStatus(PlaylistStatus.EXPANDED);
    	    		if(p != null){
        	    		    Intent i = new Intent();	    	          
        	    		    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	    		    i.addCategory(Intent.CATEGORY_DEFAULT);
        	    		    Audio167837_PlaylistManager.currentPlaylist = p;
        	    		    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        	    		    sendBroadcast(i);
    		    };    	    	    

    	    		
    	    		// Saving afterwards moves the status on from EXPANDED to SAVING and then SAVED
    	    		// or ERROR_SAVING.
    	    		if(saveAfter){
    	    			savePlaylist(p,filename);
    	    		}
    	    		
    	    	}
    	    	else {
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		broadcastError(null,id);
    	    	}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null,null);
	        	}
	       }
	        else if(ACTION_SAVE.equals(action)){
	        	// With no current playlist, savePlaylist reports ERROR_SAVING.
	        	final Playlist p = getCurrentPlaylist();
	        	setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(p,filename);
	        }
	        else if(ACTION_CANCEL.equals(action)){
	        	// Cancelling is handled in onStartCommand.
	        }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// CANCEL is acted on here, on the main thread, because queued intents reach onHandleIntent
    	// one at a time and a cancel there would only run after the work it should stop.
    	if(intent != null){
    		final String action = intent.getAction();
    		if(ACTION_CANCEL.equals(action)){
    			// Nothing here resets this flag, so every later LOAD or EXPAND handled by this
    			// instance is reported as cancelled.
    			cancelled = true;
    			if(worker != null){
    				worker.state = CancelState.CANCELLED;
    			}
    			if(expander != null){
    				expander.cancel();
    			}
    			stopSelf();
    		}    		
    	}
    	// The intent is still queued, so CANCEL also reaches onHandleIntent, where it does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a Playlist from File and returns it, with status set to FRESH.
     * 
     * If the File is older than the maxAge argument, this method returns a
     * null Playlist and the STALE status value. If the File cannot be found or
     * read, it returns null with status NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist p = null;
        try {
        	worker = new PlaylistFile();
        	if(worker != null){
        		// The time is taken before loading, so time spent reading the file does not count
        		// toward its age.
        		final long now = System.currentTimeMillis();
        		worker.load(this, filename);        		
        		// On cancel or failure, null is returned and the status is left unchanged.
        		if(!worker.isCancelled() && !worker.isFailed()){        			
                    // Don't return stale information.
        			final long duration = (now - worker.timestamp);
                    // Example: with a one-day limit, a file written 25 hours ago gives 90,000,000
                    // ms, more than 86,400,000, so it is STALE. A timestamp in the future gives a
                    // negative duration and is also STALE unless maxAge is zero or less.
                    if(maxAge <= 0 || duration >= 0 && duration <= maxAge){
                    	p = worker.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);              
                    }
                    else{ 
                    	p = null;
                    	setStatus(PlaylistStatus.STALE);
                    }
        		}
        	}
		}
        catch (FileNotFoundException e) {
        	// FileNotFoundException must be caught before IOException, its superclass, or
        	// NOT_FOUND would never be set.
        	setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return p;
    }
    
    
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(PREF_STATUS)){
    		// A stored name that matches no PlaylistStatus constant makes valueOf throw
    		// IllegalArgumentException.
    		status = PlaylistStatus.valueOf(
    				prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

    /**
     * Writes out the given Playlist to a file with the given name.
     * Sets this PlaylistManager's status appropriately.
     * 
     * @param p a Playlist
     * @param filename a String
     */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING; an
		// IOException during save ends in the same place.
		if(p != null && filename != null && ! "".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			worker = new PlaylistFile(p);
			if(worker != null){
			try {
				worker.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent i = new Intent();	    	          
		        i.setAction(BROADCAST_PLAYLIST_SAVED);
		        i.addCategory(Intent.CATEGORY_DEFAULT);
		        i.putExtra(EXTRA_FILENAME, filename);
		        sendBroadcast(i);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
    /**
     * Creates a PlaylistBuilder for the given Playlist and expands it with
     * the file, title, description and track type arrays from resources.
     * 
     * @return the expanded Playlist, or null if no resources are available.
     */
    private Playlist expandPlaylist(Playlist playlist,
    		int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
    	Playlist p = null;
    	Resources res = getResources();
    	if(res != null){
    	// The constructor takes only id and title, so description, artwork, author and category are
    	// copied over by hand.
    	expander = new PlaylistBuilder(playlist.id,playlist.title);
    	if(expander != null){    		
    		// getStringArray throws Resources.NotFoundException for an id with no string array,
    		// including the default 0.
    		final String[] files = res.getStringArray(filesResId);
    		final String[] titles = res.getStringArray(titlesResId);
    		final String[] descriptions = res.getStringArray(descriptionsResId);
    		final String[] trackTypes = res.getStringArray(trackTypesResId);
    		expander.description = playlist.description;
    		expander.artworkUrl = playlist.artworkUrl;
    		expander.author = playlist.author;
    		expander.category = playlist.category;
    		p = expander
    			.addTracks(files, titles, descriptions, trackTypes)
    			.build();
    	}
    	}
    	return p;
    }
    /**
     * Sets the status and writes its name to the PlaylistManager shared preferences under STATUS.
     */
    private void setStatus(PlaylistStatus s){
    	// The field is set first because broadcastError reads it for its STATUS extra.
    	this.status = s;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
    	if(prefs != null){
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null){
    			editor.putString(PREF_STATUS, s.name());    			   			
    			// commit writes synchronously, so readStatus called from other components sees the
    			// new value at once.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Broadcasts an ERROR Intent with STATUS extra,
     * Also includes FILENAME or PlaylistId extra if not null.
     */
    private void broadcastError(String filename, String playlistId){
    	Intent i = new Intent();	    	          
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the current status field, so setStatus must be called before this method.
	    i.putExtra(EXTRA_STATUS, status.name());	        
	    if(filename != null){
	    	i.putExtra(EXTRA_FILENAME,filename);
	    }	        
	    if(playlistId != null){
	    	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }	
	    sendBroadcast(i);
    }

    public static final String ACTION_CANCEL = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.action.CANCEL";

    public static final String ACTION_LOAD = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME";

    public static final String ACTION_EXPAND = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID = "com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PLAYLIST_ID = 
    		"com.norridex.media.gus.azmi.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_ERROR = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.ERROR";

    public static final long MILLISECS_PER_HOUR = 60*60*1000;
    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    public static final long MILLISECS_PER_DAY = 24*MILLISECS_PER_HOUR;

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.norridex.media.gus.azmi.Audio167837.PlaylistManager";
}
