package com.norridex.media.gus.azmi;

import android.content.Context;

/** The app's configuration, read from its manifest and resources. */
public class AppConfig {
    /** The theme the manifest gives the application. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's index among the configurations its code serves: this build has one, 0. */
    public static int getAppId(Context context) {
        return 0;
    }

    /** The name of the app with that index. */
    public static String getAppName(Context context, int appId) {
        return context.getString(R.string.app_name);
    }
}
