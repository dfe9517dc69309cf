package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio167837 as a user reaches it: opened from the launcher, its tracks expanded by its playlist
 * manager from the stand-in server (every HTTP request routed to it on a free port), played by the
 * bound AudioService, with the media of its chimes and the server's files as MediaHost gives them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogHost.class)
public class Audio167837Test {
    private Object server;
    private ProxySelector systemProxySelector;
    private Audio167837 screen;

    @Before
    public void setUp() throws Exception {
        startServer(new File("stubs/www"));
        MediaHost.install(new File("src/main/assets"), new File("stubs/www"));
        ServiceHost.bindable(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        ProxySelector.setDefault(systemProxySelector);
        server.getClass().getMethod("stop").invoke(server);
    }

    /** B1: the launcher opens the screen; its manager expands the m3u among the bundled chimes. */
    @Test
    public void opensFromTheLauncherWithItsExpandedPlaylistAsRows() {
        open();
        assertEquals("Chimes and Radio", screen.getTitle().toString());
        assertEquals("[Chime Low, Chime High, Stand-in Radio, Stand-in Radio Song One, Stand-in Radio Song Two]",
                titles().toString());
        assertEquals("A bundled tone, 440 Hz", ((TextView) recycler().getChildAt(0).findViewById(R.id.row_description)).getText());
    }

    /** B2: a tapped row plays; pause blinks the time, next goes on with the following track. */
    @Test
    public void playsPausesAndSkipsWithTheControlsFollowing() {
        open();
        AudioService service = ServiceHost.service(AudioService.class);
        recycler().getChildAt(0).performClick();
        settle(() -> service.isPlaying());
        assertEquals("Chime Low", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1500, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(1, shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        screen.findViewById(R.id.pause).performClick();
        settle(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused, the elapsed time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        settle(() -> service.isPlaying() && "Chime High".equals(text(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** B3: the repeat button and the shuffle menu set the modes, keep them and push them to the service. */
    @Test
    public void repeatAndShuffleAreKeptAndPushedToTheService() {
        open();
        AudioService service = ServiceHost.service(AudioService.class);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        SharedPreferences prefs = screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    /** B4: track info from an asset's tags, and from the stream server's status. */
    @Test
    public void showsTrackInfoOfAnAssetAndOfTheLiveStream() {
        open();
        contextMenu(0, "Track info");
        AlertDialog tags = trackInfo();
        assertEquals("Chime Low", dialogText(tags, R.id.title_text));
        assertEquals("Stand-in Chimes|Placeholder Chimes|2018", dialogText(tags, R.id.artist_text) + "|"
                + dialogText(tags, R.id.album_text) + "|" + dialogText(tags, R.id.year_text));
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !tags.isShowing());

        contextMenu(2, "Track info");
        AlertDialog info = trackInfo();
        assertTrue(dialogText(info, R.id.title_text), dialogText(info, R.id.title_text).startsWith("Stand-in Radio\n\n"));
        assertTrue(dialogText(info, R.id.shoutcast_text), dialogText(info, R.id.shoutcast_text).startsWith("The stream is online\n"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** B5: the context menu shares a row's track, the options menu the current one. */
    @Test
    public void sharesATrack() {
        open();
        contextMenu(2, "Share");
        assertEquals("Listening to Stand-in Radio http://127.0.0.1:8765/stream", shared());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime Low", shared());
    }

    /** B6: after the write-settings and storage steps, SetRingtoneService sets the chime as the notification sound. */
    @Test
    public void setsAChimeAsNotificationSoundAfterThePermissionSteps() {
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as notification sound");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        Cursor sound = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen,
                RingtoneManager.TYPE_NOTIFICATION), new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        assertTrue(sound.moveToFirst());
        assertEquals("Chime Low", sound.getString(0));
        sound.close();
    }

    /** B7: refresh has the manager expand the playlist again, with the spinner in the action bar meanwhile. */
    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        settle(() -> refresh.getActionView() == null);
        assertEquals(PlaylistStatus.SAVED, Audio167837_PlaylistManager.readStatus(screen));
        assertEquals(5, recycler().getAdapter().getItemCount());
    }

    /** The user's answer on the system's write-settings screen. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    /** Opens a row's context menu and taps its entry with that title. */
    private void contextMenu(int row, String title) {
        recycler().getChildAt(row).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + title);
    }

    /** Waits for the track info dialog, which the lookup opens once it has its result. */
    private AlertDialog trackInfo() {
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void open() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Chimes and Radio".equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio167837.class, intent).setup().visible().get();
        settle(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 5);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The rows' titles: those laid out, then those below, bound by the adapter as the list binds them. */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = recycler().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler(), 0);
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs the services the app started and the main thread's work until the condition holds (the
     * manager, the lookups and the server work on their own threads meanwhile).
     */
    private void settle(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            ServiceHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void startServer(File www) throws Exception {
        server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(0, www);
        server.getClass().getMethod("start").invoke(server);
        int port = (Integer) server.getClass().getMethod("getPort").invoke(server);
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
