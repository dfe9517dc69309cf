/*
 * Shows a playlist in a RecyclerView under play, pause, previous, next, shuffle and repeat
 * controls, driven by a bound AudioService and kept in step with a bound AudioCacheService. The
 * playlist is built straight from resource arrays or, when those need expanding, obtained from
 * Audio167861_PlaylistManager through LOAD, EXPAND and SAVE intents whose results come back as
 * broadcasts. onStart binds both services and registers the receivers that onStop removes, and
 * service calls check the bound reference first. Shuffle and repeat modes live in shared
 * preferences and are copied onto both playlists. Track context menus set system sounds after a
 * permission chain, share a track, manage the cache or fetch track info.
 */
package com.norridex.media.gus.azmi;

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

public class Audio167861
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending set-as-sound request once the user comes back.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  private static boolean isFirstLaunch;
  /**
   * One checker shared by every instance; isParentReachable asks it, with this activity and the
   * string material, whether the parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker;
  /**
   * Background color from onToolbarSwatchReady, painted onto the music controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTitle, kept even when the title view is missing, saved as StatusText,
   * and compared with the no_track string to decide whether a stop or a new now-playing text
   * clears the title.
   */
  private String statusText;
  /**
   * Player service taken from the binder in playerConnection; it stays null until the connection
   * arrives and is dropped in onDestroy, so each use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache service's connect and disconnect callbacks, and reset in onStop after
   * unbinding.
   */
  private boolean cacheBound;
  /**
   * Cache service from cacheConnection; while it is null, the cache menu actions for download and
   * delete fall back to starting AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * The one cache pass that may still be running; startCacheSync cancels it before starting
   * another, and onStop cancels it outright.
   */
  private Audio167861.CacheSyncTask cacheTask;
  /**
   * Root of the track-info dialog's layout, inflated in onCreateDialog and read again in
   * onPrepareDialog and onSaveInstanceState to fill the sections and save the scroll offset.
   */
  private View trackInfoView;
  /**
   * The trackInfo fields hold what dialog 2 shows: fillTrackInfo writes them, onPrepareDialog
   * reads them, and onSaveInstanceState and onCreate carry them across recreation so a showing
   * dialog comes back with the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info lookup is under way; set before showDialog(3), cleared when showTrackInfo
   * runs or the progress dialog is canceled, and saved as GettingTrackInfo so the lookup starts
   * again after recreation.
   */
  AudioItem pendingTrack;
  /**
   * Lookup started by onPrepareDialog for dialog 3; canceling the progress dialog or destroying
   * the activity cancels it with interruption.
   */
  MetadataTask trackInfoTask;
  /**
   * Stream source that skips the next lookup: a live stream whose uri equals it is shown at once
   * with empty stream info. Being volatile, a write from any thread is visible to the next read.
   */
  volatile String lastStreamWithoutStatus;
  /**
   * Whether the resource track list must go through the playlist manager; it picks the path in
   * onCreate and gates the manager calls in onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next refreshList or player connection starts track 0 and clears it; onCreate
   * resets it to false.
   */
  private boolean pendingRefresh;
  /**
   * Set while the activity hands over a non-configuration instance and cleared again in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  /**
   * Used to restore the saved scroll row in refreshList and to read the first fully visible row in
   * savePlaylistState.
   */
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, held only when needRefreshAction was true as the menu was built; its action
   * view becomes a spinner during expansion.
   */
  private MenuItem refreshItem;
  /**
   * Records a spinner asked for before the menu existed, so onCreateOptionsMenu can start it; it
   * is also saved across recreation.
   */
  private boolean refreshProgress;
  /**
   * Whether the options menu keeps the refresh item; it becomes true once the playlist is known to
   * be expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is shown or due to be restored; OK and cancel clear it, and in onCreate it
   * selects a max age of 0 for the playlist load.
   */
  boolean showingTrackInfo;
  /**
   * The activity's playlist. The service may hold its own Playlist object for the same list;
   * isSamePlaylist decides whether the two count as one, and most service calls here are gated on
   * that.
   */
  private Playlist playlist;
  private AudioCache cacheObserver;
  /**
   * The views below are looked up lazily and cached; onStop nulls seekBar and titleView so they
   * are found again on the next use.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * App id; -1 until onCreate fills it from AppConfig, then used to name the app in share text.
   */
  int appId;
  /**
   * Set-as-sound request carried through the permission dialogs: code 1, 2 or 3 for ringtone,
   * notification or alarm, together with the track's playlist index; -1 in both means nothing is
   * pending.
   */
  private int pendingRequestCode;
  private int pendingTrackIndex;
  /**
   * Player type read from PodcastPreferences on each start.
   */
  private PlaybackSource playbackSource;
  /**
   * One Toast reused by showToast, so messages share a single toast instead of creating one per
   * call.
   */
  private Toast toast;
  /**
   * Tint for enabled controls and dimmed tint for idle mode icons; both start equal and are
   * replaced by applyTheme.
   */
  private int activeColor;
  private int inactiveColor;
  /**
   * serviceConnected follows the player connection callbacks, while serviceBindRequested is set
   * when a bind is issued. onStart binds only when both are false and onStop unbinds when either
   * is true, so each bind is paired with one unbind.
   */
  private boolean serviceConnected = false;
  private boolean serviceBindRequested = false;
  /**
   * Gates for the ringtone, notification, alarm and share context-menu items and for the share
   * action in the options menu; each is checked again when its item is chosen.
   */
  private boolean showRingtoneOption;
  private boolean showNotificationOption;
  private boolean showAlarmOption;
  private boolean showShareOption;
  private boolean showShareAction;
  /**
   * Phase of the paused-time blink; the next tick shows the label when true and hides it when
   * false.
   */
  private boolean blinkVisible;
  /**
   * Handler created on the thread that constructs the activity; lookup results are posted through
   * it so the dialogs change on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int orientation;
  
  static {
	// Runs once per class load, so isFirstLaunch starts true for the process and the checker is
	// shared by all instances.
	parentChecker = new AndromoActivity.ParentChecker();
	isFirstLaunch = true;
  }
  
  /**
   * -1 marks "none yet" for appId, the pending request pair and orientation. The playback
   * source stays STREAM until onStart reads preferences.
   */
  public Audio167861()
  {
    this.appId = -1;
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
    this.playbackSource = PlaybackSource.STREAM;
    this.toast = null;
    // Both tints start at the same value; applyTheme, run at the end of onCreate, sets the real
    // colors.
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.showRingtoneOption = true;
    this.showNotificationOption = true;
    this.showAlarmOption = true;
    this.showShareOption = true;
    this.showShareAction = true;
    this.blinkVisible = false;
    this.orientation = -1;
  }

  /**
   * Player connection: on connect it takes the service, reflects its state and reconciles the
   * activity's playlist with the service's; on disconnect only the flag changes.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder holding a reference to the service; the reference is read
      // once and kept in audioService.
      Audio167861.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Audio167861.this.serviceConnected = true;
      // Updated first so position, duration and buttons match the service before the playlists are
      // reconciled.
      Audio167861.this.updateSeekBar();
      if (Audio167861.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio167861.this.startBlink();
      }
      // Three outcomes: a non-empty service playlist for the same list replaces the activity's
      // copy, a missing or empty one is replaced by the activity's, and one for a different list
      // is left alone so the service keeps it.
      if ((Audio167861.this.playlist != null) && (Audio167861.this.audioService != null)) {
        Playlist servicePlaylist = Audio167861.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (Audio167861.this.playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's object lets the list rows and the player share one current
            // index and one player state.
            Audio167861.this.playlist = servicePlaylist;
            // Retry count reset and autoplay off, so handing over the playlist does not by itself
            // start playback.
            Audio167861.this.audioService.retryCount = 0;
            Audio167861.this.audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)Audio167861.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio167861.this.audioService.setPlaylist(Audio167861.this.playlist);
          Audio167861.this.audioService.retryCount = 0;
          Audio167861.this.audioService.setAutoPlay(false);
        }
        // A refresh that was waiting for the service plays the first track now that the service
        // exists.
        if (Audio167861.this.pendingRefresh) {
          Audio167861.this.playTrack(0);
          Audio167861.this.pendingRefresh = false;
        }
      }
      // Icons are refreshed last because the mode getters can fall back to the service's values.
      Audio167861.this.refreshModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio167861.this.serviceConnected = false;
    }
  };

  /**
   * Cache connection: on connect the cache file is queued by name and a cache pass runs; on
   * disconnect the flag and cacheObserver are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio167861.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Audio167861.this.cacheBound = true;
      // The file name is queued before the pass starts; AudioCacheServiceReceiver runs the pass
      // again when ACTION_LOADED arrives.
      Audio167861.this.cacheService.queueFile("Audio167861_cache.dat");
      Audio167861.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio167861.this.cacheBound = false;
      Audio167861.this.cacheObserver = null;
    }
  };

  // Toggles the current time label on and off while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Visibility flips on each tick. INVISIBLE keeps the label's space so the controls do
      // not shift; stopBlink forces VISIBLE.
      if (Audio167861.this.currentTimeView != null) {
        if (Audio167861.this.blinkVisible) {
          Audio167861.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio167861.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio167861.this.blinkVisible = !Audio167861.this.blinkVisible;
      }
    }
  });

  /**
   * Refreshes the bar and current-time label from the service once a second, reposting itself only
   * while the service reports playing, so a pause or stop ends the loop; updateSeekBar starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (Audio167861.this.audioService != null) {
        if (Audio167861.this.seekBar != null) {
          int position = Audio167861.this.audioService.getPosition();
          // A position of -1 means the service has none; the label then reads 0:00.
          if (position != -1) {
            Audio167861.this.seekBar.setProgress(position);
            Audio167861.this.setCurrentTime(TimeFormat.format(position));
          } else {
            Audio167861.this.seekBar.setProgress(position);
            Audio167861.this.setCurrentTime("0:00");
          }
          if (Audio167861.this.audioService.isPlaying()) {
            // Posted on the seek bar, so each run happens on the UI thread.
            Audio167861.this.seekBar.postDelayed(Audio167861.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the sharing sentence for one item. With a title, the artist, album and year that are
   * present follow in parentheses, joined by commas, and a remote item then gets its uri after a
   * space. Without a title the uri alone is used, or an empty string. Example: title Song, artist
   * A, no album, year 1999 gives Song (A, 1999). The result is always wrapped in the listening_to
   * string.
   */
  private String describeTrack(AudioItem item) {
    String text;
    if (item != null) {
      text = item.title;
      if ((text != null) && (text.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one detail is present, so a bare title stays
        // bare.
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          String details = text + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum) {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (hasYear) {
            details = details + year;
          }
          text = details + ")";
        }
        // Only the titled path appends the uri, because an untitled item already shows it.
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        String source = item.uri;
        if ((source != null) && (source.length() > 0)) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Starts or completes a set-as-sound request. The pair is stored first so the dialog callbacks
   * and onRequestPermissionsResult can find it. With storage access already granted the sound is
   * set at once and the pair cleared; otherwise a rationale dialog or the system prompt takes
   * over.
   */
  private void requestStoragePermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // This branch runs while access is missing. The
    // pending values stay set until onRequestPermissionsResult uses them.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog appears when the platform reports the user declined before; its OK
      // button then asks for the permission with the stored code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), 
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                // The negative button, like any answer but the positive one, drops
                // the pending request.
                case DialogInterface.BUTTON_NEGATIVE: 
                  Audio167861.this.pendingRequestCode = -1;
                  Audio167861.this.pendingTrackIndex = -1;
                  break;
                case DialogInterface.BUTTON_POSITIVE: 
                  ActivityCompat.requestPermissions(Audio167861.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio167861.this.pendingRequestCode);
                  break;
                default: 
                  Audio167861.this.pendingRequestCode = -1;
                  Audio167861.this.pendingTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio167861.this.pendingRequestCode = -1;
            Audio167861.this.pendingTrackIndex = -1;
          }
        });
      } else {
        // The answer comes back to onRequestPermissionsResult under the same code, 1 to 3.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else {
      // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets nothing but
      // still clears the pair.
      switch (requestCode) {
      case 1: 
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default: 
        break;
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
   * MAX_AGE_MILLISECS. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
   * makes PlaylistManagerReceiver expand the playlist instead.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.action.LOAD", null, this, Audio167861_PlaylistManager.class);
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167861_playlist.json");
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the info-dialog fields for item. Stream info other than ShoutcastInfo.empty(), compared
   * by reference, puts the song title below the item title after two line breaks and builds a
   * status block of online state, current and unique listeners, peak, maximum and bitrate, one per
   * line. Artist, album and year are cleared so their sections hide, and the description comes
   * from the item.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    if ((info != null) && (info != ShoutcastInfo.empty())) {
      String separator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      // A status of 0 reads as offline and any other value as online.
      this.trackInfoShoutcast = new StringBuilder()
          .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    }
    else {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Completion path of a lookup: the task and pending track are cleared at once, then the dialog
   * swap is posted to the handler, where the progress dialog is removed, the fields filled, the
   * scroll reset and dialog 2 shown.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.trackInfoTask = null;
    this.pendingTrack = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public void run() {
          Audio167861.this.removeDialog(3);
          Audio167861.this.fillTrackInfo(item, info);
          Audio167861.this.trackInfoScrollY = 0;
          Audio167861.this.showingTrackInfo = true;
          Audio167861.this.showDialog(2);
          Audio167861.this.isNewStream(item.uri);
        }
      });
    }
  }
  
  /**
   * Tints the shuffle button for the mode; SHUFFLE keeps the current drawable and only switches to
   * the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Applies a shuffle mode to the activity's playlist and the service's, redraws the icon, stores
   * the mode name under PLAYLIST_MODE and toasts message when it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled again only when its order differs from the activity's
        // list that was just shuffled.
        boolean shuffledAlike = false;
        if (this.playlist != null) {
          shuffledAlike = servicePlaylist.hasSameOrder(this.playlist);
        }
        if (!shuffledAlike) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a following getShuffleMode already reads the new value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable in the active
   * tint, and ALL_TRACKS the plain drawable in the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      switch (repeatMode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
        view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Sets the repeat mode on the service and on the activity's playlist, redraws the icon, stores
   * the name under REPEAT_MODE and toasts message when it is non-empty. Unlike shuffle, the
   * service takes it through setRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * One click listener serves both buttons and tells them apart by which; dismissing by back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * The pause button replaces the play button only when playing is true and the service holds this
   * playlist, so a service busy with another list still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isServicePlayingThisPlaylist());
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
   * True only with a bound cache service, a non-empty source and an existing file at the service's
   * path for that source.
   */
  private boolean isFileCached(String source) {
    return (this.cacheService != null) && (source != null) && (source.length() > 0)
        && (new File(this.cacheService.getFilePath(source)).exists());
  }
  
  /**
   * A null source never counts as new, so it never starts a stream lookup.
   */
  private boolean isNewStream(String stream) {
    return (stream != null) && (!stream.equals(this.lastStreamWithoutStatus));
  }
  
  /**
   * Asks the user to allow system settings changes before a sound can be set. OK opens the system
   * write-settings screen for this package under REQUEST_CODE_WRITE_SETTINGS, and onActivityResult
   * then checks the grant and moves on to the storage step with the stored pair. Cancel or
   * dismissal clears the pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), 
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio167861.this.pendingRequestCode = -1;
            Audio167861.this.pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.norridex.media.gus.azmi"));
            Audio167861.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          default:
            Audio167861.this.pendingRequestCode = -1;
            Audio167861.this.pendingTrackIndex = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          Audio167861.this.pendingRequestCode = -1;
          Audio167861.this.pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Hands newPlaylist to the service while keeping the track it is on. When the service's playlist
   * differs from the activity's and is a different list from newPlaylist, nothing is handed over.
   * For the same list, the service's current index is reused if it still points at the service's
   * current item; otherwise that item is looked up in newPlaylist by item, then by uri. A service
   * without a playlist simply receives newPlaylist.
   */
  private void syncPlaylistFromService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.resetComparison();
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // Example: if index 4 of the service's list no longer holds the playing item, the item
          // is searched in newPlaylist; a match at 2 becomes its current index, while no match
          // gives -1 and the index is left unset.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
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
        // Also reached when the service's playlist equals the activity's, in which case only the
        // player state is copied before the hand-over.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  /**
   * Ignores null or empty messages; the toast is created on first use with empty text and reused
   * afterwards.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Computes the active and dimmed tints and paints the controls. A color of -1 asks for the
   * toolbar theme's foreground color; without a toolbar theme the active tint keeps its previous
   * value. The dimmed tint is derived from the active one under the toolbar theme, or equals it
   * without one. Shuffle and repeat start dimmed until updateShuffleIcon and updateRepeatIcon tint
   * them by mode.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemedContext(this, toolbarTheme), this.activeColor);
    }
    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.activeColor);
    }
    TextView timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(this.activeColor);
    }
    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * for ringtones a phone radio. Each failure shows a long toast naming the reason; success starts
   * SetRingtoneService with the item, the playlist folder and the type, whose outcome is broadcast
   * as RINGTONE_SET or ERROR.
   */
  private void setAsSound(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if ((!hasCellRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Marks trackIndex current, then, when the adapter has that row and the service is bound, hands
   * the playlist to the service and starts its play action with TRACK_INDEX. Without a service
   * only the index moves.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if ((item != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar copy the service's now-playing
      // text into the title.
      this.titleView = null;
      // If the binding was dropped, the same intent binds again.
      if (!this.serviceConnected) {
        this.serviceBindRequested = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }
  
  /**
   * Display name for a RingtoneManager type; callers here pass only ringtone, notification or
   * alarm, and any other type throws.
   */
  private String ringtoneTypeName(int ringtoneType) {
    switch (ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }
  
  /**
   * Starts a full rebuild: an empty playlist with the same id, modes and owner becomes the
   * manager's current playlist, and the EXPAND intent names the four resource arrays and the file
   * to save to afterwards. The spinner starts now; PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * stops it.
   */
  private void startPlaylistExpand() {
    Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio167861_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio167861/playlist_590748_495624_167861";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio167861_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167861_track_files);
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167861_track_titles);
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167861_track_descriptions);
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167861_track_types);
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167861_playlist.json");
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * statusText is stored before the view lookup, so the text survives a missing view and can be
   * saved and restored.
   */
  private void setTitle(String text)
  {
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  /**
   * Shows the current playlist: the adapter is created once with this activity as row-click and
   * context-menu listener and is later only given the new playlist. The scroll row saved as
   * listIndex is restored. A pending refresh plays track 0 when the service is stopped, or paused
   * on a different list, and is then cleared.
   */
  void refreshList()
  {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio167861));
      } else {
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      // getPreferences is the activity's own preferences file, separate from the AudioActivity
      // file that holds the modes.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if ((this.pendingRefresh) && (this.playlist != null) && (this.audioService != null)) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
        this.pendingRefresh = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE, defaulting to the name of OFF. Names are stored with name(), so valueOf
   * finds them; the fallback chain of playlist, service and OFF runs only when no preferences
   * object comes back.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

  /**
   * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
   * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
   * current index, in the activity's own preferences; refreshList reads listIndex back.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds the same list as the activity, whatever its playback state; a
   * paused or stopped service still counts.
   */
  private boolean isServicePlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 the platform grants settings changes without asking, so the check passes there.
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
   * With no telephony service the device is treated as having a radio; otherwise any phone type
   * but NONE counts.
   */
  private boolean hasCellRadio()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * When the refresh item exists, its action view becomes an indeterminate progress view;
   * otherwise refreshProgress records the request and onCreateOptionsMenu replays it.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
      this.refreshProgress = false;
    } else {
      this.refreshProgress = true;
    }
  }

  /**
   * Acts only once the label has been found; the label is forced visible so stopping during the
   * hidden phase does not leave it hidden.
   */
  private void stopBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Clearing the action view restores the plain refresh icon, and the pending spinner flag is
   * dropped too.
   */
  void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.setActionView(this.refreshItem, (View) null);
    }
    this.refreshProgress = false;
  }

  /**
   * Re-finds the seek bar and, when the service holds this playlist, enables it, loads duration,
   * position and labels from the loaded track, starts the once-a-second updater while playing and
   * attaches a drag listener. Otherwise the bar is disabled.
   */
  void updateSeekBar() {
    this.seekBar = findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isServicePlayingThisPlaylist())) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isTrackLoaded()) {
          // The bar's range is the track duration, so progress values are positions in the
          // service's own units.
          this.seekBar.setMax(this.audioService.getDuration());
          // Sets the title only when the view was cleared, as after playTrack, leaving titles set
          // by broadcasts in place.
          if (this.titleView == null) {
            setTitle(this.audioService.getNowPlayingText());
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
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service holds this playlist; the label still
        // follows a user's drag when the seek is skipped.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if ((fromUser) && (Audio167861.this.audioService != null)) {
              if (Audio167861.this.isServicePlayingThisPlaylist()) {
                Audio167861.this.audioService.seekTo(progress);
              }
              Audio167861.this.setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Puts the bar and the label back to the start, used when playback stops.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The playlist travels through the manager's static setter rather than the intent, so it is set
   * just before SAVE starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.action.SAVE", null, this, Audio167861_PlaylistManager.class);
    intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", "Audio167861_playlist.json");
    Audio167861_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  private void startBlink() {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }

  /**
   * Reads the stored modes, which is why it runs again after the playlists change.
   */
  private void refreshModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * RecyclerView reports a row that is no longer bound as NO_POSITION, -1; negative positions play
   * nothing.
   */
  @Override
  public void onRowClick(int position) {
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * Builds a track's menu with the row position as every item's id and the group id as the action:
   * 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, plus the entries CacheMenu adds for the
   * item. onContextItemSelected reads the id back as the track index. Invalid positions get no
   * menu.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The info entry needs a real item; a null item gets the generic header instead.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, matching the check in setAsSound.
      if ((this.showRingtoneOption) && (hasCellRadio())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationOption) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmOption) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareOption)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      CacheMenu.addItems(menu, position, item, this.cacheService, this.audioService, this.playlist);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Return from the write-settings screen: with the permission now granted and a pending pair, the
   * storage step follows; without it the pair is dropped. Every code, this one included, then
   * reaches super.onActivityResult.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
    case REQUEST_CODE_WRITE_SETTINGS:
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    default:
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play hands the playlist to the service and plays its current index,
   * or 0 without a playlist; pause and stop send the matching actions. Previous and next go to the
   * service when it holds this list, otherwise they only move the activity's cursor and redraw.
   * Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isServicePlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) { 
          // The service is not told; the new current row shows once the list redraws, and Play
          // later starts from it.
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isServicePlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) { 
          this.playlist.next(Playlist.TriggerReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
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

  /**
   * Dispatches context items: the item id is the row position and the group id the action. An id
   * of -1 and unknown groups go to super; handled groups return true even when a guard skipped the
   * action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1) {
      switch (menuItem.getGroupId()) {
      case 1:
        if (this.showRingtoneOption) {
          // Settings-write access comes first; only then is storage access checked through
          // requestStoragePermission with the same code and index.
          if (canWriteSettings())
            requestStoragePermission(1, itemId);
          else
            requestWriteSettingsPermission(1, itemId);
        }
        break;
      case 2:
        if (this.showNotificationOption) {
          if (canWriteSettings())
            requestStoragePermission(2, itemId);
          else
            requestWriteSettingsPermission(2, itemId);
        }
        break;
      case 3:
        if (this.showAlarmOption) {
          if (canWriteSettings())
            requestStoragePermission(3, itemId);
          else
            requestWriteSettingsPermission(3, itemId);
        }
        break;
      case 4:
        if (this.showShareOption) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              // Shares the item's sentence, falling back to the app name when the sentence is
              // empty.
              String text = describeTrack(item);
              if (text.length() == 0)
                text = getString(R.string.listening_to, AppConfig.getAppName(this, this.appId));
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      case 6:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            item.trackType.isLiveStream();
            // Showing dialog 3 makes onPrepareDialog start the lookup for this track.
            this.pendingTrack = item;
            showDialog(3);
          }
        }
        break;
      case 11:
        // Download then play: the bound cache service is asked directly, or the service is started
        // with FROM_URI and AUTOPLAY true. AudioCacheServiceReceiver plays the track when a
        // broadcast with the autoplay flag arrives. Live streams and items that cannot be cached
        // are skipped.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isCacheable()) && (!item.trackType.isLiveStream()))
            if (this.cacheService != null) {
              this.cacheService.download(item.uri, false, true);
            } else {
              Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", item.uri);
              intent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", true);
              startService(intent);
            }
        }
        break;
      case 12:
        // The same download, without playing afterwards.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if ((item != null) && (item.isCacheable()) && (!item.trackType.isLiveStream()))
            if (this.cacheService != null) {
              this.cacheService.download(item.uri, false, false);
            } else {
              Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", item.uri);
              intent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", false);
              startService(intent);
            }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback.
        if ((this.playlist != null) && (this.cacheService != null)) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
            this.cacheService.cancelDownload(item.uri);
        }
        break;
      case 14:
        // Both groups play the row, and playTrack binds again if the player connection was
        // dropped.
        playTrack(itemId);
        break;
      case 15:
        playTrack(itemId);
        break;
      case 16:
        // Pause, and stop below, act only on the row the service is currently on in this list.
        if ((this.audioService != null) && (this.playlist != null) && 
          (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && 
          (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        // Restart from the beginning: for the service's current row the player seeks to 0 and,
        // with a cache service, the stored index is set to 0; for any other row only the cache
        // index is reset. The list redraws only if something was reset.
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed = false;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.setIndex(this.playlist.getTrackUri(itemId), 0);
            }
            changed = true;
          } else if (this.cacheService != null) {
            this.cacheService.setIndex(this.playlist.getTrackUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        // Deletes the cached file through the bound service, or through a DELETE intent when none
        // is bound.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            if (this.cacheService != null) {
              this.cacheService.deleteCachedFile(item.uri);
            } else {
              Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
      }
    }
    else {
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Builds the screen and picks the playlist source. Restored state brings back the info dialog,
   * the title and the menu flags. If the manager is not loading, an expandable list is loaded from
   * its saved file while a fixed one is built from resource arrays and shown at once. Finally the
   * volume keys are tied to music, the ad loads, the rotation is read and the theme applied.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio167861_activity_title);
    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, the inflated layout keeps the id of its own root.
      stub.setInflatedId(View.NO_ID);
      // If inflation gives no view, the stub is hidden.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    // A fixed size lets the list skip relayout of itself when only row contents change.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // -1 means no app id yet, so the default is used.
    if (this.appId == -1) {
      this.appId = AppConfig.getAppId(this);
    }
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastStreamWithoutStatus = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      // The info dialog is being restored when a lookup was pending or the dialog was up; this
      // picks the load age below.
      restoringTrackInfo = this.pendingTrack != null ? true : this.showingTrackInfo;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTitle(this.statusText);
      }
      this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    this.pendingRefresh = false;
    if (!Audio167861_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio167861_track_types, R.array.Audio167861_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAge;
        // A restored info dialog loads with a max age of 0; otherwise 86400000 ms is passed.
        if ((!this.showingTrackInfo) && (!restoringTrackInfo)) {
          maxAge = 86400000L;
        } else {
          maxAge = 0L;
        }
        startPlaylistLoad(maxAge);
      } else {
        // Fixed lists skip the manager: the builder takes tracks straight from the four arrays
        // together with the stored modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio167861/playlist_590748_495624_167861";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio167861_track_files,
            R.array.Audio167861_track_titles, R.array.Audio167861_track_descriptions, R.array.Audio167861_track_types);
        trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        this.playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      // No playlist is built here; PlaylistManagerReceiver installs one when the manager
      // broadcasts its result, and on a fresh start only the flags are computed.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio167861_track_types, R.array.Audio167861_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio167861_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.orientation = display.getRotation();
    }
    // A value of -1 makes applyTheme use the toolbar theme's foreground color;
    // onToolbarSwatchReady may apply a swatch color later.
    applyTheme(-1);
  }

  /**
   * Dialog 2 shows track info in the inflated layout, and OK or cancel clears showingTrackInfo so
   * it is not restored. Dialog 3 is an indeterminate progress dialog whose cancel stops the
   * running lookup and removes it. Other ids go to super.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          Audio167861.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          Audio167861.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          // With no task running the cancel does nothing more here.
          if (Audio167861.this.trackInfoTask != null) {
            Audio167861.this.trackInfoTask.cancel(true);
            Audio167861.this.trackInfoTask = null;
            Audio167861.this.pendingTrack = null;
            Audio167861.this.removeDialog(3);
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

  /**
   * Builds the options menu: the share item is pinned to the action bar with its icon, or removed;
   * the refresh item is kept and remembered only when needRefreshAction is set, and a spinner
   * requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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

    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshProgress) {
        startRefreshAnimation();
      }
    }
    else{
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels a running lookup and drops the service reference; the service binding itself is
   * handled in onStop.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
    // A paused player's blinking time stops with the screen.
    this.blinkTimer.stop();
  }

  /**
   * Share builds its text from the service's loaded track, or from the playlist's current item
   * when nothing is loaded, falling back to the app name. Refresh saves the scroll state and
   * starts an expansion. The shuffle items return false so super also sees them, and the repeat
   * items count as handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId()) {
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.isTrackLoaded())) {
        String nowPlaying = this.audioService.getNowPlayingText();
        // A no_track text is left out of the share text; a remote current item adds its uri after
        // a space.
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        text = describeTrack(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0
          ? getString(R.string.listening_to, AppConfig.getAppName(this, this.appId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    case R.id.refresh:
      savePlaylistState();
      startPlaylistExpand();
      handled = true;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      } else {
        handled = false;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }

  /**
   * Saves the scroll row, player state and current index each time the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    this.retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Fills the view only while showingTrackInfo. Each section's heading, line and text are shown
    // together when its text is non-empty, and set to GONE otherwise.
    if (id == 2) {
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            titleText.setText(this.trackInfoTitle);
          else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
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
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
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
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the view has laid out the new description
            // text.
            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public void run() {
                  scrollView.scrollTo(0, Audio167861.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the lookup for pendingTrack. A live stream is queried only when its source
      // differs from lastStreamWithoutStatus, otherwise it is shown with empty stream info. Assets are read
      // locally through an AssetFileDescriptor, and other tracks go to RemoteTrackInfoTask. With
      // no pending track there is nothing to fetch, so the progress dialog is just removed.
      final AudioItem track = this.pendingTrack;
      if (track != null) {
        if (track.trackType.isLiveStream()) {
          if (isNewStream(track.uri)) {
            this.pendingTrack = track;
            // Shows the stream's status; a stream with no status page is kept in lastStreamWithoutStatus.
            Audio167861TrackDownloadListener streamCallback = new Audio167861TrackDownloadListener(this, track);
            MetadataFetcher fetcher = new MetadataFetcher(streamCallback);
            this.trackInfoTask = fetcher;
            fetcher.execute(new String[] { track.uri });
          } else {
            showTrackInfo(track, ShoutcastInfo.empty());
          }
        } else {
          this.pendingTrack = track;
          // Shows the file's tags (artist, album, year).
          Audio167861TrackInfoCallback fileCallback = new Audio167861TrackInfoCallback(this, track);
          if (track.isAsset()) {
            LocalTrackInfoTask localTask = new LocalTrackInfoTask(fileCallback);
            this.trackInfoTask = localTask;
            try {
              String source = track.uri;
              String folder = (this.playlist != null) ? this.playlist.folder : "Audio167861/playlist_590748_495624_167861";
              // Before the playlist loads (a restored dialog), its id is the folder. Example: folder
              // "audio" and source "intro.mp3" give "audio/intro.mp3"; a null or empty folder uses the
              // source alone.
              String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + source : source;
              localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException e) {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrack = null;
              if (this.handler != null)
                this.handler.post(new Runnable()
                {
                  @Override
                  public void run() {
                    Audio167861.this.removeDialog(3);
                    Audio167861.this.fillTrackInfo(track, ShoutcastInfo.empty());
                    Audio167861.this.trackInfoScrollY = 0;
                    Audio167861.this.showingTrackInfo = true;
                    Audio167861.this.showDialog(2);
                  }
                });
            }
          } else {
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileCallback);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { track.uri });
          }
        }
      } else if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public void run() {
            Audio167861.this.removeDialog(3);
          }
        });
    }
  }

  /**
   * Checks the submenu item for the stored shuffle mode and the one for the stored repeat mode
   * each time the menu opens; an unknown repeat mode checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId;
        switch (repeatMode) {
        case OFF:
          checkedId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          checkedId = R.id.repeat_mode_off;
          break;
        }
        MenuItem checkedItem = repeatMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Finishes a set-as-sound request with the stored index when the first result is a grant. The
   * pending pair is cleared for every code, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1:
      // An empty grantResults means the request was interrupted; nothing is set then.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Returning to an expandable list refreshes the ad and reruns the manager by its status:
   * EXPANDED expands again, SAVED reloads with a max age of 86400000 ms, and other statuses start
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio167861_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks the configuration change before super builds the retained instance.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the lookup, the info dialog's fields, the menu flags and the title. The scroll offset is
   * read from the live dialog only while it shows; otherwise it is not written and onCreate reads
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    outState.putString("LastBad7Html", this.lastStreamWithoutStatus);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Reads the player type, binds the player and cache services once per start, registers the
   * service, ringtone, playlist and cache receivers that are not yet registered, then syncs the
   * seek bar with any service already connected.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playbackSource = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceConnected) && (!this.serviceBindRequested)) {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.norridex.media.gus.azmi.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      // The cache binding shares the player's flags, so onStop unbinds both together.
      bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter serviceFilter = new IntentFilter("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED");
      serviceFilter.addAction("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceFilter.addAction("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED");
      serviceFilter.addAction("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED");
      serviceFilter.addAction("com.norridex.media.gus.azmi.broadcast.ERROR");
      serviceFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, serviceFilter);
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
      IntentFilter playlistFilter = new IntentFilter("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.ERROR");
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
    // The service may still be null here; updateSeekBar then only disables the bar, and the
    // connection callback runs the update again.
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
   * unbinds both services, unregisters each receiver and forgets the seek bar and title view so
   * they are looked up afresh after a restart.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio167861_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinds a requested or arrived connection, then allows a new bind on the next start.
    if (this.serviceConnected || this.serviceBindRequested) {
      unbindService(this.playerConnection);
      this.serviceConnected = false;
      this.serviceBindRequested = false;
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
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
    this.titleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * A background of -1 leaves the controls bar as it is; the foreground, -1 included, goes to
   * applyTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyTheme(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent){
      String action = intent.getAction();
      if (!"com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.norridex.media.gus.azmi.SetRingtoneService.ERROR".equals(action);
    }
  }
  
  /**
   * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
   * with the stored modes, reconcile it with the service and refresh the list; LOADED also saves
   * it back and restores the seek bar and blink. NOT_LOADED falls back to expanding. An ERROR
   * broadcast whose status is ERROR_EXPANDING stops the spinner, and SAVED changes nothing.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the old playlist before it is replaced: the service is given the new
        // list only if it exists and holds either no playlist or the same list as the old one.
        boolean updateService = true;
        if ((Audio167861.this.audioService == null)
            || ((Audio167861.this.audioService.getPlaylist() != null) && (!Audio167861.this.audioService.getPlaylist().isSamePlaylist(Audio167861.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio167861.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio167861.this.getShuffleMode();
        Playlist loadedPlaylist = Audio167861_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Audio167861.this.playlist = loadedPlaylist;
          // The stored preferences override whatever modes the loaded playlist carried.
          Audio167861.this.playlist.repeatMode = repeatMode;
          Audio167861.this.playlist.shuffleMode = shuffleMode;
          Audio167861.this.syncPlaylistFromService(Audio167861.this.playlist);
          Audio167861.this.refreshList();
          Audio167861.this.refreshModeIcons();
          Audio167861.this.savePlaylist();
          if (updateService) {
            Audio167861.this.audioService.setPlaylist(Audio167861.this.playlist);
            Audio167861.this.audioService.retryCount = 0;
          }
          Audio167861.this.updateSeekBar();
          if ((Audio167861.this.audioService != null) && (Audio167861.this.isServicePlayingThisPlaylist()) &&
                  (Audio167861.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio167861.this.startBlink();
          }
        }
      } else if ("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio167861.this.startPlaylistExpand();
      } else if ("com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        if ((Audio167861.this.audioService == null)
            || ((Audio167861.this.audioService.getPlaylist() != null) && (!Audio167861.this.audioService.getPlaylist().isSamePlaylist(Audio167861.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio167861.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio167861.this.getShuffleMode();
        Playlist expandedPlaylist = Audio167861_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          Audio167861.this.playlist = expandedPlaylist;
          Audio167861.this.playlist.repeatMode = repeatMode;
          Audio167861.this.playlist.shuffleMode = shuffleMode;
          Audio167861.this.syncPlaylistFromService(Audio167861.this.playlist);
          Audio167861.this.refreshList();
          Audio167861.this.refreshModeIcons();
          if (updateService) {
            Audio167861.this.audioService.setPlaylist(Audio167861.this.playlist);
            Audio167861.this.audioService.retryCount = 0;
          }
        }
        // The spinner stops even when no playlist came back.
        Audio167861.this.stopRefreshAnimation();
      } else if (!"com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf expects a PlaylistStatus name; only ERROR_EXPANDING changes anything.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status){
            case ERROR_EXPANDING:
              Audio167861.this.stopRefreshAnimation();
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
   * autoplay (group 11) plays once its file is in the cache.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // ACTION_LOADED reruns the cache pass; a download or already-cached broadcast with the
      // autoplay flag plays the matching row, found by uri, and an unknown uri giving -1 is
      // ignored.
      if (AudioCacheService.ACTION_LOADED.equals(intent.getAction())) {
        Audio167861.this.startCacheSync();
      } else if ((intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) && (Audio167861.this.playlist != null)) {
        int trackIndex = Audio167861.this.playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        if (trackIndex >= 0) {
          Audio167861.this.playTrack(trackIndex);
        }
      }
    }
  }

  /**
   * Runs the cache pass anew, in place of one still running.
   */
  private void startCacheSync()
  {
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
    }
    this.cacheTask = new CacheSyncTask();
    // The task is handed the activity explicitly and reads the playlist and both services through
    // it.
    this.cacheTask.activity = this;
    this.cacheTask.execute();
  }
    
  /**
   * Reflects player broadcasts in the controls, but only while the service holds this playlist;
   * broadcasts during another list are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Audio167861.this.isServicePlayingThisPlaylist())
      {
        if ("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.norridex.media.gus.azmi.extra.STATE");
          intent.getIntExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state))
          {
          // Preparing shows the new title and the pause button at 0:00 before the track starts.
          case Preparing:
            if (Audio167861.this.audioService != null)
              Audio167861.this.setTitle(Audio167861.this.audioService.getNowPlayingText());
            Audio167861.this.updatePlayPauseButtons(true);
            Audio167861.this.stopBlink();
            if (Audio167861.this.seekBar != null)
              Audio167861.this.seekBar.setProgress(0);
            Audio167861.this.setCurrentTime("0:00");
            break;
          // Stopped resets the bar and shows play; the title is cleared unless it already reads
          // no_track.
          case Stopped:
            Audio167861.this.resetProgress();
            Audio167861.this.updatePlayPauseButtons(false);
            Audio167861.this.stopBlink();
            if ((Audio167861.this.statusText != null) && (!Audio167861.this.statusText.equals(Audio167861.this.getString(R.string.no_track))))
              Audio167861.this.setTitle("");
            break;
          // Playing reloads duration and position and restarts the once-a-second updater.
          case Playing:
            Audio167861.this.updateSeekBar();
            Audio167861.this.updatePlayPauseButtons(true);
            Audio167861.this.stopBlink();
            break;
          case Paused:
            Audio167861.this.updatePlayPauseButtons(false);
            Audio167861.this.startBlink();
            break;
          default:
            break;
          }
          // Every state change redraws the list so the rows can show the new playback state.
          RecyclerView.Adapter adapter = Audio167861.this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio167861.this.seekBar != null) {
            int position = intent.getIntExtra("com.norridex.media.gus.azmi.extra.SEEK_POSITION", 0);
            Audio167861.this.seekBar.setProgress(position);
            Audio167861.this.setCurrentTime(TimeFormat.format(position));
          }
        }
        else if ("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // An empty text becomes no_track; a non-empty one is blanked while the service is
          // stopped and the title is not no_track, so a stopped player keeps an empty title.
          String nowPlaying = intent.getStringExtra("com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT");
          if ((nowPlaying != null) && (nowPlaying.length() != 0))
          {
            if ((Audio167861.this.audioService != null) && (Audio167861.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                && (Audio167861.this.statusText != null) && (!Audio167861.this.statusText.equals(Audio167861.this.getString(R.string.no_track))))
            {
              nowPlaying = "";
            }
          }
          else {
            nowPlaying = Audio167861.this.getString(R.string.no_track);
          }
          Audio167861.this.setTitle(nowPlaying);
        }
        else if (!"com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED".equals(action)
            && "com.norridex.media.gus.azmi.broadcast.ERROR".equals(action)) {
          // Errors replace the title with their message when one is given.
          String message = intent.getStringExtra("com.norridex.media.gus.azmi.extra.ERROR_MESSAGE");
          if (message != null) {
            Audio167861.this.setTitle(message);
          }
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the player's state.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; doInBackground reads the activity's fields through it.
     */
    Audio167861 activity;
    
    /**
     * Walks the playlist and returns whether any cache entry changed. Entries marked downloaded
     * lose the mark when caching is off or the file is gone. With a service, queued entries start
     * downloading when auto-download is on, a playing or streaming entry that is not the current
     * track is stopped, and the current track gets STREAMING, PLAYING or PAUSED from the service.
     * Without a service only the downloaded marks are checked. A cancel ends the loop early.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
        boolean cacheEnabled = CacheSettings.isCachingEnabled();
        boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service holds another list, AudioItem.empty() is compared instead, and
          // isCurrent is only used together with playingThisPlaylist.
          AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < size) && (!isCancelled()); index++) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String source = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (this.activity.cacheService.hasItem(source)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(source);
                // Example: with caching disabled, an entry marked downloaded loses the mark even
                // if its file exists, because the mark is kept only when caching is on and the
                // file is there.
                if ((cacheItem.downloaded) && (!((cacheEnabled) && (this.activity.isFileCached(source))))) {
                  this.activity.cacheService.setDownloaded(source, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, a QUEUED entry starts downloading without autoplay; the
                // stale playing-state check below runs only when this branch is not taken.
                if ((preloadEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.trackType.isLiveStream())) {
                    this.activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent))) {
                  this.activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Runs for the current track whether or not it has a cache entry; a service neither
              // playing nor paused leaves the entry unchanged.
              if ((playingThisPlaylist) && (isCurrent)) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    this.activity.cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          int size = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < size) && (!isCancelled()); index++) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String source = item.uri;
              if ((this.activity.cacheService.hasItem(source)) && (this.activity.cacheService.getItem(source).downloaded)
                  && (!((cacheEnabled) && (this.activity.isFileCached(source))))) {
                this.activity.cacheService.setDownloaded(source, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        changed = false;
      }

      // Boxed because the untyped AsyncTask passes results as Object.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled()
    {
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // The list redraws only when the pass finished uncanceled and changed something.
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
