/*
 * Gives React Native JavaScript promise-based calls for ride offer alerts. It builds a
 * high-importance notification channel with a raw ringtone and vibration, and posts one heads-up
 * offer notification that opens MainActivity, full screen when allowed. It also checks or opens
 * the full-screen-intent permission settings, and plays or stops that ringtone through a
 * MediaPlayer. showOfferNotification creates the channel itself, so ensureChannel need not come
 * first. Two fields carry state between calls: the last request id, which cancelOfferNotification
 * reuses, and the playing MediaPlayer, which start, stop and cancel release.
 */
package com.renmenix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OfferNotificationHelper extends ReactContextBaseJavaModule {

    private static final String CHANNEL_ID = "taxibot_viajes_v1";
    private static final String CHANNEL_NAME = "Viajes";
    /**
     * With one fixed id, each new offer replaces the one already shown instead of stacking. The
     * same number is also the PendingIntent request code.
     */
    private static final int NOTIFICATION_ID = 424242;
    /**
     * Looked up by name at run time. If no raw resource has this name, the channel gets no custom
     * sound and startOfferSound resolves false.
     */
    private static final String SOUND_RAW_NAME = "ringtone_viaje_30s";

    private final ReactApplicationContext reactContext;

    public OfferNotificationHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "OfferNotificationHelper";
    }

    @ReactMethod
    public void ensureChannel(Promise promise) {
        try {
            // Resolves true when the channel exists or was just made, or below Android O. Resolves
            // false when no NotificationManager is available.
            promise.resolve(crearCanalSiFalta());
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void canUseFullScreenIntent(Promise promise) {
        promise.resolve(canUseFullScreenNow());
    }

    @ReactMethod
    public void openFullScreenIntentSettings(Promise promise) {
        try {
            Intent intent;

            // From Android 14 the app can open its own full-screen-intent permission page; older
            // versions get the general app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            // If the first settings screen cannot start, the app details page is tried once before
            // rejecting.
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.parse("package:" + reactContext.getPackageName()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reactContext.startActivity(fallback);
                promise.resolve(true);
            } catch (Exception ex) {
                promise.reject("ERROR", ex.getMessage());
            }
        }
    }

 @ReactMethod
public void showOfferNotification(
        String title,
        String message,
        @Nullable String solicitudId,
        boolean fullScreen,
        Promise promise
) {
    try {
        Context ctx = reactContext;
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) {
            promise.reject("ERROR", "NotificationManager no disponible");
            return;
        }

        // The result is ignored, so the notification is still posted when the channel could not be
        // made.
        crearCanalSiFalta();

        // NEW_TASK is needed because the start does not come from an activity; CLEAR_TOP brings an
        // existing MainActivity forward instead of adding another.
        Intent openIntent = new Intent(ctx, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("fullScreenOffer", true);
        if (solicitudId != null) {
            openIntent.putExtra("solicitudId", solicitudId);
        }

        // Intents that differ only in extras, with the same request code, give the same
        // PendingIntent. FLAG_UPDATE_CURRENT replaces its extras, so a tap delivers the latest
        // solicitudId.
        PendingIntent contentIntent = PendingIntent.getActivity(
                ctx,
                NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // setTimeoutAfter(30000) removes the notification after 30 seconds unless it is tapped or
        // cancelled first.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setTimeoutAfter(30000);

        // Below Android O there is no channel, so sound, vibration and lights come from the
        // notification's own defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }

        // On Android 14 and later, if the permission is denied, the offer shows only as a heads-up
        // notification.
        if (fullScreen && canUseFullScreenNow()) {
            builder.setFullScreenIntent(contentIntent, true);
        }

        // Cancels any notification posted with this request id as tag and id 0. A null or empty id
        // skips this.
        if (solicitudId != null && !solicitudId.isEmpty()) {
            nm.cancel(solicitudId, 0);
        }

        // cancelOfferNotification repeats the same tagged cancel later. A null id overwrites an
        // earlier one.
        lastSolicitudId = solicitudId;

        nm.notify(NOTIFICATION_ID, builder.build());
        promise.resolve(true);
    } catch (Exception e) {
        promise.reject("ERROR", e.getMessage());
    }
}

private String lastSolicitudId = null;

@ReactMethod
public void cancelOfferNotification(Promise promise) {
    try {
        NotificationManager nm =
                (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
            if (lastSolicitudId != null && !lastSolicitudId.isEmpty()) {
                nm.cancel(lastSolicitudId, 0);
            }
        }

        // Cancelling an offer also silences its ringtone.
        stopOfferSoundInternal();
        promise.resolve(true);
    } catch (Exception e) {
        promise.reject("ERROR", e.getMessage());
    }
}

    private MediaPlayer tonoOferta = null;

    @ReactMethod
public void startOfferSound(Promise promise) {
    try {
        // Releases any earlier player first so two ringtones never overlap.
        stopOfferSoundInternal();

        Resources resources = reactContext.getResources();
        int resId = resources.getIdentifier(SOUND_RAW_NAME, "raw", reactContext.getPackageName());

        // getIdentifier returns 0 when no raw resource has the name, which resolves false rather
        // than rejecting.
        if (resId == 0) {
            promise.resolve(false);
            return;
        }

        AssetFileDescriptor afd = resources.openRawResourceFd(resId);
        if (afd == null) {
            promise.resolve(false);
            return;
        }

        MediaPlayer mp = new MediaPlayer();
        // Kept at once, so the catch below releases it when a later step throws.
        tonoOferta = mp;

        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());

        try {
            mp.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength()
            );
        } finally {
            // setDataSource has already read from the descriptor, or failed, so it is closed here.
            afd.close();
        }

        // The player releases itself when the sound ends. The identity check stops it from
        // clearing a newer player started in the meantime.
        mp.setOnCompletionListener(player -> {
            player.release();
            if (tonoOferta == player) {
                tonoOferta = null;
            }
        });

        // prepare() blocks until ready and start() follows. A failure in either reaches the catch,
        // which releases the stored player.
        mp.prepare();
        mp.start();

        promise.resolve(true);
    } catch (Exception e) {
        stopOfferSoundInternal();
        promise.reject("ERROR", e.getMessage());
    }
}

    @ReactMethod
    public void stopOfferSound(Promise promise) {
        try {
            stopOfferSoundInternal();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    private void stopOfferSoundInternal() {
        if (tonoOferta != null) {
            try {
                // isPlaying or stop can throw on a player in an error state. Such failures are
                // swallowed so release is still attempted and the field is still cleared.
                if (tonoOferta.isPlaying()) {
                    tonoOferta.stop();
                }
            } catch (Exception ignored) {}

            try {
                tonoOferta.release();
            } catch (Exception ignored) {}

            tonoOferta = null;
        }
    }

    /**
     * Before Android 14 there is no runtime check, so this returns true. It also returns true if
     * the check throws.
     */
    private boolean canUseFullScreenNow() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationManager nm =
                        (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);

                return nm != null && nm.canUseFullScreenIntent();
            }

            return true;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean crearCanalSiFalta() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;

        NotificationManager nm =
                (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) return false;

        NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
        // An existing channel is left as it is, so the sound, importance and vibration set below
        // apply only when the channel is first created.
        if (existing != null) return true;

        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription("Ofertas de viaje (suena como llamada)");

        int resId = reactContext
                .getResources()
                .getIdentifier(SOUND_RAW_NAME, "raw", reactContext.getPackageName());

        if (resId != 0) {
            Uri soundUri = Uri.parse(
                    "android.resource://" + reactContext.getPackageName() + "/" + resId
            );

            channel.setSound(soundUri, null);
        }

        channel.enableVibration(true);
        // Starts at once (0 ms), then seven 800 ms pulses with six 400 ms pauses: 7 × 800 + 6 ×
        // 400 = 8000 ms.
        channel.setVibrationPattern(new long[]{
                0, 800, 400, 800, 400, 800, 400, 800, 400, 800, 400, 800, 400, 800
        });

        nm.createNotificationChannel(channel);
        return true;
    }
}
