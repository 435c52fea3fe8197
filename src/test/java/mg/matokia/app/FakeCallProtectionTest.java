/*
 * Robolectric tests that drive the app through Harness. host.call invokes a method by name with
 * JSON or null, settle runs pending work, and notifications and services expose what was posted
 * and started. The fake-call tests schedule and cancel the call, fire the alarm through
 * ShadowAlarmManager, and check notification 72 and the ringing. The protection tests add a shadow
 * accelerometer before startProtection, then feed readings or screen broadcasts and check for
 * countdown notification 44.
 */
package mg.matokia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import util.FakeCallNotifier;

/** The fake call, and the protection service's triggers. */
@RunWith(RobolectricTestRunner.class)
public class FakeCallProtectionTest {
    private static ShadowAlarmManager alarms(Harness host) {
        return shadowOf(host.app.getSystemService(AlarmManager.class));
    }

    /**
     * Ringing means both a playing player and a vibrating vibrator; either one alone does not
     * count.
     */
    private static boolean ringing(Harness host) {
        return FakeCallNotifier.player != null && FakeCallNotifier.player.isPlaying()
                && shadowOf(host.app.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void scheduledFakeCallRingsWithFullScreenNotification() throws Exception {
        Harness host = new Harness();
        host.call("scheduleFakeCall", "{\"seconds\":5,\"caller\":\"Neny\"}");
        // Right after scheduling, the full 5 seconds remain.
        assertEquals(5, host.call("fakeCallRemaining", (Object) null).value);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(host).peekNextScheduledAlarm();
        // More than 4000 ms ahead shows the delay was taken in seconds.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 4000);
        // Delivers the alarm's broadcast at once, without waiting 5 s.
        alarms(host).fireAlarm(alarm);
        host.settle();
        Notification call = host.notifications().get(72);
        assertEquals("Neny", call.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Appel entrant / Antso miditra", call.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("matokia_fake_call", call.getChannelId());
        Intent open = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("fake_call:Neny", open.getStringExtra("matokia_action"));
        assertTrue(ringing(host));
        // Once the call has fired, no time remains.
        assertEquals(0, host.call("fakeCallRemaining", (Object) null).value);
        host.call("ringtoneStop", (Object) null);
        assertFalse(ringing(host));
        // ringtoneStop removes the call notification as well as the sound.
        assertNull(host.notifications().get(72));
    }

    @Test
    public void cancelledFakeCallNeverFires() throws Exception {
        Harness host = new Harness();
        // A blank caller, used below for the receiver's default title.
        host.call("scheduleFakeCall", "{\"seconds\":5,\"caller\":\" \"}");
        host.call("cancelFakeCall", (Object) null);
        // Cancelling leaves no alarm behind.
        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
        assertEquals(0, host.call("fakeCallRemaining", (Object) null).value);
        // The receiver itself shows "Matokia" for a blank caller.
        host.app.sendBroadcast(new Intent(host.app, FakeCallReceiver.class).setAction("mg.matokia.FAKE_CALL"));
        host.settle();
        assertEquals("Matokia", host.notifications().get(72).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        host.call("ringtoneStop", (Object) null);
        // Another action neither rings nor shows the call.
        host.app.sendBroadcast(new Intent(host.app, FakeCallReceiver.class).setAction("other"));
        host.settle();
        // Stopped before this check, so only the "other" broadcast could have restarted the
        // ringing.
        assertFalse(ringing(host));
        assertNull(host.notifications().get(72));
        // ringtoneStart rings without any notification.
        host.call("ringtoneStart", (Object) null);
        assertTrue(ringing(host));
        host.call("ringtoneStop", (Object) null);
        assertFalse(ringing(host));
    }

    /**
     * Shared between protectedHost and shake, which must use the same sensor.
     */
    private static Sensor accelerometer;

    private static Harness protectedHost() {
        Harness host = new Harness();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Added before startProtection, so the service finds a sensor to register on.
        shadowOf(host.app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        host.call("startProtection", (Object) null);
        return host;
    }

    /**
     * Readings lie along z only, so a reading of 3f gives a strength of exactly 3 g.
     */
    private static void shake(Harness host, float... readingsInG) {
        ShadowSensorManager sensors = shadowOf(host.app.getSystemService(SensorManager.class));
        for (float g : readingsInG) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 0f, g * SensorManager.GRAVITY_EARTH}).setTimestamp(System.nanoTime()).build());
        }
        host.settle();
    }

    @Test
    public void protectionServiceShakeTriggersOnceThenStops() {
        Harness host = protectedHost();
        ProtectionService service = (ProtectionService) host.services.get(ProtectionService.class.getName()).get();
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        // No reading is above 2.5 g, so no SOS.
        shake(host, 1f, 2f, 1.2f, 2.4f, 0.9f);
        assertNull(host.notifications().get(44));
        // Three readings (3, 3.2 and 2.8 g) are above 2.5 g within a second, which raises the
        // countdown.
        shake(host, 3f, 1f, 3.2f, 2.8f);
        assertNotNull(host.notifications().get(44));
        // Removed so the next checks see only a newly posted countdown.
        host.app.getSystemService(NotificationManager.class).cancel(44);
        // Within the cooldown a second shake raises nothing.
        shake(host, 3f, 3f, 3f);
        assertNull(host.notifications().get(44));
        // Moving the last shake back 10 s lets the cooldown expire without waiting.
        service.lastShakeTime -= 10_000L;
        shake(host, 3f, 3f, 3f);
        assertNotNull(host.notifications().get(44));
        host.call("stopProtection", (Object) null);
        assertFalse(host.services.containsKey(ProtectionService.class.getName()));
        // stopProtection also unregisters the motion listener and the screen receiver.
        assertFalse(shadowOf(host.app.getSystemService(SensorManager.class)).hasListener(service.motionListener));
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
    }

    @Test
    public void fiveQuickScreenTogglesTrigger() throws Exception {
        Harness host = protectedHost();
        ProtectionService service = (ProtectionService) host.services.get(ProtectionService.class.getName()).get();
        // Four toggles, alternating off and on, stay one short of five.
        for (int i = 0; i < 4; i++) {
            host.app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            host.settle();
        }
        assertNull(host.notifications().get(44));
        // The fifth toggle within 3 s raises the SOS.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertNotNull(host.notifications().get(44));
        // Presses older than three seconds do not count.
        host.app.getSystemService(NotificationManager.class).cancel(44);
        // These four presses, 3.5 s old, stay in the window but fall outside the 3-second count,
        // so the new press counts alone.
        for (int i = 0; i < 4; i++) service.screenReceiver.presses.add(System.currentTimeMillis() - 3_500L, 1);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        assertNull(host.notifications().get(44));
    }
}
