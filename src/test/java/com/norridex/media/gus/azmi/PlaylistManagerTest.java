/*
 * Drives each screen's playlist manager service through the action intents it accepts and checks
 * the broadcasts it sends back, with all HTTP traffic sent to a local server. startServer runs
 * before each test: it starts the server on a free port and installs a default ProxySelector that
 * points every URI at that port. stopServer restores the previous selector and then stops the
 * server. The run helper starts a manager with one command and waits for the awaited result
 * broadcast or an ERROR broadcast. The last two tests check Playlist play order and AudioItem
 * parceling without a manager.
 */
package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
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

/**
 * The playlist managers driven by the intents the screens send, with the app's playlist, podcast
 * and stream URLs (http://127.0.0.1:8765/) answered by the stand-in server serving stubs/www on a
 * free port: every HTTP request is routed to it as to a proxy on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * ACTION and BROADCAST take the screen name for %s, so String.format(ACTION, "Audio167861") +
     * "LOAD" gives "com.norridex.media.gus.azmi.Audio167861.PlaylistManager.action.LOAD"; EXTRA
     * has no placeholder and is shared by every manager.
     */
    private static final String ACTION = "com.norridex.media.gus.azmi.%s.PlaylistManager.action.";
    private static final String BROADCAST = "com.norridex.media.gus.azmi.%s.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.norridex.media.gus.azmi.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the receiver adds intents while the wait loop in run copies the list;
     * run clears it for each command, so index 0 is the first broadcast of the latest command.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Held as Object and reached by reflection because StandInServer is in the default package,
     * which a class in a named package cannot import.
     */
    private Object server;
    private ProxySelector systemProxySelector;
    /**
     * The selector reads this field on every select call, so assigning a new port later redirects
     * all further requests without installing a new selector.
     */
    private int proxyPort;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server bind any free port; getPort then reports the port it got.
        server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(0, new File("stubs/www"));
        server.getClass().getMethod("start").invoke(server);
        proxyPort = (Integer) server.getClass().getMethod("getPort").invoke(server);
        // Kept so stopServer can put it back; otherwise later tests in the same JVM would still
        // route through a port that is no longer served.
        systemProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        // The selector is restored before stopping, so nothing is routed to the closing port in
        // between.
        ProxySelector.setDefault(systemProxySelector);
        server.getClass().getMethod("stop").invoke(server);
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndReloadsItsScreensPlaylist() throws Exception {
        // Expected track lists are written as title/TYPE/path, joined by ", ", in the same form
        // describe produces.
        String podcast = "Episode 2/REMOTE/stream/Stand-in_Radio_Song_Two.wav, Episode 1/REMOTE/stream/Stand-in_Radio_Song_One.wav, "
                + "Stand-in Radio/LIVE_STREAM/stream";
        String m3u = "Stand-in Radio/LIVE_STREAM/stream, Stand-in Radio Song One/REMOTE/stream/Stand-in_Radio_Song_One.wav, "
                + "Stand-in Radio Song Two/REMOTE/stream/Stand-in_Radio_Song_Two.wav";
        String pls = "Stand-in Radio/LIVE_STREAM/stream, Stand-in Radio Song Two/REMOTE/stream/Stand-in_Radio_Song_Two.wav, "
                + "Stand-in Radio Song One/REMOTE/stream/Stand-in_Radio_Song_One.wav";
        String songs = "Tone A/ASSET/Audio167849_Tone_A.wav, Tone B/ASSET/Audio167849_Tone_B.wav, "
                + "Stand-in Radio Song One/REMOTE/stream/Stand-in_Radio_Song_One.wav, Stand-in Radio/LIVE_STREAM/stream, "
                + "Episode 2/REMOTE/stream/Stand-in_Radio_Song_Two.wav, Episode 1/REMOTE/stream/Stand-in_Radio_Song_One.wav";
        String tones = "Tone A/ASSET/Tone_A.wav, Tone E/ASSET/Tone_E.wav, ";
        String chimes = "Chime Low/ASSET/Chime_Low.wav, Chime High/ASSET/Chime_High.wav, ";
        String bundledTones = "Bundled Tone A/ASSET/Bundled_Tone_A.wav, Bundled Tone B/ASSET/Bundled_Tone_B.wav, ";
        // Each row pairs a screen number with the exact track list its expansion must produce,
        // asset tracks first where the screen has them.
        String[][] screens = {{"35", tones + podcast}, {"37", chimes + m3u}, {"43", bundledTones + pls}, {"49", songs}, {"61", "Stand-in Tone/ASSET/Stand-in_Tone.wav, " + m3u}, {"69", "Stand-in Tone/ASSET/stand_in_tone.wav, " + pls}};
        for (String[] screen : screens) {
            // For "35": name "Audio167835", class Audio167835_PlaylistManager, saved file
            // Audio167835_playlist.json.
            String name = "Audio1678" + screen[0];
            Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager");
            String file = name + "_playlist.json";
            // Precondition: the screen's track_types and track_files array resources must allow
            // expansion before the manager is asked to expand.
            assertTrue(Playlist.isExpandable(app, array(name, "types"), array(name, "files")));

            // The screen loads its saved playlist first; with none, it has the manager expand one.
            Intent notLoaded = run(manager, load(name, file, 86400000L), "PLAYLIST_NOT_LOADED");
            assertEquals(name, "NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.id = name + "/playlist";
            builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            // The manager's static current playlist is set to an empty AUTOMATIC playlist, and
            // EXPAND fills in that playlist.
            setCurrentPlaylist(manager, builder.build());
            Intent expand = new Intent(String.format(ACTION, name) + "EXPAND");
            for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // TRACK_TYPES maps to the resource suffix "types"; the others are lowercased, so
                // "FILES" gives the array Audio167835_track_files.
                expand.putExtra(EXTRA + kind + "_RES_ID", array(name, kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase()));
            }
            expand.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // With SAVE_AFTER_EXPANDING the awaited broadcast is PLAYLIST_SAVED; the first
            // broadcast must still be PLAYLIST_EXPANDED, so expanding is announced before the
            // save.
            run(manager, expand, "PLAYLIST_SAVED");
            assertEquals(name, "PLAYLIST_EXPANDED", action(broadcasts.get(0)));
            assertEquals(name, name + "/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = getCurrentPlaylist(manager);
            assertEquals(name, screen[1], describe(expanded));
            assertEquals(name + "/playlist", expanded.folder);
            assertEquals(0, expanded.getCurrentIndex());
            if (screen[1].endsWith(podcast)) {
                // Only screen 35's list ends with the podcast tracks; its two tone tracks come
                // first, so episode is 2: index 2 is Episode 2 and index 3 is Episode 1.
                int episode = screen[1].startsWith(tones) ? 2 : 0;
                assertEquals("Stand-in Podcast|Episodes served by the stand-in server.|http://127.0.0.1:8765/podcast/artwork.png"
                        + "|Stand-in Author|Music", expanded.title + "|" + expanded.description + "|" + expanded.artworkUrl
                        + "|" + expanded.author + "|" + expanded.category);
                AudioItem second = expanded.getItem(episode + 1);
                assertEquals("The <b>first</b> song.|Guest Author|Stand-in Podcast|2017",
                        second.description + "|" + second.artist + "|" + second.album + "|" + second.year);
                // The item at index episode must carry the feed's author as its artist, while the
                // next item has its own Guest Author.
                assertEquals("Stand-in Author", expanded.getItem(episode).artist);
            }

            // Later starts load the saved file while it is fresh.
            setCurrentPlaylist(manager, null);
            run(manager, load(name, file, 86400000L), "PLAYLIST_LOADED");
            Playlist loaded = getCurrentPlaylist(manager);
            // Besides the track comparison, the title is checked on its own.
            assertTrue(name, loaded.isEqualTo(expanded));
            assertEquals(expanded.title, loaded.title);
            assertEquals(PlaylistStatus.FRESH, status(manager));
        }
    }

    @Test
    public void aPlaylistIsStaleByTheAgeOfItsTracksEvenWhenSavedAgain() throws Exception {
        Class<?> manager = Audio167861_PlaylistManager.class;
        // addTracks takes parallel arrays of files, titles, descriptions and types; an empty
        // descriptions array is accepted.
        Playlist old = new Playlist.PlaylistBuilder("Audio167861/playlist", "Old")
                .addTracks(new String[] {"http://127.0.0.1:8765/stream"}, new String[] {"Radio"}, new String[0], new String[] {"stream"})
                .build();
        // 25 hours old, one hour past the 24-hour limit used below.
        old.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
        Audio167861_PlaylistManager.setCurrentPlaylist(old);
        run(manager, save("Audio167861", "old.json"), "PLAYLIST_SAVED");

        Intent stale = run(manager, load("Audio167861", "old.json", 86400000L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // With no age limit it loads; the screens save a loaded playlist again at once.
        Audio167861_PlaylistManager.setCurrentPlaylist(null);
        // A max age of 0 loads the file whatever its age.
        run(manager, load("Audio167861", "old.json", 0L), "PLAYLIST_LOADED");
        assertEquals("Radio/LIVE_STREAM/stream", describe(Audio167861_PlaylistManager.getCurrentPlaylist()));
        run(manager, save("Audio167861", "old.json"), "PLAYLIST_SAVED");
        // The new save does not refresh the age: the old timestamp travels with the loaded
        // playlist, so the file is still STALE.
        stale = run(manager, load("Audio167861", "old.json", 86400000L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aUrlThatDoesNotAnswerEndsTheExpansionWithAnErrorAndSavesNothing() throws Exception {
        // Binds a free loopback port and closes it at once, leaving a port that refuses
        // connections; pointing proxyPort at it makes every fetch fail.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        proxyPort = socket.getLocalPort();
        socket.close();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio167843/playlist";
        Playlist unexpanded = builder.build();
        Audio167843_PlaylistManager.setCurrentPlaylist(unexpanded);
        // The resource ids are named directly here instead of being looked up by name through
        // array.
        Intent expand = new Intent(String.format(ACTION, "Audio167843") + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio167843_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio167843_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio167843_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio167843_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio167843_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        Intent error = run(Audio167843_PlaylistManager.class, expand, "ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio167843/playlist", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Exactly one broadcast, the ERROR, so neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED was
        // sent.
        assertEquals(1, broadcasts.size());
        // Identity, not equality: the manager still holds the very object it was given.
        assertTrue(Audio167843_PlaylistManager.getCurrentPlaylist() == unexpanded);
        // getFileStreamPath resolves the name in the app's private files directory, where no file
        // may have been written.
        assertFalse(app.getFileStreamPath("Audio167843_playlist.json").exists());
    }

    @Test
    public void playOrderFollowsTheRepeatAndShuffleModes() {
        Playlist playlist = new Playlist.PlaylistBuilder("id", "t").addTracks(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[0], new String[] {"asset", "asset", "asset"}).build();
        // At the last index with repeat off, an automatic next returns false and the index stays
        // at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.TriggerReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2.
        assertTrue(playlist.next(Playlist.TriggerReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic next stays on index 2, but previous still moves to 1.
        assertTrue(playlist.next(Playlist.TriggerReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        // Shuffled, the play order starts at the current track and reaches every track once.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffled while index 1 is current; the loop records each index until a manual next
        // returns false.
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>();
        do {
            visited.add(playlist.getCurrentIndex());
        } while (playlist.next(Playlist.TriggerReason.MANUAL));
        assertEquals(1, (int) visited.get(0));
        Collections.sort(visited);
        // Sorted, the visited list must be exactly [0, 1, 2], so each track comes once with none
        // repeated.
        assertEquals("[0, 1, 2]", visited.toString());
        assertFalse(playlist.hasSameOrder(null));
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void anAudioItemKeepsItsFieldsInABundle() {
        AudioItem item = new AudioItem("http://127.0.0.1:8765/a.mp3", "T", "D", TrackType.REMOTE);
        item.artist = "Ar";
        item.album = "Al";
        item.year = "1999";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        // A round trip through a Parcel exercises AudioItem's Parcelable writing and reading.
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds to the start so reading begins where writing began.
        parcel.setDataPosition(0);
        // The class loader lets the bundle find AudioItem's class when it unparcels the item.
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem copy = read.getParcelable("item");
        assertEquals("http://127.0.0.1:8765/a.mp3|T|D|Ar|Al|1999|REMOTE", copy.uri + "|" + copy.title + "|"
                + copy.description + "|" + copy.artist + "|" + copy.album + "|" + copy.year + "|" + copy.trackType);
        // A REMOTE item counts as remote and cacheable and not as an asset.
        assertTrue(item.matches(copy) && copy.isRemote() && copy.isCacheable() && !copy.isAsset());
        assertFalse(item.matches(AudioItem.empty()));
    }

    /**
     * Starts the manager with the intent and returns the broadcast with the awaited action (or
     * the ERROR broadcast), with all its broadcasts in {@link #broadcasts}.
     */
    private Intent run(Class<?> manager, Intent command, String awaited) throws Exception {
        // Takes the screen name out of the action, e.g.
        // "...azmi.Audio167861.PlaylistManager.action.LOAD" gives "Audio167861".
        String screen = command.getAction().replaceAll(".*\\.(Audio1678\\d\\d)\\..*", "$1");
        broadcasts.clear();
        IntentFilter filter = new IntentFilter();
        // All five results are registered, so broadcasts records every one the command sends, not
        // just the awaited one.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(String.format(BROADCAST, screen) + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        app.registerReceiver(receiver, filter);
        // An explicit component, so the intent goes to this manager class.
        command.setClass(app, manager);
        @SuppressWarnings("unchecked")
        Class<? extends Service> serviceClass = (Class<? extends Service>) manager;
        // Each call builds a new service instance, creates it and delivers the command once with
        // start id 1.
        Robolectric.buildService(serviceClass, command).create().startCommand(0, 1);
        // A 30-second wall-clock limit, after which the AssertionError below is thrown.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling the main looper delivers queued broadcasts; the copy lets the list be
                // scanned while other threads may still add to it.
                shadowOf(Looper.getMainLooper()).idle();
                for (Intent b : new ArrayList<>(broadcasts)) {
                    // ERROR ends the wait whatever was awaited, and the caller checks its STATUS
                    // extra.
                    if (action(b).equals(awaited) || action(b).equals("ERROR")) {
                        return b;
                    }
                }
                Thread.sleep(10);
            }
        } finally {
            // In finally, so the receiver is unregistered on return as well as on timeout, and
            // receivers do not pile up across calls.
            app.unregisterReceiver(receiver);
        }
        throw new AssertionError("no " + awaited + " broadcast from " + manager.getSimpleName());
    }

    private static String action(Intent broadcast) {
        // The part after the last dot, e.g. "...PlaylistManager.broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private static Intent load(String screen, String file, long maxAge) {
        return new Intent(String.format(ACTION, screen) + "LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent save(String screen, String file) {
        return new Intent(String.format(ACTION, screen) + "SAVE").putExtra(EXTRA + "FILENAME", file);
    }

    private int array(String screen, String kind) {
        // Looks up a resource such as Audio167835_track_files by name; getIdentifier returns 0
        // when there is none.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private static Playlist getCurrentPlaylist(Class<?> manager) throws Exception {
        // getDeclaredMethod with setAccessible also reaches a non-public method; invoke(null)
        // works because the method is static.
        Method get = manager.getDeclaredMethod("getCurrentPlaylist");
        get.setAccessible(true);
        return (Playlist) get.invoke(null);
    }

    private static void setCurrentPlaylist(Class<?> manager, Playlist playlist) throws Exception {
        Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private PlaylistStatus status(Class<?> manager) throws Exception {
        // Accepts whichever of the two names the manager declares; the parameter type must be
        // exactly ContextWrapper for the lookup to match.
        for (String getter : new String[] {"getStatus", "readStatus"}) {
            try {
                Method m = manager.getDeclaredMethod(getter, android.content.ContextWrapper.class);
                m.setAccessible(true);
                return (PlaylistStatus) m.invoke(null, app);
            } catch (NoSuchMethodException e) {
                // the other name
            }
        }
        throw new AssertionError("no status getter");
    }

    /** "title/TYPE/path" of each track, the path without the stand-in host. */
    private static String describe(Playlist playlist) {
        // Fails here, with a clear message, rather than with a NullPointerException inside the
        // loop.
        assertNotNull(playlist);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            s.append(i > 0 ? ", " : "").append(item.title).append('/').append(item.trackType).append('/')
                    .append(item.uri.replace("http://127.0.0.1:8765/", ""));
        }
        // Also checks that asking for the item one past the end yields null.
        assertNull(playlist.getItem(playlist.size()));
        return s.toString();
    }
}
