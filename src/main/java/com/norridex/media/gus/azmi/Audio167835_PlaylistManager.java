package com.norridex.media.gus.azmi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs requests one at a time on a worker thread. onStartCommand runs on the main
 * thread, so CANCEL can act while a request is still running.
 */
public class Audio167835_PlaylistManager extends IntentService {


	/**
	 * These are volatile because the main thread reads them in onStartCommand and onDestroy while
	 * the worker thread writes them.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio167835_PlaylistManager() {
		super(Audio167835_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Provide access to the current {@link Playlist}.
	 * @return static Playlist instance
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a {@link Playlist} from a file.
	 * @param filename a String file name
	 * @param maxAgeMilliseconds  a maximum age that the playlist is
	 *                            considered "fresh"
	 * @return a new Playlist instance
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null) try {
			long till = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed read returns null and leaves the status as the caller set it.
			if(loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			long age = till - loader.timestamp;
			// The playlist is STALE and null is returned when its age is over the limit, or
			// negative because of a future timestamp. A limit of 0 or less turns the check off.
			// Example: with a 24 h limit, a file saved 25 h ago is stale.
			if(maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Retrieves the status last saved to the status preferences file.
	 * @return an instance of {@link PlaylistStatus} indicating the current
	 * status of the playlist manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.norridex.media.gus.azmi.Audio167835.PlaylistManager",
				MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current {@link Playlist}.
	 * @param playlist a new Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a {@link Playlist} to a file.
	 * @param filename a String file name
	 * @param playlist the Playlist to save to disk
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty argument reports ERROR_SAVING without touching any file.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if(loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the current status and saves it to the status preferences file.
	 * @param newStatus an instance of {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.norridex.media.gus.azmi.Audio167835.PlaylistManager",
				MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value at once.
				e.commit();
			}
		}
	}

	/**
	 * Sends an error notification.
	 * @param filename the String filename that was operated upon or null
	 *                 if the filename is not applicable to the error
	 * @param playlistId the id of the playlist concerned or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the in-memory status, so callers must call setStatus before broadcastError.
		broadcast.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Answers whether a playlist is currently being expanded.
	 * @return a boolean indicating whether the saved status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * Answers whether a playlist is currently being loaded or expanded.
	 * @return a boolean indicating whether the saved status is LOADING or
	 * EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Answers whether a playlist is currently being saved or expanded.
	 * @return a boolean indicating whether the saved status is SAVING or
	 * EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a running read or write is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME");
				// The default freshness limit is 24 hours (86400000 ms).
				long maxAge = intent.getLongExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if(filename != null && !"".equals(filename)) {
					// Load the playlist from its file.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins: a playlist that loaded anyway is dropped.
					if(cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast goes out, so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				if(playlist != null) {
					String playlistId = playlist.id;
					final int filesId = intent
							.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent
							.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent
							.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent
							.getIntExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) &&
							intent.getBooleanExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Resources resources = null;
					final boolean cancelledBeforeExpanding = cancelled;
					if(cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null &&
							(resources = getResources()) != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if(expander != null) {

							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources
									.getStringArray(descriptionsId);

							String[] trackTypes =
									resources.getStringArray(trackTypesId);
							expander.description = playlist.description;
							expander.artworkUrl = playlist.artworkUrl;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// Checked after building, so a cancel that arrives mid-expansion discards the
					// result.
					if(cancelledBeforeExpanding) {
						// Reported above.
					} else if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent broadcast = new Intent();
						broadcast.setAction("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcast.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(broadcast);
						// Saving comes after PLAYLIST_EXPANDED is sent, so the status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if(save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME"));
			}
			else if("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.norridex.media.gus.azmi.Audio167835.PlaylistManager.action.CANCEL".equals(action)) {
				// The cancel flags are set on the main thread and seen by the worker. stopSelf
				// leads to onDestroy, which cancels again.
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
