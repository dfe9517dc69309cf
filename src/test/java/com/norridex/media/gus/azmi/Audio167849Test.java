/*
 * Robolectric tests for the Audio167849 activity, run on an 800dp-tall screen with DialogHost as
 * the dialog shadow. Before each test, open() gives Phone the stubs/www folder, launches the
 * screen from its launcher entry and waits for six rows. The tests drive playback controls, repeat
 * and shuffle, track info across a rotation, sharing, and the notification-sound permission steps.
 * A final test runs a refresh that must write the saved playlist file again. Results are checked
 * through views, the AudioService from ServiceHost, shared preferences and
 * Audio167849_PlaylistManager.
 */
package com.norridex.media.gus.azmi;

import static com.norridex.media.gus.azmi.Phone.contextMenu;
import static com.norridex.media.gus.azmi.Phone.menu;
import static com.norridex.media.gus.azmi.Phone.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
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

/**
 * Audio167849 as the launcher opens it, on a phone tall enough to show its six tracks: two bundled
 * tones, a song file, the stand-in radio and the stand-in podcast's two episodes. Its URLs
 * (http://127.0.0.1:8765/) reach the stand-in server on a free port; the phone around the app is
 * Phone's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = DialogHost.class)
public class Audio167849Test {
    private static final int TONE_A = 0;
    private static final int SONG = 2;
    private static final int RADIO = 3;

    private ActivityController<Audio167849> controller;
    private Audio167849 screen;

    @Before
    public void open() throws Exception {
        Phone.connect(new File("stubs/www"));
        Phone.prepare(new File("stubs/www"));

        controller = Robolectric.buildActivity(Audio167849.class, Phone.openFromLauncher("Songs and Stream")).setup().visible();
        screen = controller.get();
        // The six rows are the two tones, the song, the radio and two episodes, which must all be
        // on screen before any test runs.
        settle(() -> rows().size() == 6);
    }

    @After
    public void stopServer() throws Exception {
        Phone.disconnect();
    }

    @Test
    public void listsItsTracksWithThePodcastsEpisodes() {
        assertEquals("Songs and Stream", screen.getTitle().toString());
        // The two episodes are listed with Episode 2 before Episode 1.
        assertEquals("[Tone A, Tone B, Stand-in Radio Song One, Stand-in Radio, Episode 2, Episode 1]", rows().toString());
    }

    @Test
    public void playsATappedRowPausesAndSkipsWithTheControlsFollowing() {
        AudioService player = ServiceHost.service(AudioService.class);
        row(TONE_A).performClick();
        settle(player::isPlaying);
        assertEquals("Tone A", text(R.id.track_title));
        // Tone A shows a total of "0:02"; after idle(1000) the elapsed label reads "0:01".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Phone.idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        settle(player::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // When paused, play replaces pause: one is visible and the other gone.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        settle(() -> player.isPlaying() && "Tone B".equals(text(R.id.track_title)));
        // Next moves to Tone B with total "0:03", and prev returns to Tone A.
        assertEquals("0:03", text(R.id.time_total));
        screen.findViewById(R.id.prev).performClick();
        settle(() -> player.isPlaying() && "Tone A".equals(text(R.id.track_title)));
    }

    @Test
    public void repeatAndShuffleGoToThePlayerAndThePreferences() {
        AudioService player = ServiceHost.service(AudioService.class);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Both modes are read through preference(), so the stored enum names are checked together
        // in one string.
        assertEquals("ONE_TRACK SHUFFLE", preference("REPEAT_MODE") + " " + preference("PLAYLIST_MODE"));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheStreamServersStatus() {
        contextMenu(row(TONE_A), "Track info");
        Dialog tags = trackInfo();
        assertEquals("Tone A|Stand-in Band|Bundled Tones|2018|A bundled tone (440 Hz)", text(tags, R.id.title_text) + "|"
                + text(tags, R.id.artist_text) + "|" + text(tags, R.id.album_text) + "|" + text(tags, R.id.year_text) + "|"
                + text(tags, R.id.description_text));
        ((AlertDialog) tags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first dialog must be closed before the next request, since trackInfo() takes the
        // latest showing dialog.
        settle(() -> !tags.isShowing());
        // Asked for as the phone turns: the screen made again reads the tags before its playlist loads.
        contextMenu(row(TONE_A), "Track info");
        // The turned screen replaces screen so that later row() and rows() calls read it.
        controller = Phone.turn(controller);
        screen = controller.get();
        Dialog turned = trackInfo();
        assertEquals("Tone A|Stand-in Band", text(turned, R.id.title_text) + "|" + text(turned, R.id.artist_text));
        turned.cancel();
        // Waits for all six rows in the recreated screen before row(RADIO) is looked up.
        settle(() -> rows().size() == 6);

        contextMenu(row(RADIO), "Track info");
        Dialog status = trackInfo();
        assertTrue(text(status, R.id.title_text).matches("Stand-in Radio\\s+Stand-in Radio Song (One|Two)"));
        // The status text must start with the online line and a listener count.
        assertTrue(text(status, R.id.shoutcast_text).startsWith("The stream is online\nListeners: "));
        // The artist view is hidden for the stream.
        assertEquals(View.GONE, status.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void sharesARowsTitleAndAddress() {
        contextMenu(row(SONG), "Share");
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text adds the song's full address to its title.
        assertEquals("Listening to Stand-in Radio Song One http://127.0.0.1:8765/stream/Stand-in_Radio_Song_One.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aToneBecomesTheNotificationSoundAfterThePermissionSteps() {
        contextMenu(row(TONE_A), "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> true);
        assertEquals("Modify system settings", Phone.allow(screen));
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Phone.allow(screen));
        // This test only checks that a default notification sound is set after both permission
        // steps.
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistAgainWithTheSpinnerMeanwhile() {
        // The playlist is saved in the app's files directory; delete() must succeed, which proves
        // the file existed after open().
        File saved = screen.getFileStreamPath("Audio167849_playlist.json");
        assertTrue(saved.delete());
        menu(screen, R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        // Waits first for the spinner to go, then for the deleted file to be written again.
        settle(() -> refresh.getActionView() == null);
        settle(saved::exists);
        assertEquals(6, rows().size());
        // Once the file is back, the manager must report no load or expansion in progress.
        assertFalse(Audio167849_PlaylistManager.isLoadingOrExpanding(screen));
    }

    private View row(int position) {
        // Returns the item view for an on-screen position; findViewHolderForAdapterPosition
        // returns null for others.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String preference(String key) {
        // Reads the same preferences file name the other tests use, returning null for an absent
        // key.
        return screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", 0).getString(key, null);
    }

    /** The track info dialog, once it shows. */
    private static Dialog trackInfo() {
        // Static because it reads only ShadowDialog's latest dialog, which must be an AlertDialog
        // and showing.
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
