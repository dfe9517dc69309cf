/*
 * Robolectric tests of the app's shell around its content screens: the application and launcher as
 * the manifest sets them up, the About screen, the store links in the launcher list, the
 * preferences fragment and three custom views built from attribute sets. launcher and tap drive
 * the launcher as a user would, tapping a list row by its title and taking the activity intent it
 * started. answer makes a VIEW intent resolvable, so a test can steer which store link the app
 * falls back to.
 */
package com.norridex.media.gus.azmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * Starts MainActivity with the launch intent the package manager gives for this package, so
     * the test goes through the manifest's launcher entry; setup runs it through create, start and
     * resume.
     */
    private MainActivity launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * Returns the intent the tap started, or null when the click started none; a title that
     * matches no row fails the test.
     */
    private Intent tap(MainActivity launcher, String title) {
        ListView list = launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                // getNextStartedActivity takes the intent off the shadow's queue, so each tap
                // reports only what it started itself.
                return shadowOf(launcher).getNextStartedActivity();
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void startsFromTheManifestWithTheLauncherListingTheScreens() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        // Ads are already set up once the application has been created, before any screen opens.
        assertTrue(AdManager.initialized);
        assertEquals(app.getResources(), AndromoApplication.getAppResources());
        ComponentName launcher = app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent();
        assertEquals(MainActivity.class.getName(), launcher.getClassName());
        ListView list = launcher().findViewById(R.id.list);
        assertEquals("About", list.getAdapter().getItem(0));
    }

    @Test
    public void aboutOpensFromTheLauncherWithItsTextsAndUpClosesIt() {
        Intent intent = tap(launcher(), "About");
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Azmi", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Developed by Example Developer", ((TextView) about.findViewById(R.id.app_developer)).getText().toString());
        assertEquals("Build 5.0.3/391", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2017", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.andromo_logo).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
        // The toolbar's up item finishes the screen rather than starting another.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    /** Makes an app answer uri, as a browser or store app would. */
    private static void answer(MainActivity launcher, String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.Main";
        // The handler is matched to this exact VIEW intent; registrations add up within a test, so
        // later taps still see the earlier ones.
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void storeLinksOpenTheMarketOrTheWebWhenNoStoreAnswers() {
        MainActivity launcher = launcher();
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // succeeding, and the app answers that by trying its next link.
        shadowOf(launcher.getApplication()).checkActivities(true);
        answer(launcher, "http://play.google.com/store/apps/details?id=com.norridex.media.gus.azmi");
        // Only the web link answers at first, so Rate this app falls back to it; once the market
        // URI answers too, that one is preferred.
        assertEquals("http://play.google.com/store/apps/details?id=com.norridex.media.gus.azmi",
                tap(launcher, "Rate this app").getDataString());
        answer(launcher, "market://details?id=com.norridex.media.gus.azmi");
        assertEquals("market://details?id=com.norridex.media.gus.azmi", tap(launcher, "Rate this app").getDataString());
        answer(launcher, "http://play.google.com/store/apps/developer?id=Norridex");
        assertEquals("http://play.google.com/store/apps/developer?id=Norridex", tap(launcher, "More apps").getDataString());
    }

    @Test
    public void storeLinksTakeTheAmazonAndAlternateStoreBranches() {
        MainActivity launcher = launcher();
        // The manufacturer is changed before checks are on, so the manufacturer's own store link
        // is started whether or not anything resolves it.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/com.norridex.media.gus.azmi", tap(launcher, "Rate this app").getDataString());
        shadowOf(launcher.getApplication()).checkActivities(true);
        answer(launcher, "http://www.amazon.com/gp/mas/dl/com.norridex.media.gus.azmi");
        assertEquals("http://www.amazon.com/gp/mas/dl/com.norridex.media.gus.azmi",
                tap(launcher, "Rate this app").getDataString());
        // Nothing answers the developer link under this manufacturer, so no activity starts and
        // the app shows a toast instead.
        assertNull(tap(launcher, "More apps"));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
        // Under the second manufacturer its store scheme answers for the rating link, while More
        // apps still starts nothing.
        ShadowBuild.setManufacturer("samsung");
        answer(launcher, "samsungapps://ProductDetail/com.norridex.media.gus.azmi");
        assertEquals("samsungapps://ProductDetail/com.norridex.media.gus.azmi",
                tap(launcher, "Rate this app").getDataString());
        assertNull(tap(launcher, "More apps"));
    }

    @Test
    public void preferencesFragmentAttaches() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so isAdded holds on the next line without
        // running the looper.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // Zero preferences is accepted both when no preference screen was set and when it is
        // empty.
        assertEquals(0, fragment.getPreferenceScreen() == null ? 0 : fragment.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void customViewsReadTheirAttributes() {
        MainActivity context = launcher();
        AspectRatioImageView image = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width").build());
        GradientDrawable wide = new GradientDrawable();
        wide.setSize(200, 100);
        image.setImageDrawable(wide);
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, image.getMeasuredHeight());

        TintableImageView tinted = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff0000").build());
        tinted.setImageDrawable(new ColorDrawable(Color.WHITE));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());

        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "100").build());
        // Calling the hide listener's end directly, with no animation, checks that ending the hide
        // leaves the panel gone.
        panel.hideAnimationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
