/*
 * An Android screen that lists a fixed set of audio tracks and drives their playback through a
 * bound AudioService, with a bound AudioCacheService tracking downloaded copies. The playlist is
 * built from resource arrays in one of two ways. A plain list is built at once in onCreate. An
 * expandable list is loaded, expanded and saved by Audio167869_PlaylistManager, which is started
 * with intents and answers with broadcasts that PlaylistManagerReceiver handles. onStart binds
 * both services and registers four receivers, and onStop undoes both, so UI updates from the
 * player arrive only while the screen is started. Shuffle and repeat modes live in shared
 * preferences and are pushed to the local playlist and the service's copy on every change. A row's
 * context menu can set the track as ringtone, notification or alarm after a chain of
 * WRITE_SETTINGS and storage permission steps, and can show track info fetched by background tasks
 * behind a managed progress dialog.
 */
package com.norridex.media.gus.azmi;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.content.pm.PackageManager;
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
 * The activity is its own listener for the control buttons, row taps and row context menus, so
 * every user action enters through onClick, onRowClick, onCreateTrackContextMenu or
 * onContextItemSelected.
 */
public class Audio167869 extends AndromoActivity
	implements View.OnClickListener,
			   AudioListAdapter.RowClickListener,
			   AudioListAdapter.ContextMenuListener {

	// Request codes for the storage permission.
	private static final int PERMISSION_FOR_RINGTONE = 1;
	/**
	 * These three values do double duty: they are the request codes given to
	 * ActivityCompat.requestPermissions and the values kept in pendingPermissionCode, and
	 * onRequestPermissionsResult and requestStorageThenSetAudio switch on them to pick the
	 * RingtoneManager type.
	 */
	private static final int PERMISSION_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_FOR_ALARM = 3;

	// Context menu groups.
	private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
	private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_TYPE_ALARM = 3;
	private static final int CONTEXT_MENU_TYPE_SHARE = 4;
	private static final int CONTEXT_SHOW_TRACK_INFO = 6;
	/**
	 * onContextItemSelected dispatches on these menu group ids, while each menu item's id carries
	 * the row position, so one group id serves every row of the list.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_NOW = 14;
	private static final int CONTEXT_MENU_PLAY_NEXT = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE_FILE = 19;

	// Dialog ids.
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs: showDialog builds them once in onCreateDialog, then
	 * onPrepareDialog fills them in each time they are shown, including after the activity is
	 * recreated.
	 */
	static final int DIALOG_GET_METADATA = 3;

	/**
	 * -1 until onCreate reads the app id from AppConfig.
	 */
	int appId = -1;

	/**
	 * Computed from the track type and file arrays in onCreate, or restored from saved state. When
	 * true, the playlist comes from Audio167869_PlaylistManager and is saved in onStop. When
	 * false, it is built directly from the arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * onCreate sets this to false. When it is true, refreshPlaylistView and onServiceConnected
	 * start track 0 and then clear it, so the restore happens at most once.
	 */
	private boolean pendingPlaylistRestore;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it follows
	 * playlistExpandable and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * A single static checker shared by every instance of this activity, used by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * Together with pendingTrackIndex, this holds the requested action across the asynchronous
	 * permission dialogs and the system settings screen. Every path that ends the request sets
	 * both back to -1.
	 */
	private int pendingPermissionCode = -1;	// Values: -1 or 1 to 3
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart with the value from PodcastPreferences; the play intents in this class
	 * send player type 0 instead.
	 */
	private PlaybackSource playerMode = PlaybackSource.STREAM;
	/**
	 * One Toast is reused so that a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Placeholder tint values. applyToolbarColors replaces both in onCreate and again whenever
	 * onToolbarSwatchReady supplies a colour.
	 */
	private int activeColor  = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBindRequested is set as soon as bindService is called and serviceBound only once
	 * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a start is not bound twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * All four flags start as true. They decide which entries onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

    // Values that are saved and restored as the state changes so the user sees no changes.
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the view and
	 * onPrepareDialog posts a scroll back to it, so the dialog reopens at the same place after
	 * rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
		   trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is saved as a parcelable so that a recreated
	 * activity reloads the playlist with max age 0 and can fetch again. showTrackInfo and the
	 * progress dialog's cancel listener clear it.
	 */
	AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    MetadataTask pendingInfoTask;
	/**
	 * Compared by isNewStream to decide whether a live stream's metadata must be fetched. It is
	 * saved and restored under the key LastBad7Html.
	 */
	volatile String lastStreamWithoutStatus;
	/**
	 * The last text put in the title view by setTrackTitleText. It is kept even when the view is
	 * missing, so onSaveInstanceState can store it and onCreate can show it again.
	 */
	private String statusText;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads the
	 * scroll position from it.
	 */
	private View trackInfoView;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Set when the cache connection is made and cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
	 * shows the spinner once the refresh item is found. It is saved in the instance state so the
	 * spinner survives rotation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Views looked up lazily and cached. onStop and playTrackAt null trackTitleView, and onStop
	 * nulls seekBar, so they are looked up again on the next use.
	 */
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private CacheStateTask cacheStateTask;
	/**
	 * Only cleared here, when the cache service disconnects.
	 */
	private AudioCache audioCache;

	/**
	 * Set when the framework asks for a non-configuration instance, which happens during a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean configChanging;

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {

		// Reachability is decided by the shared static checker for the "material" kind.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Maps a RingtoneManager type to its localized name for error toasts. Any type other than the
	 * three shown throws IllegalArgumentException; setMediaAs only passes those three.
	 */
	private String getMediaTypeName(int type) {

		String typeName;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * The seek bar is looked up again on each call and is enabled only while the service holds
	 * this activity's playlist. When a track is loaded it sets max and progress from the service,
	 * with -1 shown as 0:00, and starts the one-second progressUpdater if playing. It installs the
	 * drag listener on each call and syncs the play/pause buttons.
	 */
	void updateSeekBar() {

		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// A null title view means it was dropped by onStop or playTrackAt, so the
					// service's now-playing text is written again. setTrackTitleText does the
					// lookup itself.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();

					// The service reports -1 for an unknown position. For example, pos 65000 gives
					// progress 65000 and whatever TimeFormat.format makes of it, while -1 gives
					// progress 0 and "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int len = audioService.getDuration();

					if (len != -1) {
						setTotalTimeText(TimeFormat.format(len));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop. It keeps re-posting itself
						// only while isPlaying stays true.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

						// Progress set from code reports fromTouch false, so only user drags seek.
						// Without this check the service's own position updates would seek back
						// into the player.
						if (fromTouch && audioService != null) {
							// Seeking is sent only while the service still holds this playlist,
							// but the time label follows the drag in either case.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// audioService is non-null in this branch because isPlayingCurrentPlaylist checked
				// it.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Each setter caches its view after the first lookup and does nothing if the layout has no
	 * such view.
	 */
	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {

		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitleText(String text) {

		// Stored before the view lookup so the text is kept for the saved state even without a
		// title view.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, for whichever of them the layout has.
	 * Playing counts only when the service holds this playlist, so when the service is playing
	 * another playlist the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean isPlaying = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * the file may have. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * NOT_LOADED leads to expandPlaylist. onCreate passes 0 while track info is showing or
	 * pending, and 86400000 ms, which is 24 hours, otherwise.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMs) {

		Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.action.LOAD", null, this,
													  Audio167869_PlaylistManager.class);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167869_playlist.json");
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.action.SAVE", null, this,
													  Audio167869_PlaylistManager.class);
 		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167869_playlist.json");
 		// The playlist is handed over through the manager's static slot before the SAVE intent
 		// starts, so the service finds the playlist already in place when it handles the intent.
 		Audio167869_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Places an empty playlist with this activity's id, stored modes and owner class in the
	 * manager's static slot, then passes the resource array ids for the service to fill it from.
	 * SAVE_AFTER_EXPANDING makes the service write the result, so the EXPANDED handler does not
	 * save again. The spinner shown here is hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.action.EXPAND", null,
					  							  getApplicationContext(), Audio167869_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id that onCreate gives a directly built playlist.
		builder.id = "Audio167869/playlist_590748_495624_167869";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio167869_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167869_track_files);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167869_track_titles);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio167869_track_descriptions);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio167869_track_types);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167869_playlist.json");
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it. It
	 * then scrolls to the "listIndex" row stored by savePlaylistPosition, 0 if none. Both playlist
	 * broadcasts and onCreate call it.
	 */
	void refreshPlaylistView() {

		if (recyclerView != null) {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter == null) {
				adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio167869);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = (AudioListAdapter)recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingPlaylistRestore && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(servicePlaylist);

				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. For example, paused on this same playlist does not restart at track 0.
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrackAt(0);
				}

				pendingPlaylistRestore = false;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's copy, shuffling when SHUFFLE is
	 * chosen, then updates the icon and persists the mode. Menu paths pass a null toast, so no
	 * message is shown for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toast) {

		if (playlist != null) {
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;

			// Shuffles the service copy only when hasSameOrder is false for the local playlist.
			// After onServiceConnected the two fields can refer to the same object, which was
			// already shuffled above.
			if (newMode == Playlist.ShuffleMode.SHUFFLE &&
			    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		// Save the new value to preferences.
		SharedPreferences settings = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
    	if (settings != null) {
       		SharedPreferences.Editor editor = settings.edit();

	        if (editor != null) {
      			editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so a following loadShuffleMode in the same click
				// already sees the new value.
				editor.commit();
  			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * The service receives the mode through its setter, unlike shuffle, which edits the service
	 * playlist's field. The local playlist, the icon and the preferences follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {

		if (this.audioService != null) {
			this.audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		// Save the new value to preferences.
		SharedPreferences settings = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
    	if (settings != null) {
       		SharedPreferences.Editor editor = settings.edit();

	        if (editor != null) {
     			editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL. Enum valueOf throws
	 * IllegalArgumentException for a stored name that is not a ShuffleMode. The chain below runs
	 * only when getSharedPreferences returns null: it tries the local playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {

		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);

    	if (settings != null) {
			String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
       	}

       	if (mode == null) {
       		if (playlist != null) {
       			mode = playlist.shuffleMode;
       		} else if (audioService != null) {
       			mode = this.audioService.getShuffleMode();
       		} else {
       			mode = Playlist.ShuffleMode.SEQUENTIAL;
       		}
       	}

       	return mode;
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and any
	 * other value reset the drawable and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as loadShuffleMode with OFF as the default; the playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {

		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);

    	if (settings != null) {
			String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
       	}

       	if (mode == null) {
       		if (playlist != null) {
       			mode = playlist.repeatMode;
       		} else if (audioService != null) {
       			mode = this.audioService.getRepeatMode();
       		} else {
       			mode = Playlist.RepeatMode.OFF;
       		}
       	}

       	return mode;
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable
	 * and differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty text shows nothing. Otherwise the single Toast is created on first use and its
	 * text replaced.
	 */
	private void showToast(String toastText) {

		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the phone type is anything other than
	 * NONE. It hides the ringtone menu entry and refuses ringtones on devices without a phone.
	 */
	private boolean hasTelephony() {

		TelephonyManager telManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission gives the system write-settings
	 * screen. The result code is ignored and the permission is checked again: if it is granted,
	 * the pending action moves on to the storage step, otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					requestStorageThenSetAudio(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list, restores saved values, then
	 * decides where the playlist comes from: a load already running in the manager, a fresh load
	 * of an expandable list, or a list built at once from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio167869_activity_title);

		ViewStub musicControls = findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout's root already has, which
			// onToolbarSwatchReady later looks up as R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);
			
			View inflatedView = musicControls.inflate();
			
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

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

		ImageButton button = findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// True when a metadata fetch was still pending at save time; it forces a max age of 0 on
		// the playlist load below.
		boolean wantTrackInfo = false;

		// Now set up the list view.
		this.recyclerView = findViewById(R.id.recycler);
		// Improves performance.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.appId == -1) {
			this.appId = AppConfig.getAppId(this);
		}

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here is written under the same name in onSaveInstanceState; renaming
			// one side alone loses that value across rotation.
			this.lastStreamWithoutStatus = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.pendingItem != null) {
				wantTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) {
				setTrackTitleText(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.pendingPlaylistRestore = false;

		// While the manager is already loading or expanding, no second request is sent. On a fresh
		// start the expandable flags are computed; after recreation the saved ones are kept. A
		// running expansion gets the spinner back.
		if (Audio167869_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio167869_track_types, R.array.Audio167869_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio167869_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			this.playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio167869_track_types, R.array.Audio167869_track_files);
	
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Example: a normal start passes 86400000 ms (24 hours); a start with track info
				// showing or pending passes 0.
				loadPlaylistWithMaxAge(this.showingTrackInfo || wantTrackInfo ? 0L : 86400000L);
			} else {	// Playlist is not expandable.
				// A non-expandable list is built synchronously from the four resource arrays with
				// the stored modes and shown at once, without any service round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio167869/playlist_590748_495624_167869";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio167869_track_files,
								R.array.Audio167869_track_titles, R.array.Audio167869_track_descriptions,
								R.array.Audio167869_track_types);
				tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracksBuilder.shuffleMode = loadShuffleMode();
				tracksBuilder.repeatMode = loadRepeatMode();
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}

		// Volume buttons should adjust media volume.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// lastRotation is only recorded here.
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the icon colour from the toolbar theme until a swatch
		// colour arrives.
		applyToolbarColors (-1);
	}

	/**
	 * Share is forced into the toolbar when enabled. The refresh item is kept only for expandable
	 * lists and remembered in refreshMenuItem so the spinner can replace it. A spinner requested
	 * before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate (R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			// Make sure the Share option is visible in the toolbar.
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Coming back from stopped, an expandable list is refreshed according to the manager's status:
	 * EXPANDED leads to a new expansion, SAVED to a load with a 24-hour max age, and any other
	 * status to nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio167869_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	/**
	 * Play hands the local playlist to the service and starts it at the current index, or at 0
	 * without a playlist. Prev and next go to the service only while it holds this playlist;
	 * otherwise they move the local cursor and redraw. Shuffle toggles the stored mode, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					// The target class comes from the service instance, so the intent reaches
					// whatever service class is bound.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// With no service playing this list, previous and next only move the
						// highlighted current row.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.TriggerReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = loadShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();

				// The next mode is chosen from the stored value, not from the playlist, so the
				// icon and the saved preference stay in step even when there is no playlist.
				switch (mode) {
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

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onRowClick(int position) {

		if (position >= 0) {
			playTrackAt(position);
        }
    }

	/**
	 * Each entry uses the row position as its item id and the action as its group id. The info
	 * entry and the item's title as header appear only for a non-null item. The ringtone entry
	 * also needs a telephony device. Invalid positions get no menu at all.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_SHOW_TRACK_INFO, position , 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_TYPE_RINGTONE, position , 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(CONTEXT_MENU_TYPE_NOTIFICATION, position , 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(CONTEXT_MENU_TYPE_ALARM, position , 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(CONTEXT_MENU_TYPE_SHARE, position , 0, R.string.audio_context_menu_share);
			}

			CacheMenu.addItems(menu, position, item, cacheService, audioService, playlist);
		}
    }

    /**
     * The item id is the row, the group id the action. The groups below report handled even when
     * their feature flag is off, so super is called only for groups not listed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

		boolean handled = false;
		// The item id is the row position given in onCreateTrackContextMenu.
		final int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_TYPE_RINGTONE:
					if (this.ringtoneEnabled) {
						// With WRITE_SETTINGS already granted, the flow goes straight to the
						// storage check. Otherwise an explanation dialog leads to the system
						// settings screen, and onActivityResult resumes the flow.
						if (canWriteSettings()) {
							requestStorageThenSetAudio(PERMISSION_FOR_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_FOR_RINGTONE, position);
						}
					}

					handled = true;
					break;
				case CONTEXT_MENU_TYPE_NOTIFICATION:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetAudio(PERMISSION_FOR_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_FOR_NOTIFICATION, position);
						}
					}

					handled = true;
					break;
				case CONTEXT_MENU_TYPE_ALARM:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSetAudio(PERMISSION_FOR_ALARM, position);
						} else {
							requestWriteSettingsPermission(PERMISSION_FOR_ALARM, position);
						}
					}

					handled = true;
					break;
				case CONTEXT_MENU_TYPE_SHARE:
					if (this.shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								String message = buildListeningToText(audioItem);

								// Falls back to a message naming the app when the built text is
								// empty.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}

					handled = true;
					break;
				case CONTEXT_SHOW_TRACK_INFO:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							audioItem.trackType.isLiveStream();
							this.pendingItem = audioItem;
							// Showing the progress dialog is what starts the fetch:
							// onPrepareDialog reads pendingItem and launches the matching task.
							showDialog(DIALOG_GET_METADATA);	// Gets it and shows the track info
						}
					}

					handled = true;
					break;
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							// Only remote, non-live tracks can be downloaded. The bound cache
							// service is called directly; if it is not bound yet, a start intent
							// carries the request instead. AUTOPLAY true makes
							// AudioCacheServiceReceiver play the track when the download broadcast
							// arrives.
							if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
								if (this.cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", null,
														   					  getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}

					handled = true;
					break;
				case CONTEXT_MENU_DOWNLOAD_ONLY:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
								if (this.cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", null,
														   					  getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}

					handled = true;
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					// Cancelling needs the bound service; there is no intent path for it.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					handled = true;
					break;
				// Deleting works through the bound service when there is one, otherwise through a
				// DELETE intent to the cache service.
				case CONTEXT_MENU_DELETE_FILE:
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							if (this.cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DELETE", null,
														   					  getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					handled = true;
					break;
				// Both the play-now and the play-next entries start the chosen row at once through
				// playTrackAt.
				case CONTEXT_MENU_PLAY_NOW:
					playTrackAt(position);
					handled = true;
					break;
				case CONTEXT_MENU_PLAY_NEXT:
					playTrackAt(position);
					handled = true;
					break;
				case CONTEXT_MENU_PAUSE:
					if (this.audioService != null && this.playlist != null) {
						// Acts only if the row is the current track of the playlist the service
						// holds; other rows are ignored. Autoplay is turned off first so the pause
						// is not followed by an automatic restart.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// Pause the playing track at currently playing position.
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					handled = true;
					break;
				case CONTEXT_MENU_STOP:
					if (this.audioService != null && this.playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// Stop the playing track at currently playing position.
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					handled = true;
					break;
				// For the playing row, the player seeks to 0 and the cached index is reset. For
				// any other row, only the cache index is reset, which needs the bound cache
				// service. The list is redrawn only if something changed.
				case CONTEXT_MENU_RESET_POSITION:
					boolean changed = false;

					if (this.audioService != null && this.playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							// Move the playing track back to its start.
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (this.cacheService != null) {
								cacheService.setIndex(playlist.getTrackUri(position), 0);
							}

							changed = true;
						} else if (this.cacheService != null) {
							cacheService.setIndex(playlist.getTrackUri(position), 0);
							changed = true;
	 					}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					handled = true;
					break;
			}
		}

        return handled ? handled : super.onContextItemSelected(item);
    }

	/**
	 * Share prefers the service's now-playing text, which must not be the "no track" text, with
	 * the URI appended for remote items. Without a loaded track it describes the local current
	 * item, and with neither it names the app. The shuffle items leave handled false, so super
	 * also runs for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			case R.id.share:
				String message = "";
			
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
		
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (message.length() > 0) {
								message += " ";
							}

							message += audioItem.uri;
						}
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					message = buildListeningToText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			case R.id.refresh:
				// The list position is saved first so that refreshPlaylistView scrolls back to it
				// when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio items in the shuffle and repeat submenus from the stored modes, so the menu
	 * matches the preferences rather than the service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenu != null) {
			SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();

			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem modeItem = shuffleSubmenu.findItem (mode == Playlist.ShuffleMode.SEQUENTIAL ?
															 R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (modeItem != null) {
					modeItem.setChecked (true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

		if (repeatMenu != null) {
			SubMenu repeatSubmenu = repeatMenu.getSubMenu();

			if (repeatSubmenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int id;

				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem modeItem = repeatSubmenu.findItem(id);

				if (modeItem != null) {
					modeItem.setChecked (true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The callback carries only the request code, so the row comes from pendingTrackIndex. Only
	 * the first grant result is checked, because a single permission is requested. The pending
	 * values are cleared on every path, including denial and unknown codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case PERMISSION_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case PERMISSION_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case PERMISSION_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Managed dialogs are built once per id. The info dialog keeps its view in trackInfoView for
	 * onPrepareDialog, and both of its exits clear showingTrackInfo so it is not restored after
	 * rotation. Cancelling the progress dialog cancels the fetch and removes the dialog, so the
	 * next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {

		Dialog dialog;

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// The dialog's title and message are set in onPrepareDialog().
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
												   .setView(this.trackInfoView)
													.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

														   @Override
														   public final void onClick(DialogInterface dialog, int button) {

															   showingTrackInfo = false;
														   }
													   })
													  .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        										@Override
                        										public final void onCancel(DialogInterface dlg) {

 								  									showingTrackInfo = false;
                        							 			}
                     								   		})
													  .create();
  				break;
			case DIALOG_GET_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_METADATA);
						}
					}
				});

				// Returned directly; the DIALOG_SHOW_TRACK_INFO path instead falls through to the
				// return at the end.
				return progressDialog;				
			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog, each artist, album, year,
	 * shoutcast and description section, with its heading, line and text, is shown only when its
	 * value is non-empty. For the progress dialog, this is where the matching info task is
	 * started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Now configure the dialog view.
		if (id == DIALOG_SHOW_TRACK_INFO) {
			// showingTrackInfo guards against filling a dialog the user has already closed.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = this.trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View layout = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = this.trackInfoView.findViewById(R.id.artist_text);

				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				layout = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				layout = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				layout = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				layout = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (layout != null) {
						layout.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
						    this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; before layout the
							// content has no height, so scrollTo would land at 0.
							scrollView.post(new Runnable() {
								
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (layout != null) {
						layout.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_METADATA) {
			AudioItem audioItem = this.pendingItem;

			if (audioItem != null) {
				// Live streams use MetadataFetcher on the stream URI, assets are read through a
				// file descriptor, and everything else is fetched remotely by URI.
				if (audioItem.trackType.isLiveStream()) {
                    // Metadata is fetched only when the stream uri is non-null and differs from
                    // lastStreamWithoutStatus; otherwise the info dialog opens at once with empty stream
                    // info.
                    if (isNewStream(audioItem.uri)) {
						this.pendingItem = audioItem;
				        Audio167869TrackDownloadListener listener = new Audio167869TrackDownloadListener (this, audioItem);
						MetadataFetcher metadataFetcher = new MetadataFetcher(listener);
						this.pendingInfoTask = metadataFetcher;
						metadataFetcher.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());	// Calls removeDialog(DIALOG_GET_METADATA)
					}
            	} else {
					this.pendingItem = audioItem;
					Audio167869TrackInfoCallback listener = new Audio167869TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(listener);
						this.pendingInfoTask = localTrackInfoTask;

						try {
							String fileUri = audioItem.uri;
							// Without a playlist, the playlist id string serves as the folder. For
							// example, folder "f" and uri "t.mp3" open "f/t.mp3"; a null or empty
							// folder leaves the uri as it is.
							String folder = (this.playlist != null) ? this.playlist.folder : "Audio167869/playlist_590748_495624_167869";

							if (folder != null && !"".equals(folder)) {
								fileUri = folder + "/" + fileUri;
							}

							AssetFileDescriptor fd = this.getAssets().openFd(fileUri);
							localTrackInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ex) {
							ex.printStackTrace();
							this.pendingInfoTask = null;
							this.pendingItem = null;

							if (handler != null) {
								handler.post(new Audio167869TrackInfoRunnable (this, audioItem));
							}
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						this.pendingInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] { audioItem.uri });
 					}
				}
			} else {
				// Without a pending item, an error toast is posted.
				if (handler != null) {
					handler.post(new Audio167869TrackInfoErrorToast (this));
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState (outState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastStreamWithoutStatus);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// The visible list row and player state are saved each time the screen leaves the
		// foreground.
		savePlaylistPosition();

		this.configChanging = false;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Binds the player and the cache service once per start, registers four receivers, each only
	 * if not already registered, then refreshes the seek bar. The service is usually not connected
	 * yet at that point, so onServiceConnected calls updateSeekBar again.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		this.playerMode = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.norridex.media.gus.azmi.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates each service if it is not already running; the START action
			// on the player intent is passed along with the bind.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED");
			filter.addAction("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED");
			filter.addAction("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED");
			filter.addAction("com.norridex.media.gus.azmi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norridex.media.gus.azmi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		if (this.cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_LOADED);
			filter.addAction(AudioCacheService.ACTION_DOWNLOADED);
			filter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * An expandable list is saved unless the manager is already saving or expanding it. The cache
	 * pass is cancelled, both services are unbound and all receivers are unregistered, so no
	 * broadcast reaches this screen while stopped. Cached views are dropped and the spinner
	 * hidden.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (this.playlistExpandable && !Audio167869_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheStateTask != null) {
			this.cacheStateTask.cancel(true);	// Interrupt the task if it's running.
			this.cacheStateTask = null;
		}

		// The cache connection was bound together with the player connection in onStart, so both
		// are released together here.
		if (this.serviceBound || this.serviceBindRequested) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
			unbindService(cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			this.cacheReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running info fetch and stops the pause blink, so neither touches views of a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if (this.pendingInfoTask != null) {
    		this.pendingInfoTask.cancel(true);
			this.pendingInfoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
		// A paused player's blinking time stops with the screen.
		this.blinkHandler.stop();
	}

	/**
	 * Stores the first fully visible row, using 0 when there is none (NO_POSITION), plus the
	 * playlist's player state name and current index. commit writes synchronously before the
	 * activity goes on.
	 */
	private void savePlaylistPosition() {

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A colour of -1 means no swatch colour, so the control bar keeps its background; the icon
	 * colours are reapplied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int activeIconColor) {

		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(activeIconColor);
	}

	/**
	 * With -1, the active colour is the toolbar theme's foreground; otherwise it is the given
	 * colour. The inactive colour is the active one dimmed by the theme, or equal to it if the
	 * theme attribute does not resolve. The shuffle and repeat icons start inactive, and
	 * updateShuffleIcon and updateRepeatIcon retint them.
	 */
	private void applyToolbarColors(int activeIconColor) {

		if (activeIconColor == -1) {
			int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

			if (resId != 0) {
				this.activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, resId));
			}
		} else {
			this.activeColor = activeIconColor;
		}

		this.inactiveColor = this.activeColor;

		int resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);

		if (resId != 0) {
			this.inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemedContext(this, resId), this.activeColor);
		}

		ImageView imageView = findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		imageView = findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * One click listener serves both buttons and switches on the button id it receives; cancelling
	 * goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 *	Make sure WRITE_EXTERNAL_STORAGE permission has been granted before calling setMediaAs().
	 */
	private void requestStorageThenSetAudio(int requestCode, int trackIndex) {

		// The request is stored before any dialog, because the permission answer comes back
		// asynchronously and carries only the request code.
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the explanation dialog comes first
			// and the system request is made only from its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
									 new DialogInterface.OnClickListener() {

						                    @Override
						                    public final void onClick(DialogInterface dialog, int button) {
												switch (button) {
													case DialogInterface.BUTTON_NEGATIVE:
														pendingPermissionCode = -1;
														pendingTrackIndex = -1;
														break;
													case DialogInterface.BUTTON_POSITIVE:
						               					ActivityCompat.requestPermissions(Audio167869.this,
															              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														             	  pendingPermissionCode);
														break;
													default:
														pendingPermissionCode = -1;
														pendingTrackIndex = -1;
														break;
												}
						                    }
						                },
						                new DialogInterface.OnCancelListener() {

        						            @Override
        						            public final void onCancel(DialogInterface dialog) {
		        						   		pendingPermissionCode = -1;
												pendingTrackIndex = -1;
							                } 
							            });
		         	
				// Don't call setMediaAs() here. It will be called later if the permission was granted.
			} else {
       			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

       			// Don't call setMediaAs() here. It will be called later if the permission was granted.
			}
		} else {
			// Permission has already been granted.
			switch (requestCode) {
				case PERMISSION_FOR_RINGTONE:
					setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_FOR_NOTIFICATION:
					setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_FOR_ALARM:
					setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingPermissionCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult rechecks canWriteSettings and, if it is granted, continues with
	 * requestStorageThenSetAudio. Dismissing the dialog drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener() {

				                    @Override
				                    public final void onClick(DialogInterface dialog, int button) {
										switch (button) {
											case DialogInterface.BUTTON_NEGATIVE:
												pendingPermissionCode = -1;
												pendingTrackIndex = -1;
												break;
											case DialogInterface.BUTTON_POSITIVE:
												Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
												intent.setData(Uri.parse("package:com.norridex.media.gus.azmi"));
												startActivityForResult(intent, 50);
												break;
											default:
												pendingPermissionCode = -1;
												pendingTrackIndex = -1;
												break;
										}
				                    }
				                },
				                new DialogInterface.OnCancelListener() {

        					            @Override
        					            public final void onCancel(DialogInterface dialog) {
		        					   		pendingPermissionCode = -1;
											pendingTrackIndex = -1;
						                } 
						            });
	}

	/**
	 * True when the service's playlist is the same as the local one, whether it is playing, paused
	 * or stopped, not only while audio plays.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return audioService != null && playlist != null &&
							playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * From Marshmallow on, WRITE_SETTINGS must be granted on the system settings screen, and
	 * Settings.System.canWrite reports whether it is.
	 */
	@SuppressLint("InlinedApi")
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		// Before Marshmallow no runtime grant is needed.
		return true;
	}

	/**
	 *	Make sure WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE permissions have been granted,
	 *	then set the audio asset as either a ringtone, notification sound or alarm sound.
	 */
	private void setMediaAs(int trackIndex, int ringtoneType) {

		// External storage must be mounted, the row must be valid, and live streams are refused. A
		// ringtone also needs telephony, while notification and alarm sounds do not. The item, its
		// folder and the type go to SetRingtoneService, which answers with a RINGTONE_SET or ERROR
		// broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// Prepare the intent and start the service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
 						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// No external storage.
			String message = getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only for a non-null value that differs from lastStreamWithoutStatus, which is saved and restored
	 * with the instance state.
	 */
	private boolean isNewStream(String stream) {

		// For example, with lastStreamWithoutStatus null, any non-null uri counts as new; a null
		// uri is never new.
		return stream != null && !stream.equals(this.lastStreamWithoutStatus);
	}

	/**
	 * Pending state is cleared at once so a save before the post runs does not restart the fetch.
	 * The posted runnable removes the progress dialog before showing the info dialog. Stream info
	 * adds the song title and a status block; an empty or null info leaves just the item title.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		this.pendingInfoTask = null;
		this.pendingItem = null;

		// The handler is used to show the info after removing the dialog.
		if (this.handler != null) {
			Runnable runner = new Runnable() {

								  @Override
								  public final void run() {
									  removeDialog (DIALOG_GET_METADATA);

									  // The comparison is by identity with the shared empty
									  // instance. For example, title "Radio" with song "Song"
									  // becomes "Radio", a blank line, then "Song".
									  if (info != null && info != ShoutcastInfo.empty()) {
										  String eol = System.getProperty("line.separator");

										  if (info.getSongTitle().length() > 0) {
										  	  trackInfoTitle = item.title + eol + eol + info.getSongTitle();
										  } else {
											  trackInfoTitle = item.title;
										  }

										  // Status 0 shows the offline text and any other value
										  // the online text, followed by listeners, peak, maximum
										  // and bitrate lines.
										  trackInfoShoutcast =
											  (info.status != 0 ?
												  getString(R.string.metadata_status_online) :
 												  getString(R.string.metadata_status_offline)) + eol +
 											  getString(R.string.metadata_current_listeners, info.currentListeners,
 													  info.uniqueListeners) + eol +
 											  getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
 											  getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
 											  getString(R.string.metadata_bitrate, info.bitrate);
									  } else {
										  trackInfoTitle = item.title;
										  trackInfoShoutcast = "";
									  }

									  // Info doesn't provide values for the following:
	               					  trackInfoArtist = "";
	               					  trackInfoAlbum = "";
	               					  trackInfoYear = "";
	               					  trackInfoDescription = item.description;
	               					  trackInfoScrollY = 0;
									  showingTrackInfo = true;
									  showDialog(DIALOG_SHOW_TRACK_INFO);
                                      isNewStream(item.uri);
								}
							};

			handler.post(runner);
		}
	}

	/**
	 *	Hands the newly loaded playlist to the audio service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		// The service always ends up with the new playlist. When the service's list differs but is
		// the same playlist, the new list's current index is moved to the service's current item,
		// found first by item and then by uri. A different playlist in the service leaves it as it
		// is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// Comparison state is reset before the isEqualTo and isSamePlaylist checks below.
				Playlist.resetComparison();

				// Callers set the playlist field to newPlaylist just before this call, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// When the service's index no longer points at its current item, the index is
					// searched in the new list. If no item is found the index is -1, which
					// isValidIndex rejects, so the new list's own index is kept.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
														  audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state whenever the service has a
				// playlist, even when the two lists were already equal.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

    /**
     * On connection, the seek bar is updated and the pause blink started if the player is paused.
     * The service is then given the local list if it has none, without autoplay. If it holds the
     * same playlist, its object is adopted so the activity and the service share one instance.
     * Icons are refreshed from the stored modes last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {

			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
  			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
		 			audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on, changes to the local playlist are also changes to the
					// service's playlist object.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				if (pendingPlaylistRestore) {
					playTrackAt (0);
					pendingPlaylistRestore = false;
				}
        	}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}
        
        @Override
        public final void onServiceDisconnected(ComponentName component){

			serviceBound = false;
		}
    };

    /**
     * Once bound, the cache service is given this activity's cache file, and the cache pass runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {

			// The cache file for this activity is queued first, then the cache pass checks the
			// list against it. AudioCacheServiceReceiver runs the pass again when the cache
			// reports LOADED.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.queueFile("Audio167869_cache.dat");
			startCacheStateTask();
		}
        
        @Override
        public final void onServiceDisconnected(ComponentName component){

			cacheBound = false;
			audioCache = null;
		}
    };

    /**
     * The local index is moved first, even when nothing can be played. The item is read from the
     * adapter, and playback starts only with a service present. If the service is not bound yet,
     * the same play intent is used to bind it. Nulling the title view makes updateSeekBar write
     * the new title.
     */
    private void playTrackAt(int index) {

		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (serviceBound) {
				updateSeekBar();
			} else {
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
    }

	/**
	 * Builds "title (artist, album, year)" with only the parts present, adds the uri for remote
	 * items, and wraps the result in the listening_to string. For example, title "Song", artist
	 * "A", year "1999" and remote uri U give "Song (A, 1999) U". With no title, the uri alone is
	 * used.
	 */
	private String buildListeningToText(AudioItem item) {

		String messageText = "";

		if (item != null) {
			String songTitle = item.title;

			if (songTitle != null && songTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				messageText = songTitle;

				if (hasArtist || hasAlbum || hasYear) {
					messageText += " (";

					if (hasArtist) {
						messageText += artist;

						if (hasAlbum) {
							messageText += ", " + album;
						}

						if (hasYear) {
							messageText += ", " + year;
						}
					} else if (hasAlbum) {
						messageText += album;

						if (hasYear) {
							messageText += ", " + year;
						}
					} else if (hasYear) {
						messageText += year;
					}

					messageText += ")";
				}

				if (item.isRemote()) {
					if (messageText.length() > 0) {
						messageText += " ";
					}

					messageText += item.uri;
				}
			} else {
				String uriString = item.uri;

				if (uriString != null && uriString.length() > 0) {
					messageText = item.uri;
				}
			}
		}

		messageText = getString(R.string.listening_to, messageText);
		return messageText;
	}

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes reset or
     * refresh the seek bar, buttons, blink and title, then redraw the list. Position, now-playing
     * text and error broadcasts update the matching views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
				if ("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED".equals(action)) {
	                String stateName = intent.getStringExtra("com.norridex.media.gus.azmi.extra.STATE");
					intent.getIntExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
					// Enum valueOf throws for a missing or unknown state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state) {
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// Stopping blanks the title, except when it already shows the "no
							// track" text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}

							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkHandler != null && currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkHandler != null) {
								blinkHandler.start();
							}

							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED".equals(action)) {
					// Positions are applied only once updateSeekBar has cached the seek bar.
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.norridex.media.gus.azmi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				} else if ("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT");
	
					// Empty text becomes "no track". Non-empty text that arrives while the player
					// is stopped and the title is not already "no track" is blanked, so a stopped
					// player does not show a stale title.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}

					setTrackTitleText(nowPlaying);
			    } else if ("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED".equals(action)) {
			    } else if ("com.norridex.media.gus.azmi.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.norridex.media.gus.azmi.extra.ERROR_MESSAGE");
                       
                    if (errorText != null) {
						setTrackTitleText(errorText);
					}
				}
			}
		}
    }

    /**
     * Registered for both actions of SetRingtoneService, and both are matched here without further
     * handling.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.norridex.media.gus.azmi.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it to the
     * service, redraw it and refresh the icons. LOADED also saves the list, since expansion
     * already saves on its own. NOT_LOADED starts an expansion. Of the error statuses, only
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean stateIsCurrent = false;

				// This is decided before the local playlist is replaced, so it compares the
				// service's list with the old local one; a service without a playlist also counts
				// as current.
				if (audioService != null && (audioService.getPlaylist() == null ||
											 audioService.getPlaylist().isSamePlaylist(playlist))) {
					stateIsCurrent = true;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio167869_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();

					if (stateIsCurrent) {
  		 				audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				
					// The paused blink is restarted because the adopted playlist can make this the
					// current playlist again.
					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}	
			} else if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean stateIsCurrent = false;

				if (audioService != null && (audioService.getPlaylist() == null ||
											 audioService.getPlaylist().isSamePlaylist(playlist))) {
					stateIsCurrent = true;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio167869_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (stateIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.norridex.media.gus.azmi.Audio167869.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// Enum valueOf throws for a status name that PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
    }

    /**
     * A loaded cache map is checked against the files and the player; a download asked with
     * autoplay (CONTEXT_MENU_DOWNLOAD_AND_PLAY) plays once its file is in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * A LOADED broadcast reruns the cache pass. Any other action plays the downloaded track
         * only if autoplay was requested and its uri is found in the local playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
			if (AudioCacheService.ACTION_LOADED.equals(intent.getAction())) {
				startCacheStateTask();
			} else if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
				int index = playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
				if (index >= 0) {
					playTrackAt(index);
				}
			}
		}
    }

	/**
	 * Runs the cache pass anew, in place of one still running.
	 */
	private void startCacheStateTask() {
		// cancel(true) interrupts a pass still running, and a fresh task is created each time
		// because an AsyncTask can be executed only once.
		if (this.cacheStateTask != null) {
			this.cacheStateTask.cancel(true);
		}
		this.cacheStateTask = new CacheStateTask();
		this.cacheStateTask.activity = this;
		this.cacheStateTask.execute();
	}

    /**
     * Walks the playlist on a background thread, reading the activity's fields directly through
     * activity, and reports whether any cache entry changed. With the player bound, it also fixes
     * stale play states and queues downloads. Without the player, it only checks downloaded flags.
     * onPostExecute redraws the list only for a change in a pass that was not cancelled.
     */
    final class CacheStateTask extends AsyncTask {

		Audio167869 activity;

    	@Override
    	protected final Object doInBackground(Object[] args) {

	        boolean refresh = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean enabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service holds another playlist, the empty item is used as the
					// current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem audioItem;

					String uri;
					int size = activity.playlist.size();

					// isCancelled is checked on each row, so a cancelled pass stops between rows.
					for (int index = 0; index < size && !isCancelled(); index++) {
						audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							uri = audioItem.uri;
					
							// Update the item's cache status.
							boolean isCurrent = audioItem.matches(currentItem);

							// First verify that caching is enabled and that the file exists. This
							// will remove any request to mark the item as downloaded if it is
							// really not present.
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {	// Is marked as cached.
									// An entry marked downloaded stays so only if caching is
									// enabled and its file exists. For example, a deleted file or
									// caching switched off clears the flag and asks for a redraw.
									boolean cachingIsValid = enabled && activity.cacheService != null &&
															 uri != null && uri.length() > 0 &&
															 new File(activity.cacheService.getFilePath(uri)).exists();

									if (!cachingIsValid) {
										activity.cacheService.setDownloaded(uri, false);
										refresh = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Next check the state in case it's marked as queued.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										    state == CacheItem.CacheState.STREAMING) &&
								           (!isCurrentPlaylist || !isCurrent)) {
									// If now playing or streaming, but isn't current playlist or current track,
									// set state to stopped.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									refresh = true;
								}
							}

							// Update the cache status for the current playlist to the current
							// service status because that will be most up to date.
							if (isCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
																		 CacheItem.CacheState.STREAMING);
										refresh = true;
									} else {
										activity.cacheService.setStatus(uri,
																		 CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					AudioItem audioItem;
					String uri;
					int size = activity.playlist.size();

					for (int index = 0; index < size && !isCancelled(); index++) {
						audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							uri = audioItem.uri;

							// First verify that caching is enabled and that the file exists. This
							// will remove any request to mark the item as downloaded if it is
							// really not present.
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {	// Is marked as cached.
									boolean cachingIsValid = enabled && activity.cacheService != null &&
															 uri != null && uri.length() > 0 &&
															 new File(activity.cacheService.getFilePath(uri)).exists();

									if (!cachingIsValid) {
										activity.cacheService.setDownloaded(uri, false);
										refresh = true;
									}
								}
							}
                        }
					}
                }
			}

			return new Boolean(refresh);
		}

    	@Override
    	protected final void onCancelled() {
	    }

    	@Override
    	protected final void onPostExecute(Object result) {

			Boolean refresh = (Boolean)result;

			// A cancelled pass does not redraw, even if it changed entries before stopping.
			if (!isCancelled() && refresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
	    }
    }

	/**
	 * With the refresh item known, its action view becomes a spinner. Before the menu exists, the
	 * request is remembered for onCreateOptionsMenu instead.
	 */
	private void showRefreshProgress() {

		this.startProgressWhenReady = false;

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		} else {
			this.startProgressWhenReady = true;
		}
	}

	void hideRefreshProgress() {

		if (refreshMenuItem != null) {
			// Setting a null action view brings back the refresh icon.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		this.startProgressWhenReady = false;
	}

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkHandler =
						 new BlinkTimer (new Runnable() {

						 	@Override
						 	public final void run() {

								if (currentTimeView != null) {
						 			if (blinkVisible) {
										currentTimeView.setVisibility(View.VISIBLE);
									} else {
										currentTimeView.setVisibility(View.INVISIBLE);
									}

						 			blinkVisible = !blinkVisible;
					 			}
							}
						 });

	/**
	 * Toggled on each blink tick; its starting value decides whether the first tick shows or hides
	 * the label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so its posts run on the main thread.
	 * onPrepareDialog and showTrackInfo post through it to touch dialogs after the current
	 * callback returns.
	 */
	final private Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and time label from the service position every 1000 ms. It re-posts
	 * itself only while the service is playing, so it stops on pause, and updateSeekBar starts it
	 * again. A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Set in onCreate from the display rotation.
	 */
	private int lastRotation = -1;
}
