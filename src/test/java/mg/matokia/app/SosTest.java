/*
 * Drives the app's SOS paths through the Harness under Robolectric: syncState settings, the
 * quick-settings tile and its countdown notification, the FIRE_SOS alarm, the texts caught by
 * RecordingSmsManager, incoming SMS alerts and community alerts. Most tests start from synced(),
 * which stores trusted phones, a 3-second cancel delay and SMS templates. They then tap the tile
 * or trigger the SOS, fire the scheduled alarm and settle the main looper before checking
 * notifications, alarms and RecordingSmsManager.SENT. Sending waits for a location fix or for the
 * location timeout, so tests either set a fix or idle the looper past that timeout.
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
import android.os.Looper;
import android.service.quicksettings.Tile;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import contacts.TrustedContacts;

/** Settings, the native SOS, SMS, incoming and community alerts, the tile. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {
    /**
     * The second phone is blank, so only two numbers count:
     * syncStateStoresSettingsAndTrustedPhones and tileCountdownThenSmsWithPosition both expect
     * two. cancelSeconds 3 gives the 3000 ms alarm delay checked in the tile test.
     */
    private static final String SYNC = "{\"phones\":[\"+261340000001\",\" \",\"+261340000002\"],\"displayName\":\"Rasoa\","
            + "\"smsTemplate\":\"SOS {name} {link} {lat},{lng}\",\"smsNoGpsTemplate\":\"SOS {name} {link} no GPS\","
            + "\"cancelSeconds\":3,\"trackBaseUrl\":\"https://sos.example/t/\"}";

    private static Harness synced() throws Exception {
        Harness host = new Harness();
        host.call("syncState", SYNC);
        return host;
    }

    private static ShadowAlarmManager alarms(Harness host) {
        return shadowOf(host.app.getSystemService(AlarmManager.class));
    }

    private static void tapTile(Harness host) {
        // A new tile service is built for each tap; settle then runs what onClick posted.
        Robolectric.buildService(SosTileService.class).create().get().onClick();
        host.settle();
    }

    /** Fires the SOS alarm as its time comes. */
    private static void fireSos(Harness host) {
        // The alarm's action is checked before firing, so a different alarm at the head of the
        // queue fails the test rather than being fired.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(host).peekNextScheduledAlarm();
        assertEquals("mg.matokia.FIRE_SOS", shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms(host).fireAlarm(alarm);
        host.settle();
    }

    @Test
    public void syncStateStoresSettingsAndTrustedPhones() throws Exception {
        Harness host = synced();
        assertEquals(Arrays.asList("+261340000001", "+261340000002"), TrustedContacts.load(host.app));
        assertEquals(3, host.app.getSharedPreferences("matokia_native", 0).getInt("cancelSeconds", 0));
        host.call("syncState", "{}");
        assertTrue(TrustedContacts.load(host.app).isEmpty());
        // An empty sync clears the phones, and cancelSeconds falls back to 5 rather than keeping
        // the earlier 3.
        assertEquals(5, host.app.getSharedPreferences("matokia_native", 0).getInt("cancelSeconds", 0));
    }

    @Test
    public void tileCountdownThenSmsWithPosition() throws Exception {
        Harness host = synced();
        host.setFix(-18.91, 47.52);
        long before = System.currentTimeMillis();
        tapTile(host);
        Notification countdown = host.notifications().get(44);
        assertNotNull(countdown);
        assertEquals("matokia_sos", countdown.getChannelId());
        assertEquals(1, countdown.actions.length);
        long at = alarms(host).peekNextScheduledAlarm().getTriggerAtMs();
        // The trigger time must lie 3 seconds after the tap, between the clock before the tap and
        // the clock now.
        assertTrue(at >= before + 3000 && at <= System.currentTimeMillis() + 3000);
        fireSos(host);
        // In withoutFixTheTimeoutSendsNoGpsText nothing is sent after firing until a fix or the
        // timeout comes, so the fix given here is what lets the texts go out with the position.
        host.setFix(-18.91, 47.52);
        assertNull(host.notifications().get(44));
        assertEquals(2, RecordingSmsManager.SENT.size());
        String text = RecordingSmsManager.SENT.get(0)[1];
        // The template SOS {name} {link} {lat},{lng} gives the name, the track URL with a 24-digit
        // hex token, then the coordinates.
        assertTrue(text, text.matches("SOS Rasoa https://sos\\.example/t/[0-9a-f]{24} -18\\.91,47\\.52"));
        assertEquals("+261340000002", RecordingSmsManager.SENT.get(1)[0]);
        Map pending = (Map) host.call("takePendingNativeSos", (Object) null).value;
        // "SOS Rasoa " is 10 characters and the track URL 22 more, so the 24-character token sits
        // at 32 to 56 in the text.
        assertEquals(text.substring(32, 56), pending.get("token"));
        assertEquals(-18.91, pending.get("lat"));
        assertEquals(47.52, pending.get("lng"));
        assertTrue((Long) pending.get("ts") >= before);
        // The pending SOS is handed over once; a second take gets null.
        assertNull(host.call("takePendingNativeSos", (Object) null).value);
        // Sent once: the location timeout after the fix does not send again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, RecordingSmsManager.SENT.size());
    }

    @Test
    public void withoutFixTheTimeoutSendsNoGpsText() throws Exception {
        Harness host = synced();
        triggerAndFire(host);
        assertEquals(0, RecordingSmsManager.SENT.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, RecordingSmsManager.SENT.size());
        assertTrue(RecordingSmsManager.SENT.get(0)[1].endsWith(" no GPS"));
        Map pending = (Map) host.call("takePendingNativeSos", (Object) null).value;
        assertNull(pending.get("lat"));
    }

    private static void triggerAndFire(Harness host) {
        // Triggers the SOS directly instead of through the tile, without a fix set.
        app.mesh.SosStateHolder.INSTANCE.triggerSos(host.app, "test");
        fireSos(host);
    }

    @Test
    public void cancelActionStopsTheSos() throws Exception {
        Harness host = synced();
        host.setFix(-18.91, 47.52);
        tapTile(host);
        // The countdown's only action is cancel; sending its intent must remove the notification
        // and the alarm.
        host.notifications().get(44).actions[0].actionIntent.send();
        host.settle();
        assertNull(host.notifications().get(44));
        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
        // A fire broadcast already on its way sends nothing.
        host.app.sendBroadcast(new Intent(host.app, FireSosReceiver.class).setAction("mg.matokia.FIRE_SOS"));
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, RecordingSmsManager.SENT.size());
    }

    @Test
    public void tileWithoutPhonesOpensTheApp() {
        Harness host = new Harness();
        tapTile(host);
        assertNull(host.notifications().get(44));
        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
    }

    @Test
    public void tileShowsWhetherPhonesAreSet() throws Exception {
        Harness host = new Harness();
        SosTileService tile = Robolectric.buildService(SosTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals("Tsy voaomana / À configurer", tile.getQsTile().getSubtitle());
        host.call("syncState", SYNC);
        tile.onStartListening();
        assertEquals("Vonona / Prêt", tile.getQsTile().getSubtitle());
    }

    @Test
    public void sendSmsCountsNonBlankPhones() throws Exception {
        Harness host = new Harness();
        assertEquals(2, host.call("sendSms", "{\"phones\":[\"+261340000001\",\" \",\"+261340000002\"],\"message\":\"hi\"}").value);
        assertEquals("hi", RecordingSmsManager.SENT.get(1)[1]);
        // 200 characters is over 160, so RecordingSmsManager splits it 153 + 47 and joins the
        // parts again when recording, which is why the whole text comes back.
        String longText = new String(new char[200]).replace('\0', 'a');
        assertEquals(1, host.call("sendSms", "{\"phones\":[\"+261340000001\"],\"message\":\"" + longText + "\"}").value);
        assertEquals(longText, RecordingSmsManager.SENT.get(2)[1]);
        shadowOf(host.app).denyPermissions(android.Manifest.permission.SEND_SMS);
        // With SEND_SMS denied, the count of sent texts is 0.
        assertEquals(0, host.call("sendSms", "{\"phones\":[\"+261340000001\"],\"message\":\"hi\"}").value);
    }

    @Test
    public void incomingSmsAlertsByChannelWithReplayGuard() throws Exception {
        Harness host = synced();
        host.receiveSms("+261340000009", "#MATOKIA:abcdef123456 help");
        // Alert ids are the token's hash masked to 0..255 plus 20000, so they lie in 20000..20255.
        int id = ("abcdef123456".hashCode() & 255) + 20000;
        Notification alert = host.notifications().get(id);
        assertEquals("matokia_community_unverified", alert.getChannelId());
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals("community:abcdef123456", open.getStringExtra("matokia_action"));
        host.app.getSystemService(NotificationManager.class).cancelAll();
        host.receiveSms("+261340000009", "#MATOKIA:abcdef123456 help");
        // The same token arriving again is dropped by the replay guard, so no alert appears.
        assertTrue(host.notifications().isEmpty());
        // A trusted phone, written without its country code, is a known sender.
        host.receiveSms("0340000002", "Help https://sos.example/t/fedcba654321");
        assertEquals("matokia_community_urgent",
                host.notifications().get(("fedcba654321".hashCode() & 255) + 20000).getChannelId());
        host.app.getSystemService(NotificationManager.class).cancelAll();
        // A 12-character token alerts, while the 5-character one here gives no notification.
        host.receiveSms("+261340000009", "#MATOKIA:short help");
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void replayGuardLastsFifteenSeconds() {
        Harness host = new Harness();
        host.receiveSms("+261340000009", "#MATOKIA:abcdef999999");
        host.app.getSystemService(NotificationManager.class).cancelAll();
        // Moves the static last trigger time 15 seconds back, so the second identical SMS falls
        // outside the guard and alerts again.
        SosSmsReceiver.lastTriggerTime -= 15_000L;
        host.receiveSms("+261340000009", "#MATOKIA:abcdef999999");
        assertFalse(host.notifications().isEmpty());
    }

    @Test
    public void communityAlertShownAndStopped() throws Exception {
        Harness host = new Harness();
        host.call("showCommunityAlert", "{\"token\":\"t1\",\"title\":\"A\",\"body\":\"B\"}");
        Notification alert = host.notifications().get(("t1".hashCode() & 255) + 20000);
        assertEquals("A", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("B", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.call("stopCommunityAlert", "{\"token\":\"t1\"}");
        // stopCommunityAlert with the same token removes the alert it showed.
        assertTrue(host.notifications().isEmpty());
    }
}
