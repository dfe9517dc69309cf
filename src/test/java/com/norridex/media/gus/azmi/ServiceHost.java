package com.norridex.media.gus.azmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part for services, which Robolectric leaves to its host: it creates the services the
 * app starts or binds, hands bound ones their real binder, delivers start intents and stops
 * services the app stops. Used by the start harness and the tests.
 */
public final class ServiceHost {
    private static Application app;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private ServiceHost() {}

    private static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            services.clear();
        }
        return current;
    }

    /** The running instance of cls, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // app() first: it forgets the services of an earlier test's application.
        Application current = app();
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(current, cls)).create();
            services.put(cls.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Makes the app's bindService for cls connect to the real service's binder. */
    public static <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls),
                service.onBind(new Intent(app(), cls)));
        return service;
    }

    /** Delivers the start and stop requests the app has made, until none are left; returns how many. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() {
        int count = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                Intent stop = shadowOf(app()).getNextStoppedService();
                if (stop == null) {
                    return count;
                }
                ServiceController<? extends Service> controller = services.remove(stop.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
                continue;
            }
            try {
                Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            count++;
        }
    }
}
