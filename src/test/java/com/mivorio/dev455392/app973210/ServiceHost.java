/*
 * Creates each service in the app's manifest once through Robolectric and registers every non-null
 * binder it returns for the three bind intents a screen may use. run() then takes intents from
 * Robolectric's started-service queue and calls onStartCommand on the service each one names.
 * Build the host before any screen binds, since the binder registrations happen in the
 * constructor. open() launches a screen and then calls run(), so the screen's start requests are
 * served.
 */
package com.mivorio.dev455392.app973210;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Does for the screens what Android's service manager does and Robolectric leaves out: it creates
 * each of the app's services once, hands its binder to bindService, and delivers every intent
 * started with startService to the service it names.
 */
final class ServiceHost {
    static final String P = "com.mivorio.dev455392.app973210.";
    static final String BIND = P + "audio.action.START";
    /** Robolectric also lists each bindService intent as started; those are not delivered. */
    private final Set<String> bound = new HashSet<>();
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counter passed as onStartCommand's startId; the first delivery gets 1.
     */
    private int startId;

    ServiceHost() throws Exception {
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            ComponentName name = new ComponentName(app, info.name);
            // The screens bind with no action, or with the player's start or play action.
            for (String action : new String[] {null, BIND, P + "audio.action.PLAY"}) {
                Intent intent = new Intent(action).setComponent(name);
                // service() creates the service on first use, so later binds and starts reach this
                // same instance.
                IBinder binder = service(info.name).onBind(intent);
                if (binder != null)
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
                // Binding with no action or with the play action puts the service in bound; run()
                // then skips that service's action-less started intents as bind records, and it
                // skips BIND intents for every service.
                if (binder != null && !BIND.equals(action))
                    bound.add(info.name);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            // Builds the service and runs onCreate once; later calls for the same class return the
            // cached instance, so binds and starts share its state.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            services.put(className, service);
        }
        return (T) service;
    }

    /** The launch intent of a screen's launcher entry, as the home screen sends it. */
    static Intent launcher(String screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Application app = RuntimeEnvironment.getApplication();
        // Matches on the last segment of the activity class name, so "Audio532252" matches a class
        // ending in ".Audio532252"; the first match wins, and no match throws.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0))
            if (info.activityInfo.name.endsWith("." + screen))
                return launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        throw new AssertionError("No launcher entry for " + screen);
    }

    /** Opens a screen from its launcher entry and lets its services answer. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        // The screen gets the launcher intent, so it starts as it would from the home screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                launcher(screen.getSimpleName())).setup().visible();
        run();
        return controller;
    }

    /** Delivers the started intents and runs the main thread, until both are done. */
    void run() throws Exception {
        // Capped at 50 deliveries, so services that keep starting each other can't loop forever.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // On an empty queue it waits 20 ms and idles again to catch work posted from other
                // threads; only a second empty look ends the run.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                if ((intent = shadowOf(app).getNextStartedService()) == null)
                    return;
            }
            String name = intent.getComponent().getClassName();
            // Example: an action-less intent is skipped for a service in bound and delivered for
            // one that isn't; a BIND intent is always skipped.
            if (!BIND.equals(intent.getAction()) && (intent.getAction() != null || !bound.contains(name)))
                service(name).onStartCommand(intent, 0, ++startId);
        }
    }
}
