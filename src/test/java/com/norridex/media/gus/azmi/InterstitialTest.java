/*
 * Checks InterstitialHelperBase through a subclass whose ad availability is fixed per instance.
 * For each RunTiming value, the tests check when the deferred action runs with no ad, with an ad
 * that closes, and with an ad that fails. They also check that a launcher entry opens once through
 * the interstitial, and that the helper's receiver records the item from a Paused broadcast. The
 * helper keeps its state in statics (awaitingItem, currentItem and a receiver on the application),
 * so every test first unregisters any receiver an earlier test left.
 */
package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    /** An interstitial whose ad shows, or fails to, as the test says. */
    static class TestInterstitial extends InterstitialHelperBase {
        final RunTiming timing;
        /**
         * adShows answers all four ad checks alike, so false means no ad is available at any step.
         */
        final boolean adShows;

        TestInterstitial(RunTiming timing, boolean adShows) {
            this.timing = timing;
            this.adShows = adShows;
        }

        @Override protected RunTiming getRunTiming() { return timing; }
        @Override protected boolean canShow(Activity activity) { return adShows; }
        @Override protected boolean isReady() { return adShows; }
        @Override protected boolean showAd(Activity activity) { return adShows; }
    }

    /**
     * Counts how often the action ran; the loops reset it to 0 for each timing.
     */
    private final AtomicInteger runs = new AtomicInteger();
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs.incrementAndGet();
        }
    };

    @Before
    public void forgetTheReceiverOfAnEarlierTestsApp() {
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherEntriesOpenThroughTheInterstitialOnce() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping row 0 must start exactly one activity, so the second getNextStartedActivity()
        // finds nothing.
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void withNoAdTheActionRunsOnceForEveryTiming() {
        for (RunTiming timing : RunTiming.values()) {
            runs.set(0);
            // With no ad, show returns false and the action runs at once: one run for every
            // timing. The timing's name labels the failing assertion.
            assertFalse(new TestInterstitial(timing, false).show(null, action));
            assertEquals(timing.name(), 1, runs.get());
        }
    }

    @Test
    public void withAnAdTheActionRunsAtItsTiming() {
        for (RunTiming timing : RunTiming.values()) {
            runs.set(0);
            TestInterstitial closed = new TestInterstitial(timing, true);
            assertTrue(closed.show(null, action));
            // RUN_BEFORE_SHOWING and RUN_AFTER_SHOWING run inside show. The other timings wait for
            // onAdClosed, after which every timing stands at exactly one run, with no second run
            // for the first two.
            boolean runsWithTheAd = timing == RunTiming.RUN_BEFORE_SHOWING || timing == RunTiming.RUN_AFTER_SHOWING;
            assertEquals(timing.name(), runsWithTheAd ? 1 : 0, runs.get());
            closed.onAdClosed();
            assertEquals(timing.name(), 1, runs.get());

            runs.set(0);
            TestInterstitial failed = new TestInterstitial(timing, true);
            failed.show(null, action);
            failed.onAdFailed();
            // After onAdFailed, every timing but RUN_ON_CLOSED has run once; RUN_ON_CLOSED stays
            // at 0.
            assertEquals(timing.name(), timing == RunTiming.RUN_ON_CLOSED ? 0 : 1, runs.get());
        }
    }

    @Test
    public void receiverKeepsThePausedItem() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AudioItem item = new AudioItem("http://127.0.0.1:8765/song.wav", "Song", "", TrackType.REMOTE);
        InterstitialHelperBase.awaitingItem = true;
        Intent playing = new Intent("com.norridex.media.gus.azmi.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.norridex.media.gus.azmi.extra.STATE", AudioService.PlaybackState.Playing.name())
                .putExtra("com.norridex.media.gus.azmi.extra.CURRENT_ITEM", item);
        // A Playing broadcast leaves awaitingItem true. Only the Paused one, sent as the same
        // intent with STATE overwritten, clears the flag and stores the item, so currentItem.title
        // reads "Song".
        RuntimeEnvironment.getApplication().sendBroadcast(playing);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(InterstitialHelperBase.awaitingItem);
        RuntimeEnvironment.getApplication().sendBroadcast(playing.putExtra(
                "com.norridex.media.gus.azmi.extra.STATE", AudioService.PlaybackState.Paused.name()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(InterstitialHelperBase.awaitingItem);
        assertEquals("Song", InterstitialHelperBase.currentItem.title);
    }
}
