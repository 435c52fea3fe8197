/*
 * Function1 used as a mapping lambda with three modes. Mode 0 formats a Byte as two lowercase hex
 * digits. Mode 1 joins a list of SmsMessage parts into one text, using mode 2 as the transform.
 * Mode 2 returns one message's body, or "" when the body is null.
 */
package app.mesh;

import android.telephony.SmsMessage;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class SmsBodyMapper implements Function1 {
    public final int mode;

    public SmsBodyMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                {
                    byte value = (Byte) obj;
                    // For a negative Byte, Formatter adds 256 before formatting, so -1 gives "ff"
                    // and 10 gives "0a".
                    return String.format("%02x", value);
                }
            case 1:
                {
                    // Joins the bodies of all message parts.
                    List list = (List) obj;
                    // Separator, prefix and postfix are empty and the limit is -1, so every part
                    // is joined in order with nothing between them; "..." would only be used with
                    // a limit.
                    return CollectionsKt.joinToString(list, "", "", "", -1, "...", new SmsBodyMapper(2));
                }
            default:
                {
                    String messageBody = ((SmsMessage) obj).getMessageBody();
                    // Returning "" instead of null keeps the join from inserting the text "null"
                    // for a part with no body.
                    return messageBody == null ? "" : messageBody;
                }
        }
    }
}
