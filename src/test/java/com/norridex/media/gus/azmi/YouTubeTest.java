/*
 * Robolectric tests open YouTubeActivity from the launcher against a local HTTP server on PORT,
 * and check the listed feed with its thumbnails and date, a manual refresh, the five-minute
 * refetch rule, and the progress shown while a feed URL hangs. Each test starts a server, opens
 * the screen, then runs by hand the YouTubeService start the screen recorded, because Robolectric
 * starts no services. until() then pumps the main looper and sleeps until the views reach the
 * wanted state. Glide is torn down before each test and the server or silent socket is closed
 * after it, so the fixed port can be bound again by the next test.
 */
package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The YouTube screen with Glide and AspectRatioImageView, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    /**
     * Both the HTTP server and the silent socket bind this port, so a test uses only one of them.
     */
    private static final int PORT = 8765; // the port of the app's youtube_feed_url

    /**
     * JUnit makes a new folder before each test and deletes it after; the refresh test serves an
     * editable copy of the feed from it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Held as Object because StandInServer is in the default package, which a named package can't
     * import, so it is built and called through reflection; it stays null in tests that serve no
     * files.
     */
    private Object server;
    /**
     * Set only by the test whose feed URL never answers.
     */
    private ServerSocket silent;

    /**
     * A fresh Glide for each test: Glide is a process-wide singleton, and a load a former test left
     * running would wait for ever on that test's main looper, holding back the same load here.
     */
    @Before
    public void resetGlide() throws Exception {
        // tearDown is not public, so it is looked up and opened by reflection; invoke(null) calls
        // it as a static method.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    @After
    public void stopServers() throws Exception {
        // stop() ends the server with no delay, which frees the port for the next test's bind.
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
        }
        if (silent != null) {
            silent.close();
        }
    }

    /** The stand-in server (default package) over root on the app's port, once the port is free. */
    private void serve(File root) throws Exception {
        // Retries while the port is still held, 300 ms apart, and gives up on the 101st attempt
        // (about 30 s); any other constructor failure is rethrown at once.
        for (int i = 0; server == null; i++) {
            try {
                server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(PORT, root);
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof BindException) || i == 100) throw e;
                Thread.sleep(300);
            }
        }
        // The constructor only binds; requests are answered once start() runs.
        server.getClass().getMethod("start").invoke(server);
    }

    /** Opens the YouTube screen from the launcher. */
    private static ActivityController<YouTubeActivity> open() {
        // setup() runs create, start, post-create and resume, and visible() attaches the window so
        // the views are laid out.
        return Robolectric.buildActivity(YouTubeActivity.class, Phone.openFromLauncher("YouTube")).setup().visible();
    }

    /** Runs the YouTubeService start the screen asked for (Robolectric runs none by itself). */
    private static void runService() {
        // getNextStartedService removes and returns the oldest recorded start; the assert checks
        // that it targets YouTubeService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(YouTubeService.class.getName(), intent.getComponent().getClassName());
        // Calls onHandleIntent directly on the test thread, so the fetch has finished when this
        // returns.
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Polls up to 800 rounds. Each round advances the main looper's clock by 25 ms, running the
     * tasks due by then, and sleeps 25 ms of real time so background loads can progress. That
     * gives about 20 s of real time before "timed out".
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 800);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    /**
     * Reads only the rows laid out as children now, not the whole adapter; the list is empty when
     * no row is attached.
     */
    private static List<String> titles(YouTubeActivity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static MenuItem refreshItem(YouTubeActivity screen) {
        // The tests use its action view as the sign of a running load: set while a load hangs,
        // null once it ends.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static Bitmap thumbnail(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.thumb)).getDrawable();
        // During a cross-fade the view holds a TransitionDrawable, whose layer 1 is the new image.
        if (d instanceof TransitionDrawable) {
            d = ((TransitionDrawable) d).getDrawable(1);
        }
        // Null until Glide's bitmap is on the row; any other drawable counts as not loaded yet.
        return d instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) d).getBitmap() : null;
    }

    @Test
    public void opensFromTheLauncherAndListsTheServedFeedWithThumbnails() throws Exception {
        serve(new File("stubs/www"));
        YouTubeActivity screen = open().get();
        // Nothing is fetched until the recorded service start is run here.
        runService();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // the thumbnails load in parallel: each may come last
        until(() -> recycler.getChildCount() == 3 && thumbnail(recycler.getChildAt(0)) != null
                && thumbnail(recycler.getChildAt(1)) != null && thumbnail(recycler.getChildAt(2)) != null);
        assertEquals("[Blue Triangle, Green Square, Red Circle]", titles(screen).toString());
        View first = recycler.getChildAt(0);
        assertEquals("May 2, 2017", ((TextView) first.findViewById(R.id.date)).getText().toString());
        // GlideConfiguration: the opaque PNG decodes as ARGB_8888 (Glide's default would be RGB_565).
        assertEquals(Bitmap.Config.ARGB_8888, thumbnail(first).getConfig());
        first.performClick();
        Intent watch = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        // Blue Triangle is standin0003; Green Square is standin0002, the entry the refresh test
        // removes.
        assertEquals("https://www.youtube.com/watch?v=standin0003", watch.getDataString());
    }

    @Test
    public void refreshReloadsTheFeedAndDropsVideosNoLongerInIt() throws Exception {
        // A copy of the feed at the same youtube/videos.xml path under the temp root, so the test
        // can change it between loads.
        File feed = new File(temp.getRoot(), "youtube/videos.xml");
        feed.getParentFile().mkdirs();
        String xml = new String(Files.readAllBytes(new File("stubs/www/youtube/videos.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(feed.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        serve(temp.getRoot());
        YouTubeActivity screen = open().get();
        runService();
        until(() -> titles(screen).size() == 3);

        // (?s) lets .*? cross line breaks, and the lazy match stops at that entry's own </entry>
        // and its newline. If the indentation or line ends differ, nothing is removed, the count
        // never drops to 2 and the wait below times out.
        String withoutGreen = xml.replaceAll("(?s) <entry>\\s*<id>yt:video:standin0002</id>.*?</entry>\n", "");
        Files.write(feed.toPath(), withoutGreen.getBytes(StandardCharsets.UTF_8));
        // Clicking Refresh records another service start, which runService then runs.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runService();
        until(() -> titles(screen).size() == 2);
        assertEquals("[Blue Triangle, Red Circle]", titles(screen).toString());
        // The progress action view is gone once the reload ends.
        assertNull(refreshItem(screen).getActionView());
    }

    /**
     * A UTC timestamp with no zone suffix, for example 4 gives the time 240000 ms ago; the long
     * literal keeps large minute counts from int overflow.
     */
    private static String minutesAgo(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    private static void setLastUpdate(String date) {
        ContentValues values = new ContentValues();
        values.put("last_update", date);
        // Passes no selection, so the resume check sees this time instead of the real load time.
        RuntimeEnvironment.getApplication().getContentResolver().update(FeedContract.Channel.CONTENT_URI, values, null, null);
    }

    @Test
    public void theFeedIsFetchedAgainOnlyFiveMinutesAfterTheLastLoad() throws Exception {
        serve(new File("stubs/www"));
        ActivityController<YouTubeActivity> controller = open();
        runService();
        until(() -> titles(controller.get()).size() == 3);

        // Four minutes is inside the five-minute window, so resuming must start no service and
        // keep all three rows.
        setLastUpdate(minutesAgo(4));
        controller.pause().resume();
        // runService already removed the first start, so null here means resume recorded no new
        // one.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(3, titles(controller.get()).size());

        // Six minutes is past the window, so resuming starts a new fetch.
        setLastUpdate(minutesAgo(6));
        controller.pause().resume();
        // An automatic refresh clears the stored videos, then loads them again.
        until(() -> titles(controller.get()).isEmpty());
        runService();
        until(() -> titles(controller.get()).size() == 3);
    }

    @Test
    public void aFeedUrlThatDoesNotAnswerStopsTheProgress() throws Exception {
        // A server on the app's port that takes each connection and closes it without answering.
        for (int i = 0; silent == null; i++) {
            try {
                silent = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(300);
            }
        }
        // connected opens once a connection is accepted; answer holds that connection open until
        // the test releases it, and it is then closed with no byte sent.
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = silent.accept()) {
                        connected.countDown();
                        // After answer reaches zero, await returns at once, so any later
                        // connection is closed as soon as it is accepted.
                        answer.await();
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        // Daemon, so the JVM can exit while the thread still blocks in accept; closing silent
        // after the test ends the loop through the exception.
        thread.setDaemon(true);
        thread.start();

        YouTubeActivity screen = open().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service runs on its own thread, as Android runs it.
        Robolectric.buildService(YouTubeService.class, intent).create().startCommand(0, 1);
        // Fails if the app has not reached the socket within 10 s.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        until(() -> refreshItem(screen).getActionView() != null);

        // Releasing the latch closes the connection with no response, which ends the fetch as a
        // failure.
        answer.countDown();
        until(() -> refreshItem(screen).getActionView() == null);
        Cursor channel = screen.getContentResolver().query(FeedContract.Channel.CONTENT_URI, null, null, null, null);
        assertTrue(channel.moveToFirst());
        // The failed fetch still stores a last_update that DateUtils can parse.
        assertNotNull(DateUtils.parse(channel.getString(channel.getColumnIndexOrThrow("last_update"))));
        channel.close();
        // No videos are stored from the failed fetch.
        assertTrue(titles(screen).isEmpty());
    }
}
