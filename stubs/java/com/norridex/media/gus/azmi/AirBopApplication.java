package com.norridex.media.gus.azmi;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application base class, which is not available
 * here. It is a plain Application: no push registration is done.
 */
public class AirBopApplication extends Application {
}
