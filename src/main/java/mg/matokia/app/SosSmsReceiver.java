/*
 * Handles incoming SMS broadcasts by joining the message parts grouped by sender and searching the
 * text for an alert token. It then decides whether the first sender is known, from the trusted
 * list or the phone contacts, and passes the token, the first text line and that flag to
 * SosStateHolder. The replay state lives in static fields, so every receiver instance in the
 * process shares it, and it is lost when the process ends.
 */
package mg.matokia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import contacts.TrustedContacts;

import app.mesh.SmsBodyMapper;
import app.mesh.SosStateHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Reçoit les SMS entrants, repère un jeton MATOKIA (code ou lien) et déclenche
 * l'alerte locale. Anti-rejeu 15 s sur un même jeton.
 */
public final class SosSmsReceiver extends BroadcastReceiver {
    /**
     * These hold the token and time of the last accepted alert. Only accepted alerts update them,
     * so ignored repeats do not extend the fifteen-second window.
     */
    public static String lastToken;
    public static long lastTriggerTime;

    // Jeton au format strict (8-64 alnum/_/-), en code ou dans un lien.
    public static final Regex TOKEN_PATTERN =
            new Regex("(?:#MATOKIA:|https://sos\\.example/t/)([A-Za-z0-9_-]{8,64})");

    /** Clé comparable d'un numéro : derniers chiffres (tolère l'absence de +indicatif). */
    public static String lastNineDigits(String phone) {
        // Keeps only the digits and returns at most the last nine. For example, "+99 12 345 6789"
        // gives 99123456789 and then 123456789. Shorter inputs come back whole, and a string
        // without digits gives an empty key.
        StringBuilder digits = new StringBuilder();
        int length = phone.length();
        for (int i = 0; i < length; i++) {
            char ch = phone.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
        String key = digits.toString();
        if (key.length() <= 9) {
            return key;
        }
        return key.substring(key.length() - 9);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) return;
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) return;

        // Réassembler un message multi-partie
        LinkedHashMap<String, List<SmsMessage>> bySender = new LinkedHashMap<>();
        for (SmsMessage message : messages) {
            String sender = message.getOriginatingAddress();
            if (sender == null) {
                sender = "";
            }
            List<SmsMessage> parts = bySender.get(sender);
            if (parts == null) {
                parts = new ArrayList<>();
                bySender.put(sender, parts);
            }
            parts.add(message);
        }
        Collection<List<SmsMessage>> groups = bySender.values();
        // Groups are joined with newlines, and a limit of -1 disables truncation, so the whole
        // text is searched.
        String text = CollectionsKt.joinToString(groups, "\n", "", "", -1, "...", new SmsBodyMapper(1));

        // Only the first match counts. Group 1 is the 8-to-64 character token without its prefix.
        MatchResult match = TOKEN_PATTERN.find(text, 0);
        if (match == null) return;
        String token = match.getGroupValues().get(1);

        // Anti-rejeu : même jeton ignoré pendant 15 s
        if (token.equals(lastToken) && System.currentTimeMillis() - lastTriggerTime < 15000L) return;
        lastToken = token;
        lastTriggerTime = System.currentTimeMillis();

        String sender = "";
        // The sender is taken from the first PDU only, even if the broadcast held parts from
        // several senders.
        SmsMessage first = messages.length == 0 ? null : messages[0];
        if (first != null) {
            String address = first.getOriginatingAddress();
            if (address != null) {
                sender = address;
            }
        }

        // Émetteur connu : proche de confiance ou numéro présent dans les contacts
        boolean knownSender = false;
        if (!StringsKt.isBlank(sender)) {
            String key = lastNineDigits(sender);
            boolean trusted = false;
            // An empty key, from an address with no digits, skips the trusted list and falls
            // through to the contacts lookup.
            if (key.length() > 0) {
                ArrayList<String> trustedNumbers = TrustedContacts.load(context);
                int size = trustedNumbers.size();
                for (int i = 0; i < size; i++) {
                    if (lastNineDigits(trustedNumbers.get(i)).equals(key)) {
                        trusted = true;
                        break;
                    }
                }
            }
            if (trusted) {
                knownSender = true;
            } else {
                try {
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(sender));
                    Cursor cursor = context.getContentResolver()
                            .query(uri, new String[]{"_id"}, null, null, null);
                    if (cursor != null) {
                        boolean found;
                        // The cursor is closed on both paths. If moveToFirst throws, closeFinally
                        // closes the cursor and the error is rethrown to the outer catch, which
                        // treats the sender as unknown.
                        try {
                            found = cursor.moveToFirst();
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(cursor, t);
                            throw t;
                        }
                        cursor.close();
                        knownSender = found;
                    }
                } catch (Exception e) {
                    // Lecture des contacts impossible : émetteur traité comme inconnu
                }
            }
        }

        // Corps de l'alerte : première ligne du texte reçu
        Iterator<String> lines = StringsKt.lineSequence(text).iterator();
        String firstLine = lines.hasNext() ? lines.next() : null;
        SosStateHolder.showIncomingAlert(context, token,
                "SOS! Misy mila vonjy / Quelqu'un est en danger",
                firstLine == null ? "Matokia" : firstLine,
                knownSender);
    }
}
