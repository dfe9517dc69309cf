package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norridex.media.gus.azmi.Phone.contextMenu;
import static com.norridex.media.gus.azmi.Phone.menu;
import static com.norridex.media.gus.azmi.Phone.settle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio167869 opened from the launcher, its tracks expanded by its playlist manager from the
 * stand-in server (a copy of stubs/www on a free port, every HTTP request routed to it), played
 * through the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogHost.class)
public class Audio167869Test {
    /**
     * The second song's URL on the local server; it is both the service's current item URI and the
     * tail of the now-playing share text.
     */
    private static final String SONG_TWO = "http://127.0.0.1:8765/stream/Stand-in_Radio_Song_Two.wav";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so one test's rewrite of
     * radio.pls never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File www;
    private ActivityController<Audio167869> controller;
    private Audio167869 screen;

    @Before
    public void setUp() throws Exception {
        www = folder.newFolder("www");
        // Only these three files are copied. The parent folders playlists/ and stream/ must exist
        // before Files.copy, which is why mkdirs comes first.
        for (String path : new String[] {"playlists/radio.pls", "stream/Stand-in_Radio_Song_One.wav", "stream/Stand-in_Radio_Song_Two.wav"}) {
            File copy = new File(www, path);
            copy.getParentFile().mkdirs();
            Files.copy(new File("stubs/www", path).toPath(), copy.toPath());
        }
        Phone.connect(www);
        Phone.prepare(www);
        // Opening here means every test starts with the playlist loaded and the spinner gone.
        open();
    }

    @After
    public void tearDown() throws Exception {
        Phone.disconnect();
    }

    @Test
    public void opensFromTheLauncherWithItsTracksExpandedIntoRows() {
        assertEquals("Sampler", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Row 2 holds the second song: the expanded order is the tone, the stream, song two, then
        // song one.
        assertEquals("Stand-in Radio Song Two", ((TextView) recycler().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        // getFileStreamPath resolves in the app's private files folder; the JSON file there is
        // present once the playlist has loaded.
        assertTrue(screen.getFileStreamPath("Audio167869_playlist.json").exists());
    }

    @Test
    public void playsPausesSkipsAndSeeksWithTheControlsFollowing() {
        AudioService service = ServiceHost.service(AudioService.class);
        recycler().getChildAt(2).performClick();
        settle(service::isPlaying);
        assertEquals("Stand-in Radio Song Two", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // getNotification returns null when no notification with id 3 is posted, so this checks
        // that playback posted one under that id.
        assertNotNull(shadowOf((android.app.NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would report it. Progress
        // 1000 becomes service position 1000 and shows as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        // The condition is already true, so this call waits on no state before the position and
        // time are read.
        settle(() -> true);
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // From song two (row 2), next goes to row 3, song one, and prev returns to song two.
        screen.findViewById(R.id.next).performClick();
        settle(() -> "Stand-in Radio Song One".equals(text(R.id.track_title)));
        screen.findViewById(R.id.prev).performClick();
        settle(() -> "Stand-in Radio Song Two".equals(text(R.id.track_title)));
        screen.findViewById(R.id.pause).performClick();
        settle(service::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        settle(service::isPlaying);
        // After pause and play, the same track is current, so its URI is still SONG_TWO.
        assertEquals(SONG_TWO, service.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatAreKeptAndPushedToTheService() {
        AudioService service = ServiceHost.service(AudioService.class);
        // Each toast is checked right after its click, because getTextOfLatestToast only gives the
        // most recent one.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", 0).getString("REPEAT_MODE", null));
        // Rebuilding the menu makes the checked states come from the modes now held, so both the
        // repeat-all and shuffle-on items must show checked.
        screen.invalidateOptionsMenu();
        settle(() -> true);
        assertTrue(toolbarItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbarItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheStreamsStatus() {
        contextMenu(recycler().getChildAt(0), "Track info");
        Dialog tags = trackInfo();
        // Five fields are joined with "|" so one assertion checks title, artist, album, year and
        // description of the bundled tone.
        assertEquals("Stand-in Tone|Sampler Band|Stand-in Samples|2018|A bundled tone", text(tags, R.id.title_text) + "|"
                + text(tags, R.id.artist_text) + "|" + text(tags, R.id.album_text) + "|" + text(tags, R.id.year_text) + "|"
                + text(tags, R.id.description_text));
        tags.cancel();
        // Waits until the screen's showingTrackInfo flag is cleared after the cancel, before the
        // next request.
        settle(() -> !screen.showingTrackInfo);

        // Asked for as the phone turns: the screen made again reads the tags before its playlist loads.
        contextMenu(recycler().getChildAt(0), "Track info");
        // The entry is chosen before the turn, so the recreated screen is the one that must show
        // the dialog.
        controller = Phone.turn(controller);
        screen = controller.get();
        Dialog turned = trackInfo();
        assertEquals("Stand-in Tone|Sampler Band", text(turned, R.id.title_text) + "|" + text(turned, R.id.artist_text));
        turned.cancel();
        // Waits both for the dialog flag to clear and for the recreated screen's four rows, since
        // the next step uses row 1.
        settle(() -> !screen.showingTrackInfo && rows().size() == 4);

        contextMenu(recycler().getChildAt(1), "Track info");
        Dialog info = trackInfo();
        // The title, then the song the stream plays now.
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).matches("Stand-in Radio\\s+Stand-in Radio Song (One|Two)"));
        // The stream status is built as separate lines: online state, listeners, peak, maximum and
        // bitrate.
        assertEquals("The stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        // The stream row's dialog hides the artist field.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        recycler().getChildAt(2).performClick();
        // The wait makes the share menu see song two as now playing; its text then ends with
        // SONG_TWO.
        settle(ServiceHost.service(AudioService.class)::isPlaying);
        menu(screen, R.id.share);
        assertEquals("Listening to Stand-in Radio Song Two " + SONG_TWO, sharedText());
        contextMenu(recycler().getChildAt(0), "Share");
        // The condition is already true, so this call waits on no state; the row's share text for
        // the bundled tone carries no URL.
        settle(() -> true);
        assertEquals("Listening to Stand-in Tone", sharedText());
    }

    @Test
    public void setsARowAsRingtoneAfterTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        contextMenu(recycler().getChildAt(0), "Set as ringtone");
        // The screen explains, then opens the system's write-settings screen, then asks for storage.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        // The first allow answers the write-settings step and returns its title; the second
        // answers the storage permission request.
        assertEquals("Modify system settings", Phone.allow(screen));
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Phone.allow(screen));
        // The default ringtone URI is set only at the end of the steps, so the wait is on that URI
        // being non-null.
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (Cursor cursor = screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The whole file written for the ringtone must match the bundled asset byte for byte.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio167869/playlist_590748_495624_167869/stand_in_tone.wav").toPath()),
                    Files.readAllBytes(new File(cursor.getString(0)).toPath()));
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() throws Exception {
        // Only the test's copy is rewritten: one entry pointing at the stream, titled "Radio
        // Renamed".
        Files.write(new File(www, "playlists/radio.pls").toPath(),
                "[playlist]\nFile1=http://127.0.0.1:8765/stream\nTitle1=Radio Renamed\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Right after the click the refresh item holds its action view, the spinner shown while
        // the playlist expands.
        assertNotNull(toolbarItem(R.id.refresh).getActionView());
        // After the refresh the list holds three rows: the tone, the renamed stream entry and song
        // one.
        settle(() -> rows().toString().equals("[Stand-in Tone, Radio Renamed, Stand-in Radio Song One]"));
        // Once the rows match, the spinner must already be gone.
        assertNull(toolbarItem(R.id.refresh).getActionView());
    }

    /** Opens the screen from the launcher and waits for its playlist. */
    private void open() {
        Intent intent = Phone.openFromLauncher("Sampler");
        controller = Robolectric.buildActivity(Audio167869.class, intent).setup().visible();
        screen = controller.get();
        // Both parts are needed: the rows can match before the refresh item's action view is
        // cleared.
        settle(() -> rows().toString().equals(
                "[Stand-in Tone, Stand-in Radio, Stand-in Radio Song Two, Stand-in Radio Song One]")
                && toolbarItem(R.id.refresh).getActionView() == null);
    }

    /** The track info dialog, once it shows. */
    private Dialog trackInfo() {
        // Waits until the latest dialog is a support AlertDialog that is showing, then returns
        // that same dialog.
        settle(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent from the queue, so each call reads the next
        // share started.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private MenuItem toolbarItem(int id) {
        // The item is looked up in the toolbar's own menu, which holds the refresh spinner and the
        // mode checks.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        AudioListAdapter adapter = (AudioListAdapter) recycler().getAdapter();
        // A null adapter gives an empty list, so the wait in open() can run before the adapter is
        // set.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
