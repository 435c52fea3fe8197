package mg.matokia.app;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/** The phone's radio for tests: keeps every SMS sent, where Robolectric keeps only the last,
 * and splits long ones. */
@Implements(SmsManager.class)
public class RecordingSmsManager extends ShadowSmsManager {
    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<>());

    /** Robolectric has no SMS service to split with: GSM 7-bit sizes, 160 alone or 153 a part. */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<>();
        int size = text.length() <= 160 ? 160 : 153;
        for (int start = 0; start < text.length(); start += size) {
            parts.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        if (parts.isEmpty()) parts.add("");
        return parts;
    }

    @Implementation
    protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
        SENT.add(new String[]{to, text});
        super.sendTextMessage(to, sc, text, sent, delivered);
    }

    @Implementation
    protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        SENT.add(new String[]{to, String.join("", parts)});
        super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
    }
}
