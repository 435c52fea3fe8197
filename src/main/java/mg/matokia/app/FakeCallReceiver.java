/*
 * Handles the scheduled fake-call broadcast. It clears the stored schedule time and reads the
 * caller name. It then makes sure the fake-call channel exists and posts a high-priority
 * call-style notification. That notification opens MainActivity full screen with a "fake_call:"
 * action.
 */
package mg.matokia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.mesh.NotificationChannels;
import app.mesh.PlatformApiHelper;

import notify.NotificationBuilder;

import util.FakeCallNotifier;

public final class FakeCallReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action, or with none, are ignored.
        if (!Intrinsics.areEqual(intent.getAction(), "mg.matokia.FAKE_CALL"))
            return;

        // The stored time is removed at once so it no longer shows a call as still due. The caller
        // name defaults to an empty string.
        context.getSharedPreferences("matokia_native", Context.MODE_PRIVATE)
                .edit().remove("fakeCallAt").apply();
        String caller = context.getSharedPreferences("matokia_native", Context.MODE_PRIVATE)
                .getString("fakeCaller", "");
        FakeCallNotifier.onFakeCall(context);

        // The channel must exist before a notification is posted to it on API 26 and later, so it
        // is created here on first use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if (NotificationChannels.getFakeCallChannel(nm) == null) {
                PlatformApiHelper.noop();
                NotificationChannel ch = NotificationChannels.createFakeCallChannel();
                NotificationChannels.setPublicVisibility(ch);
                NotificationChannels.enableVibration(ch);
                nm.createNotificationChannel(ch);
            }
        }

        // MainActivity.actionFromIntent reads this extra and passes "fake_call:<caller>" on to the
        // Dart side. SINGLE_TOP sends it to onNewIntent when the activity is already on top.
        Intent launch = new Intent(context, MainActivity.class)
                .putExtra("matokia_action", "fake_call:" + caller)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same PendingIntent serves as both the full-screen intent and the tap intent.
        // FLAG_UPDATE_CURRENT replaces the caller name in any earlier intent with request code
        // 1004.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                1004,
                launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationBuilder builder = new NotificationBuilder(context, "matokia_fake_call");
        builder.notification.icon = android.R.drawable.sym_call_incoming;
        // A blank caller name shows "Matokia" as the title instead.
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength(StringsKt.isBlank(caller) ? "Matokia" : caller);
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Appel entrant / Antso miditra");
        builder.priority = Notification.PRIORITY_MAX;
        builder.category = Notification.CATEGORY_CALL;
        builder.fullScreenIntent = contentIntent;
        builder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);
        builder.contentIntent = contentIntent;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        Notification incoming = builder.build();
        // Posts with ID 72. A later fake call replaces the earlier one instead of adding a second
        // notification.
        context.getSystemService(NotificationManager.class).notify(72, incoming);
    }

    static {
        REQUEST_CODE = 0;
    }
}
