package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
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
import java.util.concurrent.Executors;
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
import org.robolectric.shadows.util.DataSource;

/**
 * The offline audio cache: the audio screens' track context menus and cache passes (each screen as
 * the launcher opens it), and AudioCacheService's intent and bound API, with its downloader, saver
 * and loader. The app's URLs (http://127.0.0.1:8765/) reach the stand-in server, serving stubs/www
 * on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class AudioCacheTest {
    /**
     * The second song's URL, shown in the "Tones and Radio" screen as the row titled "Episode 2".
     */
    private static final String EPISODE_2 = "http://127.0.0.1:8765/stream/Stand-in_Radio_Song_Two.wav";

    /**
     * Held as a plain Object because its class is only reached by reflection: constructed,
     * started, asked for its port and stopped.
     */
    private Object server;
    /** A host that sends a file slowly, for a download to cancel: it answers .wav requests while slowFiles. */
    private HttpServer slowHost;
    /**
     * Set by the test thread and read by the proxy selector on the thread making the request,
     * hence volatile.
     */
    private volatile boolean slowFiles;
    /**
     * The selector in place before the test, restored in tearDown so later tests are not routed
     * through these servers.
     */
    private ProxySelector systemProxySelector;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the port chosen is read back after start and
        // used by the proxy selector.
        server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(0, new File("stubs/www"));
        server.getClass().getMethod("start").invoke(server);
        int port = (Integer) server.getClass().getMethod("getPort").invoke(server);
        // Bound to loopback on port 0; its address is what the proxy selector hands out for slow
        // requests.
        slowHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowHost.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of 0 tells HttpServer to send a chunked body of unknown length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 600 writes of 100 zero bytes, 50 ms apart, send 60,000 bytes over about 30
                // seconds. A cancel lands while bytes are still flowing.
                for (int i = 0; i < 600; i++) {
                    out.write(new byte[100]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        // Daemon threads keep a handler still sleeping from holding the JVM open, and the cached
        // pool gives each request its own thread.
        slowHost.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        slowHost.start();
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // For example, EPISODE_2 has port 8765 and ends in .wav, so with slowFiles set it
                // goes to slowHost, otherwise to the file server. A URL on any other port, as in
                // aUrlThatDoesntAnswerIsAnError, goes direct.
                return Collections.singletonList(uri.getPort() != 8765 ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP,
                        slowFiles && uri.getPath().endsWith(".wav") ? slowHost.getAddress() : new InetSocketAddress("127.0.0.1", port)));
            }

            // A failed proxy connect is ignored here; the request's own error is what the tests
            // see.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Phone.prepare(new File("stubs/www"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        ProxySelector.setDefault(systemProxySelector);
        server.getClass().getMethod("stop").invoke(server);
        // Stopping with 0 seconds does not wait for an exchange still writing its slow body.
        slowHost.stop(0);
    }

    @Test
    public void aTrackDownloadedFromTheContextMenuPlaysFromTheCacheThenGoes() throws Exception {
        open("Tones and Radio");
        AudioService player = ServiceHost.service(AudioService.class);
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        // Before any download, the entries after Share offer only "Download and play" and
        // "Download".
        assertEquals("[Download and play, Download]", cacheEntries(row("Episode 2")).toString());
        contextMenu(row("Episode 2"), "Download and play");
        Phone.settle(() -> player.isPlaying() && "Episode 2".equals(player.getNowPlayingText()));
        // The cache puts its file in an audio folder under the app's cache folder, and the bytes
        // must equal the served file.
        File file = new File(cache.getFilePath(EPISODE_2));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/stream/Stand-in_Radio_Song_Two.wav").toPath()), Files.readAllBytes(file.toPath()));
        // The player is given the local file's path, not the URL, and so reports that it is not
        // streaming.
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player.player).getDataSource());
        assertFalse(player.isStreaming());

        // With the cached track playing, the menu offers playback entries and the delete instead
        // of download entries.
        assertEquals("[Pause, Stop, Rewind, Delete download]", cacheEntries(row("Episode 2")).toString());
        contextMenu(row("Episode 2"), "Pause");
        Phone.settle(player::isPaused);
        contextMenu(row("Episode 2"), "Stop");
        Phone.settle(player::isStopped);
        // Once stopped, the menu offers "Play download", which plays from the cached file again.
        contextMenu(row("Episode 2"), "Play download");
        Phone.settle(player::isPlaying);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player.player).getDataSource());

        contextMenu(row("Episode 2"), "Delete download");
        // After the delete, the file is gone and the URI's status goes back to READY, so download
        // is offered again.
        Phone.settle(() -> !file.exists() && cache.getStatus(EPISODE_2) == CacheItem.CacheState.READY);
        assertEquals(EPISODE_2, lastBroadcast(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals("[Download and play, Download]", cacheEntries(row("Episode 2")).toString());
    }

    /** Each screen has its own cache pass: each finds a downloaded file gone when it comes back. */
    @Test
    public void eachScreensSyncTaskFindsACachedFileGoneWhenTheScreenComesBack() throws Exception {
        // The same service instance is used across all six screens in the loop.
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        for (String title : new String[] {"Tones and Radio", "Chimes and Radio", "Radio Playlist", "Songs and Stream", "Radio Mix", "Sampler"}) {
            open(title);
            // Uses the first row the cache can download, whatever the screen's order.
            int row = firstCacheableRow();
            String uri = adapter().getItem(row).uri;
            contextMenu(row, "Download");
            Phone.settle(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);
            assertTrue(title, cache.getItem(uri).downloaded);
            // The file is removed behind the cache's back; the map still says downloaded until a
            // screen's pass checks it.
            assertTrue(title, new File(cache.getFilePath(uri)).delete());

            // Going back to resumed runs the screen's cache pass, which must clear the downloaded
            // flag for the missing file.
            controller.pause().stop().start().resume();
            Phone.settle(() -> !cache.getItem(uri).downloaded);
            assertEquals(title, "[Download and play, Download]", cacheEntries(row).toString());
            // The screen is destroyed before the next one is opened, so only one screen is live in
            // each pass.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aDownloadIsCancelledFromTheContextMenu() throws Exception {
        open("Tones and Radio");
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        // Set before the download starts so its request is routed to the slow host and stays
        // running.
        slowFiles = true;
        contextMenu(row("Episode 2"), "Download");
        Phone.settle(() -> cache.getStatus(EPISODE_2) == CacheItem.CacheState.DOWNLOADING);
        // While downloading, cancel is the only cache entry offered.
        assertEquals("[Cancel download]", cacheEntries(row("Episode 2")).toString());
        contextMenu(row("Episode 2"), "Cancel download");
        Phone.settle(() -> cache.getStatus(EPISODE_2) == CacheItem.CacheState.CANCELLED);
        // The cancel leaves no partial file at the cache path.
        assertFalse(new File(cache.getFilePath(EPISODE_2)).exists());
        assertEquals("[Download and play, Download]", cacheEntries(row("Episode 2")).toString());

        // A map saved while a download ran shows it running: its cancel is answered all the same.
        cache.setStatus(EPISODE_2, CacheItem.CacheState.DOWNLOADING);
        contextMenu(row("Episode 2"), "Cancel download");
        Phone.settle(() -> cache.getStatus(EPISODE_2) == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void aUrlThatDoesntAnswerIsAnError() throws Exception {
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        int port;
        // The socket is closed at once, so nothing in the test listens on this port when the
        // download tries it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String nowhere = "http://127.0.0.1:" + port + "/track.wav";
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, nowhere);
        Phone.settle(() -> cache.getStatus(nowhere) == CacheItem.CacheState.ERROR);
        String message = lastBroadcast(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        // The message must start with "Unable to download " followed by the URL; the full message
        // is shown on failure.
        assertTrue(message, message.startsWith("Unable to download " + nowhere));
        assertFalse(new File(cache.getFilePath(nowhere)).exists());
    }

    @Test
    public void theCacheMapIsSavedAndLoadedThroughTheIntents() throws Exception {
        AudioCacheService cache = ServiceHost.service(AudioCacheService.class);
        // A finished download puts EPISODE_2 in the map with a file, so there is something to
        // save.
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, EPISODE_2);
        Phone.settle(() -> cache.getStatus(EPISODE_2) == CacheItem.CacheState.DOWNLOADED);
        String path = cache.getFilePath(EPISODE_2);

        // Save writes the map under the given name and answers with ACTION_SAVED carrying that
        // name.
        startCache(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
        Phone.settle(() -> lastBroadcast(AudioCacheService.ACTION_SAVED) != null);
        assertEquals("saved.dat", lastBroadcast(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // A file not written yet loads as an empty cache.
        startCache(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "new.dat");
        Phone.settle(() -> !cache.hasItem(EPISODE_2));
        // Loading the saved file brings back the item, its file path and its DOWNLOADED status.
        startCache(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.dat");
        Phone.settle(() -> cache.hasItem(EPISODE_2));
        assertTrue(cache.hasFile(EPISODE_2));
        assertEquals(path, cache.getFilePath(EPISODE_2));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EPISODE_2));
        assertEquals("saved.dat", lastBroadcast(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // Loaded, the file is deleted by intent.
        startCache(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, EPISODE_2);
        Phone.settle(() -> !new File(path).exists() && !cache.hasFile(EPISODE_2));

        // The service ends while a delete runs: the file goes all the same.
        startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, EPISODE_2);
        Phone.settle(() -> cache.getStatus(EPISODE_2) == CacheItem.CacheState.DOWNLOADED);
        // Clearing the broadcasts keeps the ACTION_DELETED sent by the earlier delete from
        // satisfying the wait below.
        shadowOf(app).clearBroadcastIntents();
        // The delete is started through the bound method, and onDestroy is called right after it.
        assertTrue(cache.deleteCachedFile(EPISODE_2));
        cache.onDestroy();
        Phone.settle(() -> lastBroadcast(AudioCacheService.ACTION_DELETED) != null);
        assertFalse(new File(path).exists());
    }

    /**
     * Opens the screen from the launcher, as a tap on its entry does, once its tracks show and its
     * cache map is loaded.
     */
    @SuppressWarnings("unchecked")
    private void open(String title) throws Exception {
        Intent opened = Phone.openFromLauncher(title);
        // The activity class comes from the launcher intent's component, so this one helper opens
        // any of the screens.
        controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(opened.getComponent().getClassName()), opened).setup().visible();
        screen = controller.get();
        // For example, Audio167861 loads "Audio167861_cache.dat"; the wait needs the latest
        // ACTION_LOADED to name that file.
        String cacheFile = screen.getClass().getSimpleName() + "_cache.dat";
        // Both conditions are needed: rows can show before the screen's cache map has loaded.
        Phone.settle(() -> firstCacheableRow() >= 0 && lastBroadcast(AudioCacheService.ACTION_LOADED) != null
                && cacheFile.equals(lastBroadcast(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME)));
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The position of the track with the title. */
    private int row(String title) {
        // Looks titles up in the adapter and throws an AssertionError naming the title when no row
        // has it.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (title.equals(adapter().getItem(i).title)) {
                return i;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** The first track the cache can download, or -1 while there is none. */
    private int firstCacheableRow() {
        // A null adapter is treated as having no rows, so the wait in open() can run before it is
        // set.
        for (int i = 0; adapter() != null && i < adapter().getItemCount(); i++) {
            if (adapter().getItem(i).isCacheable()) {
                return i;
            }
        }
        return -1;
    }

    private View rowView(int position) {
        // findViewHolderForAdapterPosition returns null for a row with no laid-out view, and the
        // itemView read then throws.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The cache's entries in the row's context menu (those after Share). */
    private List<String> cacheEntries(int position) {
        // The long click must be handled; the menu is read from the latest dialog, a framework
        // AlertDialog.
        assertTrue(rowView(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        // Dismissed before returning, so the next context menu starts from no open dialog.
        menu.dismiss();
        // For example, [Play, Share, Download and play, Download] gives [Download and play,
        // Download]. With no Share entry, indexOf gives -1 and the whole list is returned.
        return items.subList(items.indexOf("Share") + 1, items.size());
    }

    private void contextMenu(int position, String item) {
        Phone.contextMenu(rowView(position), item);
        // The condition is already true, so this call waits on no state after the entry is chosen.
        Phone.settle(() -> true);
    }

    /** Sends the cache service an intent, as an app component does. */
    private void startCache(String action, String extra, String value) {
        // An explicit intent to AudioCacheService with the action and one string extra.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks from the newest broadcast back, so the latest one with the action is returned, or
        // null when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
