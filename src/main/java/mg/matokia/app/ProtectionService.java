/*
 * Runs as a sticky foreground service that keeps a low-priority "protection active" notification
 * posted. It listens for screen on and off broadcasts and accelerometer events while running.
 * Setup happens in onCreate: the notification channel is created first, then the foreground
 * notification is posted, then the receiver and sensor listener are registered. onDestroy
 * unregisters both.
 */
package mg.matokia.app;

import compat.ReceiverCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;

import app.mesh.MotionSensorListener;
import app.mesh.NotificationChannels;
import app.mesh.PlatformApiHelper;

import receivers.ScreenStateReceiver;


import collections.SensorSampleWindow;

import notify.NotificationBuilder;

public final class ProtectionService extends Service {
    public SensorManager sensorManager;
    public final SensorSampleWindow accelWindow = new SensorSampleWindow();
    public final SensorSampleWindow gyroWindow = new SensorSampleWindow();
    public long lastShakeTime = 0L;
    public final ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this, 2);
    public final MotionSensorListener motionListener = new MotionSensorListener(this);

    @Override
    public final void onCreate() {
        super.onCreate();

        // The protection channel has to exist before startForeground posts to it on API 26 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = this.getSystemService(NotificationManager.class);
            if (NotificationChannels.getProtectionChannel(nm) == null) {
                PlatformApiHelper.noop();
                nm.createNotificationChannel(NotificationChannels.createProtectionChannel());
            }
        }

        // Tapping the notification opens MainActivity, using request code 3.
        PendingIntent openPending = PendingIntent.getActivity(this, 3, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilder builder = new NotificationBuilder(this, "matokia_protection");
        builder.notification.icon = android.R.drawable.ic_lock_idle_lock;
        builder.contentTitle = NotificationBuilder.limitCharSequenceLength("Matokia");
        builder.contentText = NotificationBuilder.limitCharSequenceLength("Fiarovana mandeha / Protection active");
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.contentIntent = openPending;
        builder.priority = Notification.PRIORITY_LOW;
        Notification notification = builder.build();
        // Foreground notification ID 7 keeps the service in the foreground while it runs.
        this.startForeground(7, notification);

        IntentFilter screen = new IntentFilter();
        screen.addAction(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the system and from this app.
        ReceiverCompat.registerReceiver(this, screenReceiver, screen, Context.RECEIVER_NOT_EXPORTED);

        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Devices without an accelerometer skip registration, and the service still runs with only
        // the screen receiver.
        if (sensor != null && this.sensorManager != null) {
            this.sensorManager.registerListener(this.motionListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The restart may
        // come with a null intent, which is harmless here because the intent is not read.
        return Service.START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public final void onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws, so the failure is ignored
            // and sensor cleanup still runs.
            unregisterReceiver(screenReceiver);
        } catch (Exception ignore) {}
        if (sensorManager != null) sensorManager.unregisterListener(motionListener);
        super.onDestroy();
    }
}
