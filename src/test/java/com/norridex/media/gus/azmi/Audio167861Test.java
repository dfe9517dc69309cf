/*
 * Drives the Audio167861 screen as the launcher opens it and checks what a user sees and what
 * reaches AudioService: the row list, playback controls, kept shuffle and repeat modes, the track
 * info dialog, sharing, setting a notification sound and refreshing. Each test starts with open(),
 * which builds the activity from the launcher intent and waits until the adapter holds four rows.
 * The rows(), row() and text() helpers read the adapter, laid-out row views and text views. Waits
 * go through Phone.settle with a condition, so checks run only once the app has reached the
 * awaited state.
 */
package com.norridex.media.gus.azmi;

import static com.norridex.media.gus.azmi.Phone.contextMenu;
import static com.norridex.media.gus.azmi.Phone.menu;
import static com.norridex.media.gus.azmi.Phone.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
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
 * Audio167861 as the launcher opens it: a bundled tone, the stand-in radio playlist (the stream
 * and a song) and a song, its URLs (http://127.0.0.1:8765/) answered by the stand-in server on a
 * free port; the phone around the app is Phone's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogHost.class)
public class Audio167861Test {
    /**
     * Kept as a field so a test can hand it to Phone.turn, which returns a new controller; screen
     * must then be read from that new controller.
     */
    private ActivityController<Audio167861> controller;
    private Audio167861 screen;

    @Before
    public void setUp() throws Exception {
        // Both calls take the same stubs/www folder. tearDown's Phone.disconnect runs after every
        // test, pass or fail.
        Phone.connect(new File("stubs/www"));
        Phone.prepare(new File("stubs/www"));
    }

    @After
    public void tearDown() throws Exception {
        Phone.disconnect();
    }

    @Test
    public void opensFromTheLauncherListingItsExpandedTracks() {
        open();
        assertEquals("Radio Mix", screen.getTitle().toString());
        // Four rows: the bundled tone, then the radio playlist expanded into its stream entry and
        // two song entries, in that order.
        assertEquals("[Stand-in Tone, Stand-in Radio, Stand-in Radio Song One, Stand-in Radio Song Two]", rows().toString());
    }

    @Test
    public void playsATappedRowAndTheControlsFollowTheService() {
        open();
        // The service instance the screen is bound to; the test checks playback state on it rather
        // than only on the views.
        AudioService service = ServiceHost.service(AudioService.class);
        row(0).performClick();
        // Waits on the service's own state, because the click only starts playback and the views
        // follow later.
        settle(service::isPlaying);
        assertEquals("Stand-in Tone", text(R.id.track_title));
        // The total time is shown in minutes and seconds, so the tone's length reads as "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        settle(service::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Row 0 is playing, so next moves to row 1, the stream entry. The wait is on the title
        // view, and the service's current item is then checked to match.
        screen.findViewById(R.id.next).performClick();
        settle(() -> "Stand-in Radio".equals(text(R.id.track_title)));
        assertEquals("Stand-in Radio", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreKeptAndPushedToTheService() {
        open();
        AudioService service = ServiceHost.service(AudioService.class);
        // The modes live in preferences named after AudioActivity, not after this screen class;
        // mode 0 is Context.MODE_PRIVATE.
        SharedPreferences modes = screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", 0);
        // One click on the repeat indicator gives ONE_TRACK; the value is stored under REPEAT_MODE
        // as the enum's name.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // The options menu item sets ALL_TRACKS directly, replacing the ONE_TRACK set by the
        // indicator above.
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheBundledTone() {
        open();
        contextMenu(row(0), "Track info");
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Stand-in Tone", text(info, R.id.title_text));
        assertEquals("Stand-in Band", text(info, R.id.artist_text));
        assertEquals("Placeholder Tones", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A tone bundled with the app", text(info, R.id.description_text));
        // Cancelling makes the latest dialog stop showing, so the wait after the turn is met only
        // by a dialog the recreated screen shows.
        info.cancel();

        // Asked for as the phone turns: the screen made again reads the tags before its playlist loads.
        contextMenu(row(0), "Track info");
        // The context menu entry is chosen before the turn. The dialog is checked only on the
        // screen made again, which must read the tags itself.
        controller = Phone.turn(controller);
        screen = controller.get();
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Stand-in Band", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void sharesTheCurrentTrackFromTheMenuAndARowFromTheContextMenu() {
        open();
        menu(screen, R.id.share);
        // The current track is the bundled tone and its text has no URL. Row 2's text ends with
        // its stream URL on the local server.
        assertEquals("Listening to Stand-in Tone", shared());
        contextMenu(row(2), "Share");
        assertEquals("Listening to Stand-in Radio Song One http://127.0.0.1:8765/stream/Stand-in_Radio_Song_One.wav", shared());
    }

    @Test
    public void setsATrackAsTheNotificationSoundAfterThePermissionSteps() {
        open();
        contextMenu(row(0), "Set as notification sound");
        // The condition is already true, so this call waits on no state. It only sits between
        // choosing the entry and reading the confirm dialog.
        settle(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        // Each allow call answers the next system step. The first returns the write-settings
        // screen's title, the second the list of runtime permissions asked for.
        assertEquals("Modify system settings", Phone.allow(screen));
        assertEquals("[android.permission.WRITE_EXTERNAL_STORAGE]", Phone.allow(screen));
        // The sound is set only after the RINGTONE_SET broadcast goes out, so the checks below
        // wait for it among all broadcasts sent so far.
        settle(() -> shadowOf(screen.getApplication()).getBroadcastIntents().stream()
                .anyMatch(b -> "com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET".equals(b.getAction())));
        // The first insert made on the content resolver is the new sound's media row.
        ContentValues sound = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Four values are joined with "|" so one assertion checks title, file name, relative path
        // and the notification flag together.
        assertEquals("Stand-in Tone|Stand-in_Tone.wav|Notifications|true", sound.getAsString(MediaStore.MediaColumns.TITLE) + "|"
                + sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + "|" + sound.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                + "|" + sound.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default notification URI points at the inserted row, whose DATA column holds the
        // written file's path. try-with-resources closes the cursor.
        try (Cursor file = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION),
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(file.moveToFirst());
            // Only lengths are compared: the copied file must be as long as the bundled asset.
            assertEquals(new File("src/main/assets/Audio167861/playlist_590748_495624_167861/Stand-in_Tone.wav").length(),
                    new File(file.getString(0)).length());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() {
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Right after the click the refresh item holds an action view, which is how the screen
        // shows its spinner while the expansion runs.
        assertNotNull(refresh.getActionView());
        // peek leaves the started service intent in the queue; only the action's ending is
        // checked.
        assertTrue(shadowOf(screen.getApplication()).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        // The spinner is gone once the action view is cleared, and the list must then hold four
        // rows again.
        settle(() -> refresh.getActionView() == null);
        assertEquals(4, rows().size());
    }

    private void open() {
        Intent intent = Phone.openFromLauncher("Radio Mix");
        controller = Robolectric.buildActivity(Audio167861.class, intent).setup().visible();
        screen = controller.get();
        // Every test relies on this wait: row() and rows() are used only once the four rows are in
        // the adapter.
        settle(() -> rows().size() == 4);
    }

    private View row(int position) {
        // getChildAt counts laid-out child views, not adapter positions, so the two match only
        // while the list has not scrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A null adapter yields an empty list instead of failing, so settle conditions can be
        // checked before the adapter is set.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The text of the share intent the screen started last. */
    private String shared() {
        // getNextStartedActivity removes the intent from Robolectric's queue, so two calls in one
        // test read two different shares in the order they were started.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
