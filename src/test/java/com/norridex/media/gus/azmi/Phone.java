package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone around the app, and its user's hands, for the start harness and the tests: the device
 * as the screens meet it on a phone (the media files' contents, mounted storage, the player
 * service bound for real, system settings the app may not write until the user allows it), taps
 * on menus and context menus, and the system screens that answer the app's requests, where the
 * user allows what the app asks.
 */
final class Phone {
    private static ShadowActivity.PermissionsRequest answered;

    private Phone() {}

    private static Object server;
    private static ProxySelector systemProxySelector;

    /**
     * The network: the stand-in server serves www on a free loopback port, and every HTTP request
     * (the app's URLs name http://127.0.0.1:8765/) is routed to it as to a proxy.
     */
    static void connect(File www) throws Exception {
        server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(0, www);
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
    }

    static void disconnect() throws Exception {
        ProxySelector.setDefault(systemProxySelector);
        server.getClass().getMethod("stop").invoke(server);
    }

    /** Starts the launcher as Android does and taps its entry with this title; the intent that tap sends. */
    static Intent openFromLauncher(String title) {
        Context app = RuntimeEnvironment.getApplication();
        Activity launcher = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The device, with the stand-in server's files (www) as the network's. */
    static void prepare(File www) throws IOException {
        MediaHost.install(new File("src/main/assets"), www);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceHost.bindable(AudioService.class);
        writeSettings(AppOpsManager.MODE_ERRORED);
    }

    private static void writeSettings(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Runs the services the app started and the main thread's work until the condition holds. */
    static void settle(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ServiceHost.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("the screen did not settle");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main thread's work one task at a time, as it arrives, until the condition holds; the
     * work queued after that waits.
     */
    static void runTasksUntil(BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** Lets the phone's clock run on. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Turns the phone: the screen saves its state as it is now, with the work it left still to
     * come, and is made again from that state.
     */
    static <T extends Activity> ActivityController<T> turn(ActivityController<T> screen) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen.get(), state);
        screen.pause().stop().destroy();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) screen.get().getClass();
        return Robolectric.buildActivity(type, screen.get().getIntent()).setup(state);
    }

    /** Long-presses a row and taps an item of the context menu that opens (the work it leaves waits). */
    static void contextMenu(View row, String item) {
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no " + item + " in the context menu");
    }

    /** Taps an item of a screen's options menu (of a submenu too). */
    static void menu(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle(() -> true);
    }

    /**
     * Answers the system screen the app opened, as a user who allows what it asks: the screen
     * that lets an app modify system settings, or the permission dialog.
     *
     * @return what the user allowed, or null when no such screen is open
     */
    static String allow(Activity screen) {
        ShadowActivity activity = shadowOf(screen);
        // Robolectric records every start for a result as well; starts of other screens stay queued
        // as started activities, for the caller
        ShadowActivity.IntentForResult opened = activity.peekNextStartedActivityForResult();
        while (opened != null && !"android.settings.action.MANAGE_WRITE_SETTINGS".equals(opened.intent.getAction())
                && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.intent.getAction())) {
            activity.getNextStartedActivityForResult();
            opened = activity.peekNextStartedActivityForResult();
        }
        if (opened != null && activity.peekNextStartedActivity() != null
                && opened.intent.getAction().equals(activity.peekNextStartedActivity().getAction())) {
            activity.getNextStartedActivity();
        }
        if (opened != null && "android.settings.action.MANAGE_WRITE_SETTINGS".equals(opened.intent.getAction())) {
            activity.getNextStartedActivityForResult();
            writeSettings(AppOpsManager.MODE_ALLOWED);
            activity.receiveResult(opened.intent, Activity.RESULT_OK, null);
            return "Modify system settings";
        }
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            if (opened != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.intent.getAction())) {
                activity.getNextStartedActivityForResult();
            }
            shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            return Arrays.toString(request.requestedPermissions);
        }
        return null;
    }
}
