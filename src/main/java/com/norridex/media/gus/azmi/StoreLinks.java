package com.norridex.media.gus.azmi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Opens the app store pages that the store link screens name. */
public class StoreLinks {

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package name in a "details?id=..." link, or "" when the link names none. */
    public static String extractPackageName(String link) {
        int start = link.indexOf("id=");
        if (!link.startsWith("details?") || start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        return end < 0 ? link.substring(start + 3) : link.substring(start + 3, end);
    }

    /** Views uri, or fallbackUri when no app answers the first. */
    public static void openLink(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(context, fallbackUri));
        }
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** True on a device whose maker runs the alternate store that the app's settings name. */
    public static boolean hasAlternateStore() {
        String maker = AndromoApplication.getAppResources().getString(R.string.alternate_store_manufacturer);
        return maker.length() > 0 && maker.equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The alternate store's page for the link's package, or null when the link names none. */
    public static String getAlternateStoreLink(Context context, String link) {
        String pkg = extractPackageName(link);
        return pkg.length() == 0 ? null : context.getString(R.string.alternate_store_link, pkg);
    }
}
