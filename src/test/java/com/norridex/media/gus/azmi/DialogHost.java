package com.norridex.media.gus.azmi;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs (Activity.showDialog, dismissDialog, removeDialog), which
 * Robolectric's ShadowActivity replaces with a map of its own: there, onPrepareDialog runs only
 * when a dialog is first made, and no dialog is kept across a restart. With this shadow
 * (@Config(shadows = DialogHost.class)) the screens' dialogs are prepared each time they show
 * and come back after a restart, as on a phone.
 */
@Implements(Activity.class)
public class DialogHost extends ShadowActivity {

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(Managed.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Managed.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Managed.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Managed.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Managed {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
