/*
 * Checks MainActivity's startup and the channel calls that need no prior setup, using the Harness:
 * the push notification channel, launch actions from intents and links, direct calls, battery and
 * exact-alarm settings, and the tile and voice checks. Launch actions come from an explicit
 * matokia_action extra or from a /t/<token> link, which becomes community:<token>. A new intent
 * that yields an action is also forwarded to Dart as onAction. Calls that need a permission return
 * false when it is denied.
 */
package mg.matokia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import channel.MethodCall;

/** The start, and the calls that need nothing more. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startWiresChannelAndPushChannel() {
        Harness host = new Harness();
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("matokia_push"));
        // No intent has an action yet, so the launch action is the empty string.
        assertEquals("", host.call("getLaunchAction", (Object) null).value);
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sos.example/t/abc123XYZ")));
        List<MethodCall> sent = host.toDart();
        assertEquals(1, sent.size());
        assertEquals("onAction", sent.get(0).method);
        assertEquals("community:abc123XYZ", sent.get(0).arguments);
        assertEquals("community:abc123XYZ", host.call("getLaunchAction", (Object) null).value);
        // An unknown method name gets the not-implemented reply kind instead of a result.
        assertEquals("not implemented", host.call("nosuchMethod", (Object) null).kind);
    }

    @Test
    public void launchActionRules() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sos.example/t/tok12345"));
        assertEquals("fake_call:Neny", MainActivity.actionFromIntent(new Intent(link).putExtra("matokia_action", "fake_call:Neny")));
        // A blank extra does not count, so the link's token is used instead.
        assertEquals("community:tok12345", MainActivity.actionFromIntent(new Intent(link).putExtra("matokia_action", " ")));
        // Only a /t/ path followed by a token makes an action; another path or a bare /t gives "".
        assertEquals("", MainActivity.actionFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sos.example/x/tok12345"))));
        assertEquals("", MainActivity.actionFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sos.example/t"))));
        assertEquals("", MainActivity.actionFromIntent(null));
        // A new intent without an action sends nothing to Dart.
        Harness host = new Harness();
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sos.example/about")));
        // The link gives an empty action, and an empty action is not passed on to Dart.
        assertEquals(0, host.toDart().size());
    }

    @Test
    public void directCallNeedsNumberAndPermission() throws Exception {
        Harness host = new Harness();
        // A number of only spaces is refused, and no call is started.
        assertEquals(false, host.call("directCall", "{\"number\":\"  \"}").value);
        assertEquals(true, host.call("directCall", "{\"number\":\"+261340000001\"}").value);
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number goes into a tel: URI unchanged.
        assertEquals("tel:+261340000001", call.getDataString());
        shadowOf(host.app).denyPermissions(android.Manifest.permission.CALL_PHONE);
        assertEquals(false, host.call("directCall", "{\"number\":\"+261340000001\"}").value);
    }

    @Test
    public void settingsCalls() throws Exception {
        Harness host = new Harness();
        assertEquals(false, host.call("isIgnoringBatteryOptimizations", (Object) null).value);
        host.call("requestIgnoreBatteryOptimizations", (Object) null);
        Intent battery = shadowOf(host.app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        // The request is for this package, given as a package: URI.
        assertEquals("package:mg.matokia.app", battery.getDataString());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(true, host.call("canScheduleExactAlarms", (Object) null).value);
        // The answer follows the shadow's setting each time, so the result is not kept between
        // calls.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, host.call("canScheduleExactAlarms", (Object) null).value);
        host.call("requestExactAlarmPermission", (Object) null);
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(host.app).getNextStartedActivity().getAction());
        assertEquals(true, host.call("requestAddSosTile", (Object) null).value);
        assertEquals(true, host.call("voiceGuardAvailable", (Object) null).value);
    }
}
