/*
 * Drives the offer-notification module from start to finish on a Robolectric device, reaching it
 * the same way React Native does. After each call it prints the promise outcome and the state left
 * behind: channel, notification, sound and started activity. settle wraps a job in a recording
 * Promise proxy, module builds the registry from MainApplication's packages, run calls the jobs in
 * a fixed order, and call prints the state after each one. Offers come from the "offers" system
 * property, with entries separated by ';' and fields by '|'. The tone field is shared: the
 * MediaPlayer create listener sets it so that later calls can report the player's state.
 */
package com.renmenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.notification.StatusBarNotification;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.soloader.SoLoader;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * React Native's part, on Robolectric's device: calls each job as JavaScript would and prints the
 * promise's outcome and what the device then holds. Run as the README shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = OfferExample.UpdatingPendingIntent.class)
public class OfferExample {

    /** Android replaces extras on FLAG_UPDATE_CURRENT; Robolectric merges them. */
    @Implements(PendingIntent.class)
    public static class UpdatingPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            // Robolectric builds or reuses the PendingIntent first; only the extras of its saved
            // intent are then overwritten.
            PendingIntent pending = ShadowPendingIntent.getActivity(context, requestCode, intent, flags);
            if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                // replaceExtras drops any extra missing from the new intent, so an offer with no
                // id does not keep the previous offer's solicitudId, which
                // offerWithoutIdLeavesNoEarlierIdInTheTapIntent checks.
                shadowOf(pending).getSavedIntent().replaceExtras(intent);
            }
            return pending;
        }
    }

    /** Calls a job with a Promise as JavaScript holds it; returns "resolve [true]" or "reject [ERROR, ...]". */
    static String settle(Consumer<Promise> job) {
        // A one-element array lets the lambda write the result; it stays "pending" if the job
        // never calls the promise.
        String[] outcome = {"pending"};
        job.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    // Keeps only the latest call, so resolve(true) gives "resolve [true]" and any
                    // later call overwrites it.
                    outcome[0] = method.getName() + " " + Arrays.toString(args);
                    return null;
                }));
        // Read right after accept returns, so only promise calls made synchronously inside the job
        // are seen.
        return outcome[0];
    }

    /** React Native's way to the module: MainApplication's host, its packages, the module registry. */
    static OfferNotificationHelper module() {
        SoLoader.setInTestMode();
        // Every media source reports a 1000 ms duration with no preparation delay, so a started
        // tone completes after 1000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // With LazyApplication ON, the application is created at this first request.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Uses the host's own package list, so the test sees exactly what getPackages returns.
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        NativeModuleRegistryBuilder registry =
                new NativeModuleRegistryBuilder(new BridgeReactContext(app), manager);
        for (ReactPackage reactPackage : manager.getPackages()) {
            registry.processPackage(reactPackage);
        }
        // The module is looked up by the name it reports to React Native, as JavaScript's
        // NativeModules would find it.
        return (OfferNotificationHelper) registry.build().getModule("OfferNotificationHelper");
    }

    /**
     * The last MediaPlayer the module created; it is null until a tone starts.
     */
    private MediaPlayer tone;

    @Test
    public void run() {
        // Set before any job runs, so the first tone's player is caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tone = player);
        OfferNotificationHelper module = module();

        call("ensureChannel", module::ensureChannel);
        call("canUseFullScreenIntent", module::canUseFullScreenIntent);
        for (String offer : System.getProperty("offers", "Viaje|Centro|S-1|true").split(";")) {
            // A limit of -1 keeps trailing empty fields, so "A|B||" still gives four fields; an
            // entry with fewer than four fields throws.
            String[] f = offer.split("\\|", -1);
            // An empty id field becomes null, which takes the path for an offer with no id.
            String id = f[2].isEmpty() ? null : f[2];
            call("showOfferNotification " + offer,
                    p -> module.showOfferNotification(f[0], f[1], id, Boolean.parseBoolean(f[3]), p));
        }
        // Sound starts and stops before the cancel, and settings open last, so each step's effect
        // is printed on its own.
        call("startOfferSound", module::startOfferSound);
        call("stopOfferSound", module::stopOfferSound);
        call("cancelOfferNotification", module::cancelOfferNotification);
        call("openFullScreenIntentSettings", module::openFullScreenIntentSettings);
    }

    private void call(String job, Consumer<Promise> js) {
        // The promise outcome is printed before the device state it left.
        System.out.println(job + " -> " + settle(js));

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // This is null until ensureChannel has run, so no channel line is printed for earlier
        // calls.
        NotificationChannel c = nm.getNotificationChannel("taxibot_viajes_v1");
        if (c != null) {
            System.out.println("  channel " + c.getId() + " \"" + c.getName() + "\" importance " + c.getImportance()
                    + " sound " + c.getSound());
        }
        Notification n = shadowOf(nm).getNotification(424242);
        if (n != null) {
            // The tap target is read from the saved intent, whose extras UpdatingPendingIntent
            // keeps current.
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            System.out.println("  424242 \"" + n.extras.get(Notification.EXTRA_TITLE) + "\" \""
                    + n.extras.get(Notification.EXTRA_TEXT) + "\" fullScreen " + (n.fullScreenIntent != null)
                    + ", tap opens " + app.getPackageManager().resolveActivity(tap, 0).activityInfo.name
                    + " " + tap.getExtras());
        }
        // Lists every active notification, including tagged ones that the lookup by 424242 alone
        // misses.
        for (StatusBarNotification shown : nm.getActiveNotifications()) {
            System.out.println("  shown: tag " + shown.getTag() + ", id " + shown.getId());
        }
        // For example, STARTED after startOfferSound and END once the player has been released.
        System.out.println("  tone " + (tone == null ? "none" : shadowOf(tone).getState()));
        // getNextStartedActivity removes what it returns, so each started activity is printed only
        // once.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            System.out.println("  started " + started.getAction() + " " + started.getData());
        }
    }
}
