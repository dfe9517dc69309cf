/*
 * Drives Audio167835 end to end under Robolectric. Each test copies stubs/www into a fresh
 * temporary folder, hands that copy to Phone, opens the screen from the launcher and then acts on
 * it as a user would, through rows, buttons, menus, context menus and dialogs. The checks read the
 * views, the AudioService that ServiceHost hands out, the shared preferences, toasts and started
 * intents. Asynchronous work is awaited with settle, which is given the condition to wait for, and
 * idle, which is given a span in milliseconds, so a test advances playback time only as far as it
 * means to.
 */
package com.norridex.media.gus.azmi;

import static com.norridex.media.gus.azmi.Phone.contextMenu;
import static com.norridex.media.gus.azmi.Phone.idle;
import static com.norridex.media.gus.azmi.Phone.menu;
import static com.norridex.media.gus.azmi.Phone.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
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
 * Audio167835 as the launcher opens it, on a phone tall enough to show its five tracks: the two
 * bundled tones, the stand-in podcast's two episodes and the stand-in radio. Its URLs
 * (http://127.0.0.1:8765/) reach the stand-in server, serving a copy of stubs/www on a free port;
 * the phone around the app is Phone's (media files, storage, services, system screens).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = DialogHost.class)
public class Audio167835Test {
    /**
     * These are the adapter positions of the rows, in the order the playlist shows them: Tone A,
     * Tone E, the two episodes, then the radio.
     */
    private static final int TONE_A = 0;
    private static final int TONE_E = 1;
    private static final int RADIO = 4;

    /**
     * A new temporary folder per test, removed afterwards, so a test that edits the served files
     * leaves stubs/www unchanged.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File www;
    private ActivityController<Audio167835> controller;
    private Audio167835 screen;

    @Before
    public void setUp() throws Exception {
        www = folder.newFolder("www");
        // The try closes the walk's stream; Files.walk lists a directory before what it holds, so
        // each directory exists before its files are copied into it.
        try (Stream<Path> files = Files.walk(new File("stubs/www").toPath())) {
            // The cast of iterator turns the stream into an Iterable for the for-each loop.
            for (Path from : (Iterable<Path>) files::iterator) {
                // This is the path relative to stubs/www, rebuilt under the copy.
                Path to = www.toPath().resolve(new File("stubs/www").toPath().relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Phone.connect(www);
        Phone.prepare(www);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes connect after every test, failed ones included.
        Phone.disconnect();
    }

    @Test
    public void theLauncherOpensTheScreenWithItsPlaylistAndUpGoesBack() {
        Activity launcher = open();
        assertEquals("Tones and Radio", screen.getTitle().toString());
        // The episodes come newest first, between the tones and the radio.
        assertEquals("[Tone A, Tone E, Episode 2, Episode 1, Stand-in Radio]", rows().toString());
        assertEquals("A bundled tone", ((TextView) row(TONE_A).findViewById(R.id.row_description)).getText().toString());
        // The first row is marked before anything plays.
        assertTrue(row(TONE_A).isActivated());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // Up finishes only this screen; the launcher beneath it stays.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
        open();
        AudioService player = ServiceHost.service(AudioService.class);
        row(TONE_E).performClick();
        settle(player::isPlaying);
        assertEquals("Tone E", text(R.id.track_title));
        // A three-second tone shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(row(TONE_E).isActivated() && !row(TONE_A).isActivated());
        // Playback raises one notification.
        assertEquals(1, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        idle(1000);
        // One second of looper time moves the elapsed time to 0:01.
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        settle(player::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        idle(600);
        // paused: the elapsed time blinks
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.play).performClick();
        settle(player::isPlaying);
        // Next from Tone E goes to the row after it, Episode 2, which is two seconds long; prev
        // returns to Tone E.
        screen.findViewById(R.id.next).performClick();
        settle(() -> player.isPlaying() && "Episode 2".equals(text(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:02", text(R.id.time_total));
        screen.findViewById(R.id.prev).performClick();
        settle(() -> player.isPlaying() && "Tone E".equals(text(R.id.track_title)));
        // At its end the track gives way to the next one.
        idle(3000);
        settle(() -> "Episode 2".equals(text(R.id.track_title)));
    }

    @Test
    public void shuffleAndRepeatGoToTheIndicatorsThePreferencesAndThePlayer() {
        open();
        AudioService player = ServiceHost.service(AudioService.class);
        // The modes are kept in this preferences file, so they outlive the activity, as the
        // recreate below checks.
        SharedPreferences preferences = screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", 0);

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // One tap on the repeat indicator sets ONE_TRACK in the toast, the preferences and the
        // service alike.
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        row(TONE_A).performClick();
        settle(player::isPlaying);
        // After 2.5 seconds the player is still on Tone A, because with one track repeating it
        // does not move on.
        idle(2500);
        settle(player::isPlaying);
        assertEquals("Tone A", player.getNowPlayingText());

        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        row(RADIO).performClick();
        settle(() -> "Stand-in Radio".equals(player.getNowPlayingText()) && player.isPlaying());
        // The radio is the last row, so with all tracks repeating, next wraps around to the first
        // row, Tone A.
        screen.findViewById(R.id.next).performClick();
        settle(() -> "Tone A".equals(player.getNowPlayingText()));

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The menu turns shuffle off again, which leaves SEQUENTIAL.
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        // The modes outlive the screen: the menu shows them checked when it opens again.
        controller.recreate();
        screen = controller.get();
        settle(() -> rows().size() == 5);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is called directly so the check marks are set from the restored
        // modes before they are read.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsStatus() throws Exception {
        open();
        // An asset's tags come from its file, and the shoutcast heading stays hidden.
        contextMenu(row(TONE_A), "Track info");
        Dialog tags = trackInfo();
        assertEquals("Tone A", text(tags, R.id.title_text));
        assertEquals("Stand-in Tones|Placeholder Tones|2017|A bundled tone", text(tags, R.id.artist_text) + "|"
                + text(tags, R.id.album_text) + "|" + text(tags, R.id.year_text) + "|" + text(tags, R.id.description_text));
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_heading).getVisibility());
        ((AlertDialog) tags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !tags.isShowing());

        // Asked for as the phone turns: the screen made again reads the tags before its playlist loads.
        contextMenu(row(TONE_A), "Track info");
        // The turn comes right after the request, so the result has to reach the new screen.
        controller = Phone.turn(controller);
        screen = controller.get();
        Dialog turned = trackInfo();
        assertEquals("Tone A|Stand-in Tones", text(turned, R.id.title_text) + "|" + text(turned, R.id.artist_text));
        // The dialog is cancelled, then the new screen's playlist is awaited before the next
        // request.
        turned.cancel();
        settle(() -> rows().size() == 5);

        // Another phone listens to the radio meanwhile: the server counts it.
        Dialog info;
        // The connection is held open and read from, so the server counts one listener while the
        // lookup runs.
        try (InputStream listener = new URL("http://127.0.0.1:8765/stream").openStream()) {
            assertTrue(listener.read() >= 0);
            contextMenu(row(RADIO), "Track info");
            info = trackInfo();
        }
        // The song playing on the stream can be either one, so the title is matched by pattern,
        // and the title itself is the failure message if the match fails.
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).matches("Stand-in Radio\\s+Stand-in Radio Song (One|Two)"));
        assertEquals("The stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));
        // For a stream the artist field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aScreenBackWithTheLookupDoneButNotShownToastsThatTheInfoCantBeHad() throws Exception {
        open();
        contextMenu(row(RADIO), "Track info");
        // The status arrives (the lookup is over) and the screen restarts before it shows it.
        Phone.runTasksUntil(() -> screen.pendingTrack == null);
        assertNull(screen.pendingTrack);
        controller = Phone.turn(controller);
        screen = controller.get();
        // The new screen has no status to show, so it reports through a toast instead of a dialog.
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheSelectedOrPlayingTrack() {
        open();
        menu(screen, R.id.share);
        // Before anything plays, share uses the selected row, Tone A.
        assertEquals("Listening to Tone A", shared());
        contextMenu(row(RADIO), "Share");
        // A live stream's share text adds its URL after the title.
        assertEquals("Listening to Stand-in Radio http://127.0.0.1:8765/stream", shared());
        row(TONE_E).performClick();
        // Once a track plays, the menu's share takes the playing one.
        settle(ServiceHost.service(AudioService.class)::isPlaying);
        menu(screen, R.id.share);
        assertEquals("Listening to Tone E", shared());
    }

    @Test
    public void aToneBecomesTheNotificationSoundAfterThePermissionSteps() throws Exception {
        open();
        contextMenu(row(TONE_A), "Set as notification sound");
        // The screen explains, then opens the system's screen that lets it change the settings,
        // then asks for the storage permission: the user allows both.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is always true, so this only lets pending work run before the system
        // screen is answered.
        settle(() -> true);
        // Phone.allow answers each request and returns what was asked: first the settings screen,
        // then the storage permission as a list.
        assertEquals("Modify system settings", Phone.allow(screen));
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Phone.allow(screen));
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        // The DATA column of the notification sound points at the copied file, whose bytes must
        // equal the bundled Tone_A.wav.
        try (Cursor cursor = screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio167835/playlist_590748_495624_167835/Tone_A.wav").toPath()),
                    Files.readAllBytes(new File(cursor.getString(0)).toPath()));
        }
    }

    @Test
    public void refreshFetchesThePodcastAgainWithTheSpinnerMeanwhile() throws Exception {
        open();
        Path feed = new File(www, "podcast/feed.xml").toPath();
        // An extra item is inserted before the first one; it ends by opening a new item tag, which
        // takes the place of the tag it replaces.
        String episode3 = "<item><title>Episode 3</title><enclosure url=\"http://127.0.0.1:8765/stream/Stand-in_Radio_Song_One.wav\""
                + " length=\"32044\" type=\"audio/wav\"/></item>\n    <item>";
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replaceFirst("<item>", episode3)
                .getBytes(StandardCharsets.UTF_8));

        // Refresh puts an action view on the menu item while the feed loads and removes it when
        // done.
        menu(screen, R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        settle(() -> rows().size() == 6);
        assertEquals("[Tone A, Tone E, Episode 3, Episode 2, Episode 1, Stand-in Radio]", rows().toString());
        assertNull(refresh.getActionView());
        // The refreshed playlist is saved to the app's files as Audio167835_playlist.json.
        assertTrue(screen.getFileStreamPath("Audio167835_playlist.json").exists());
    }

    /** Opens the screen from the launcher, as a tap on its entry does, once its tracks show. */
    private Activity open() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Tones and Radio".equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // visible attaches the window, so the recycler lays out its rows; the wait below is for
        // all five of them to be there.
        controller = Robolectric.buildActivity(Audio167835.class, shadowOf(launcher).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        settle(() -> rows().size() == 5);
        return launcher;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Only the laid-out children are read, which is why the qualifier gives the screen 800dp
        // of height for all five rows.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        // The row at that position has to be laid out; the holder is looked up by adapter
        // position, not child index.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The track info dialog, once it shows. */
    private Dialog trackInfo() {
        // Waits until the latest dialog is an AlertDialog that shows, so an earlier dismissed
        // dialog is not taken for it.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the share intent the screen started. */
    private String shared() {
        // Takes the started intent off the queue, so each share check sees only its own.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
