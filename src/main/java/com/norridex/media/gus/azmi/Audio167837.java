/*
 * Shows one fixed playlist of audio tracks with a play/pause/seek control bar. Playback runs in
 * AudioService and downloads in AudioCacheService; the screen binds to both in onStart and
 * releases them in onStop. The playlist is either built at once from resource arrays or loaded and
 * expanded by Audio167837_PlaylistManager. That service is driven by intents, receives and returns
 * the playlist through its static current-playlist slot, and reports back by broadcast. Shuffle
 * and repeat modes live in a shared preferences file and are applied to both the displayed
 * playlist and the service's copy. A per-track context menu handles track info, sharing, cache
 * actions and setting a ringtone, notification or alarm sound through a two-step permission flow.
 */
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
 * Acts as the click listener for the control bar buttons and as the row-click and context-menu
 * callback target that AudioListAdapter is given in refreshList.
 */
public class Audio167837 extends AndromoActivity
implements View.OnClickListener,
		AudioListAdapter.RowClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Codes 1–3 serve as runtime-permission request codes and as selectors in
	 * handleStoragePermission.
	 */
	private static final int REQUEST_CODE_WRITE_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_PERMISSION_FOR_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_PERMISSION_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and then
	 * continues with the storage step, using the permissionRequestCode and pendingTrackId saved
	 * before the screen was opened.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Managed dialog ids. DIALOG_GET_TRACK_INFO is a progress dialog whose onPrepareDialog starts
	 * the metadata fetch; DIALOG_TRACK_INFO shows the gathered fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	//	Context menu groups
	private static final int C_CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context-menu entry uses one of these as its group id and the row index as its item id,
	 * so onContextItemSelected switches on the group and reads the track from the id.
	 */
	private static final int C_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int C_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int C_CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int C_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are the cache and playback entries; onContextItemSelected handles them by
	 * group id just like the entries above.
	 */
	private static final int C_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int C_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int C_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int C_CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int C_CONTEXT_MENU_GROUP_RESUME = 15;
	private static final int C_CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int C_CONTEXT_MENU_GROUP_STOP = 17;
	private static final int C_CONTEXT_MENU_GROUP_RESET = 18;
	private static final int C_CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * -1 means not yet looked up; onCreate fills it from AppConfig. The share actions use it to
	 * get the app name when there is no track text.
	 */
	int appId = -1;
	private int toolbarColor;

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//	The displayed playlist
	private Playlist playlist;

	//	State of the track info dialog that's displayed in onPrepareDialog()
	private View trackInfoView;
	/**
	 * Everything the track info dialog displays. onSaveInstanceState stores it and onCreate reads
	 * it back, so a recreated screen can show the same dialog content without fetching again.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Track whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO), read
	 * by onPrepareDialog, and cleared when the fetch finishes, fails or is cancelled. It is
	 * parcelled under "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask metadataTask;
	/**
	 * Compared by isNewStream; a live track whose URL equals this value skips the metadata fetch. It
	 * is saved under "LastBad7Html".
	 */
	volatile String lastStreamWithoutStatus;

	/**
	 * True when the resource arrays describe a playlist the manager must expand. It chooses
	 * between loading through the manager and building locally in onCreate, and it gates the save
	 * in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the first track is started once both the list and the service are ready. Both
	 * refreshList and onServiceConnected clear it after acting.
	 */
	private boolean pendingRestore;

	/**
	 * Last text put in the title view. It is saved under "StatusText" and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private boolean retainingConfig;

	private AudioCacheService cacheService;
	/**
	 * Background pass that reconciles cache states with files and the player. startCacheSync and
	 * onStop cancel it.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheConnected;
	/**
	 * A single Toast reused by showToast, so quick repeated taps replace the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	//	UI elements
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu, or null while the menu has not been created or when no
	 * refresh action is offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner that came before refreshItem existed.
	 * onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * Keeps the refresh item in the options menu. It is only set for an expandable playlist.
	 */
	private boolean needRefreshAction;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private AudioCache audioCache;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	//	Configuration Settings
	private PlaybackSource playerType = PlaybackSource.STREAM;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Feature switches for the context menu entries and for whether Share sits in the toolbar or
	 * is removed from the menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;

	//	Pending permission request and the track it applies to
	private int permissionRequestCode = -1;
	private int pendingTrackId = -1;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so onStart and playTrackAt do not bind twice while a connection is
	 * still on its way. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Receives the AudioService instance after binding and hands the displayed playlist to the
	 * service, or takes the service's copy when both describe the same playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The binder carries a reference to the service object itself, so the service's
			// methods and fields are called directly from here on.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Called first so the seek bar, times and buttons show the service's state as soon as
			// it connects.
			refreshSeekBar();

			// A player that was paused before this screen connected gets its blinking time display
			// right away.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				//	If the service playlist is null or empty, set it.
				//	Else if it matches the displayed playlist, use the service's version.
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist gets the displayed one.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					// Every hand-over of a playlist to the service also resets retryCount to 0 and
					// turns autoplay off. The other hand-overs in this class follow the same
					// pattern.
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The service's copy replaces the displayed one, so the list shows the
					// service's current index and state rather than a stale local copy.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending restore can only start playback now that a service exists to receive
				// the play intent.
				if (pendingRestore) {
					playTrackAt(0);
					pendingRestore = false;
				}
			}

			// Icons are drawn from the stored preferences, which both getters read first.
			updateShuffleIcon(getPlaylistOrder());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	private AudioService audioService;
	/**
	 * Receives the cache service, queues this screen's cache map file "Audio167837_cache.dat", and
	 * starts a first reconciliation pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheConnected = true;
			cacheService.queueFile("Audio167837_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheConnected = false;
			// The cached AudioCache reference is dropped along with the connection.
			audioCache = null;
		}
	};
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each tick of the timer flips the current-time text between visible and invisible. It is
	 * started when playback pauses and stopped when playback resumes or stops, with the text then
	 * forced visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) {
				return;
			}
			if (blinkOn) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkOn = !blinkOn;
		}
	});
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Moves the seek bar and current time forward once a second. It reposts itself only while the
	 * service reports playing, so a pause or stop ends the loop. refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			//	Keeps the seek bar and the current time in step while playing
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position == -1) {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reads "REPEAT_MODE" from the shared file "com.norridex.media.gus.azmi.AudioActivity",
	 * defaulting to OFF when it was never written. The stored text goes through valueOf, so it
	 * must be the name of a RepeatMode constant. setRepeatMode writes it.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;

		SharedPreferences sharedPrefs = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			repeat = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			//	If the SharedPreferences lookup above failed, try this:
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 * setPlaylistOrder writes it.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode shuffle = null;

		SharedPreferences sharedPrefs = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffle == null) {
			//	If the SharedPreferences lookup above failed, try this:
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Writes to this activity's own preferences (getPreferences), not the shared file used for the
	 * modes. It stores the scroll position as "listIndex" and, when a playlist exists, its player
	 * state name and current index. refreshList reads "listIndex" back.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			//	Save the offset of the first visible element
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, so the list reopens at
			// the top.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Asks the manager service to load "Audio167837_playlist.json" if it is no older than
	 * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver. Example: 1 * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.action.LOAD",
				null,
				this,
				Audio167837_PlaylistManager.class);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167837_playlist.json");
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// The playlist is placed in the manager's static slot before the intent is sent, so it is
		// there when the service handles SAVE.
		Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.action.SAVE", null, this, Audio167837_PlaylistManager.class);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167837_playlist.json");
		Audio167837_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Places an empty playlist with this screen's id, current modes and owner class in the
	 * manager's slot. It then asks the manager to fill it from the four resource arrays and save
	 * the result. Completion arrives as PLAYLIST_EXPANDED, and the spinner shown here is hidden
	 * there or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		//	Set up the intent
		Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio167837_PlaylistManager.class);

		//	Tell the PlaylistManager about the playlist to work on.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio167837/playlist_590748_495624_167837";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio167837_PlaylistManager.setCurrentPlaylist(builder.build());

		//	$intent parameters tell the PlaylistManager which resources to use
		//	to build a playlist.
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167837_track_files);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167837_track_titles);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167837_track_descriptions);
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167837_track_types);

		//	Save the outcome as well.
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167837_playlist.json");
		intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * True only while the service is connected and holds the same playlist as this screen. Seek,
	 * prev/next and state broadcasts are all gated on it, so a service playing another screen's
	 * playlist does not drive these controls.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Defaults to true when no TelephonyManager is available. PHONE_TYPE_NONE, as on a device
	 * without a phone radio, gives false.
	 */
	private boolean hasCellularRadio() {
		boolean hasCellularRadio = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasCellularRadio = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasCellularRadio;
	}

	/**
	 * First stores the request code and track, because the system dialog replies later through
	 * onRequestPermissionsResult. If storage access is already granted, the sound is set at once.
	 * Otherwise either a rationale dialog comes first or the system request is made directly.
	 * Example: code 2 for row 5 with access already granted calls startSetRingtone(5,
	 * TYPE_NOTIFICATION) and clears both fields.
	 */
	private void handleStoragePermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		pendingTrackId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reads the stored field because this listener runs after the
								// dialog closes; it holds the same requestCode.
								ActivityCompat.requestPermissions(Audio167837.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								pendingTrackId = -1;
								break;
							}
							default: {
								permissionRequestCode = -1;
								pendingTrackId = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingTrackId = -1;
					}
				});
			} else {
				// The reply goes to onRequestPermissionsResult under this same code, where 1 to 3
				// again select the sound type.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_CODE_WRITE_PERMISSION_FOR_RINGTONE: {
					startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_WRITE_PERMISSION_FOR_NOTIFICATION: {
					startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_WRITE_PERMISSION_FOR_ALARM: {
					startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackId = -1;
		}
	}

	/**
	 * Always explains first. OK opens the system write-settings page for this package. Its result
	 * returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which continues
	 * with handleStoragePermission using the stored code and track.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId) {
		permissionRequestCode = requestCode;
		pendingTrackId = itemId;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The page is scoped to this package through a "package:" URI.
						Uri uri = Uri.parse("package:com.norridex.media.gus.azmi");
						intent.setData(uri);
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						pendingTrackId = -1;
						break;
					}
					default: {
						permissionRequestCode = -1;
						pendingTrackId = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				pendingTrackId = -1;
			}
		});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing with back goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onConfirmListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onConfirmListener)
				.setNegativeButton(android.R.string.cancel, onConfirmListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and, for ringtones only, that the device has a phone
	 * radio. Each failed check shows its own toast. On success SetRingtoneService gets the item,
	 * the playlist folder and the type. Its reply broadcasts are RINGTONE_SET or ERROR.
	 */
	private void startSetRingtone(int itemId, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
					audioItem = playlist.getItem(itemId);
				}
				if (audioItem != null) {
					if (!audioItem.trackType.isLiveStream()) {
						//	Ringtones need a phone; notification and alarm sounds don't.
						if (hasCellularRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						//	Live streams can't be used as sounds.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this screen are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	/**
	 * False for null. Otherwise true whenever stream differs from lastStreamWithoutStatus, including while
	 * lastStreamWithoutStatus is null.
	 */
	private boolean isNewStream(String stream) {
		// The comparison is on the exact URL string.
		return ((stream != null) && !stream.equals(lastStreamWithoutStatus));
	}

	/**
	 * The checks short-circuit, so getFilePath is never called without a service or with a null
	 * or empty URL.
	 */
	private boolean isCachedFilePresent(String url) {
		return cacheService != null
				&& url != null
				&& url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Moves the playlist to index, hands the playlist to the service and sends the play intent
	 * with TRACK_INDEX. Nothing is sent when the adapter has no item at index or no service is
	 * connected. If the service is not yet bound, the same intent is also used to bind it, and
	 * onServiceConnected later refreshes the controls.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next refreshSeekBar reset the title from the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent,
						audioConnection,
						BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Exactly one of play and pause is shown: pause only while playing this screen's playlist,
	 * play otherwise. Buttons are looked up lazily because the controls come from an inflated
	 * stub.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF and unknown values use the plain repeat icon tinted inactive. ONE_TRACK uses the
	 * repeat-one icon and ALL_TRACKS the plain icon, both tinted active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeat) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the displayed playlist, redraws the icon and stores it
	 * under "REPEAT_MODE". A null or empty toast text shows nothing, which is how the menu entries
	 * set the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences sharedPrefs = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if (toast != null) {
			if (toast.length() > 0) {
				showToast(toast);
			}
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is present and only changes the tint; the other cases reset
	 * the drawable too.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton orderButton = findViewById(R.id.indicator_shuffle);
		if (orderButton != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					orderButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					orderButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					orderButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					orderButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					orderButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Turning shuffle on reorders the displayed playlist. The service's copy is only reshuffled
	 * when its order then differs from the displayed one, which also covers the case where both
	 * are the same object after onServiceConnected adopted the service's list. Turning shuffle off
	 * only records the mode here; no list is reordered.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shuffle, String message) {
		//	Update the displayed playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		//	Update the service's playlist
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle = true;
				if (playlist != null) {
					doShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (doShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		//	Update the display
		updateShuffleIcon(shuffle);

		//	Save the new setting for persistence
		SharedPreferences sharedPrefs = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * One Toast is made and then reused with new text, so each call replaces the visible message.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Builds the share text as the title, then any of artist, album and year in parentheses, then
	 * the URL for remote items, all wrapped in the listening_to string. Example: title "Song",
	 * artist "A", year "1999", no album, local file gives "Song (A, 1999)". An empty title falls
	 * back to the URL, and a null item leaves an empty label.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		//	Compute the text string
		String label = "";
		if (audioItem != null) {
			if (audioItem.title != null) {
				if (audioItem.title.length() > 0) {
					label = audioItem.title;

					String artist = audioItem.artist;
					String album = audioItem.album;
					String year = audioItem.year;
					boolean haveArtist = (artist != null) && (artist.length() > 0);
					boolean haveAlbum = (album != null) && (album.length() > 0);
					boolean haveYear = (year != null) && (year.length() > 0);

					if (haveArtist || haveAlbum || haveYear) {
						label += " (";
						if (haveArtist) {
							label += artist;
							if (haveAlbum) {
								label += ", " + album;
							}
							if (haveYear) {
								label += ", " + year;
							}
						} else if (haveAlbum) {
							label += album;
							if (haveYear) {
								label += ", " + year;
							}
						} else {
							if (haveYear) {
								label += year;
							}
						}
						label += ")";
					}

					if (audioItem.isRemote()) {
						if (label.length() > 0) {
							label += " ";
						}
						label += audioItem.uri;
					}
				}
			}

			if (label.length() == 0) {
				//	Fall back to the URL
				if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
					label = audioItem.uri;
				}
			}
		}

		label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * Final step of every metadata fetch. It clears the pending state at once and then posts to
	 * handler, which was created on the activity's main thread, so the dialog work runs there
	 * whichever thread the fetch reports on.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingItem = null;

		//	Propagate the results to the UI
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// Both null and the empty marker from ShoutcastInfo.empty() mean there is no
					// server data, and the Shoutcast section is then hidden.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						//	There is no Shoutcast metadata
						trackTitle = audioItem.title;
						trackShoutcast = "";
					} else {
						// When the server reports a current song, the title becomes the track
						// title, a blank line and the song. The status block lists online or
						// offline, then listener counts and bitrate, one per line.
						String lineSeparator = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackTitle = audioItem.title
									+ lineSeparator
									+ lineSeparator
									+ shoutcastInfo.getSongTitle();
						} else {
							trackTitle = audioItem.title;
						}
						trackShoutcast = (
								(shoutcastInfo.status != 0) ?
										getString(R.string.metadata_status_online)
										:  getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners,
								shoutcastInfo.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					// Shoutcast streams have no tag data, so these sections stay hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStream(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Callers assign the playlist field before calling, so playlist and newPlaylist are the same
	 * object here. When the service's copy differs from it, but is the same playlist, the
	 * service's playing track is located again in the new list. The index is reused if that slot
	 * still holds the service's current item; otherwise the item is found by identity, then by
	 * URI. Example: the item at index 3 in the old order and at 7 in the new one gives
	 * setCurrentIndex(7). A different playlist returns early and is left alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetComparison();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					//	Point the new playlist at the track the service is playing
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes on the service's playback state before it becomes the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Looks the seek bar up again on every call, since onStop drops it. It is enabled only while
	 * the service plays this screen's playlist. With a loaded track it takes its range from the
	 * duration, shows position and total, and starts progressUpdater if playing. A -1 from the
	 * service is shown as 0:00.
	 */
	void refreshSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position == -1) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out setProgress calls made by progressUpdater and by
						// broadcasts, which would otherwise send seeks back to the service.
						if (fromUser && audioService != null) {
							//	User changed the seek bar
							if (isPlayingThisPlaylist()) {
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

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The text is also kept in statusText so it survives recreation and can be compared after a
	 * stop.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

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

	/**
	 * Creates the adapter on the first call and later just gives it the new playlist. It then
	 * scrolls back to the "listIndex" that savePreferences stored.
	 */
	void refreshList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new AudioListAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio167837));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			//	Restore the visible offset of the first element
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstVisible = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisible);
				}
			}

			if (pendingRestore && (playlist != null) && (audioService != null)) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts the first track only if the service is stopped, or is paused on another
				// playlist. A service playing, or paused on this same playlist, is left as it is.
				if (audioService.isStopped()
						|| (audioService.isPaused() && (!match))) {
					playTrackAt(0);
				}
				pendingRestore = false;
			}
		}
	}

	/**
	 * -1 means no color was supplied, and the toolbar theme's foreground color is used if the
	 * theme defines one. The inactive color is a dimmed active color. Play, pause, prev, next and
	 * the time texts get the active color. Shuffle and repeat get the inactive one until
	 * updateShuffleIcon or updateRepeatIcon retints them by mode.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			//	No color given; use the toolbar theme's color if there is one.
			int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = color;
		}

		// Without a toolbar theme the inactive tint equals the active one.
		inactiveColor = activeColor;

		int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemedContext(this, themeResId), activeColor);
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}

		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		ImageView triggerView = findViewById(R.id.prev);
		if (triggerView != null) {
			triggerView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		triggerView = findViewById(R.id.next);
		if (triggerView != null) {
			triggerView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		triggerView = findViewById(R.id.indicator_shuffle);
		if (triggerView != null) {
			triggerView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		triggerView = findViewById(R.id.indicator_repeat);
		if (triggerView != null) {
			triggerView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Wires the screen in order: inflate the controls stub, attach button listeners, set up the
	 * list, restore saved state, start getting the playlist, then set up volume, ad and colors.
	 * The playlist arrives either synchronously, for a fixed list, or later through
	 * PlaylistManagerReceiver once onStart has registered it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio167837_activity_title);

		//	Inflate the music controls panel
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep the id from its own root view.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				//	Inflation failed, so hide the placeholder
				musicControlsStub.setVisibility(View.GONE);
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

		//	Get a handle to the RecyclerView and initialize the LayoutManager
		trackList = findViewById(R.id.recycler);
		// The layout must contain the recycler view, because it is used here without a null check.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppConfig.getAppId(this);
		}

		//	Get the runtime parameters
		boolean startedLoading = false;
		// On recreation, startedLoading is set when the info dialog was open or a fetch was
		// pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored value still keeps isNewStream from asking a server again for a stream
			// known to have no status page.
			lastStreamWithoutStatus = savedInstanceState.getString("LastBad7Html");

			startedLoading = showingTrackInfo;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startedLoading = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRestore = false;
		// A load or expansion is already running, for example across a rotation, so none is
		// started. Its result arrives by broadcast.
		if (Audio167837_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				// Both flags take the expandability of the resource arrays, but only on a fresh
				// start; a recreation keeps its saved values.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio167837_track_types,
						R.array.Audio167837_track_files);
			}

			//	If we're expanding a playlist, show the progress.
			if (Audio167837_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio167837_track_types,
					R.array.Audio167837_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				//	A saved playlist up to a day old is used; no limit otherwise.
				loadPlaylist(((!showingTrackInfo)
						&& (!startedLoading)) ? (1L*60L*60L*24L*1000L) : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio167837/playlist_590748_495624_167837";

				//	Build from the resource arrays
				builder = builder.addTracks(this,
						R.array.Audio167837_track_files,
						R.array.Audio167837_track_titles,
						R.array.Audio167837_track_descriptions,
						R.array.Audio167837_track_types);

				//	Load the playlist and update the UI
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistOrder();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// While this screen is in front, the volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Gives theme-based colors until onToolbarSwatchReady supplies real ones.
		applyThemeColor(-1);
	}

	/**
	 * Binds both services once per start, with the START action and player type 0 for audio. It
	 * then registers the four receivers, each guarded by a null check so repeated starts do not
	 * register twice. onStop unregisters them and nulls the fields.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		//	Bind to the player and cache Services
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.norridex.media.gus.azmi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
			bindService(intent,
					audioConnection,
					Context.BIND_AUTO_CREATE);
			bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
					cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		//	Prepare to receive broadcasts from AudioService
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.norridex.media.gus.azmi.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.norridex.media.gus.azmi.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		//	Prepare to receive broadcasts from Audio167837_PlaylistManager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_LOADED);
			filter.addAction(AudioCacheService.ACTION_DOWNLOADED);
			filter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// Before the service connects this disables the seek bar; onServiceConnected calls it
		// again.
		refreshSeekBar();
	}

	/**
	 * Brings the cache state of every track in line with the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio167837 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object [] params) {
			boolean updatesNeeded;

			if (activity.playlist != null && activity.cacheService != null) {
				// With caching disabled, every downloaded flag is cleared by the check below.
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, currentItem is
					// AudioItem.empty(). Every status update below also requires match.
					AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// The loop stops early once the task is cancelled.
					int count = activity.playlist.size();
					updatesNeeded = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}

						// The track URI serves as the cache key throughout.
						String uri = audioItem.uri;
						// Against AudioItem.empty(), no item counts as current, so the
						// current-track updates are skipped.
						boolean isCurrent = audioItem.matches(currentItem);

						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// The downloaded flag is kept only when caching is enabled and the
							// cached file exists. In every other case it is cleared.
							if (cacheItem.downloaded
									&& !(cachingEnabled && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								updatesNeeded = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued cacheable non-stream items start
							// downloading. The final false is the same flag DOWNLOAD_AND_PLAY
							// passes as true, so these downloads do not autoplay.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
									activity.cacheService.download(audioItem.uri, false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING)) {
								// Entries still marked as playing or streaming that are no longer
								// the service's current track are set to STOPPED.
								if (!match || !isCurrent) {
									//	This one isn't playing any more.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updatesNeeded = true;
								}
							}
						}

						// The current track gets STREAMING, PLAYING or PAUSED from the service; a
						// stopped current track is left unchanged.
						if (match && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									updatesNeeded = true;
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									updatesNeeded = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								updatesNeeded = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked; playing states are
					// left as they are.
					int count = activity.playlist.size();
					updatesNeeded = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).downloaded
									&& !(cachingEnabled && activity.isCachedFilePresent(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								updatesNeeded = true;
							}
						}
					}
				}
			} else {
				updatesNeeded = false;
			}
			return new Boolean(updatesNeeded);
		}

		@Override
		protected final void onPostExecute(Object data) {
			boolean updatesNeeded = ((Boolean) data).booleanValue();
			// A task that was cancelled, because it was replaced by startCacheSync or stopped in
			// onStop, does not redraw the list.
			if (!isCancelled() && updatesNeeded && activity.trackList != null) {
				//	Refresh the UI
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playback index each time the screen leaves the foreground;
		// refreshList restores them.
		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onDestroy() {
		// Bindings and receivers were already released in onStop. This cancels the info fetch and
		// drops the service reference.
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		// A paused player's blinking time stops with the screen.
		blinkTimer.stop();
	}

	/**
	 * The dialog's scroll offset is read live from its scroll view, so the restored dialog reopens
	 * at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastStreamWithoutStatus);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Managed dialogs: the activity calls this once per id and keeps the result until
	 * removeDialog, then calls onPrepareDialog before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Both ways of closing clear the flag, so a later recreation does not
						// reopen the dialog.
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				};
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, dismissListener)
						.setOnCancelListener(cancelListener)
						.create();
			}
			break;

			case DIALOG_GET_TRACK_INFO: {
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling does nothing more unless a fetch is running. Otherwise the
						// task is cancelled, the pending state is dropped and the dialog
						// discarded.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				};
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(onCancelListener);
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For DIALOG_TRACK_INFO it fills the view from the stored fields. For DIALOG_GET_TRACK_INFO it
	 * starts the fetch for pendingItem on one of three paths: a live stream queries its server's
	 * status, an asset reads its local file's tags, and any other track reads remote tags. Each
	 * path ends by showing DIALOG_TRACK_INFO.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section is a heading, a divider and a text view, shown together when its
				// value is non-empty and hidden together otherwise.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackTitle != null) && (trackTitle.length() > 0)) {
							textView.setText(trackTitle);
						} else {
							// A missing title shows the track_has_no_title string instead of an
							// empty line.
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumLabel != null) { albumLabel.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumView != null) {
							albumView.setText(trackAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumLabel != null) { albumLabel.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumView != null) { albumView.setVisibility(View.GONE); }
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearLabel != null) { yearLabel.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearView != null) {
							yearView.setText(trackYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearLabel != null) { yearLabel.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearView != null) { yearView.setVisibility(View.GONE); }
					}

					View metadataLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View metadataLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView metadataView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (metadataLabel != null) { metadataLabel.setVisibility(View.VISIBLE); }
						if (metadataLine != null) { metadataLine.setVisibility(View.VISIBLE); }
						if (metadataView != null) {
							metadataView.setText(trackShoutcast);
							metadataView.setVisibility(View.VISIBLE);
						}
					} else {
						if (metadataLabel != null) { metadataLabel.setVisibility(View.GONE); }
						if (metadataLine != null) { metadataLine.setVisibility(View.GONE); }
						if (metadataView != null) { metadataView.setVisibility(View.GONE); }
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionLabel != null) { descriptionLabel.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionView != null) {
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(View.VISIBLE);

							//	Restore the saved scroll position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted, because scrolling only takes effect after the new text
								// has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionLabel != null) { descriptionLabel.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
					}
				}
			}
			break;

			case DIALOG_GET_TRACK_INFO: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						// A live stream whose URL equals lastStreamWithoutStatus skips the network fetch and
						// is shown with empty Shoutcast info.
						if (isNewStream(audioItem.uri)) {
							// Keeps the item pending while the fetch runs, so a recreation can
							// start it again.
							pendingItem = audioItem;
							MetadataFetcher.DownloadListener listener = new MetadataFetcher.DownloadListener() {
								@Override
								public void onDownloaded(ShoutcastInfo shoutcastInfo) {
									showTrackInfo(audioItem, shoutcastInfo);
								}

								@Override
								public void onError(String stream, int code) {
									// A stream whose server has no status page is not asked again; onDownloaded
									// follows with ShoutcastInfo.empty().
									if (code == MetadataFetcher.ERROR_HTTP || code == MetadataFetcher.ERROR_NOT_STATUS) {
										// A stream that fails with ERROR_HTTP or ERROR_NOT_STATUS
										// is remembered, so isNewStream returns false for it next
										// time and the fetch is skipped.
										lastStreamWithoutStatus = stream;
									}
								}
							};
							MetadataFetcher shoutcastTask = new MetadataFetcher(listener);
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[] { audioItem.uri });
						} else {
							// A stream known to have no status page goes straight to the info
							// dialog.
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						//	Start loading the track
						pendingItem = audioItem;

						// Like showTrackInfo, the result is posted to handler so the dialog is
						// changed on the main thread.
						InfoCallback listener = new InfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);
											// The tags hold no title or description: the track's own are shown.
											trackTitle = audioItem.title;
											// A null info leaves album, artist and year empty,
											// which hides those sections.
											trackAlbum = (info != null) ? info.album : "";
											trackArtist = (info != null) ? info.artist : "";
											trackYear = (info != null) ? info.year : "";
											trackShoutcast = "";
											trackDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (audioItem.isAsset()) {
							LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
							metadataTask = localTask;
							try {
								String localFile = audioItem.uri;
								// Before the playlist loads (a restored dialog), its id is the folder.
								// Example: folder "audio" and url "a.mp3" open the asset "audio/a.mp3".
								// A null or empty folder leaves the url unchanged.
								String folder = (playlist != null) ? playlist.folder : "Audio167837/playlist_590748_495624_167837";
								if ((folder != null)
										&& (!"".equals(folder))) {
									localFile = folder + "/" + localFile;
								}
								// openFd throws IOException when the asset cannot be opened. The
								// catch then clears the pending state and posts
								// Audio167837TrackInfoRunnable with the item in place of the
								// task's callback.
								AssetFileDescriptor fileDescriptor = getAssets().openFd(localFile);
								localTask.execute(new AssetFileDescriptor[] { fileDescriptor });
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio167837TrackInfoRunnable(Audio167837.this, audioItem));
								}
							}
						} else {
							// Any other track, which is not an asset, has its tags read from its
							// URI.
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							metadataTask = remoteTask;
							remoteTask.execute(new String[] { audioItem.uri });
						}
					}
				} else {
					//	Avoid getting stuck on the progress dialog.
					if (handler != null) {
						// Reached when the dialog is shown with no pending item, for example after
						// a recreation that saved none.
						handler.post(new Audio167837TrackInfoErrorToast(Audio167837.this));
					}
				}
			}
			break;
		}
	}

	/**
	 * Runs each time the menu opens, so the checked entries always follow the stored modes. Any
	 * shuffle value other than SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode currentState = getPlaylistOrder();
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
		if (shuffleGroup != null) {
			SubMenu shuffleMenu = shuffleGroup.getSubMenu();
			if (shuffleMenu != null) {
				int checkedItemId = (currentState == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(checkedItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
		if (repeatModeGroup != null) {
			SubMenu repeatModeMenu = repeatModeGroup.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedItemId;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default: {
						checkedItemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem item = repeatModeMenu.findItem(checkedItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInToolbar the Share entry is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (shareInToolbar) {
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

		// The refresh item is kept only for expandable playlists. Keeping a reference lets
		// showRefreshProgress swap in a spinner, and a spinner request made before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Prev and next go through
	 * the service when it is playing this playlist; otherwise they only move the local index and
	 * redraw the list. Shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(),
								null,
								Audio167837.this,
								audioService.getClass());
						playIntent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
						startService(playIntent);
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(),
								null,
								Audio167837.this,
								audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(),
								null,
								Audio167837.this,
								audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(),
								null,
								Audio167837.this,
								audioService.getClass()));
					} else if (playlist != null) {
						// No service is playing this list, so only the highlighted row moves.
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(),
								null,
								Audio167837.this,
								audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.TriggerReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffle = getPlaylistOrder();
					if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode repeat = getRepeatMode();
					switch (repeat) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default: {
							break;
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Shuffle entries set the mode without a toast. Repeat entries only act when a playlist
	 * exists. Refresh saves the scroll position before expanding. Share builds its text from the
	 * service's loaded track, else from the playlist's current item, else from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.shuffle_mode_on: {
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			//	Menu items for setting the repeat mode
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.refresh: {
				savePreferences();
				expandPlaylist();
				handled = true;
				break;
			}

			case R.id.share: {
				String trackinfo = "";
				// The now-playing text is shared only if it is not the no_track placeholder; a
				// remote item's URL is appended after a space.
				if ((audioService != null) && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if ((title != null)
							&& (title.length() > 0)
							&& !title.equals(getString(R.string.no_track))) {
						trackinfo = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote())) {
						if (trackinfo.length() > 0) {
							trackinfo += " ";
						}
						trackinfo += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// With no loaded track, the current row's label from buildTrackLabel is used.
					trackinfo = buildTrackLabel(playlist.getCurrentItem());
				}

				if (trackinfo.length() == 0) {
					trackinfo = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
				}

				//	Share the current track name
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, trackinfo);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							Audio167837.this,
							audioService.getClass()));
				}
				handled = true;
				break;
			}

			default: {
				break;
			}
		}

		//	Unhandled, so let's see who else can
		if (!handled) {
			// Entries this switch leaves unhandled go to the base class.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Only expandable playlists reload when the screen comes back. Per the manager's stored
	 * status, an expanded playlist is expanded again and a saved one is reloaded with the one-day
	 * limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio167837_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				//	Reload the saved playlist
				loadPlaylist(1L * 60L * 60L * 24L * 1000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Releases everything onStart set up. It saves the playlist unless a save is already running,
	 * cancels the cache pass, unbinds, unregisters all receivers, drops the cached views and hides
	 * the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		//	Save the current playlist unless a save is already running
		if (playlistExpandable) {
			if (!Audio167837_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The two connections are bound together in onStart and released together here; both flags
		// are cleared so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			unbindService(cacheConnection);
			cacheConnected = false;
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
		// Views cached by the lazy lookups are dropped; refreshSeekBar and setTrackTitle look them
		// up again.
		trackTitleView = null;

		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A toolbar color of -1 leaves the controls' background unchanged. The primary color goes to
	 * applyThemeColor, which treats -1 as "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(primaryColor);
	}

	/**
	 * Without the menu item yet, the request is recorded and onCreateOptionsMenu applies it.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			//	Show it once the menu item exists
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Also clears a recorded request, so a later menu creation does not show a stale spinner.
	 */
	void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinnerPending = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRowClick(int rowIndex) {
		// Negative indexes, such as a row no longer in the adapter, are ignored.
		if (rowIndex >= 0) {
			playTrackAt(rowIndex);
		}
	}

	/**
	 * Every entry carries the row index as its item id. Track info appears only when the row's
	 * item exists, ringtone only on devices with a phone radio, and the cache entries come from
	 * CacheMenu.addItems.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int rowIndex) {
		if ((playlist != null) && playlist.isValidIndex(rowIndex)) {
			AudioItem audioItem = playlist.getItem(rowIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(C_CONTEXT_MENU_GROUP_TRACK_INFO,
						rowIndex,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(C_CONTEXT_MENU_GROUP_RINGTONE,
						rowIndex,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(C_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
						rowIndex,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(C_CONTEXT_MENU_GROUP_ALARM_SOUND,
						rowIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(C_CONTEXT_MENU_GROUP_SHARE,
						rowIndex,
						0,
						R.string.audio_context_menu_share);
			}
			CacheMenu.addItems(menu, rowIndex, audioItem, cacheService, audioService, playlist);
		}
	}

	/**
	 * An item id of -1 is not one of these rows and goes to the base class; otherwise the group
	 * picks the action. Example: the alarm entry on row 4 has group 3 and id 4. It calls
	 * handleStoragePermission(3, 4) when settings can be written, else
	 * requestWriteSettingsPermission(3, 4).
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int rowIndex = item.getItemId();
		switch (rowIndex) {
			case -1: {
				handled = super.onContextItemSelected(item);
			}
			break;

			default: {
				int groupId = item.getGroupId();
				switch (groupId) {
					case C_CONTEXT_MENU_GROUP_TRACK_INFO: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(rowIndex);
							if (audioItem != null) {
								audioItem.trackType.isLiveStream();
								// Only records the item; onPrepareDialog starts the fetch when the
								// progress dialog is shown.
								pendingItem = audioItem;
								showDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_RINGTONE: {
						if (ringtoneEnabled) {
							// Settings access is asked for first; storage access follows in
							// handleStoragePermission.
							if (canWriteSettings()) {
								handleStoragePermission(REQUEST_CODE_WRITE_PERMISSION_FOR_RINGTONE, rowIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_FOR_RINGTONE, rowIndex);
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
						if (notificationEnabled) {
							if (canWriteSettings()) {
								handleStoragePermission(REQUEST_CODE_WRITE_PERMISSION_FOR_NOTIFICATION, rowIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_FOR_NOTIFICATION, rowIndex);
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_ALARM_SOUND: {
						if (alarmEnabled) {
							if (canWriteSettings()) {
								handleStoragePermission(REQUEST_CODE_WRITE_PERMISSION_FOR_ALARM, rowIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_CODE_WRITE_PERMISSION_FOR_ALARM, rowIndex);
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_SHARE: {
						if (shareEnabled) {
							Intent intent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(rowIndex);
								if (audioItem != null) {
									String message = buildTrackLabel(audioItem);
									if (message.length() == 0) {
										message = getString(R.string.listening_to, AppConfig.getAppName(this, appId));
									}

									//	Share the track name
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(rowIndex);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
								// Without a connected cache service the same download is requested
								// by intent, with AUTOPLAY set to match the flag passed in the
								// direct call.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_DOWNLOAD: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(rowIndex);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
						if ((playlist != null) && (cacheService != null)) {
							AudioItem audioItem = playlist.getItem(rowIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_PLAY: {
						playTrackAt(rowIndex);
					}
					break;

					case C_CONTEXT_MENU_GROUP_RESUME: {
						playTrackAt(rowIndex);
					}
					break;

					case C_CONTEXT_MENU_GROUP_PAUSE: {
						// Pause and stop only act on the row that is the service's current track
						// in this playlist.
						if ((audioService != null) && (playlist != null)
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(rowIndex)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio167837.this, audioService.getClass());
							startService(intent);
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_STOP: {
						if ((audioService != null) && (playlist != null)
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(rowIndex)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio167837.this, audioService.getClass());
							startService(intent);
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_RESET: {
						if ((audioService != null) && (playlist != null)) {
							boolean refreshNeeded;
							// The current track is rewound in the player and its cache position
							// reset. Other tracks only have their cached position reset, which
							// needs the cache service.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
								//	Rewind this track if it's the current one
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setIndex(playlist.getTrackUri(rowIndex), 0);
								}
								refreshNeeded = true;
							} else if (cacheService != null) {
								cacheService.setIndex(playlist.getTrackUri(rowIndex), 0);
								refreshNeeded = true;
							} else {
								refreshNeeded = false;
							}
							if (refreshNeeded) {
								RecyclerView.Adapter adapter = trackList.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

					case C_CONTEXT_MENU_GROUP_DELETE: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(rowIndex);
							if (audioItem != null) {
								if (cacheService != null) {
									cacheService.deleteCachedFile(audioItem.uri);
								} else {
									Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
					}
					break;

					default: {
						handled = super.onContextItemSelected(item);
					}
				}
			}
		}

		return handled;
	}

	/**
	 * Back from the settings page, the grant is checked again. If granted and a request is
	 * pending, the storage step follows; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && pendingTrackId != -1) {
						handleStoragePermission(permissionRequestCode, pendingTrackId);
					}
				} else {
					permissionRequestCode = -1;
					pendingTrackId = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A grant sets the stored track's sound of the matching type. A denial does nothing visible.
	 * The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_PERMISSION_FOR_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_WRITE_PERMISSION_FOR_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_WRITE_PERMISSION_FOR_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		pendingTrackId = -1;
	}

	/**
	 * A broadcast receiver to listen for AudioService broadcasts
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receive and act on the broadcast intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if (isPlayingThisPlaylist()) {
				if ("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED".equals(action)) {
					//	Get the updated state and show the matching buttons.
					String stateName = intent.getStringExtra("com.norridex.media.gus.azmi.extra.STATE");
					intent.getIntExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							// A stop rewinds the display to 0:00, shows the play button and stops
							// the blinking.
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// After a stop, any title other than the no_track placeholder is
							// blanked.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Paused:
							updatePlayButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							refreshSeekBar();
							updatePlayButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
					}
					// Redrawn after every state change so the row indicators follow the player.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED".equals(action)) {
					//	Update the seek bar to the broadcast position
					if (seekBar != null) {
						int position = intent.getIntExtra("com.norridex.media.gus.azmi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					//	"Now Playing: " text has changed
					String nowPlaying = intent.getStringExtra("com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder. Text arriving while stopped is
					// blanked when something other than the placeholder is on screen.
					if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
						nowPlaying = getString(R.string.no_track);
					} else if ((audioService != null)
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track))) {
						//	Stale text after a stop is not shown.
						nowPlaying = "";
					}
					setTrackTitle(nowPlaying);
				} else if ("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED".equals(action)) {
					//	Nothing to do here
				} else if ("com.norridex.media.gus.azmi.broadcast.ERROR".equals(action)) {
					//	Handle error.
					String errorMessage = intent.getStringExtra("com.norridex.media.gus.azmi.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * A loaded cache map is checked against the files and the player; a download asked with
	 * autoplay (C_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY) plays once its file is in the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A freshly loaded cache map triggers a new reconciliation pass. Other cache
			// broadcasts matter only when they carry the autoplay flag.
			if (AudioCacheService.ACTION_LOADED.equals(intent.getAction())) {
				startCacheSync();
			} else if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
				// The finished download is found by URI; -1 means it is not in this playlist and
				// nothing plays.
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
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Must be set before execute, because doInBackground reads every activity field through
		// it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				//	Nothing to do here
			} else if ("com.norridex.media.gus.azmi.SetRingtoneService.ERROR".equals(action)) {
				//	Nothing to do here
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// match is taken from the playlist held before the new one replaces it. It is false
			// when no service is connected or the service holds another playlist, so a service
			// playing elsewhere is not handed this list below.
			if ("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//	The service keeps its playlist only if it has none or a matching one.
				boolean match = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					match = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistOrder();
				// The loaded playlist is read from the manager's static slot and gets the stored
				// modes, which override whatever the file held.
				Playlist currentPlaylist = Audio167837_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getPlaylistOrder());
					updateRepeatIcon(getRepeatMode());

					//	Write out the updated playlist.
					savePlaylist();

					// audioService is non-null here, because match is false without a service.
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshSeekBar();
					// A service paused on this playlist makes the time display blink again after
					// the reload.
					if ((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//	No saved playlist; build a fresh one.
				expandPlaylist();
			} else if ("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except the expanded playlist is not saved again here
				// and the refresh spinner is always hidden afterwards.
				boolean match = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null)
						&& !audioService.getPlaylist().isSamePlaylist(playlist))) {
					match = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistOrder();
				Playlist currentPlaylist = Audio167837_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getPlaylistOrder());
					updateRepeatIcon(getRepeatMode());

					if (match) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				//	Remove the progress bar
				hideRefreshProgress();
			} else if ("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//	Nothing to do here
			} else if ("com.norridex.media.gus.azmi.Audio167837.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only a failed expansion changes the screen, by hiding the refresh spinner;
				// valueOf throws for a status name that is not a PlaylistStatus constant.
				String status = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}
}
