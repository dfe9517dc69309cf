package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio167861 opened from the launcher, with its playlist's URLs answered by the stand-in server
 * and its tracks played by the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogHost.class)
public class Audio167861Test {
    private Object server;
    private ProxySelector systemProxySelector;
    private ActivityController<Audio167861> controller;
    private Audio167861 screen;

    @Before
    public void setUp() throws Exception {
        server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(0, new File("stubs/www"));
        server.getClass().getMethod("start").invoke(server);
        final int port = (Integer) server.getClass().getMethod("getPort").invoke(server);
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
    }

    @After
    public void tearDown() throws Exception {
        ProxySelector.setDefault(systemProxySelector);
        server.getClass().getMethod("stop").invoke(server);
    }

    @Test
    public void opensFromTheLauncherListingItsExpandedTracks() {
        open();
        assertEquals("Radio Mix", screen.getTitle().toString());
        assertEquals("[Stand-in Tone, Stand-in Radio, Stand-in Radio Song One, Stand-in Radio Song Two]", rows().toString());
    }

    @Test
    public void playsATappedRowAndTheControlsFollowTheService() {
        open();
        AudioService service = ServiceHost.service(AudioService.class);
        recycler().getChildAt(0).performClick();
        settle(service::isPlaying);
        assertEquals("Stand-in Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        settle(service::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        settle(() -> "Stand-in Radio".equals(text(R.id.track_title)));
        assertEquals("Stand-in Radio", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreKeptAndPushedToTheService() {
        open();
        AudioService service = ServiceHost.service(AudioService.class);
        SharedPreferences modes = screen.getSharedPreferences("com.norridex.media.gus.azmi.AudioActivity", 0);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheBundledTone() {
        open();
        contextMenu(0, "Track info");
        settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Stand-in Tone", text(info, R.id.title_text));
        assertEquals("Stand-in Band", text(info, R.id.artist_text));
        assertEquals("Placeholder Tones", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A tone bundled with the app", text(info, R.id.description_text));
    }

    @Test
    public void sharesTheCurrentTrackFromTheMenuAndARowFromTheContextMenu() {
        open();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Stand-in Tone", shared());
        contextMenu(2, "Share");
        assertEquals("Listening to Stand-in Radio Song One http://127.0.0.1:8765/stream/Stand-in_Radio_Song_One.wav", shared());
    }

    @Test
    public void setsATrackAsTheNotificationSoundAfterThePermissionSteps() {
        open();
        Application app = screen.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        settle(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(b -> "com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_SET".equals(b.getAction())));
        ContentValues sound = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Stand-in Tone|Stand-in_Tone.wav|Notifications|true", sound.getAsString(MediaStore.MediaColumns.TITLE) + "|"
                + sound.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + "|" + sound.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                + "|" + sound.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor file = app.getContentResolver().query(set, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(new File("src/main/assets/Audio167861/playlist_590748_495624_167861/Stand-in_Tone.wav").length(),
                    new File(file.getString(0)).length());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerMeanwhile() {
        open();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        assertTrue(shadowOf(screen.getApplication()).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle(() -> refresh.getActionView() == null);
        assertEquals(4, rows().size());
    }

    private void open() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Radio Mix".equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio167861.class, intent).setup().visible();
        screen = controller.get();
        settle(() -> rows().size() == 4);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        AudioListAdapter adapter = (AudioListAdapter) recycler().getAdapter();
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

    /** Long-presses a shown row and picks an entry of its context menu. */
    private void contextMenu(int row, String entry) {
        recycler().getChildAt(row).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the share intent the screen started last. */
    private String shared() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Runs the services the app started and the main thread's work until the condition holds. */
    private void settle(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 20000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ServiceHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
