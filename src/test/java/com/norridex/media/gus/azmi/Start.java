package com.norridex.media.gus.azmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would (manifest, Application class, launcher activity), prints what
 * the screen shows and saves a screenshot under target/. With -Dopen=TITLE it then taps that
 * launcher entry and does the same for the screen it opens. -Dsteps then goes on on that screen,
 * one step after another (comma-separated), printing what each brings:
 * tap:ROW (a list row), click:ID (a view by its id's name: play, pause, next, prev,
 * indicator_shuffle, indicator_repeat), menu:ID (an options menu item: share, refresh, stop,
 * shuffle_mode_on, repeat_mode_all, ...), hold:ROW:ITEM (a row's context menu item by its text),
 * ok (the dialog's positive button), wait:MILLIS (the phone's clock runs on). The system screens
 * the app opens (settings, permissions) are answered by a user who allows.
 * The phone is Phone's; the stand-in server runs in-process on the app's port, 8765.
 * Run: mvn -B test -Dtest=Start -Dopen="Tones and Radio" -Dsteps="tap:0,click:pause,click:next"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DialogHost.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The stand-in server (default package) on the port the app's URLs name; when that port is
        // taken, a server started by hand is taken to answer there.
        Object server = null;
        try {
            server = Class.forName("StandInServer").getConstructor(int.class, File.class).newInstance(8765, new File("stubs/www"));
            server.getClass().getMethod("start").invoke(server);
        } catch (InvocationTargetException e) {
            System.out.println("Port 8765 is taken: " + e.getCause());
        }
        // The device's part: the media files' contents for the player, the services, the storage.
        Phone.prepare(new File("stubs/www"));
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
        show(launcher, "launcher");
        String open = System.getProperty("open", "");
        if (open.length() > 0) {
            ListView list = launcher.findViewById(R.id.list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (open.equals(list.getAdapter().getItem(i))) {
                    shadowOf(list).performItemClick(i);
                }
            }
            Intent next = shadowOf(launcher).getNextStartedActivity();
            System.out.println("Opened: " + next);
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity opened = Robolectric.buildActivity(screen, next).setup().visible().get();
                settle(opened);
                show(opened, screen.getSimpleName());
                String steps = System.getProperty("steps", "");
                for (String step : steps.split(",")) {
                    if (step.trim().length() > 0) {
                        step(opened, step.trim());
                    }
                }
                if (steps.trim().length() > 0) {
                    show(opened, screen.getSimpleName());
                }
            }
        }
        if (server != null) {
            server.getClass().getMethod("stop").invoke(server);
        }
    }

    /** One step on the screen, as its user takes it, then what it brings. */
    private static void step(Activity screen, String step) {
        System.out.println("== " + step);
        String[] parts = step.split(":", 3);
        RecyclerView list = screen.findViewById(R.id.recycler);
        if (parts[0].equals("tap") || parts[0].equals("hold")) {
            // the user scrolls the row into view first
            list.scrollToPosition(Integer.parseInt(parts[1]));
            settle(screen);
        }
        if (parts[0].equals("tap")) {
            list.findViewHolderForAdapterPosition(Integer.parseInt(parts[1])).itemView.performClick();
        } else if (parts[0].equals("click")) {
            screen.findViewById(screen.getResources().getIdentifier(parts[1], "id", screen.getPackageName())).performClick();
        } else if (parts[0].equals("menu")) {
            Phone.menu(screen, screen.getResources().getIdentifier(parts[1], "id", screen.getPackageName()));
        } else if (parts[0].equals("hold")) {
            Phone.contextMenu(list.findViewHolderForAdapterPosition(Integer.parseInt(parts[1])).itemView, parts[2]);
        } else if (parts[0].equals("ok")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            (dialog instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                    : ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        } else if (parts[0].equals("wait")) {
            Phone.idle(Long.parseLong(parts[1]));
        }
        String sounds = sounds(screen);
        settle(screen);
        print(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog:");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started != null) {
            System.out.println("  -- started: " + started + (started.hasExtra(Intent.EXTRA_TEXT) ? " \"" + started.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
        }
        if (!sounds.equals(sounds(screen))) {
            System.out.println("  -- sounds: " + sounds(screen));
        }
    }

    /** Runs what the app started meanwhile, as the phone would, for a few seconds. */
    private static void settle(Activity screen) {
        long end = System.currentTimeMillis() + 3000;
        Phone.settle(() -> {
            String allowed = Phone.allow(screen);
            if (allowed != null) {
                System.out.println("  -- the user allows: " + allowed);
            }
            return System.currentTimeMillis() > end;
        });
    }

    /** The ringtone, notification and alarm sounds set. */
    private static String sounds(Activity screen) {
        return RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) + " "
                + RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) + " "
                + RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
    }

    private static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof android.widget.ImageView && view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
