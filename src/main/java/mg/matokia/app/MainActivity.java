/*
 * Hosts the Flutter UI. It sets up the "matokia/native" method channel and creates the push
 * notification channel at start. It forwards actions from new intents to the Dart side as
 * "onAction" calls. On destroy, it tears down speech recognition, BLE scans and the PTT relay's
 * static Bluetooth state. actionFromIntent turns an intent into an action string, taking it from
 * an explicit extra or from a "/t/<id>" URI path.
 */
package mg.matokia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import kotlin.text.StringsKt;

import app.mesh.BluetoothPttRelay;
import app.mesh.HelpPhraseListener;
import app.mesh.MainActivityAction;
import app.mesh.MeshBle;
import app.mesh.NotificationChannels;
import app.mesh.PlatformApiHelper;
import app.mesh.VoiceTemplates;

import activity.BaseFlutterActivity;

import app.nativebridge.MethodChannelHandler;

import channel.ActionChannel;

public final class MainActivity extends BaseFlutterActivity {
    public static final int REQUEST_CODE;
    public HelpPhraseListener speechHolder;
    public ActionChannel actionChannel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel that the Dart side calls; every method lands in MethodChannelHandler.
        this.actionChannel = new ActionChannel("matokia/native");
        this.actionChannel.setMethodCallHandler(new MethodChannelHandler(0, this));

        // Notification channels exist only on API 26 and later. This one is created once and kept
        // from then on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (NotificationChannels.getPushChannel(nm) == null) {
                PlatformApiHelper.noop();
                NotificationChannel ch = NotificationChannels.createPushChannel();
                NotificationChannels.setPushDescription(ch);
                NotificationChannels.enableVibration(ch);
                nm.createNotificationChannel(ch);
            }
        }

    }

    @Override
    public final void onDestroy() {
        if (this.speechHolder != null) {
            // active is cleared before the recognizer is stopped. Listener callbacks can still run
            // after stopListening, and they should not restart it.
            this.speechHolder.active = false;

            // stopListening and destroy are in one try, so an exception from stopListening skips
            // destroy. The reference is cleared either way.
            try {
                SpeechRecognizer r = (SpeechRecognizer) this.speechHolder.recognizer;
                if (r != null)
                    r.stopListening();

                SpeechRecognizer r2 = (SpeechRecognizer) this.speechHolder.recognizer;
                if (r2 != null)
                    r2.destroy();
            } catch (Exception ignore) {}

            this.speechHolder.recognizer = null;
        }

        // While VoiceGuardService is running, voice template matching is kept alive with a new
        // handler that still points at this activity. Otherwise matching is stopped.
        if (VoiceGuardService.isRunning)
            VoiceTemplates.onMatch = new MainActivityAction(this, 1);
        else
            VoiceTemplates.stop();

        // The application context is used because this activity's context is going away.
        MeshBle.stopPrimaryScan(this.getApplicationContext());
        MeshBle.stopRadarScan(this.getApplicationContext());

        // The listeners are cleared so that relay callbacks do not reach this destroyed activity.
        BluetoothPttRelay.stateListener = null;
        BluetoothPttRelay.playingListener = null;
        BluetoothPttRelay.closeClientGatt();
        try {
            if (BluetoothPttRelay.gattServer != null)
                BluetoothPttRelay.gattServer.close();
        } catch (Exception ignore) {}

        // Resets the server-side relay fields to their defaults, just as closeClientGatt does for
        // the client side. After this, sendFrame returns false until a new link is set up.
        BluetoothPttRelay.gattServer = null;
        BluetoothPttRelay.connectedDevice = null;
        BluetoothPttRelay.notifyCharacteristic = null;
        BluetoothPttRelay.frameSize = 20;
        this.speechHolder = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent, not the one that started
        // the activity.
        this.setIntent(intent);
        String action = actionFromIntent(intent);

        // A blank action is not sent. Neither is any action that arrives before onCreate has built
        // the channel.
        if (!StringsKt.isBlank(action)) {
            if (this.actionChannel != null)
                this.actionChannel.invokeMethod("onAction", action, null);
        }
    }

    /**
     * Returns "" for a null intent. An explicit "matokia_action" extra wins. Otherwise a data URI
     * whose path is /t/abc/more gives "community:abc", and any other path gives "".
     */
    public static String actionFromIntent(Intent intent) {
        String explicit = intent != null ? intent.getStringExtra("matokia_action") : null;

        if (explicit != null && !StringsKt.isBlank(explicit))
            return explicit;

        Uri uri = intent != null ? intent.getData() : null;

        if (
                uri != null
                        && uri.getPathSegments().size() >= 2
                        && "t".equals(uri.getPathSegments().get(0))
        ) {
            return "community:" + uri.getPathSegments().get(1);
        } else {
            return "";
        }
    }

    static {
        REQUEST_CODE = 0;
    }
}
