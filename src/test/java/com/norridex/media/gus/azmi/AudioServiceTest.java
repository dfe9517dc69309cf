package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player services through their own intents and binder, as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ONE = "http://127.0.0.1:8765/one.wav";
    private static final String TWO = "http://127.0.0.1:8765/two.wav";
    private static final String SOUNDBOARD = "com.norridex.media.gus.azmi.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private IBinder binder;

    @Before
    public void device() {
        // The device's part: each source plays for 10 s, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private static Playlist twoTracks() {
        return new Playlist.PlaylistBuilder("test", "Test").addTracks(new String[]{ONE, TWO},
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"remote", "remote"}).build();
    }

    /** Binds AudioService as a screen does and returns what the binder holds. */
    private AudioService bind() {
        ServiceHost.bindable(AudioService.class);
        app.bindService(new Intent("com.norridex.media.gus.azmi.audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder = service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        idle(0);
        return (AudioService) ((ServiceBinder) binder).serviceReference.get();
    }

    private void send(Intent intent) {
        app.startService(intent);
        ServiceHost.runStartedServices();
        idle(0);
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra("com.norridex.media.gus.azmi.extra.TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void soundboard(String action, Uri data) {
        send(new Intent(SOUNDBOARD + action, data, app, SoundboardService.class));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts sent since the last call, each as its action's last word plus its main extra. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            String extra = intent.hasExtra("com.norridex.media.gus.azmi.extra.STATE")
                    ? intent.getStringExtra("com.norridex.media.gus.azmi.extra.STATE")
                    : intent.hasExtra("com.norridex.media.gus.azmi.extra.ERROR_MESSAGE")
                    ? intent.getStringExtra("com.norridex.media.gus.azmi.extra.ERROR_MESSAGE")
                    : intent.hasExtra("com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT")
                    ? intent.getStringExtra("com.norridex.media.gus.azmi.extra.NOW_PLAYING_TEXT") : null;
            sent.add(action.substring(action.lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
        }
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String text(android.app.Notification notification) {
        return notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playsPausesSkipsAndStopsATwoTrackPlaylistThroughTheBoundService() {
        AudioService service = bind();
        service.setPlaylist(twoTracks());
        service.retryCount = 0;
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED One, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
                broadcasts().toString());
        assertEquals("One", text(shadowOf(notifications()).getNotification(3)));

        idle(2000);
        send(service, service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        AudioItem paused = shadowOf(app).getBroadcastIntents().get(0).getParcelableExtra("com.norridex.media.gus.azmi.extra.CURRENT_ITEM");
        assertEquals("One", paused.title);
        assertEquals("[STATE_CHANGED Paused]", broadcasts().toString());
        assertNull(shadowOf(notifications()).getNotification(3));
        assertEquals("One (Paused)", text(shadowOf(notifications()).getNotification(4)));

        // Play of the paused track (the play button sends the current index) resumes it.
        send(service, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(2000, service.getPosition());
        assertEquals("[STATE_CHANGED Playing]", broadcasts().toString());

        send(service, service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Two, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
                broadcasts().toString());

        service.seekTo(4000);
        idle(0);
        assertEquals("[POSITION_CHANGED]", broadcasts().toString());
        assertEquals(4000, service.getPosition());

        send(service, service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("[STATE_CHANGED Stopped]", broadcasts().toString());
        assertEquals(-1, service.getPosition());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void goesOnToTheNextTrackAtTheEndOfOneAndStopsAfterTheLast() {
        AudioService service = bind();
        service.setPlaylist(twoTracks());
        send(service, service.getPlayAction(), 0);
        broadcasts();
        idle(10000);
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        idle(10000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", broadcasts().get(4).replace("STATE_CHANGED ", ""));

        // Repeating all tracks, the last one goes on to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 1);
        idle(10000);
        assertEquals("One", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aTrackThatCantBeOpenedStopsAndBroadcastsTheError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("404"));
        AudioService service = bind();
        service.setPlaylist(twoTracks());
        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("[STATE_CHANGED Stopped, ERROR Unable to play Two]", broadcasts().toString());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void soundboardActionsWorkWhenTheServiceIsStartedWithThem() {
        Uri clip = Uri.parse("http://127.0.0.1:8765/clip.wav");
        soundboard("URL", clip);
        SoundboardService service = ServiceHost.service(SoundboardService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(clip.toString(), service.getCurrentItem().uri);
        assertEquals(clip + " (Playing)", text(shadowOf(notifications()).getNotification(1)));

        // Play while playing starts the clip again from 0.
        idle(3000);
        assertEquals(3000, service.getPosition());
        soundboard("PLAY", null);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPosition());

        soundboard("PAUSE", null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertNotNull(shadowOf(notifications()).getNotification(2));
        assertNull(shadowOf(notifications()).getNotification(1));
        soundboard("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        soundboard("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        soundboard("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        idle(1000);
        soundboard("PLAY", null);
        idle(1000);
        soundboard("REWIND", null);
        assertEquals(0, service.getPosition());

        service.setPlaylist(twoTracks());
        soundboard("SKIP", null);
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        soundboard("STOP", null);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void setsARemoteTrackAsRingtoneAndBroadcastsAnErrorForOneThatCantBeFetched() throws Exception {
        // The stand-in server is in the default package: reached by name.
        Object server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(0, new File("stubs/www"));
        server.getClass().getMethod("start").invoke(server);
        try {
            String base = "http://127.0.0.1:" + server.getClass().getMethod("getPort").invoke(server) + "/stream/";
            setRingtone(new AudioItem(base + "Stand-in_Radio_Song_One.wav", "Song One", null, TrackType.REMOTE),
                    RingtoneManager.TYPE_RINGTONE);
            assertEquals("[RINGTONE_SET]", broadcasts().toString());
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertNotNull(set);
            // The sound set is the track's file, registered with the media store.
            android.database.Cursor cursor = app.getContentResolver().query(set,
                    new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null);
            assertTrue(cursor.moveToFirst());
            long length = new File(cursor.getString(0)).length();
            cursor.close();
            assertEquals(new File("stubs/www/stream/Stand-in_Radio_Song_One.wav").length(), length);

            setRingtone(new AudioItem(base + "missing.wav", "Missing", null, TrackType.REMOTE),
                    RingtoneManager.TYPE_ALARM);
            assertEquals("[ERROR]", broadcasts().toString());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        } finally {
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    private void setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.AUDIO_FOLDER", "test");
        intent.putExtra("com.norridex.media.gus.azmi.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        ServiceHost.runStartedServices();
        // The service works on its own thread: wait for it to be done.
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        idle(0);
    }
}
