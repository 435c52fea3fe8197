/*
 * Runs the native SOS in two stages. triggerSos shows countdown notification 44, whose cancel
 * action goes to CancelSosReceiver, and sets an alarm for FireSosReceiver at now plus
 * cancelSeconds. trigger makes a random token and asks the GPS and network providers for a fix,
 * with an 8-second timeout task as well; deliverLocation's compareAndSet lets only the first of
 * them through. That first call stops the updates, fills the SMS template, texts the trusted
 * phones, stores the pending* values and calls onDone. The token on INSTANCE and the
 * matokia_native preferences are the state these steps share.
 */
package app.mesh;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import compat.ReceiverCompat;
import contacts.TrustedContacts;
import mg.matokia.app.CancelSosReceiver;
import mg.matokia.app.FireSosReceiver;
import mg.matokia.app.MainActivity;

/**
 * The native SOS: a cancellable countdown, then the SOS SMS with the link and position to every
 * trusted phone, kept for takePendingNativeSos. Also the SMS sending and the community alerts.
 */
public final class SosStateHolder {
    /**
     * The one instance whose token deliverLocation reads.
     */
    public static final SosStateHolder INSTANCE = new SosStateHolder();
    /** Set by CancelSosReceiver; FireSosReceiver sends nothing while it is set. */
    public static final AtomicBoolean cancelled = new AtomicBoolean(false);
    private static final String TAG = "MatokiaSos";
    /**
     * After this delay the LocationTask runs with the fallback position captured before updates
     * were requested.
     */
    private static final long LOCATION_TIMEOUT_MS = 8_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The token of the SOS being sent, made by trigger and read by deliverLocation. */
    public volatile String token = "";

    /**
     * Reset first, so a cancel from an earlier SOS cannot block this one.
     */
    public void triggerSos(Context context, String source) {
        Log.i(TAG, "SOS triggered by " + source);
        cancelled.set(false);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The channel is built only when missing; an existing one is reused as it is.
        if (NotificationChannels.getSosChannel(nm) == null) {
            NotificationChannel ch = NotificationChannels.createSosChannel();
            NotificationChannels.enableVibration(ch);
            NotificationChannels.setPublicVisibility(ch);
            NotificationChannels.enableBypassDnd(ch);
            nm.createNotificationChannel(ch);
        }
        // Default 5: fireAt is then now + 5000 ms, and the text says "5 s". The long multiplier
        // keeps seconds * 1000 in long arithmetic.
        int seconds = context.getSharedPreferences("matokia_native", Context.MODE_PRIVATE).getInt("cancelSeconds", 5);
        long fireAt = System.currentTimeMillis() + seconds * 1000L;
        PendingIntent cancel = PendingIntent.getBroadcast(context, 1005, new Intent(context, CancelSosReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setWhen(fireAt) with a countdown chronometer shows the time left until sending; ongoing
        // keeps it from being swiped away.
        Notification countdown = new Notification.Builder(context, "matokia_sos")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("SOS")
                .setContentText("Halefa afaka " + seconds + " s / Envoi dans " + seconds + " s")
                .setCategory(Notification.CATEGORY_ALARM)
                .setWhen(fireAt)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Hanafoana / Annuler", cancel).build())
                .build();
        nm.notify(44, countdown);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code, component and action that CancelSosReceiver cancels.
        PendingIntent fire = PendingIntent.getBroadcast(context, 1003,
                new Intent(context, FireSosReceiver.class).setAction("mg.matokia.FIRE_SOS"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Before Android 12 no permission is needed for exact alarms. Otherwise an inexact
            // alarm is used, which may fire later than the countdown shows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, fire);
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, fire);
            }
        } catch (SecurityException e) {
            // If the exact alarm is refused despite the check, the inexact one still schedules the
            // send.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, fire);
        }
    }

    /**
     * Sends the SOS once a position is known: a fresh fix, or at the timeout the last known one,
     * whichever comes first.
     */
    public static void trigger(SosStateHolder holder, Context context, Function0 onDone) {
        // 12 random bytes become a 24-character hex token, joined with no separator; limit -1
        // means no truncation.
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        ArrayList<Byte> tokenBytes = new ArrayList<>(12);
        for (byte b : bytes) tokenBytes.add(b);
        // SmsBodyMapper mode 0 writes each byte as two lowercase hex digits.
        holder.token = CollectionsKt.joinToString(tokenBytes, "", "", "", -1, "...", new SmsBodyMapper(0));

        // Taken before updates are asked for, and used when no fresh fix comes in time.
        Location fallback = lastKnownLocation(context);
        // done and callback are shared with the listener and the timeout task; whichever reaches
        // deliverLocation first wins.
        AtomicBoolean done = new AtomicBoolean(false);
        // Holds the forwarder so deliverLocation can remove the updates. It stays null without
        // location permission, and removal is then skipped.
        Ref.ObjectRef callback = new Ref.ObjectRef();
        LocationManager manager = context.getSystemService(LocationManager.class);
        // Without permission no updates are asked, the fallback is null too, and the timeout sends
        // the no-GPS template.
        if (hasLocationPermission(context)) {
            LocationForwarder forwarder = new LocationForwarder(new LocationCallback(context, fallback, done, onDone, callback));
            callback.element = forwarder;
            // Both providers are asked with zero interval and distance, so the first fix from
            // either ends the wait; callbacks run on the main looper.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (manager.isProviderEnabled(provider)) {
                        manager.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "no fix asked of " + provider + ": " + e.getMessage());
                }
            }
        }
        // Posted in every case, so the SOS goes out even when no provider answers.
        new Handler(Looper.getMainLooper()).postDelayed(
                new LocationTask(context, fallback, done, onDone, callback), LOCATION_TIMEOUT_MS);
    }

    public static void deliverLocation(Context context, Location location, AtomicBoolean done, Function0 onDone,
            Ref.ObjectRef callback) {
        // A later call, from the timeout or a second fix, returns here, so the SMS goes out only
        // once.
        if (!done.compareAndSet(false, true)) return;
        if (callback.element != null) {
            context.getSystemService(LocationManager.class).removeUpdates((LocationListener) callback.element);
        }
        SharedPreferences prefs = context.getSharedPreferences("matokia_native", Context.MODE_PRIVATE);
        String token = INSTANCE.token;
        // With no position, lat and lng are empty and the smsNoGpsTemplate text is used.
        String lat = location != null ? String.valueOf(location.getLatitude()) : "";
        String lng = location != null ? String.valueOf(location.getLongitude()) : "";
        String template = prefs.getString(location != null ? "smsTemplate" : "smsNoGpsTemplate", "");
        // replace substitutes every occurrence. The link is trackBaseUrl followed directly by the
        // 24-character token.
        String message = template
                .replace("{name}", prefs.getString("displayName", ""))
                .replace("{link}", prefs.getString("trackBaseUrl", "") + token)
                .replace("{lat}", lat)
                .replace("{lng}", lng);
        // The number of sent messages is not checked; pending state is stored even if no SMS left.
        sendSms(context, TrustedContacts.load(context), message);
        prefs.edit().putString("pendingToken", token).putLong("pendingTs", System.currentTimeMillis())
                .putString("pendingLat", lat).putString("pendingLng", lng).apply();
        onDone.invoke();
    }

    private static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location is enough.
        return ReceiverCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ReceiverCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the newest fix by getTime across every provider. It is null without permission or
     * when no provider has a fix; a provider that throws is skipped.
     */
    public static Location lastKnownLocation(Context context) {
        if (!hasLocationPermission(context)) return null;
        LocationManager manager = context.getSystemService(LocationManager.class);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
            } catch (Exception e) {
                Log.w(TAG, "no last fix from " + provider + ": " + e.getMessage());
            }
        }
        return newest;
    }

    public static Integer sendSms(Context context, List phones, String message) {
        // Without SEND_SMS nothing is sent and 0 is returned.
        if (ReceiverCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) return 0;
        SmsManager sms = SmsManager.getDefault();
        int sent = 0;
        for (Object entry : phones) {
            // Null and blank entries are skipped.
            String phone = entry == null ? "" : entry.toString();
            if (StringsKt.isBlank(phone)) continue;
            try {
                // divideMessage splits text too long for one SMS; a single part goes as a plain
                // text message.
                ArrayList<String> parts = sms.divideMessage(message);
                if (parts.size() > 1) {
                    sms.sendMultipartTextMessage(phone, null, parts, null, null);
                } else {
                    sms.sendTextMessage(phone, null, message, null, null);
                }
                // Counts phones handed to SmsManager, not delivered messages, since no sent or
                // delivery intents are given.
                sent++;
            } catch (Exception e) {
                Log.e(TAG, "SMS to " + phone + " failed: " + e.getMessage());
            }
        }
        // Example: with permission, phones ["a", " ", null, "b"] give at most 2.
        return sent;
    }

    /** A known sender alerts on the urgent channel, an unknown one on the unverified channel. */
    public static void showIncomingAlert(Context context, String token, String title, String body, boolean knownSender) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        String channelId;
        if (knownSender) {
            channelId = "matokia_community_urgent";
            if (NotificationChannels.getUrgentCommunityChannel(nm) == null) {
                NotificationChannel ch = NotificationChannels.createUrgentCommunityChannel();
                NotificationChannels.setUrgentCommunityDescription(ch);
                NotificationChannels.enableVibration(ch);
                NotificationChannels.enableLights(ch);
                NotificationChannels.setAlertLightColor(ch);
                NotificationChannels.setPublicVisibility(ch);
                NotificationChannels.enableBypassDnd(ch);
                nm.createNotificationChannel(ch);
            }
        } else {
            // The unverified channel gets only vibration: no lights, no lock-screen visibility, no
            // DND bypass.
            channelId = "matokia_community_unverified";
            if (NotificationChannels.getUnverifiedCommunityChannel(nm) == null) {
                NotificationChannel ch = NotificationChannels.createUnverifiedCommunityChannel();
                NotificationChannels.setUnverifiedCommunityDescription(ch);
                NotificationChannels.enableVibration(ch);
                nm.createNotificationChannel(ch);
            }
        }
        // The id stopCommunityAlert cancels.
        int id = (token.hashCode() & 255) + 20000;
        // MainActivity receives "community:" plus the token. NEW_TASK is needed when starting from
        // a non-activity context.
        Intent open = new Intent(context, MainActivity.class)
                .putExtra("matokia_action", "community:" + token)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id doubles as the request code, so each token gets its own tap intent. Ids run from
        // 20000 to 20255, so tokens sharing a hash low byte replace each other; a low byte of 52
        // gives 20052.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Auto-cancel removes the alert once it is tapped.
        Notification alert = new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        nm.notify(id, alert);
    }
}
