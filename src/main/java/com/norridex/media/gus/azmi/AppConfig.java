package com.norridex.media.gus.azmi;

import android.content.Context;

/** The app's configuration, read from its manifest and resources. */
public class AppConfig {
    /** The theme the manifest gives the application. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
