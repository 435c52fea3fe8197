/*
 * Replays a script of host actions against a fresh Harness and prints what the app does in reply,
 * for a person to read rather than for checks. Each non-blank, non-# line is split into a command
 * and up to two arguments. wait, location, sms, tile and open feed time, a fix, an incoming text,
 * a tile tap or a link; any other word is sent as a channel call with the JSON from the first
 * brace onward. After each line it prints the calls made to Dart, the notifications that are new
 * or replaced since the last line, and the texts sent, then empties the SMS record.
 */
package mg.matokia.app;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import channel.MethodCall;

/**
 * The start: launches MainActivity and plays the host's part line by line from the file named by
 * the system property calls (default example/calls.txt). It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Harness host = new Harness();
        Map<Integer, Notification> shown = host.notifications();
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")));
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // At most three pieces, so an SMS body keeps its spaces: "sms +261340000009
            // #MATOKIA:abc help" gives "#MATOKIA:abc help" as the text.
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "wait":
                    // Seconds may be fractional: "wait 1.5" is 1500 ms, spent both in real time
                    // and as simulated time through passTime.
                    long millis = (long) (Double.parseDouble(words[1]) * 1000);
                    Thread.sleep(millis);
                    host.passTime(millis);
                    break;
                case "location":
                    host.setFix(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "sms":
                    host.receiveSms(words[1], words.length > 2 ? words[2] : "");
                    break;
                case "tile":
                    Robolectric.buildService(SosTileService.class).create().get().onClick();
                    host.settle();
                    break;
                case "open":
                    host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                    host.settle();
                    break;
                default:
                    // A line with no brace sends the call with null arguments.
                    String json = line.contains("{") ? line.substring(line.indexOf('{')) : null;
                    System.out.println("  reply: " + host.call(words[0], json));
            }
            for (MethodCall call : host.toDart()) {
                System.out.println("  to Dart: " + call.method + " " + Harness.show(call.arguments));
            }
            Map<Integer, Notification> now = host.notifications();
            for (Map.Entry<Integer, Notification> entry : now.entrySet()) {
                // Compared by identity, so a notification posted again under the same id is
                // printed as well as a new one.
                if (shown.get(entry.getKey()) != entry.getValue()) {
                    Notification n = entry.getValue();
                    System.out.println("  notification " + entry.getKey() + " [" + n.getChannelId() + "]: "
                            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            shown = now;
            // Copied before printing because SENT is shared, then cleared so each line shows only
            // the texts it caused.
            for (String[] sms : new ArrayList<>(RecordingSmsManager.SENT)) {
                System.out.println("  SMS to " + sms[0] + ": " + sms[1]);
            }
            RecordingSmsManager.SENT.clear();
        }
    }
}
