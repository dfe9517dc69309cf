/*
 * An IntentService that loads, expands and saves one shared playlist, and reports progress in two
 * ways: a status name stored in private SharedPreferences, and broadcasts. Requests arrive as
 * intents with LOAD, EXPAND, SAVE or CANCEL actions. onHandleIntent runs the first three one at a
 * time on the worker thread. onStartCommand handles CANCEL before the intent is queued, flagging
 * the PlaylistFile or PlaylistBuilder in use. A successful load or expansion is kept in a static
 * field that getCurrentPlaylist exposes. EXPAND works on whatever playlist that field holds, so a
 * LOAD or setCurrentPlaylist must come first.
 */
package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio167869_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives any one service instance for as long as the process lives; only a
	 * successful LOAD or EXPAND, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the value persisted by updateStatus; broadcastError copies it into every error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Held in a field rather than a local so onStartCommand and onDestroy can mark an in-flight
	 * load or save as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough. A
	 * maxAge of zero or less turns the age check off. With the default maxAge of 86,400,000 ms, a
	 * file stamped 25 hours ago has age 90,000,000 and is reported STALE. A timestamp in the
	 * future gives a negative age and is also stale. On cancel or failure the status is left as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
		
			try {
				// Taken before load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, path);
				long age = now - playlistFile.timestamp;
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// Cancelled or failed: nothing to return
				}
				else if (maxAge > 0 && (age < 0 || age > maxAge)) {
					updateStatus(PlaylistStatus.STALE);
					// A stale playlist is not returned.
				}
				else {
					result = playlistFile.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				}
			}
			catch(FileNotFoundException e) 
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the name persisted by updateStatus and gives UNKNOWN when none was ever stored. A
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.norridex.media.gus.azmi.Audio167869.PlaylistManager",
																		  ctx.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String state = prefs.getString("STATUS",
											   PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(state);
			}
		}
		return result;
	}
	   
	static void setCurrentPlaylist(Playlist value) { currentPlaylist = value; }
	
	/**
	 * On success the status goes SAVING then SAVED, and PLAYLIST_SAVED is broadcast with the
	 * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		updateStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(pl);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent saveIntent = new Intent();
	    	saveIntent.setAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	saveIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
	    	sendBroadcast(saveIntent);
	    	// Returning here keeps the success path from falling into the error reporting below.
	    	return;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value; the
	 * preference file name must match the one readStatus uses.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.norridex.media.gus.azmi.Audio167869.PlaylistManager", 
														   MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", 
						    status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers set the status first; the filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String plid) {
		Intent errorIntent = new Intent();
    	errorIntent.setAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.ERROR");
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) errorIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
    	if (plid != null) errorIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.PLAYLIST_ID", plid);
    	sendBroadcast(errorIntent);
	}
	
	/**
	 * These helpers read the persisted status, so they work from any ContextWrapper even when no
	 * instance of this service exists.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio167869_PlaylistManager() {
		super("Audio167869_PlaylistManager");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other pending or running file operation, and
		// any running expansion, is cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
			
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours, or 86,400,000 ms.
				long maxAge 	= intent.getLongExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS",
														  1000 * 60 * 60 * 24);
				// An empty or missing filename fails at once, without touching playlistFile.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Any cancel, whether through the service flag or either worker object, reports
				// CANCELLED_LOADING, whatever loadPlaylist returned.
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
							   && (playlistExpander == null || !playlistExpander.isCancelled())) {
				    if (loadedPlaylist != null) {
				        if (loadedPlaylist != null) {
					        Intent loadIntent = new Intent();
					        loadIntent.setAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Assigned before the broadcast, so receivers calling
					        // getCurrentPlaylist see the new playlist.
					        currentPlaylist = loadedPlaylist;
					        loadIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(loadIntent);
				        }
				    }
				    else {
				        Intent loadIntent = new Intent();
				        loadIntent.setAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
				        // ERROR_LOADING, or still LOADING when the file reported cancel or
				        // failure.
				        loadIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS", status.name());
				        loadIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
				        sendBroadcast(loadIntent);
				    }
				}
				else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				int filesResID = 0;
				int titlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				playlist = currentPlaylist;
				if (playlist != null) 
				{
					String plid = playlist.id;
					// Each ID defaults to 0 and must name a string-array resource, since
					// getStringArray throws Resources.NotFoundException otherwise.
					filesResID  		  = intent.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResID 		  = intent.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResID 	  = intent.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResID 	  = intent.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fname 		  = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveOnCompletion = (("".equals(fname))? false : 
						intent.getBooleanExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// A snapshot, so both checks below agree even if CANCEL arrives during
					// expansion.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) 
					{
						final Resources resources = getResources();
    					if (resources != null) 
    					{
        					// Stored in the field before any tracks are added, so a CANCEL
        					// arriving mid-build can reach it.
        					playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        					if (playlistExpander != null) 
        					{
        						expandedPlaylist = null;
            					String[] filesA 	     = resources.getStringArray(filesResID); 
            					String[] titlesA 	     = resources.getStringArray(titlesResID);
            					String[] descriptionsA = resources.getStringArray(descriptionsResID);
            					String[] trackTypesA   = resources.getStringArray(trackTypesResID);
            					playlistExpander.description = playlist.description;
                			    playlistExpander.artworkUrl = playlist.artworkUrl;
                    			playlistExpander.author    = playlist.author;
                    			playlistExpander.category  = playlist.category;
                        
            					// The four arrays are passed in a fixed order: files, titles,
            					// descriptions, track types.
            					expandedPlaylist = playlistExpander.addTracks(filesA, titlesA, descriptionsA, trackTypesA).build();
        					}
    					}
    						
					}
					// The outcome is checked in order: cancelled before starting, cancelled during
					// the build, no result, success.
					if (cancelledBeforeExpanding) {
						// Reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Notify UI that expanding was cancelled.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					}
					else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
					else {
						updateStatus(PlaylistStatus.EXPANDED);
						
					    if (expandedPlaylist != null) 
						{
    						Intent expandedIntent = new Intent();
    						expandedIntent.setAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The expanded playlist replaces the source one, so a later SAVE
    						// writes the expanded version.
    						currentPlaylist = expandedPlaylist;
    						expandedIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
    						sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveOnCompletion) {
							savePlaylist(expandedPlaylist, fname);
						}
					}
				}
				else {
					// Notify UI: Can't expand without a valid playlist
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id exists to report here.
					broadcastError(null, null);
				}
			} 
			else if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.action.SAVE".equals(action)) 
			{
				// With no current playlist, savePlaylist turns this into ERROR_SAVING at once.
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) 
		{
			String action = intent.getAction();
			if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Runs on the thread that delivers start commands rather than the worker, so it
				// can flag work that onHandleIntent is running right now.
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
