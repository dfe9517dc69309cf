/*
 * Shows a playlist with playback controls, driving playback through a bound AudioService and
 * per-track cache state through a bound AudioCacheService. A fixed playlist is built from four
 * resource arrays; an expandable one is loaded, expanded and saved by a playlist manager service
 * that answers by broadcast and passes playlists through its static current-playlist slot. onStart
 * binds both services and registers four receivers, and onStop releases them. Context menu entries
 * carry the action in the group id and the track index in the item id, and ringtone requests keep
 * their pending state in two fields across permission dialogs.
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
import android.graphics.Color;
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

public class Audio167843 extends AndromoActivity 
                               implements View.OnClickListener, 
                                          AudioListAdapter.RowClickListener,
                                          AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    
    /**
     * Name of the cache index file handed to the cache service through queueFile as soon as that
     * service connects.
     */
    private static final String CACHE_FILENAME = "Audio167843_cache.dat";
    /**
     * Playlist file name passed to the playlist manager on every load, save and expand request, so
     * all three work on the same saved copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio167843_playlist.json";
    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE enum names; list
     * position and current track go to getPreferences instead, which is a different file.
     */
    private static final String PREF_FILE_NAME = "com.norridex.media.gus.azmi.AudioActivity";
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     * DIALOG_GETTING_INFO is the progress dialog whose preparation starts the info fetch;
     * DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult; it differs
     * from the codes 1 to 3 used for the storage permission requests and the sound types.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    private int toolbarColor;
    
    /**
     * Last text given to setTrackTitle, kept even when no title view exists so it can be saved
     * under "StatusText" and compared with the no_track string by the receivers.
     */
    private String statusText;
    
    /**
     * Both services are set only in the ServiceConnection callbacks and stay null until a binding
     * completes, so each use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the playback connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheServiceBound;
    
    /**
     * At most one cache pass is tracked; startCacheSync cancels the previous one before storing
     * the next, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheListener cacheListener;

    /**
     * True when the resource arrays need expanding; it selects the playlist manager path in
     * onCreate, onRestart and onStop and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the playback connection starts track 0 and clears the flag;
     * onCreate sets it false.
     */
    private boolean refreshOnResume;
    private boolean retainingConfiguration;
    /**
     * -1 means the theme id has not been read yet; onCreate fills it from AppConfig, and the share
     * fallback uses it to get the app name.
     */
    int themeId = -1;
    /**
     * Null whenever the options menu has no refresh item, which is how showRefreshProgress and
     * hideRefreshProgress know whether there is an item to change.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; it is set true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The list shown on screen. It may be replaced by a playlist from the manager broadcasts, or
     * by the service's own playlist object when the connection finds both are the same playlist.
     */
    private Playlist playlist;

    // Track info dialog
    private View trackInfoView;
    /**
     * State of the track info dialog. Its text fields are filled before showDialog, read in
     * onPrepareDialog and written to the saved state, so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription; 
    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable and, when restored, marks that an info flow was under way.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose status lookup failed; volatile because the fetcher's error
     * callback writes it. A later request for the same URI skips the lookup.
     */
    volatile String lastStreamWithoutStatus;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Views looked up on first use and kept; onStop drops trackTitleView and seekBar so they are
     * looked up again, and playTrackAt drops trackTitleView so updateSeekBar sets the title anew.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    
    /**
     * Sound request waiting for a permission: the code (1 ringtone, 2 notification, 3 alarm) and
     * the track index. -1 in either means nothing is pending; the cancel, denial and completion
     * paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Recomputed by applyThemeColors; the active color marks the playback controls and an enabled
     * mode, the inactive one a disabled mode.
     */
    private int activeIndicatorColor = 0xdfffffff;
    private int inactiveIndicatorColor = 0xdfffffff;

    /**
     * Feature switches read when building the context and options menus and again when an entry is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, so runnables posted to it run on the UI
     * thread; background callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    
    /**
     * Builds the share line for one item: the title, then artist, album and year joined by commas
     * in parentheses when any is present, then the URI for remote items. For title "Song", artist
     * "Band" and year "1999" on a local track the part is "Song (Band, 1999)". Without a title the
     * URI alone is used, and a null item gives an empty part. The result is always run through the
     * listening_to string.
     */
    private String formatListeningTo(AudioItem item) {
    	String output = "";
    	
    	if (item != null) {
    		if (item.title != null && item.title.length() > 0) {
    			output = item.title;
    			
    			boolean hasArtist = item.artist != null && item.artist.length() > 0;
    			boolean hasAlbum = item.album != null && item.album.length() > 0;
    			boolean hasYear = item.year != null && item.year.length() > 0;
    			
    			// The parenthesised part appears only when at least one of the three tags is
    			// non-empty, and it never starts with a comma: album or year get a leading ", "
    			// only after an earlier tag.
    			if (hasArtist || hasAlbum || hasYear) {
    				output += " (";
    				if (hasArtist) {
    					output += item.artist;
    					
    					if (hasAlbum) {
    						output += ", " + item.album;
    					}
    					
    					if (hasYear) {
    						output += ", " + item.year;
    					}
    				} else if (hasAlbum) {
    					output += item.album;
    					
    					if (hasYear) {
    						output += ", " + item.year;
    					}
    				} else if (hasYear) {
    					output += item.year;
    				}
    				
    				output += ")";
    			}
    			
    			// Remote items get their URI appended even when tags were added, separated by one
    			// space.
    			if (item.isRemote()) {
    				if (output.length() > 0) {
    					output += " ";
    				}
    				
    				output += item.uri;
    			}
    		} else if (item.uri != null && item.uri.length() > 0) {
    			output = item.uri;
    		}
    	}
    	
    	return getString(R.string.listening_to, output);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound, reached once write-settings
     * access is granted. It records the request first so the permission callbacks and dialog
     * listeners can find it, then needs WRITE_EXTERNAL_STORAGE: if granted the sound is set now,
     * otherwise a rationale dialog or a direct request is shown, and onRequestPermissionsResult
     * finishes the job under the same request code.
     */
    private void setRingtoneAfterPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,  
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested if the user agrees.
                DialogInterface.OnClickListener yesListener 
                    = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showPermissionDialog attaches this listener to both buttons, so
                            // anything other than the positive button drops the pending request.
                            switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the field rather than the argument because this listener
                                // runs later; the field still holds the code stored above unless a
                                // newer request replaced it.
                                ActivityCompat.requestPermissions(Audio167843.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener 
                    = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showPermissionDialog(getString(R.string.file_save_permission_request), 
                                     yesListener, 
                                     cancelListener);									
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps request codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            // Any other code sets nothing but still clears the pending request below.
            switch (requestCode) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than the
     * given age; onCreate passes 0 while a track info dialog is open or pending and one day
     * (86,400,000 ms) otherwise. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.action.LOAD",
                                   null, 
                                   this, 
                                   Audio167843_PlaylistManager.class);

        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream from its status info and shows the track info
     * dialog. It may be called from the fetcher's callback off the UI thread, so it clears the
     * task state at once and posts all dialog work to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    // The empty info object is compared by reference: it, or null, means no status
                    // is known, so only the item title is shown and the status section stays
                    // empty, which onPrepareDialog hides.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        
                        // A known song title goes after the item title, separated by a blank line
                        // made of two line separators.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title 
                                             + lineSeparator
                                             + lineSeparator
                                             + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        
                        // Status block of five lines: online or offline (any status other than 0
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = (info.status != 0 
                                                     ? getString(R.string.metadata_status_online) 
                                                     : getString(R.string.metadata_status_offline))
                                             + lineSeparator
                                             + getString(R.string.metadata_current_listeners, 
                                                         info.currentListeners, 
                                                         info.uniqueListeners)
                                             + lineSeparator
                                             + getString(R.string.metadata_peak_listeners, 
                                                         info.peakListeners)
                                             + lineSeparator
                                             + getString(R.string.metadata_max_listeners, 
                                                         info.maxListeners)
                                             + lineSeparator
                                             + getString(R.string.metadata_bitrate, 
                                                         info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Streams get no tag lookup, so artist, album and year are blanked and their
                    // rows are hidden when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens at the top; onPrepareDialog reapplies the scroll offset
                    // from this field.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    
    /**
     * SHUFFLE only recolors the button with the active color and keeps its current image;
     * SEQUENTIAL and any other mode reset the shuffle image and use the inactive color. Without
     * the view nothing changes.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    	
    	if (shuffleIndicator != null) {
    		switch (mode) {
    		case SEQUENTIAL:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    			break;
    			
    		case SHUFFLE:
    			shuffleIndicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    			break;

    		default:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
    }

    /**
     * Applies a shuffle mode to both the on-screen playlist and the service's playlist, updates
     * the button, stores the mode name under PLAYLIST_MODE and shows the message if it is
     * non-empty; the menu paths pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioServicePlaylist = null;
        
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the one
                // just shuffled here, or when there is no local playlist to compare with, since
                // the ternary then yields true.
                if ((playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                // Stored as the enum name so getShuffleMode can read it back with valueOf; commit
                // writes synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * OFF and any unknown mode show the plain repeat image in the inactive color, ONE_TRACK the
     * repeat-one image in the active color, and ALL_TRACKS the plain image in the active color.
     * Without the view nothing changes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    	ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    	
    	if (repeatIndicator != null) {
    		switch (mode) {
    		case OFF:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    			break;

    		case ONE_TRACK:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			repeatIndicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    			break;

    		case ALL_TRACKS:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
    			repeatIndicator.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
    			break;

    		default:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
    			break;
    		}
    	}
    }
    
    /**
     * Sets the repeat mode on the service and the local playlist, updates the button and stores
     * the name under REPEAT_MODE for getRepeatMode; a missing service or playlist is skipped, but
     * the stored value still records the choice.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Shows a rationale with OK and Cancel; both buttons go to the same listener, which tells them
     * apart by the button id, and the cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String rationaleText,
			                          DialogInterface.OnClickListener yesListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationaleText)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
                                           
    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and its
     * playlist is this screen's, play otherwise, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentSource = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        
        if (playButton != null) {
            if (isCurrentSource) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
            if (isCurrentSource) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    // True if the URI differs from the last one whose Shoutcast page could not be used.
    private boolean isNewStream(String stream) {
        // A null URI counts as not new, so such a live item goes straight to the basic dialog
        // without a lookup.
        return (stream != null) && !stream.equals(lastStreamWithoutStatus);
    }
    
    /**
     * Empty or null messages are dropped. The toast is created once with empty text, and
     * afterwards only its text is replaced before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * First step of a sound request when the app may not write system settings. It records the
     * request, and on OK opens the system screen for this package with
     * WRITE_SETTINGS_REQUEST_CODE; onActivityResult then checks access again and continues with
     * setRingtoneAfterPermission. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int pendingRequestCode, int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        
        DialogInterface.OnClickListener yesListener
            = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.norridex.media.gus.azmi"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        default:
                            Audio167843.this.pendingRequestCode = -1;
                            Audio167843.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio167843.this.pendingRequestCode = -1;
                        Audio167843.this.pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(getString(R.string.write_settings_permission_request), 
                             yesListener, 
                             cancelListener);
    }
    
    // True unless the device reports that it has no phone radio.
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a radio, so ringtone entries
        // stay available.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * With a refresh item, its icon is swapped for an indeterminate progress view and the deferred
     * flag cleared. Without one (menu not built yet, or no refresh item), the flag is set so
     * onCreateOptionsMenu starts the spinner later; the flag also goes into the saved state.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Removing the action view restores the normal refresh icon; the flag is cleared either way so
     * a later menu build does not restart the spinner.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }
    
    /**
     * Looks the view up on first use, then writes the text; without the view the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }   
    
    /**
     * Recomputes the two indicator colors and applies them. White text means the toolbar theme's
     * foreground color is used when the theme attribute resolves, otherwise the previous active
     * color is kept; any other color is used as given. The inactive color is the active one dimmed
     * through the toolbar theme, or equal to it without a theme. Playback buttons, title and times
     * get the active color; shuffle and repeat start inactive until the mode indicators are
     * updated.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == Color.WHITE) {
            int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeIndicatorColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeIndicatorColor = textColor;
        }
        
        inactiveIndicatorColor = activeIndicatorColor;
        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIndicatorColor = ThemeAttrs.getDimmedColor(ThemeAttrs.getThemedContext(this, toolbarThemeId),
                                                                 activeIndicatorColor);
        }
        
        ImageView view;
        TextView textView;

        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIndicatorColor);
        }
        
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIndicatorColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIndicatorColor);
        }
    }
    
    /**
     * From API 23 the app needs explicit write-settings access, checked with
     * Settings.System.canWrite; on older releases the install-time permission suffices, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        
        return canWrite;
    }

    /**
     * Reads the stored REPEAT_MODE name with OFF as default, so a fresh install gets OFF. The
     * playlist, service and OFF fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        
        if (settings != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException rather than return null.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row as listIndex, with RecyclerView.NO_POSITION (no row fully
     * visible, or an empty list) saved as 0, plus the player state name and current index when a
     * playlist exists. refreshList scrolls back to listIndex. Nothing is saved before the layout
     * manager exists.
     */
    private void savePosition() {
        int firstPosition;
        SharedPreferences.Editor editor;
        
        if (layoutManager != null) {
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
        
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * Uses isSamePlaylist, not isEqualTo, to compare with the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False until the playback service is bound and a playlist exists, so the controls then
        // show this list as idle.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * The text is kept in statusText even when the view is missing, so it can be saved and
     * reapplied in onCreate.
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
    
    @Override
    public final void onRowClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Every entry carries the track index as its item id and its action as the group id: 6 info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share, plus what CacheMenu adds for
     * caching; onContextItemSelected handles groups 11 to 19 for those. An invalid index adds
     * nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
	    	AudioItem item = playlist.getItem(index);
	        
            // A null item gets the generic header and no info entry, but the other entries are
            // still added.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, 
                         index, 
                         0, 
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }      	
            
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            } 
            
            if (alarmSoundEnabled) {
            	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            
	    	if (shareEnabled) {
	    	    menu.add(4, index, 0, R.string.audio_context_menu_share);
	    	}
	    	CacheMenu.addItems(menu, index, item, cacheService, audioService, playlist);
        }
    }
    
    /**
     * On return from the write-settings screen, granted access resumes the stored request through
     * setRingtoneAfterPermission, which next checks the storage permission; refused access drops
     * it. Only canWriteSettings decides, not the result code. The base class runs for every
     * request code, this one included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case WRITE_SETTINGS_REQUEST_CODE:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the six control buttons by view id. Play, pause and stop are sent to the service as
     * start intents and need it bound; previous and next go to the service only when it plays this
     * list, otherwise they move the local cursor and redraw without starting playback. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this screen's playlist before each play and plays its
                    // current index, or 0 with no playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    // Reset to 0 before every play started from this activity, as in playTrackAt
                    // and the connection callback.
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), 
                                               null, 
                                               this, 
                                               audioService.getClass());
                    intent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), 
                                               null, 
                                               this, 
                                               audioService.getClass());
                    
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), 
                                               null, 
                                               this, 
                                               audioService.getClass());
                    
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
	                Intent intent = new Intent(audioService.getPreviousAction(), 
	                                           null, 
	                                           this, 
	                                           audioService.getClass());
	                
	                startService(intent);
                } else if (playlist != null) {
                    // Only the local cursor moves here; the list is redrawn so the highlighted row
                    // follows.
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
	                Intent intent = new Intent(audioService.getNextAction(), 
	                                           null, 
	                                           this, 
	                                           audioService.getClass());                
	                startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.TriggerReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's field, so it agrees with
                // the indicator even before a playlist exists.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                                  getString(R.string.repeating_current_song));
                    break;
                
                case ONE_TRACK: 
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS: 
                    setRepeatMode(Playlist.RepeatMode.OFF, 
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id. Sound types 1 to 3 check write-settings access,
     * then storage permission; share (4) sends the formatted line; info (6) opens the progress
     * dialog whose preparation starts the fetch; 11 and 12 download with and without autoplay; 13
     * cancels a download; 14 and 15 play; 16 to 18 pause, stop or rewind the current track; 19
     * deletes the cached file. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the track index and the group id carries the action, as set by
        // menu.add(group, index, 0, title) in onCreateTrackContextMenu. An id of -1 is handed to
        // super.
        int index = item.getItemId();
        
        if (index != -1) {
        	int groupId = item.getGroupId();
        
        	switch (groupId) {
	    	case 1:
	    		if (ringtoneEnabled) {
                    // Without write-settings access the request is parked and the system screen
                    // offered first; with it, the storage permission step follows at once.
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
	    		break;
	    		
	    	case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }	    		
	    		break;
	
	    	case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }	    		
	    		break;

	    	case 4:
	    		if (shareEnabled) {
		            Intent intent = null;
		            
		            if (playlist != null) {
		            	AudioItem audioItem = playlist.getItem(index);
	                    
                        if (audioItem != null) {
                            String shareText = formatListeningTo(audioItem);
                            
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, 
                                                      AppConfig.getAppName(this, themeId));
                            }
                            
    		                intent = new Intent(android.content.Intent.ACTION_SEND);
    		                intent.setType("text/plain");
    		                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
	    		break;

        	case 6:
        		if (playlist != null) {
        		    AudioItem audioItem = playlist.getItem(index);
                    
        			if (audioItem != null) {
        			    // The fetch itself starts in onPrepareDialog for DIALOG_GETTING_INFO,
        			    // which reads this field.
        			    pendingTrackInfoItem = audioItem;
        			    showDialog(DIALOG_GETTING_INFO);
        			}
        		}
	    		break;

        	case 11:
        		if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    
                    // Only cacheable items that are not live streams can be downloaded; other
                    // items are ignored without a message.
                    if (audioItem != null 
                        && audioItem.isCacheable() 
                        && !audioItem.trackType.isLiveStream()) {
                    	// With the cache service bound the download is requested directly;
                    	// otherwise a DOWNLOAD intent starts the service with the URI and the
                    	// autoplay flag, which the last argument of download matches. When the
                    	// file is ready, AudioCacheServiceReceiver plays it if the broadcast
                    	// carries autoplay.
                    	if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                    	} else {
                            Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", 
                                                       null, 
                                                       getApplicationContext(), 
                                                       AudioCacheService.class);
                            
                            intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", 
                                            audioItem.uri);
                            intent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", 
                                            true);
                            startService(intent);
                    	}
                    }
                }
	    		break;

        	case 12:
	    		if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    
                    if (audioItem != null 
                        && audioItem.isCacheable() 
                        && !audioItem.trackType.isLiveStream()) {
                    	if (cacheService != null) {
                            // Same as group 11 with autoplay off, so the track only downloads.
                            cacheService.download(audioItem.uri, false, false);
                    	} else {
                            Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DOWNLOAD", 
                                                       null, 
                                                       getApplicationContext(), 
                                                       AudioCacheService.class);
                            intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", 
                                            audioItem.uri);
                            intent.putExtra("com.norridex.media.gus.azmi.extra.AUTOPLAY", 
                                            false);
                            startService(intent);
                    	}
                    }
                }
	    		break;

        	case 13:
	    		if (playlist != null) {
	    		    // Cancelling needs the bound service; this group has no intent path.
	    		    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                    
                        if (audioItem != null) {
                    		cacheService.cancelDownload(audioItem.uri);
                        }
	    		    }
	    		}
	    		break;

        	case 14:
                // Groups 14 and 15 both start the chosen track.
                playTrackAt(index);
	    		break;

        	case 15:
        		playTrackAt(index);
	    		break;

        	case 16: // pause
        		if (audioService != null && playlist != null) {
                    // Pause acts only when the service plays this playlist and the chosen row is
                    // its current track; autoplay is turned off first.
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
	    		    }
                }
	    		break;

        	case 17: // stop
        		if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

	                	Intent intent = new Intent(audioService.getStopAction(),
	                            null,
	                            this,
	                            audioService.getClass());
	                    startService(intent);
	    		    }
                }
	    		break;

        	case 18: // rewind
        		if (audioService != null && playlist != null) {
                    boolean needNotify = false;
                    // The current track seeks to 0 and its cache index is set to 0; another track
                    // only gets its cache index set to 0, and only when the cache service is
                    // bound. The list is redrawn when either happened.
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    
                    if (isCurrent) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
	                    	cacheService.setIndex(playlist.getTrackUri(index), 0);
	                    }
                        
                        needNotify = true;
                    } else {
                        if (cacheService != null) {
	                    	cacheService.setIndex(playlist.getTrackUri(index), 0);
                            needNotify = true;
                        }
                    }
                    
                    if (needNotify) {	                    
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
	                }
                }
	    		break;

        	case 19:
        		if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    
                    if (audioItem != null) {
                        // Deletes through the bound service, or starts the cache service with a
                        // DELETE intent carrying the URI when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.norridex.media.gus.azmi.AudioCache.action.DELETE", 
                            	                       null, 
                            	                       getApplicationContext(), 
                            	                       AudioCacheService.class);
                            intent.putExtra("com.norridex.media.gus.azmi.extra.FROM_URI", 
                                            audioItem.uri);
                            startService(intent);
                        }
                    }
                }
        		break;

            default:
                // Unknown groups and an item id of -1 both fall through to the base class.
                handled = super.onContextItemSelected(item);
                break;
        	}
        } else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
	}
    
    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed time.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static current-playlist slot, set just before the service is started. The
     * PLAYLIST_SAVED broadcast that follows is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
		Intent saveIntent;

		saveIntent = new Intent("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.action.SAVE", 
		                        null, 
		                        this, 
		                        Audio167843_PlaylistManager.class);
		saveIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", 
		                    PLAYLIST_FILENAME);
		Audio167843_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
    }

    
    /**
     * Builds the controls, restores saved dialog and menu state, and then obtains the playlist in
     * one of three ways: wait for a manager already loading or expanding, load the saved copy of
     * an expandable playlist, or build a fixed playlist from the resource arrays right away.
     * Services are not bound here; onStart does that.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio167843_activity_title);
    	
        ViewStub stub;
        boolean savedShowingTrackInfo = false;

        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id it has in its own layout, which
            // onToolbarSwatchReady later looks up to color the controls' background.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }            
        }        

        // Every control button sends its clicks to this activity's onClick, which switches on the
        // view id.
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
        
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppConfig.getThemeId(this);
        }
        
        if (savedInstanceState != null) {
            // The keys read here match those written in onSaveInstanceState. A restored pending
            // info item counts as a showing dialog when the load age is chosen below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            lastStreamWithoutStatus = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // If the manager is already loading or expanding, nothing new is started; its broadcast
        // delivers the playlist to the receiver registered in onStart. The flags are computed
        // afresh only on a first start, since a restored state already holds them.
        refreshOnResume = false;
        if (Audio167843_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
                                                                               R.array.Audio167843_track_types, 
                                                                               R.array.Audio167843_track_files);
            }

            if (Audio167843_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // An expandable playlist loads its saved copy, with age limit 0 while a track info
            // dialog is open or pending and one day otherwise. A fixed playlist is built here from
            // the file, title, description and type arrays with the stored modes, so it exists
            // before onStart binds any service.
            playlistExpandable = 
                Playlist.isExpandable(this, 
                                      R.array.Audio167843_track_types,
                                      R.array.Audio167843_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                
                long pullInterval;
                if (showingTrackInfo || savedShowingTrackInfo) {
                    pullInterval = 0;
                } else {
                    pullInterval = (24 * 60 * 60 * 1000);  // maximum age of the saved playlist (milliseconds)
                }
                startPlaylistLoad(pullInterval);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used by expandPlaylist, so playlists from either path
                // carry one id.
                builder.id = "Audio167843/playlist_590748_495624_167843";
                builder = builder.addTracks(this, 
                                                R.array.Audio167843_track_files, 
                                                R.array.Audio167843_track_titles,
                                                R.array.Audio167843_track_descriptions,
                                                R.array.Audio167843_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // First coloring uses the white path; onToolbarSwatchReady recolors with the title color
        // once the swatch is known.
        applyThemeColors(Color.WHITE);
    }
    
    /**
     * Creates the two managed dialogs once; later showDialog calls reuse them and onPrepareDialog
     * refreshes their content. The info view is kept in trackInfoView so it can be filled and its
     * scroll offset saved.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the saved state no
                                // longer marks the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            break;
            
        case DIALOG_GETTING_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next request builds a fresh one; with no task it does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                    	    trackInfoTask.cancel(true);
                    	    trackInfoTask = null;
                    	    pendingTrackInfoItem = null;
                    	    removeDialog(DIALOG_GETTING_INFO);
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
     * The share item is pinned to the toolbar with its icon when enabled and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * is applied now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
           item = menu.findItem(R.id.share);
            
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
                
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // Add a progress indicator to the refresh item if we are refreshing the list.
        if (needRefreshAction) {
            // refreshMenuItem is assigned before showRefreshProgress runs; with a null item the
            // request would only be deferred again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Cancels a running info fetch, drops the pending item and releases the playback service
     * reference; the bindings themselves are released in onStop.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        
    	if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
    	}
    	
        pendingTrackInfoItem = null;
    	
        audioService = null;
        // A paused player's blinking time stops with the screen.
        blinker.stop();
    }
    
    /**
     * Handles the options menu; items not marked handled also reach the base class, which includes
     * the two shuffle entries.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share: {
            // With a track loaded in the service, the text is the service's now-playing line
            // (unless empty or the no_track text) plus the URI of a remote track; otherwise the
            // current playlist item is formatted. If that leaves it empty, the app name is shared.
            String shareText = "";
        	if (audioService != null && audioService.isTrackLoaded()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null 
                    && nowPlaying.length() > 0 
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();
                
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    
                    shareText += currentItem.uri;
                }
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	    shareText = formatListeningTo(playlist.getCurrentItem());
        	}
        	
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, 
                                      AppConfig.getAppName(this, themeId));
            }
            
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        
            handled = true;
            break;
        }
            
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), 
                                           null, 
                                           this, 
                                           audioService.getClass());

                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before re-expanding, so refreshList can scroll back
            // when the new playlist arrives.
            savePosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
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
            
        // This entry always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saving here covers every way of leaving the screen, since onPause comes before stop and
        // destroy.
        savePosition();
        retainingConfiguration = false;
    }
    
    /**
     * Refreshes the managed dialogs each time they are shown. For the info dialog it copies the
     * stored fields into the view, hiding each optional section whose text is empty. For the
     * progress dialog it starts the fetch for pendingTrackInfoItem: a status lookup for live
     * streams, a tag read for assets and remote files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView;
                View lineView;
                TextView textLineView;
                
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textLineView = trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider and a text view that are shown or hidden
                // together; artist, album and year follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0){ 
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textLineView != null) {
                        textLineView.setText(trackInfoArtist);
                        textLineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    
                    if (textLineView != null) {
                        textLineView.setVisibility(View.GONE);
                    }
                }
                
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textLineView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){ 
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textLineView != null) {
                        textLineView.setText(trackInfoAlbum);
                        textLineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    
                    if (textLineView != null) {
                        textLineView.setVisibility(View.GONE);
                    }
                }
                
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textLineView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0){ 
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textLineView != null) {
                        textLineView.setText(trackInfoYear);
                        textLineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    
                    if (textLineView != null) {
                        textLineView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textLineView = trackInfoView.findViewById(R.id.shoutcast_text);
                // Status and description follow the same show-or-hide rule as the tag rows.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textLineView != null) {
                        textLineView.setText(trackInfoShoutcast);
                        textLineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textLineView != null) {
                        textLineView.setVisibility(View.GONE);
                    }
                }
                
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textLineView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textLineView != null) {
                        textLineView.setText(trackInfoDescription);
                        textLineView.setVisibility(View.VISIBLE);
                        
                        // The scroll offset is posted so it is applied after the dialog lays out
                        // the new text.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                           scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textLineView != null) {
                        textLineView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Captured in a final local so the callbacks below use this item even if the field
            // changes meanwhile.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A URI whose lookup failed before skips the network and shows the basic
                    // dialog at once.
                    if (isNewStream(item.uri)) {
                        pendingTrackInfoItem = item;
                        
                        // onError only records the URI; onDownloaded opens the dialog through
                        // showTrackInfo.
                        MetadataFetcher task = new MetadataFetcher(new MetadataFetcher.DownloadListener() {
                                @Override
                                public void onError(String stream, int code) {
                                    // A failed lookup records the URI as bad; the dialog is then
                                    // still shown with basic info (ShoutcastInfo.empty()).
                                    lastStreamWithoutStatus = item.uri;
                                }

                                @Override
                                public void onDownloaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
            
                        // Start the task
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    
                    // Fills the tag fields from the file's tags when the task returns them, else
                    // from the item, clears the fetch state and replaces the progress dialog with
                    // the info dialog.
                    InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The tags come from the file; without them (null) the item's own.
                                AudioItem source = item;
                                
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                                
                                trackInfoTitle = source.title;
                                trackInfoArtist = (info != null) ? info.artist : source.artist;
                                trackInfoAlbum = (info != null) ? info.album : source.album;
                                trackInfoYear = (info != null) ? info.year : source.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = source.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                    
                    // Bundled assets are opened as file descriptors from the playlist's folder;
                    // other files go to the remote task by URI.
                    if (item.isAsset()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
            
                        // Start the task
                        trackInfoTask = task;
                    
                        try {
                            String trackUri = item.uri;
                            // The path is folder, slash and file name when the folder is
                            // non-empty: folder "music" and file "a.mp3" open "music/a.mp3". With
                            // no playlist the fixed folder string of this screen is used.
                            String assetRoot = (playlist != null) ? playlist.folder : "Audio167843/playlist_590748_495624_167843";

                            if (assetRoot != null && !"".equals(assetRoot)) {
                                trackUri = assetRoot + "/" + trackUri;
                            }
                        
                            AssetFileDescriptor descriptor = getAssets().openFd(trackUri);
                        
                            task.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the basic
                            // dialog is posted instead, so the progress dialog is still replaced.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                               handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);                        
                    
                        // Start the task
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch; the progress dialog is removed
                // on the next pass of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                               removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                }
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
     * the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();

            if (subMenu != null) {
                int itemId = -1;
                
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }                

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Finishes a storage-permission request for codes 1 to 3 by setting the sound for
     * pendingTrackIndex when the first result is a grant. Other codes go to the base class. The
     * pending request is cleared in every case, so a denial ends it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], 
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the track index stored before the request.
                    setAsRingtone(pendingTrackIndex, 
                                  RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 
                                  RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 
                                  RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, 
                                                 permissions, 
                                                 grantResults);
                break;
            }
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: the ad is refreshed and, depending on the manager's status,
     * the playlist is expanded again (EXPANDED) or its saved copy loaded if under a day old
     * (SAVED). Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio167843_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }
    
    /**
     * Starts a full expansion. The manager receives an empty playlist carrying this screen's id,
     * modes and owner class through its static slot, and the resource ids of the four arrays plus
     * the file name through the intent, with saving after expansion switched on. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent;

        expandIntent = new Intent("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.action.EXPAND",
                                  null, 
                                  getApplicationContext(), 
                                  Audio167843_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio167843/playlist_590748_495624_167843";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio167843_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio167843_track_files);
        expandIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio167843_track_titles);
        expandIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio167843_track_descriptions);
        expandIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio167843_track_types);
        
        expandIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.FILENAME", 
                              PLAYLIST_FILENAME);
        expandIntent.putExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);

        startService(expandIntent);
        showRefreshProgress();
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets a flag that onPause clears again.
        retainingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from the
     * live view only while the dialog shows; otherwise the key is left out and onCreate falls back
     * to 0. The pending item is stored only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                                   pendingTrackInfoItem);
        }
        
        outState.putString("LastBad7Html",
                           lastStreamWithoutStatus);

        outState.putBoolean("ShowingTrackInfo",
                            showingTrackInfo);
        
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", 
                                    trackInfoScrollY);
                }
            }
        }
        
        outState.putString("TrackInfoTitle",
                           trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                           trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                           trackInfoArtist);
        outState.putString("TrackInfoYear",
                           trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                           trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                           trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady",
                            progressActive);
        outState.putBoolean("NeedRefreshAction",
                            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                            playlistExpandable);
        
        outState.putString("StatusText",
                           statusText);
    }
    
    /**
     * Reads the player type, binds both services once, registers the four receivers that are not
     * already registered, and refreshes the seek bar. The cache binding rides on the same guard as
     * the playback binding, so the two are bound and unbound together.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
    	
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
            
        	Intent intent = new Intent("com.norridex.media.gus.azmi.audio.action.START", 
                    null, 
                    this, 
                    AudioService.class);

        	// Player type 0, as in the play intent of onClick.
        	intent.putExtra("com.norridex.media.gus.azmi.extra.PLAYER_TYPE", 0);
            
            bindService(intent, 
                        playbackConnection, 
                        Context.BIND_AUTO_CREATE);
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                        cacheConnection,
                        Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
	    	// The playback receiver listens for state, now-playing text, position, track changes
	    	// and errors; AudioServiceReceiver acts on all but track changes.
	    	IntentFilter audioServiceFilter = new IntentFilter("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED");
	    	
            audioServiceFilter.addAction("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED");
	    	audioServiceFilter.addAction("com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.norridex.media.gus.azmi.broadcast.ERROR");
	    	audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
	    	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null) {
	    	    registerReceiver(audioServiceReceiver, audioServiceFilter);
	    	}
	    }
        
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET");
            
            setRingtoneFilter.addAction("com.norridex.media.gus.azmi.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            playlistManagerFilter.addAction("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            // The cache receiver hears the index being loaded and a file being downloaded or found
            // already cached.
            IntentFilter cacheServiceFilter = new IntentFilter(AudioCacheService.ACTION_LOADED);

            cacheServiceFilter.addAction(AudioCacheService.ACTION_DOWNLOADED);
            cacheServiceFilter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
            cacheServiceFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, cacheServiceFilter);
        }
        
        // Uses whatever service reference is held at this point; the playback connection calls it
        // again once bound.
        updateSeekBar();
    }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    * cache pass, unbinds both services, unregisters every registered receiver, drops the cached
    * title and seek bar views and stops the refresh spinner.
    */
   @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio167843_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
		// The cache connection is unbound under the playback flags because both were bound
		// together in onStart.
		if (serviceBound || serviceBinding) {
	        unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
            unbindService(cacheConnection);
            cacheServiceBound = false;
		}

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A white swatch leaves the controls' background alone; any other swatch colors it. The
        // title color then sets the indicator colors.
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;

            LinearLayout layout;
            
            layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(titleColor);
    }
   
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A loaded cache map is checked against the files and the player; a download asked with
     * autoplay (group 11) plays once its file is in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_LOADED starts a cache pass. For the other two actions, a broadcast with the
            // autoplay extra plays the matching track, found by its URI; a URI not in the list
            // gives -1 and is ignored.
            if (AudioCacheService.ACTION_LOADED.equals(intent.getAction())) {
                startCacheSync();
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
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // The activity reference is set before execute because doInBackground reads it on the
        // worker thread.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norridex.media.gus.azmi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Reacts to the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the
     * on-screen playlist with the manager's copy, reapply the stored modes, pass it to the service
     * and redraw; only a load also saves it, updates the seek bar and restarts blinking for a
     * paused track. PLAYLIST_NOT_LOADED triggers an expansion, an ERROR with ERROR_EXPANDING
     * status stops the spinner, and PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;

                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one. No service gives false; a service without a playlist gives
                // true.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }
                
                // Modes come from preferences and override whatever the loaded copy carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio167843_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }        
                    updateSeekBar();

                    if (audioService != null 
                        && isPlayingThisPlaylist() 
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // The paused track's time blinks, as it does after a fresh connection.
                        startBlinking();
                    }
                }
            } else if ("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio167843_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }        
                }
                
                // The spinner stops even when the manager returned no playlist.
                hideRefreshProgress();
            } else if (!"com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                       && "com.norridex.media.gus.azmi.Audio167843.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.norridex.media.gus.azmi.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is parsed with valueOf, so it must be a PlaylistStatus
                    // name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    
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

    // Hands the new playlist to the audio service, keeping the current track when the
    // service is already playing the same tracks.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new one is handed over as it stands.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            
            if (audioServicePlaylist != null) {
                // resetComparison runs before the two comparisons below.
                Playlist.resetComparison();

                // Both callers have already stored newPlaylist in the playlist field, so this asks
                // whether the service's playlist equals the new one; if it does, the track lookup
                // is skipped.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A playlist that is not the same one stays in the service: the method
                        // returns without handing the new one over.
                        return;
                    }
                    
                    // The service's current index is kept while its item is the item the service
                    // is playing. Otherwise the playing item is searched in the new playlist,
                    // first as an item and then by URI; when both lookups give -1, the new
                    // playlist keeps the index it was loaded with.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                
                    if (trackIndex == -1 
                        || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                                                  audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
            
                // The new playlist takes the service's playback state, so its playerState agrees
                // with the service from here on.
                newPlaylist.playerState = audioService.getState();
            }
            
            // From here the service and the screen hold the same playlist object.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Attaches the playlist to the list: the first call creates the adapter with this activity as
     * context and both listeners, later calls swap its playlist. It then scrolls to the saved
     * listIndex, 0 by default, and, when refreshOnResume is set, starts track 0 if the service is
     * stopped or paused on another playlist.
     */
    void refreshList() {
        int listIndex;
        
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                    this, 
                    this, 
                    this, 
                    playlist, 
                    R.layout.audio_list_row_audio167843));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
            
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
        
            if (refreshOnResume && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() 
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                
                refreshOnResume = false;
            }
        }
	}	
    
    
    /**
     * Marks the track current, then starts playback when the adapter has an item at that index and
     * the service is bound; the service gets this playlist with autoplay off and a play intent
     * with the index. Without a bound connection the same intent is used to bind; with one,
     * updateSeekBar redraws the controls.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem item;

        if (playlist != null) {
            // The local index moves even when nothing can be played.
            playlist.setCurrentIndex(trackIndex);
        }
        
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        
        item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), 
                    null, 
                    this, 
                    audioService.getClass());
            
            intent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Dropping the cached view makes updateSeekBar set the title from the service again.
            trackTitleView = null;
            
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                 updateSeekBar();
            }
        }
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for the ringtone type a phone radio; each failure shows a toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
	                    Toast.makeText(this, 
	                    		getString(R.string.unable_to_set_live_stream, getTypeName(type)),
	                    		Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
		                    Intent intent = new Intent(this, SetRingtoneService.class);
		                    intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                    intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_TYPE", type);
                        
		                    startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
            		getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), 
            		Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types have names here; any other type throws
     * IllegalArgumentException, and setAsRingtone, the only caller, receives one of the three.
     */
    private String getTypeName(int type) {
    	String output = null;
    	
    	switch (type) {
    	case RingtoneManager.TYPE_ALARM:
    		output = getString(R.string.alarm_sound);
    		break;
    		
    	case RingtoneManager.TYPE_NOTIFICATION:
    		output = getString(R.string.notification_sound);
    		break;

    	case RingtoneManager.TYPE_RINGTONE:
    		output = getString(R.string.ringtone);
    		break;

    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return output;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the
     * service's path for it exists; the cache pass uses it to spot downloads whose file is gone.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null 
               && uri != null 
               && uri.length() > 0 
               && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts the time blink used for paused playback; stopBlinking and onDestroy end it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time view as well as the blinker; after stopping, the time is made visible in case
     * the last tick hid it.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the bar and the elapsed time, looking the bar up first if it was dropped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators are set from the stored modes, not from the playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * Background pass that brings each track's cache entry in line with the files on disk and the
     * playback service, reporting through its Boolean result whether anything changed. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio167843 activity;
                
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            
            // The list is redrawn only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache status of each playlist track in line with the cached files
        // and the player state.
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cachingEnabled;
            boolean autoDownload;
            boolean changed = false;
            
            if (activity.playlist != null && activity.cacheService != null) {
                int index;
                int trackCount;
                boolean samePlaylist;
                boolean sameTrack;
                CacheItem.CacheState status;
                
                // Read once per pass, so a settings change applies from the next pass.
                cachingEnabled = CacheSettings.isCachingEnabled();
                autoDownload = CacheSettings.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    
                    // When the service plays another playlist, an empty item is compared instead
                    // of its current item.
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                                        
                    trackCount = activity.playlist.size();
                    // The loop stops at the next track once the task is cancelled.
                    for (index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        
                        String trackUri = item.uri;
                        sameTrack = item.matches(currentItem);
                        
                        if (activity.cacheService.hasItem(trackUri)) {                            
                            CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                            
                            // A downloaded flag is cleared when caching is disabled or the file is
                            // missing. With caching off, for example, the inner test is false, so
                            // every entry marked downloaded is reset.
                            if (cacheItem.downloaded && !(cachingEnabled && activity.cacheFileExists(trackUri))) {
                                activity.cacheService.setDownloaded(trackUri, false);
                                changed = true;
                            }
                            
                            status = cacheItem.state;
                            
                            // With automatic download on, queued entries for cacheable, non-live
                            // tracks are downloaded without autoplay.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
	                                activity.cacheService.download(item.uri, 
	                                                               false, 
	                                                               false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {    
                                // A track marked as playing or streaming that is not the service's
                                // current track in this playlist is set to STOPPED.
                                if (!samePlaylist || !sameTrack) {
                                    // This track is no longer in use.
                                    activity.cacheService.setStatus(trackUri, 
                                                                    CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                                              
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while it plays, depending on isStreaming, and PAUSED while paused. These
                        // writes count as changes on every pass.
                        if (samePlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(trackUri, 
                                                                    CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(trackUri, 
                                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(trackUri, 
                                                                CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked.
                    trackCount = activity.playlist.size();
                    for (index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        
                        String trackUri = item.uri;
                        
                        if (activity.cacheService.hasItem(trackUri)
                            && activity.cacheService.getItem(trackUri).downloaded
                            && !(cachingEnabled && activity.cacheFileExists(trackUri))) {
                            activity.cacheService.setDownloaded(trackUri, false);
                            changed = true;
                        }
                    }
                }
            }
            
            return new Boolean(changed);
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring every broadcast while the service is
     * not playing this screen's playlist. State changes switch play/pause, seek bar, blinking and
     * title, then redraw the list; position updates move the bar; text changes set the title;
     * errors show their message. TRACK_CHANGED is heard but not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlayingThisPlaylist()) {
                if ("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.norridex.media.gus.azmi.extra.STATE");
                    // The state extra must be a PlaybackState name, since valueOf throws on
                    // anything else, null included.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                    // Preparing shows pause, stops the blink and resets the position to 0 before
                    // the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                        
                    // Stopped shows play and clears the title unless it already is the no_track
                    // text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                        
                    // Playing re-reads the track and restarts the one-second position updates
                    // through updateSeekBar.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused: 
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    
                    default:
                        break;
                    }
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norridex.media.gus.azmi.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts are dropped while the seek bar is not looked up, for
                    // example after onStop.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.norridex.media.gus.azmi.extra.SEEK_POSITION", 0);
                    
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.norridex.media.gus.azmi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String tempNowPlayingText = intent.getStringExtra("com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT");
                    
                    // Empty text shows the no_track text. Non-empty text received while the
                    // service is stopped, with a title other than no_track on screen, blanks the
                    // title instead.
                    if (tempNowPlayingText == null || tempNowPlayingText.length() == 0) {
                        tempNowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null 
                               && audioService.getState() == AudioService.PlaybackState.Stopped 
                               && statusText != null 
                               && !statusText.equals(getString(R.string.no_track))) {
                        tempNowPlayingText = "";
                    }
                    
                    setTrackTitle(tempNowPlayingText);
                } else if (!"com.norridex.media.gus.azmi.broadcast.TRACK_CHANGED".equals(action)
                           && "com.norridex.media.gus.azmi.broadcast.ERROR".equals(action)) {
                    String messageText = intent.getStringExtra("com.norridex.media.gus.azmi.extra.ERROR_MESSAGE");
                    
                    if (messageText != null) {
                        setTrackTitle(messageText);
                    }
                }
            }
        }
    }

    /**
     * Polls the service position once a second while it plays: it sets the bar and the time text,
     * using 0:00 (with the bar set to -1) when the position is unknown, and posts itself again
     * only while isPlaying is true. It ends on its own once playback stops, the seek bar is
     * dropped or the service reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                    	seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
            
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Re-finds the seek bar on each call and enables it only while the service plays this
     * playlist. For a loaded track it sets the maximum to the duration, the title when no title
     * view is cached, the elapsed and total times, and starts the polling runnable if playing; it
     * then installs the drag listener and sets the play/pause buttons. Otherwise the bar is
     * disabled.
     */
    void updateSeekBar() {
    	seekBar = findViewById(R.id.seekbar);
    	
    	if (seekBar != null) {
    		if (audioService != null && isPlayingThisPlaylist()) {
    			seekBar.setEnabled(true);
    			
    			if (audioService.isTrackLoaded()) {
	                int duration = audioService.getDuration();
	                int currentPosition;
	                
	                seekBar.setMax(duration);
	
	                if (trackTitleView == null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }

	                currentPosition = audioService.getPosition();
	                
	                if (currentPosition != -1) {
	                    seekBar.setProgress(currentPosition);
	                    setCurrentTimeText(TimeFormat.format(currentPosition));
	                } else {
	                	seekBar.setProgress(0);
	                    setCurrentTimeText("0:00");
	                }
	
	                duration = audioService.getDuration();
	                // A duration of -1 shows as 0:00.
	                if (duration != -1) {
	                    setTotalTimeText(TimeFormat.format(duration));
	                } else {
	                    setTotalTimeText("0:00");
	                }
	
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater, 1000L);
	                }
    			} else {
    				seekBar.setProgress(0);
    			}
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // text follows the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    		}
        }
    }

    /**
     * On connection the service is taken from the binder, the controls are refreshed and a paused
     * track starts blinking. The playlists are then reconciled: an empty service receives this
     * screen's playlist, and a service already holding the same playlist gives its own object to
     * the screen and the adapter, so both share one playlist object. Last, refreshOnResume may
     * start track 0 and the mode indicators are redrawn.
     */
    private ServiceConnection playbackConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName classname, IBinder service) {
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                serviceBound = true;
                updateSeekBar();

                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                
                if (playlist != null && audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                    
                    if (refreshOnResume) {
                        playTrackAt(0);
                        refreshOnResume = false;
                    }
                }
                
                updateModeIndicators();
            }
    
            @Override
            public void onServiceDisconnected(ComponentName classname) {
                // Only the bound flag is cleared; the service reference stays.
                serviceBound = false;
            }
        };

    /**
     * On connection the cache index file is queued and a cache pass started; the ACTION_LOADED
     * broadcast later starts another pass, replacing this one if it still runs.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName classname, IBinder service) {
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheServiceBound = true;
                cacheService.queueFile(CACHE_FILENAME);
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName classname) {
                cacheServiceBound = false;
                cacheListener = null;
            }
        };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time between visible and invisible; the tick rate belongs to
        // BlinkTimer.
        @Override
        public void run() {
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
     * Supplies the audio_main layout when the base class asks for the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
