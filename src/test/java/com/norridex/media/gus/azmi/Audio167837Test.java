/*
 * Robolectric tests that drive the Audio167837 activity through its views on an 800dp-tall screen,
 * with DialogHost as the dialog shadow. Before each test, setUp gives Phone the stubs/www folder,
 * and after each test tearDown calls Phone.disconnect. Each test first calls open(), which builds
 * the screen from Phone's launcher intent and waits until the recycler shows five rows. The test
 * then taps rows, buttons, toolbar items and context-menu items. It checks views, toasts, dialogs,
 * shared preferences, notifications and the AudioService that ServiceHost returns, waiting on
 * changes through Phone's settle with a condition or idle with a duration.
 */
package com.norridex.media.gus.azmi;

import static com.norridex.media.gus.azmi.Phone.contextMenu;
import static com.norridex.media.gus.azmi.Phone.idle;
import static com.norridex.media.gus.azmi.Phone.menu;
import static com.norridex.media.gus.azmi.Phone.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio167837 as the launcher opens it, on a phone tall enough to show its five tracks: the two
 * bundled chimes and the stand-in radio playlist (m3u) expanded by its manager into the stream and
 * a song, then the remote song. Its URLs (http://127.0.0.1:8765/) reach the stand-in server on a
 * free port; the phone around the app is Phone's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = DialogHost.class)
public class Audio167837Test {
    private static final int CHIME_LOW = 0;
    private static final int CHIME_HIGH = 1;
    private static final int RADIO = 2;

    /**
     * Phone.turn replaces the controller when a test rotates, so screen must be read from it again
     * or the helpers would keep looking at the old activity.
     */
    private ActivityController<Audio167837> controller;
    private Audio167837 screen;

    @Before
    public void setUp() throws Exception {
        // JUnit runs this before every test, so each screen is built only after Phone has been
        // handed this folder by both calls.
        Phone.connect(new File("stubs/www"));
        Phone.prepare(new File("stubs/www"));
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, including a failed one, so the next setUp calls
        // Phone.connect again.
        Phone.disconnect();
    }

    @Test
    public void theLauncherOpensTheScreenWithItsExpandedPlaylist() {
        open();
        assertEquals("Chimes and Radio", screen.getTitle().toString());
        // Five rows: the radio entry is followed by its two songs. This is the count open() waits
        // for.
        assertEquals("[Chime Low, Chime High, Stand-in Radio, Stand-in Radio Song One, Stand-in Radio Song Two]",
                rows().toString());
        // Reads the description view inside the first row rather than its title.
        assertEquals("A bundled tone, 440 Hz", ((TextView) row(CHIME_LOW).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
        open();
        AudioService player = ServiceHost.service(AudioService.class);
        row(CHIME_LOW).performClick();
        // Waits on the player's own state, so the view checks below run only once the service
        // reports playing.
        settle(player::isPlaying);
        assertEquals("Chime Low", text(R.id.track_title));
        // A 1500 ms track gives the seek bar a max of 1500, while its label shows "0:01", not
        // "0:02", so the half second is dropped.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1500, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Exactly one notification is posted while the track plays.
        assertEquals(1, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        screen.findViewById(R.id.pause).performClick();
        settle(player::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Lets 600 pass while paused so the elapsed-time view is caught in its hidden phase.
        idle(600);
        // paused: the elapsed time blinks
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        // Both parts must hold: next moves to row 1, "Chime High", and the player must be playing
        // again after the pause.
        settle(() -> player.isPlaying() && "Chime High".equals(text(R.id.track_title)));
        // Back to playing, the elapsed time stops blinking and stays visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void repeatAndShuffleGoToThePreferencesAndThePlayer() {
        open();
        AudioService player = ServiceHost.service(AudioService.class);
        // The modes are stored under the file name "com.norridex.media.gus.azmi.AudioActivity" in
        // mode 0, not under this activity's class name.
        SharedPreferences preferences = screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", 0);
        // One tap on the repeat indicator gives ONE_TRACK, saved as the enum's name under
        // REPEAT_MODE and passed to the player.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The toolbar's shuffle item saves its mode under PLAYLIST_MODE; there is no key named
        // after shuffle.
        menu(screen, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
    }

    @Test
    public void trackInfoShowsAChimesTagsAndTheLiveStreamsStatus() {
        open();
        // Phone.contextMenu long-presses the row view and picks the item by its label.
        contextMenu(row(CHIME_LOW), "Track info");
        AlertDialog tags = trackInfo();
        assertEquals("Chime Low", text(tags, R.id.title_text));
        // The five fields are joined with "|" in one assertion so that a failure shows all of them
        // at once.
        assertEquals("Stand-in Chimes|Placeholder Chimes|2018|A bundled tone, 440 Hz", text(tags, R.id.artist_text) + "|"
                + text(tags, R.id.album_text) + "|" + text(tags, R.id.year_text) + "|" + text(tags, R.id.description_text));
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // trackInfo() returns the latest showing dialog, so this one must be closed before the
        // next request.
        settle(() -> !tags.isShowing());

        // Asked for as the phone turns: the screen made again reads the tags before its playlist loads.
        contextMenu(row(CHIME_LOW), "Track info");
        // Turning creates a new activity; screen is reassigned so that rows() and row() read it.
        controller = Phone.turn(controller);
        screen = controller.get();
        AlertDialog turned = trackInfo();
        assertEquals("Chime Low|Stand-in Chimes", text(turned, R.id.title_text) + "|" + text(turned, R.id.artist_text));
        // Cancels instead of pressing OK, then waits for the new screen's five rows before
        // row(RADIO) is used.
        turned.cancel();
        settle(() -> rows().size() == 5);

        contextMenu(row(RADIO), "Track info");
        AlertDialog info = trackInfo();
        // The title holds the station name, whitespace and whichever song is current, so the regex
        // accepts either song; the message shows the actual text on failure.
        assertTrue(text(info, R.id.title_text), text(info, R.id.title_text).matches("Stand-in Radio\\s+Stand-in Radio Song (One|Two)"));
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).startsWith("The stream is online\n"));
        // For the stream, the artist view is hidden instead of showing a tag.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aScreenBackWithTheLookupDoneButNotShownToastsThatTheInfoCantBeHad() throws Exception {
        open();
        contextMenu(row(RADIO), "Track info");
        // The status arrives (the lookup is over) and the screen restarts before it shows it.
        Phone.runTasksUntil(() -> screen.pendingItem == null);
        assertNull(screen.pendingItem);
        controller = Phone.turn(controller);
        screen = controller.get();
        // The toast comes from the recreated activity, so the test waits until any toast exists
        // before reading it.
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheSelectedOrCurrentTrack() {
        open();
        contextMenu(row(RADIO), "Share");
        // A context-menu share adds the row's address. The toolbar share below, with nothing
        // played yet, names row 0 without one.
        assertEquals("Listening to Stand-in Radio http://127.0.0.1:8765/stream", shared());
        menu(screen, R.id.share);
        assertEquals("Listening to Chime Low", shared());
    }

    @Test
    public void aChimeBecomesTheNotificationSoundAfterThePermissionSteps() {
        open();
        contextMenu(row(CHIME_HIGH), "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        // Each Phone.allow call answers one step and returns what was asked: first the
        // write-settings screen by its title, then the runtime permissions in list form.
        assertEquals("Modify system settings", Phone.allow(screen));
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Phone.allow(screen));
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        // The default notification URI is queried for its title column; try-with-resources closes
        // the cursor.
        try (Cursor sound = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen,
                RingtoneManager.TYPE_NOTIFICATION), new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals("Chime High", sound.getString(0));
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() {
        open();
        // The refresh item's action view acts as the spinner: it is set right after the tap and
        // cleared when the reload ends.
        menu(screen, R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        settle(() -> refresh.getActionView() == null);
        // The manager reads the status from the screen's context and must report SAVED after the
        // reload.
        assertEquals(PlaylistStatus.SAVED, Audio167837_PlaylistManager.readStatus(screen));
        assertEquals(5, rows().size());
    }

    /** Opens the screen from the launcher, as a tap on its entry does, once its tracks show. */
    private void open() {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so the recycler lays out rows.
        controller = Robolectric.buildActivity(Audio167837.class, Phone.openFromLauncher("Chimes and Radio")).setup().visible();
        screen = controller.get();
        settle(() -> rows().size() == 5);
    }

    /**
     * Collects only attached child views, so the list holds rows on screen; the h800dp qualifier
     * gives room for all five.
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
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder, so
        // this only works for rows on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The track info dialog, once it shows. */
    private AlertDialog trackInfo() {
        // Both checks are needed: the newest dialog must be an AlertDialog and must be showing,
        // which rules out one that was just closed.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the share intent the screen started. */
    private String shared() {
        // getNextStartedActivity removes the intent it returns, so successive calls read
        // successive shares in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Static overload that reads a view inside a dialog instead of the activity.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
