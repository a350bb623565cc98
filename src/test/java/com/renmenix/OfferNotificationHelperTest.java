/*
 * Checks each job of the offer-notification module on a Robolectric device, reaching it through
 * the same registry path as OfferExample and reading promise outcomes through settle. Before each
 * test, startApp records every MediaPlayer the module creates in tones, in creation order, so
 * toneState(0) is the first tone. The first group covers one job per test. The second covers the
 * branches: an existing channel kept, full screen only when asked for and allowed, tagged
 * notifications removed, stale ids dropped, a fallback settings screen, tone replacement and
 * completion, and a failing player.
 */
package com.renmenix;

import static com.renmenix.OfferExample.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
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
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * UpdatingPendingIntent makes repeated offers replace the tap intent's extras, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = OfferExample.UpdatingPendingIntent.class)
public class OfferNotificationHelperTest {

    /** The user allows full-screen intents; Robolectric answers false. */
    @Implements(NotificationManager.class)
    public static class FullScreenAllowed extends ShadowNotificationManager {
        @Implementation
        protected boolean canUseFullScreenIntent() {
            return true;
        }
    }

    private static final String CHANNEL_ID = "taxibot_viajes_v1";

    /**
     * Filled by the create listener; the index is the creation order.
     */
    private final List<MediaPlayer> tones = new ArrayList<>();
    private OfferNotificationHelper module;
    private Application app;
    private NotificationManager nm;

    @Before
    public void startApp() {
        // The listener is set before module() builds the module, so no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tones.add(player));
        module = OfferExample.module();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
    }

    private String show(String id, boolean fullScreen) {
        // Title and text are fixed; only the id and the full-screen flag change between tests.
        return settle(p -> module.showOfferNotification("Nuevo viaje", "Centro", id, fullScreen, p));
    }

    private Notification offer() {
        // Null when no notification is active under 424242, as after a cancel.
        return shadowOf(nm).getNotification(424242);
    }

    private Intent tapIntent() {
        // Fails when no offer is shown, because offer() is then null.
        return shadowOf(offer().contentIntent).getSavedIntent();
    }

    private State toneState(int index) {
        // Throws when fewer than index + 1 players have been created.
        return shadowOf(tones.get(index)).getState();
    }

    // One test a job.

    @Test
    public void ensureChannelCreatesTheRingingChannel() {
        assertEquals("resolve [true]", settle(module::ensureChannel));
        NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
        assertEquals("Viajes", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The sound is the raw ringtone resource, addressed through the package name.
        assertEquals(Uri.parse("android.resource://com.renmenix/" + R.raw.ringtone_viaje_30s), channel.getSound());
        // A 0 ms delay, then seven 800 ms pulses separated by six 400 ms pauses.
        assertArrayEquals(new long[]{0, 800, 400, 800, 400, 800, 400, 800, 400, 800, 400, 800, 400, 800},
                channel.getVibrationPattern());
    }

    @Test
    public void canUseFullScreenIntentAsksNotificationManager() {
        // Robolectric's default answer of false reaches JavaScript as "resolve [false]".
        assertEquals("resolve [false]", settle(module::canUseFullScreenIntent));
    }

    @Test
    public void openFullScreenIntentSettingsOpensThePermissionScreen() {
        assertEquals("resolve [true]", settle(module::openFullScreenIntentSettings));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started.getAction());
        // Points the permission screen at this app's package.
        assertEquals("package:com.renmenix", started.getDataString());
    }

    @Test
    public void showOfferNotificationPostsAnOfferThatOpensMainActivity() {
        assertEquals("resolve [true]", show("S-1", true));
        Notification n = offer();
        assertEquals("Nuevo viaje", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Centro", n.extras.getString(Notification.EXTRA_TEXT));
        // A full screen was asked for, but Robolectric denies the permission, so none is attached;
        // the tap intent still carries fullScreenOffer.
        assertNull(n.fullScreenIntent);
        Intent tap = tapIntent();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        assertTrue(tap.getBooleanExtra("fullScreenOffer", false));
        assertEquals("S-1", tap.getStringExtra("solicitudId"));
    }

    @Test
    public void cancelOfferNotificationRemovesTheOfferAndStopsTheTone() {
        show("S-1", false);
        settle(module::startOfferSound);
        // Cancel has to remove the offer and also release the player started earlier, which leaves
        // it in END.
        assertEquals("resolve [true]", settle(module::cancelOfferNotification));
        assertNull(offer());
        assertEquals(State.END, toneState(0));
    }

    @Test
    public void startOfferSoundPlaysTheRingtoneOnceAsANotification() {
        assertEquals("resolve [true]", settle(module::startOfferSound));
        assertEquals(State.STARTED, toneState(0));
        // The tone plays with notification usage rather than, for example, media.
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, shadowOf(tones.get(0)).getAudioAttributes().getUsage());
    }

    @Test
    public void stopOfferSoundReleasesTheTone() {
        settle(module::startOfferSound);
        assertEquals("resolve [true]", settle(module::stopOfferSound));
        assertEquals(State.END, toneState(0));
    }

    // The branches the jobs rest on.

    @Test
    public void ensureChannelLeavesAnExistingChannelAsItIs() {
        // The existing channel has a different name and low importance; it stays as it is, so
        // ensureChannel does not overwrite it.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Antiguo", NotificationManager.IMPORTANCE_LOW));
        assertEquals("resolve [true]", settle(module::ensureChannel));
        assertEquals("Antiguo", nm.getNotificationChannel(CHANNEL_ID).getName());
    }

    @Test
    @Config(shadows = FullScreenAllowed.class)
    public void fullScreenIntentOnlyWhenAskedAndAllowed() {
        assertEquals("resolve [true]", settle(module::canUseFullScreenIntent));
        // Even with the permission, a full-screen intent is attached only when asked for: false
        // gives none, true gives one.
        show("S-1", false);
        assertNull(offer().fullScreenIntent);
        show("S-1", true);
        assertNotNull(offer().fullScreenIntent);
    }

    @Test
    public void taggedOfferNotificationIsRemovedWhenShownAndWhenCancelled() {
        // A tagged notification under tag S-1 and id 0; showing an offer for S-1 removes it, and
        // so does cancelling.
        Notification tagged = new Notification.Builder(app, CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher).build();
        nm.notify("S-1", 0, tagged);
        show("S-1", false);
        assertNull(shadowOf(nm).getNotification("S-1", 0));
        nm.notify("S-1", 0, tagged);
        settle(module::cancelOfferNotification);
        assertNull(shadowOf(nm).getNotification("S-1", 0));
    }

    @Test
    public void offerWithoutIdLeavesNoEarlierIdInTheTapIntent() {
        show("S-1", false);
        // The second offer has a null id, so solicitudId must be absent rather than left over from
        // S-1.
        show(null, false);
        assertNull(tapIntent().getStringExtra("solicitudId"));
    }

    @Test
    public void settingsFallBackToAppDetailsWhenThePermissionScreenCannotStart() {
        // With checkActivities on, starting an activity that nothing resolves fails, so the
        // permission screen, which has no ResolveInfo, cannot start.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.renmenix"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        // Only the app-details intent can be resolved, so the fallback is the activity that
        // starts.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);

        assertEquals("resolve [true]", settle(module::openFullScreenIntentSettings));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aSecondToneReleasesTheFirstAndACompletedToneIsReleased() {
        settle(module::startOfferSound);
        // The second start ends the first player; 1000 ms on the main looper, the duration set in
        // module(), completes the second, which is then released.
        settle(module::startOfferSound);
        assertEquals(State.END, toneState(0));
        assertEquals(State.STARTED, toneState(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(State.END, toneState(1));
    }

    @Test
    public void aPlayerThatFailsRejectsWithErrorAndIsReleased() {
        // With no media info for any source the player fails, so startOfferSound rejects with code
        // ERROR and still releases its player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertTrue(settle(module::startOfferSound).startsWith("reject [ERROR, "));
        assertEquals(State.END, toneState(0));
    }
}
