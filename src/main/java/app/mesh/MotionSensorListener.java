package app.mesh;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import mg.matokia.app.ProtectionService;

/**
 * Accelerometer listener of the protection service: three readings above 2.5 g within one second
 * are a shake, which raises the SOS at most once per cooldown.
 */
public final class MotionSensorListener implements SensorEventListener {
    private static final double SHAKE_G = 2.5;
    private static final int SHAKE_COUNT = 3;
    private static final long SHAKE_WINDOW_MS = 1_000L;
    private static final long SHAKE_COOLDOWN_MS = 10_000L;
    public final ProtectionService service;

    public MotionSensorListener(ProtectionService service) {
        this.service = service;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Strength in g: 1 at rest, whatever the phone's orientation.
        double strength = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        service.accelWindow.add(now, strength);
        if (service.accelWindow.countAbove(SHAKE_G, now - SHAKE_WINDOW_MS) >= SHAKE_COUNT
                && now - service.lastShakeTime >= SHAKE_COOLDOWN_MS) {
            service.lastShakeTime = now;
            service.accelWindow.clear();
            SosStateHolder.INSTANCE.triggerSos(service.getApplicationContext(), "shake");
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
