/*
 * Drives the app under Robolectric, playing both the Dart side and the operating system. The
 * constructor grants every permission the app requests and sets MainActivity up. call sends a
 * method over the activity's actionChannel, and toDart collects what the app sent back. settle is
 * the pump behind every other entry point: it idles the main looper, then builds, starts and
 * destroys services from the intents the shadow application recorded, so a test sees a call's
 * effects only after it. passTime, setFix and receiveSms play the clock, the location provider and
 * the radio, then settle; parse and show convert between JSON and the plain values the channel
 * carries.
 */
package mg.matokia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import channel.MethodCall;
import plugin.Result;

/**
 * The host's part, shared by the start and the tests: MainActivity launched as a user who allows
 * every permission the manifest asks for, the Dart side's calls on its channel, and the system's
 * jobs (started services, alarms, the position fix, incoming SMS).
 */
public final class Harness {
    /** One Dart call's reply. */
    public static final class Reply implements Result {
        /**
         * Stays "pending" when no answer has arrived by the time call returns, so a test can tell
         * a late or missing reply from an empty one.
         */
        public String kind = "pending";
        public Object value;

        @Override
        public void success(Object value) {
            this.kind = "success";
            this.value = value;
        }

        @Override
        public void error(String code, String message, Object details) {
            this.kind = "error";
            this.value = code + ": " + message;
        }

        @Override
        public void notImplemented() {
            // Leaves value untouched, so it stays null and toString prints just the kind.
            this.kind = "not implemented";
        }

        @Override
        public String toString() {
            // Success prints the value's JSON form through show, so a map {a=1} prints as {"a":1};
            // any other kind prints the kind, then the value if there is one, for example "error
            // E: bad".
            return kind.equals("success") ? show(value) : kind + (value == null ? "" : " " + value);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Running services keyed by component class name; settle adds an entry on a class's first
     * start and removes and destroys it on stop.
     */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last position given to setFix, which every passTime resends with a fresh time; null until
     * setFix is first called.
     */
    public Location fix;

    public Harness() {
        try {
            // Reads back the permissions the merged manifest requests and grants exactly those, so
            // the app's permission checks pass without any prompt.
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Empties the static SENT record, so sends left over from an earlier Harness do not show
        // up in this one.
        RecordingSmsManager.SENT.clear();
        // The phone's default ringtone, a one-second sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Setup comes after the media info is registered, because Robolectric's MediaPlayer shadow
        // rejects a data source it has no info for; setup takes the activity through create, start
        // and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Settles before returning, so whatever the call posted to the main looper or started as a
     * service has already run; an answer given later from another thread leaves the reply pending.
     */
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        activity.actionChannel.call(method, arguments, reply);
        settle();
        return reply;
    }

    /**
     * Takes the arguments as JSON object text and passes them on as a Map built by parse; null
     * text means no arguments. A bare null literal fits both overloads, so callers write (Object)
     * null.
     */
    public Reply call(String method, String json) throws Exception {
        return call(method, json == null ? null : parse(new JSONObject(json)));
    }

    public List<MethodCall> toDart() {
        settle();
        // Settles first, so calls still queued on the main looper reach the channel before
        // takeToDart hands over what it has collected.
        return activity.actionChannel.takeToDart();
    }

    /** Runs what is due on the main looper and plays the system's part for started and stopped services. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // The shadow hands out each recorded start intent once, so this loop drains them in the
        // order the services were started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // Built and created once per class, with the first intent; later starts of the
                // same class reuse it and only run onStartCommand again.
                service = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopService(intent.getComponent().getClassName());
        // Iterates over a copy of the keys because stopService removes entries from the map;
        // services that called stopSelf are destroyed here.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
        }
        // Idles again so that anything the service lifecycle posted also runs before settle
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Time passes: the alarms that fell due fire, the device reports its fix, the looper runs what fell due. */
    public void passTime(long millis) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // Fires only the alarms already due when passTime is called, before the looper advances;
        // an alarm that falls due within millis fires on a later passTime.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Resends the last fix stamped with the current time, so location listeners get a fresh
        // reading at each step.
        if (fix != null) setFix(fix.getLatitude(), fix.getLongitude());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    public void setFix(double lat, double lng) {
        // A new Location on every call, stamped now; the idle at the end runs the listener
        // callbacks the shadow posted.
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An incoming SMS, as the radio delivers it: one 3GPP deliver PDU in UCS-2. */
    public void receiveSms(String from, String text) {
        // The pdus extra holds an Object[] of byte[] PDUs and format names their encoding, the two
        // extras the platform reads when parsing an SMS_RECEIVED broadcast.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu(from, text)})
                .putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        settle();
    }

    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        // The address length counts digits, not bytes: "+2613" gives 4.
        pdu.write(digits.length());
        // Numbers written with a leading + get a different type-of-address byte from those without
        // one.
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        // An odd number of digits is padded with F, so the digits pack into whole bytes.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Each pair is stored low digit first: "0341" becomes 0x30 0x14, and "123", padded to
            // "123F", becomes 0x21 0xF3. A character that is not a hex digit makes parseInt throw.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        byte[] stamp = {0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00};
        pdu.write(stamp, 0, stamp.length);
        // UCS-2 is written as UTF-16 big-endian, two bytes per character, and the user-data length
        // written next is that byte count: "Hi" gives 4.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    /** Active notifications by id. */
    public Map<Integer, Notification> notifications() {
        Map<Integer, Notification> byId = new LinkedHashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // A later notification with the same id but a different tag replaces the earlier one
            // in the map.
            byId.put(posted.getId(), posted.getNotification());
        }
        return byId;
    }

    /**
     * Recursively turns org.json values into plain Java ones: objects become LinkedHashMaps in key
     * order, arrays become ArrayLists, JSONObject.NULL becomes null, and strings, numbers and
     * booleans pass through unchanged. {"a":[1,null]} becomes {a=[1, null]}.
     */
    public static Object parse(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, parse(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(parse(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * Strings are quoted and escaped, maps and lists are rendered as JSON, and anything else goes
     * through String.valueOf, so null shows as null.
     */
    public static String show(Object value) {
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
        if (value instanceof List) return new JSONArray((List<?>) value).toString();
        return String.valueOf(value);
    }
}
