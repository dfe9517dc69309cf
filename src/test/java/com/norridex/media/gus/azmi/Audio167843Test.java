/*
 * Robolectric tests for the Audio167843 activity. Before each test, open() copies radio.pls and
 * two song files from stubs/www into a new temporary www folder and gives that folder to Phone. It
 * then launches the screen from its launcher entry and waits for five rows. Because each test
 * serves its own copy, the refresh test can rewrite radio.pls without touching stubs/www or the
 * other tests. The tests drive taps, the seek bar, menus, context menus and permission steps. They
 * check views, toasts, dialogs, preferences, the AudioService from ServiceHost and the alarm
 * ringtone.
 */
package com.norridex.media.gus.azmi;

import static com.norridex.media.gus.azmi.Phone.menu;
import static com.norridex.media.gus.azmi.Phone.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * Audio167843 as the launcher opens it: its two bundled tones, then the stand-in radio playlist
 * (radio.pls: the live stream and a song) and a song file. Its URLs (http://127.0.0.1:8765/) reach
 * the stand-in server, serving a copy of stubs/www on a free port; the phone around the app is
 * Phone's (media files, storage, services, system screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio167843Test {
    /**
     * Adapter positions in the expected list. Song One is at 4 because the expanded playlist lists
     * Song Two before it.
     */
    private static final int TONE_A = 0;
    private static final int TONE_B = 1;
    private static final int RADIO = 2;
    private static final int SONG_ONE = 4;

    /**
     * JUnit's TemporaryFolder creates a fresh folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File www;
    private ActivityController<Audio167843> controller;
    private Audio167843 screen;

    @Before
    public void open() throws Exception {
        www = folder.newFolder("www");
        // Only the playlist and the two songs are copied; the alarm test compares Tone B against
        // the file under src/main/assets.
        for (String file : new String[] {"playlists/radio.pls", "stream/Stand-in_Radio_Song_One.wav", "stream/Stand-in_Radio_Song_Two.wav"}) {
            Path to = new File(www, file).toPath();
            // createDirectories makes the playlists/ and stream/ parents, and Files.copy needs an
            // absent target, which the new folder provides.
            Files.createDirectories(to.getParent());
            Files.copy(new File("stubs/www", file).toPath(), to);
        }
        Phone.connect(www);
        Phone.prepare(www);

        // The launcher's entry opens the screen.
        controller = Robolectric.buildActivity(Audio167843.class, Phone.openFromLauncher("Radio Playlist")).setup().visible();
        screen = controller.get();
        // Setup ends only after five rows show, so every test starts with the list loaded.
        settle(() -> rows().size() == 5);
    }

    @After
    public void close() throws Exception {
        Phone.disconnect();
    }

    @Test
    public void listsItsTonesAndTheExpandedRadioPlaylist() {
        assertEquals("Radio Playlist", screen.getTitle().toString());
        // Song Two is listed before Song One, which puts Song One at SONG_ONE = 4.
        assertEquals("[Bundled Tone A, Bundled Tone B, Stand-in Radio, Stand-in Radio Song Two, Stand-in Radio Song One]",
                rows().toString());
        // Before anything is played, the first row is already marked activated.
        assertTrue(row(TONE_A).isActivated());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
        AudioService player = ServiceHost.service(AudioService.class);
        row(TONE_A).performClick();
        settle(player::isPlaying);
        assertEquals("Bundled Tone A", text(R.id.track_title));
        // Tone A's length shows as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(1, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with progress 2000 and fromUser true, as a drag would. The
        // player's position becomes 2000 ms, shown as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        settle(() -> true);
        assertEquals(2000, player.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // After a pause, next must play Tone B (total "0:02") and prev must bring back Tone A;
        // each step waits on both playing and title.
        screen.findViewById(R.id.pause).performClick();
        settle(player::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        settle(() -> player.isPlaying() && "Bundled Tone B".equals(text(R.id.track_title)));
        assertEquals("0:02", text(R.id.time_total));
        screen.findViewById(R.id.prev).performClick();
        settle(() -> player.isPlaying() && "Bundled Tone A".equals(text(R.id.track_title)));

        // Stop from the toolbar shows play again and empties the title.
        menu(screen, R.id.stop);
        settle(player::isStopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatGoToThePreferencesAndThePlayer() {
        AudioService player = ServiceHost.service(AudioService.class);
        // The shuffle indicator turns shuffle on and shows a toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The repeat indicator then gives ONE_TRACK, and the repeat_mode_all menu item replaces it
        // with ALL_TRACKS; the preferences keep only the last value.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        SharedPreferences modes = screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", 0);
        assertEquals("ALL_TRACKS|SHUFFLE", modes.getString("REPEAT_MODE", null) + "|" + modes.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoShowsAToneTagsAndTheLiveStreamsStatus() {
        // The local helper takes a position and settles after picking the item.
        contextMenu(TONE_B, "Track info");
        Dialog info = trackInfo();
        assertEquals("Bundled Tone B|Stand-in Tones|Radio Playlist Tones|2018|A two-second 660 Hz tone", text(info, R.id.title_text)
                + "|" + text(info, R.id.artist_text) + "|" + text(info, R.id.album_text) + "|" + text(info, R.id.year_text)
                + "|" + text(info, R.id.description_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Asked for as the phone turns: the screen made again reads the tags before its playlist loads.
        Phone.contextMenu(row(TONE_B), "Track info");
        controller = Phone.turn(controller);
        screen = controller.get();
        // Unlike the first request, the dialog is taken before the new screen's rows are awaited.
        info = trackInfo();
        settle(() -> rows().size() == 5);
        assertEquals("Bundled Tone B|Stand-in Tones", text(info, R.id.title_text) + "|" + text(info, R.id.artist_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        contextMenu(RADIO, "Track info");
        info = trackInfo();
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).matches("Stand-in Radio\\s+Stand-in Radio Song (One|Two)"));
        // The stream status starts with an online line followed by a listener count.
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).startsWith("The stream is online\nListeners: "));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shareSendsTheCurrentOrTheSelectedTrack() {
        menu(screen, R.id.share);
        // With nothing played, the toolbar share names row 0, "Bundled Tone A", without an
        // address.
        assertEquals("Listening to Bundled Tone A", shared());
        contextMenu(SONG_ONE, "Share");
        // A row's share adds its full address, here the song's .wav file.
        assertEquals("Listening to Stand-in Radio Song One http://127.0.0.1:8765/stream/Stand-in_Radio_Song_One.wav", shared());
    }

    @Test
    public void aToneBecomesTheAlarmSoundAfterThePermissionSteps() throws Exception {
        contextMenu(TONE_B, "Set as alarm sound");
        // The screen explains, then opens the system's write-settings screen, where the user allows
        // it; then it asks for the storage permission, which the user grants.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Phone.allow is the condition itself, so the write-settings step must come up within
        // settle before the storage permission is answered.
        settle(() -> "Modify system settings".equals(Phone.allow(screen)));
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Phone.allow(screen));
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        // The DATA column gives the file path, and comparing its bytes with the asset proves the
        // alarm sound is a copy of Bundled_Tone_B.wav.
        try (Cursor cursor = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen,
                RingtoneManager.TYPE_ALARM), new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio167843/playlist_590748_495624_167843/"
                    + "Bundled_Tone_B.wav").toPath()), Files.readAllBytes(new File(cursor.getString(0)).toPath()));
        }
    }

    @Test
    public void refreshFetchesTheRadioPlaylistAgainWithTheSpinnerMeanwhile() throws Exception {
        Path pls = new File(www, "playlists/radio.pls").toPath();
        // Raises NumberOfEntries from 2 to 3 and appends File3/Title3, so the served playlist
        // gains a third entry, "Song One Again", pointing at Song One's file.
        Files.write(pls, (new String(Files.readAllBytes(pls), "UTF-8").replace("NumberOfEntries=2", "NumberOfEntries=3")
                + "File3=http://127.0.0.1:8765/stream/Stand-in_Radio_Song_One.wav\nTitle3=Song One Again\n").getBytes("UTF-8"));
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // performIdentifierAction returns true when the refresh item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        // The spinner is the refresh item's action view, set as soon as the item is tapped.
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        // The list grows to six rows after the refetch, with the new title at index 4, and the
        // spinner is gone.
        settle(() -> rows().size() == 6);
        assertEquals("Song One Again", rows().get(4));
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
    }

    /**
     * Counts only attached children, so the list holds the rows on screen.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and taps an item of the context menu that opens. */
    private void contextMenu(int position, String item) {
        // Settles after picking the item so the chosen action has run before the caller checks it.
        Phone.contextMenu(row(position), item);
        settle(() -> true);
    }

    /** The track info dialog, once it shows. */
    private Dialog trackInfo() {
        // Accepts only a showing AlertDialog, so a dialog closed earlier is not returned.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the share intent the screen started. */
    private String shared() {
        // getNextStartedActivity removes the intent, so each call reads the next share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Static overload that reads a view inside a dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
