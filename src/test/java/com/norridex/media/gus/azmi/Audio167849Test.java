package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Audio167849 opened from the launcher, with the stand-in server answering its URLs
 * (http://127.0.0.1:8765/) and the real AudioService bound: jobs B1-B7 through its controls,
 * menus and the rows' context menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp", shadows = DialogHost.class)
public class Audio167849Test {
    private Object server;
    private ProxySelector systemProxySelector;
    private Audio167849 screen;

    @Before
    public void open() throws Exception {
        server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(0, new File("stubs/www"));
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
        MediaHost.install(new File("src/main/assets"), new File("stubs/www"));
        ServiceHost.bindable(AudioService.class);

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Songs and Stream".equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio167849.class, intent).setup().visible().get();
        settle(() -> rows().size() == 6);
    }

    @After
    public void stopServer() throws Exception {
        ProxySelector.setDefault(systemProxySelector);
        server.getClass().getMethod("stop").invoke(server);
    }

    @Test
    public void listsItsTracksWithThePodcastsEpisodes() {
        assertEquals("[Tone A, Tone B, Stand-in Radio Song One, Stand-in Radio, Episode 2, Episode 1]", rows().toString());
        assertEquals("Songs and Stream", screen.getTitle().toString());
    }

    @Test
    public void playsATappedRowPausesAndSkipsWithTheControlsFollowing() {
        AudioService service = ServiceHost.service(AudioService.class);
        recycler().getChildAt(0).performClick();
        settle(service::isPlaying);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        settle(service::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        settle(() -> service.isPlaying() && "Tone B".equals(text(R.id.track_title)));
        assertEquals("0:03", text(R.id.time_total));
        screen.findViewById(R.id.prev).performClick();
        settle(() -> "Tone A".equals(text(R.id.track_title)));
    }

    @Test
    public void repeatAndShuffleAreKeptAndPushedToTheService() {
        AudioService service = ServiceHost.service(AudioService.class);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("ONE_TRACK SHUFFLE", prefs("REPEAT_MODE") + " " + prefs("PLAYLIST_MODE"));
    }

    @Test
    public void showsAnAssetsTagsAndTheStreamServersStatus() {
        contextMenu(0, "Track info");
        settle(() -> "Tone A".equals(dialogText(R.id.title_text)));
        assertEquals("Stand-in Band|Bundled Tones|2018|A bundled tone (440 Hz)", dialogText(R.id.artist_text) + "|"
                + dialogText(R.id.album_text) + "|" + dialogText(R.id.year_text) + "|" + dialogText(R.id.description_text));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        contextMenu(3, "Track info");
        settle(() -> dialogText(R.id.shoutcast_text).startsWith("The stream is online"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void sharesARowsTitleAndAddress() {
        contextMenu(2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Stand-in Radio Song One http://127.0.0.1:8765/stream/Stand-in_Radio_Song_One.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsABundledToneAsNotificationSoundAfterThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(1, "Set as notification sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("package:com.norridex.media.gus.azmi", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        settle(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        View spinner = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
        assertNotNull(spinner);
        settle(() -> ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView() == null);
        assertEquals(PlaylistStatus.SAVED, Audio167849_PlaylistManager.getStatus(screen));
        assertEquals(6, rows().size());
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getChildCount(); i++) {
            titles.add(((TextView) recycler().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return view != null ? view.getText().toString() : "";
    }

    private String prefs(String key) {
        return screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", 0).getString(key, null);
    }

    /** Long-presses the row and taps the context menu's entry. */
    private void contextMenu(int row, String entry) {
        recycler().getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + entry);
    }

    /** Runs the services the app started, their threads and the main thread until the condition holds. */
    private static void settle(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ServiceHost.runStartedServices();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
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
}
