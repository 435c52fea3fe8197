package receivers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.mesh.SosStateHolder;
import collections.SensorSampleWindow;

/**
 * Screen on and off broadcasts. Mode 2, the protection service's: five within three seconds are
 * quick power-button presses, which raise the SOS.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    private static final int PRESS_COUNT = 5;
    private static final long PRESS_WINDOW_MS = 3_000L;
    public final Service service;
    public final int mode;
    public final SensorSampleWindow presses = new SensorSampleWindow();

    public ScreenStateReceiver(Service service, int mode) {
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_SCREEN_ON.equals(action) && !Intent.ACTION_SCREEN_OFF.equals(action)) return;
        long now = System.currentTimeMillis();
        presses.add(now, 1);
        if (presses.countAbove(0, now - PRESS_WINDOW_MS) >= PRESS_COUNT) {
            // Cleared, so the next SOS needs five new presses.
            presses.clear();
            SosStateHolder.INSTANCE.triggerSos(service.getApplicationContext(), "power");
        }
    }
}
