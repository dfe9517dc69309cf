package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The offline audio cache: a screen's track context menu (Audio167835 as the launcher opens it),
 * and AudioCacheService's intent and bound API, with its downloader, saver and loader. The app's
 * URLs (http://127.0.0.1:8765/) reach the stand-in server, serving stubs/www on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AudioCacheTest {
    private static final String EPISODE_2 = "http://127.0.0.1:8765/stream/Stand-in_Radio_Song_Two.wav";

    private Object server;
    private ProxySelector systemProxySelector;
    private ActivityController<Audio167835> controller;
    private Audio167835 screen;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(0, new File("stubs/www"));
        server.getClass().getMethod("start").invoke(server);
        int port = (Integer) server.getClass().getMethod("getPort").invoke(server);
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() != 8765 ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ServiceHost.bindable(AudioService.class);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        ProxySelector.setDefault(systemProxySelector);
        server.getClass().getMethod("stop").invoke(server);
    }

    @Test
    public void aTrackDownloadedFromTheContextMenuPlaysFromTheCacheThenGoes() throws Exception {
        open();
        AudioService player = ServiceHost.service(AudioService.class);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        assertEquals("[Download and play, Download]", cacheEntries("Episode 2").toString());
        contextMenu("Episode 2", "Download and play");
        Phone.settle(() -> player.isPlaying() && "Episode 2".equals(player.getNowPlayingText()));
        File file = new File(cache.getFilePath(EPISODE_2));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/stream/Stand-in_Radio_Song_Two.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player.player).getDataSource());
        assertFalse(player.isStreaming());

        assertEquals("[Pause, Stop, Rewind, Delete download]", cacheEntries("Episode 2").toString());
        contextMenu("Episode 2", "Pause");
        Phone.settle(player::isPaused);
        contextMenu("Episode 2", "Stop");
        Phone.settle(player::isStopped);
        contextMenu("Episode 2", "Play download");
        Phone.settle(player::isPlaying);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player.player).getDataSource());

        contextMenu("Episode 2", "Delete download");
        Phone.settle(() -> !file.exists() && cache.getStatus(EPISODE_2) == CacheItem.CacheState.READY);
        assertEquals(EPISODE_2, lastBroadcast(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals("[Download and play, Download]", cacheEntries("Episode 2").toString());
    }

    @Test
    public void theSyncTaskFindsACachedFileGoneWhenTheScreenComesBack() throws Exception {
        open();
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        contextMenu("Episode 2", "Download");
        Phone.settle(() -> cache.getStatus(EPISODE_2) == CacheItem.CacheState.DOWNLOADED);
        assertTrue(cache.getItem(EPISODE_2).downloaded);
        assertTrue(new File(cache.getFilePath(EPISODE_2)).delete());

        controller.pause().stop().start().resume();
        Phone.settle(() -> !cache.getItem(EPISODE_2).downloaded);
        assertEquals("[Download and play, Download]", cacheEntries("Episode 2").toString());
    }

    @Test
    public void aDownloadIsCancelledAndAUrlThatDoesntAnswerIsAnError() throws Exception {
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        // The live stream has no end: only a cancel stops its download.
        String stream = "http://127.0.0.1:8765/stream";
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, stream);
        Phone.settle(() -> cache.getStatus(stream) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(stream);
        Phone.settle(() -> cache.getStatus(stream) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(stream)).exists());

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String nowhere = "http://127.0.0.1:" + port + "/track.wav";
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, nowhere);
        Phone.settle(() -> cache.getStatus(nowhere) == CacheItem.CacheState.ERROR);
        String message = lastBroadcast(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.startsWith("Unable to download " + nowhere));
        assertFalse(new File(cache.getFilePath(nowhere)).exists());
    }

    @Test
    public void theCacheMapIsSavedAndLoadedThroughTheIntents() throws Exception {
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, EPISODE_2);
        Phone.settle(() -> cache.getStatus(EPISODE_2) == CacheItem.CacheState.DOWNLOADED);
        String path = cache.getFilePath(EPISODE_2);

        startCache(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
        Phone.settle(() -> lastBroadcast(AudioCacheService.ACTION_SAVED) != null);
        assertEquals("saved.dat", lastBroadcast(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // A file not written yet loads as an empty cache.
        startCache(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "new.dat");
        Phone.settle(() -> !cache.hasItem(EPISODE_2));
        startCache(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
        Phone.settle(() -> cache.hasItem(EPISODE_2));
        assertTrue(cache.hasFile(EPISODE_2));
        assertEquals(path, cache.getFilePath(EPISODE_2));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EPISODE_2));
        assertEquals("saved.dat", lastBroadcast(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Loaded, the file is deleted by intent.
        startCache(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, EPISODE_2);
        Phone.settle(() -> !new File(path).exists() && !cache.hasFile(EPISODE_2));
    }

    /** Opens Audio167835 from the launcher, as a tap on its entry does, once its tracks and cache show. */
    private void open() {
        android.app.Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Tones and Radio".equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        controller = Robolectric.buildActivity(Audio167835.class, shadowOf(launcher).getNextStartedActivity()).setup().visible();
        screen = controller.get();
        Phone.settle(() -> rows().contains("Episode 2") && lastBroadcast(AudioCacheService.ACTION_LOADED) != null);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses the row with the title; the context menu that opens. */
    private AlertDialog longPress(String title) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(recycler.getChildAt(rows().indexOf(title)).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The cache's entries in the row's context menu (those after Share). */
    private List<String> cacheEntries(String title) {
        AlertDialog menu = longPress(title);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        menu.dismiss();
        return items.subList(items.indexOf("Share") + 1, items.size());
    }

    private void contextMenu(String title, String item) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        Phone.contextMenu(recycler.getChildAt(rows().indexOf(title)), item);
        Phone.settle(() -> true);
    }

    /** Sends the cache service an intent, as an app component does. */
    private void startCache(String action, String extra, String value) {
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
