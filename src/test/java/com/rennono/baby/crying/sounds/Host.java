/*
 * Runs the app's services for Robolectric tests, which start none on their own. The constructor
 * clears process-wide statics and registers binders before the app first binds. service() builds
 * each service once and caches it, so bind(), start() and finish() all share one instance per
 * class. launch() and settle() alternate idling the main looper with draining Robolectric's queue
 * of started intents. Each intent that does not only bind goes through start() to onStartCommand,
 * then through finish() to the IntentService's worker looper.
 */
package com.rennono.baby.crying.sounds;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does Android's part for the app under Robolectric, which runs no service by itself: the real
 * services are built and their binders handed to bindService, and each intent that the app starts
 * is delivered to the real service's onStartCommand; an IntentService's worker is then idled.
 */
final class Host {
    /**
     * The Context that every test intent, shadow and broadcast manager is tied to.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class. service() fills it on first use, and finish() removes
     * an entry once its IntentService has stopped itself and been destroyed.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Robolectric records bindService intents with the started ones; these only bind.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Incremented before each onStartCommand, so start ids begin at 1 and never repeat across this
     * Host's services.
     */
    private int startId;

    /**
     * Must run before launch() or any delivery: the statics have to be cleared and the binders
     * registered before the app's code first reads them or binds.
     */
    Host() {
        // The app's process-wide state starts empty, as in a new process: no receivers, cache
        // maps or playlist of an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio98622_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTasks run their background part at once; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // AudioService binds the cache as it is created, so the cache's binder is handed out first.
        bind(AudioCacheService.class, (String) null);
        // Robolectric keys a bound binder on the intent's filter fields, action included, so each
        // action used for binding needs its own entry.
        bind(AudioService.class, "com.example.baby.crying.sounds.audio.action.START", "com.example.baby.crying.sounds.audio.action.PLAY");
        // settle() skips intents equal to these, so binding never also runs onStartCommand. PLAY
        // has no entry here, so a started PLAY intent is delivered.
        bindOnly.add(new Intent.FilterComparison(new Intent("com.example.baby.crying.sounds.audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // Building runs only onCreate. Neither onStartCommand nor onBind is called here.
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Hands the service's binder to the app's bindService calls with these actions.
     */
    void bind(Class<? extends Service> serviceClass, String... actions) {
        // Looking the service up also creates it, so binding the cache first means it exists
        // before AudioService's onCreate runs.
        Service service = service(serviceClass);
        for (String action : actions) {
            // A null action gives an intent with only the component, which is the form the cache's
            // bind-only entry matches.
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /**
     * Starts the activity that the manifest's MAIN/LAUNCHER intent names, as the launcher does.
     */
    @SuppressWarnings("unchecked")
    <A extends Activity> ActivityController<A> launch() throws ClassNotFoundException {
        // Resolves the launcher activity through the package manager, from what the manifest
        // declares. found.get(0) throws if none is declared.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        // setup() runs create, start and resume. settle() then runs any services the screen
        // started while coming up before the controller is returned.
        ActivityController<A> controller = Robolectric.buildActivity((Class<A>) Class.forName(main.getComponent().getClassName()), main).setup();
        settle();
        return controller;
    }

    /**
     * Delivers every started-service intent and runs the main looper until nothing is left.
     */
    void settle() {
        // The looper is idled before the queue is read, so posted work that starts services runs
        // first. Delivering 200 intents without the queue emptying ends in an exception instead of
        // looping forever.
        for (int round = 0; round < 200; ++round) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null)
                return;
            // A bind-only intent is still taken off the queue, just not delivered.
            if (!bindOnly.contains(new Intent.FilterComparison(next)))
                deliver(next);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    /**
     * Hands one intent to its service and waits for the work it starts.
     */
    void deliver(Intent intent) {
        finish(start(intent));
    }

    /**
     * Hands one intent to its service's onStartCommand; an IntentService works on it on its own
     * thread until finish() is called.
     */
    Service start(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            // The intent must name a component whose class is a Service. Otherwise asSubclass or
            // getComponent throws before anything is delivered.
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        Service service = service(serviceClass);
        // Flags are always 0, as for a plain startService.
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /**
     * Waits until an IntentService has done its work. One that stopped itself is destroyed, as
     * Android does: what is still queued is dropped, the running intent ends, and the next intent
     * gets a new instance.
     */
    void finish(Service service) {
        if (!(service instanceof IntentService))
            return;
        // IntentService's private worker looper. It is read first because both the idle and the
        // join below need it.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // Idling runs the queued intents' onHandleIntent in order. A service that already stopped
        // itself gets no more work, like a destroyed one on Android.
        if (!shadowOf(service).isStoppedBySelf())
            shadowOf(worker).idle();
        // Checked again because the work just run may itself have called stopSelf.
        if (shadowOf(service).isStoppedBySelf()) {
            // IntentService's onDestroy quits the worker looper. Removing the instance makes
            // service() build a new one for the next intent.
            service.onDestroy();
            services.remove(service.getClass());
            try {
                // Waits up to 10 seconds for the worker thread to end after the quit. A timeout
                // returns without error.
                worker.getThread().join(10000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Android prepares a managed dialog on every showDialog and restores it with a recreated
     * screen; Robolectric's ShadowActivity does neither, so Activity's own code runs here. A test
     * class that uses it also names an (empty) instrumented package, which gives it a sandbox of
     * its own: Robolectric would share one with other test classes and keep their ShadowActivity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
