/*
 * Static helpers around Android notification channels. Each create method builds a
 * NotificationChannel with a fixed id, name and importance, and each get method looks up a channel
 * by the same id in a NotificationManager. Each set or enable method applies one setting to a
 * channel. These settings have to be applied before the channel is registered, because Android
 * ignores most changes made after that. NotificationChannel needs API 26 or later. Two extra
 * helpers format a date and convert an Instant to UTC, and one builds a one-shot vibration.
 */
package app.mesh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public abstract class NotificationChannels {
    /**
     * getNotificationChannel returns null when no channel with this id has been registered; the id
     * matches createVoiceGuardChannel.
     */
    public static NotificationChannel getVoiceGuardChannel(NotificationManager nm) {
        return nm.getNotificationChannel("matokia_voice_guard");
    }

    /**
     * Goes with createUnverifiedCommunityChannel, used for SOS texts from senders that are not
     * stored.
     */
    public static void setUnverifiedCommunityDescription(NotificationChannel ch) {
        ch.setDescription("Alerte SOS recue d'un numero non enregistre");
    }

    public static void setPublicVisibility(NotificationChannel ch) {
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void setUrgentCommunityDescription(NotificationChannel ch) {
        ch.setDescription("Alerte forte quand quelqu'un pres de vous a besoin d'aide");
    }

    /**
     * IMPORTANCE_HIGH lets the channel make sound and show heads-up notifications.
     */
    public static NotificationChannel createPushChannel() {
        return new NotificationChannel("matokia_push", "Alertes Matokia", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Looks up the same id that createPushChannel uses, and returns null until that channel is
     * registered.
     */
    public static NotificationChannel getPushChannel(NotificationManager nm) {
        return nm.getNotificationChannel("matokia_push");
    }

    /**
     * t is the duration in milliseconds, and DEFAULT_AMPLITUDE leaves the strength to the device.
     */
    public static VibrationEffect oneShotVibration(long t) {
        return VibrationEffect.createOneShot(t, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    /**
     * ISO_LOCAL_DATE keeps only year-month-day with dashes and drops the time of day.
     */
    public static String formatIsoDate(LocalDateTime t) {
        return t.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * Puts the instant at offset zero, so its date and time fields read as UTC.
     */
    public static OffsetDateTime atUtcOffset(Instant t) {
        return t.atOffset(ZoneOffset.UTC);
    }

    public static void setPushDescription(NotificationChannel ch) {
        ch.setDescription("Invitations et alertes SOS");
    }

    public static NotificationChannel createUnverifiedCommunityChannel() {
        return new NotificationChannel("matokia_community_unverified", "Alerte communautaire (expediteur inconnu)", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Returns null until the channel from createSosChannel is registered.
     */
    public static NotificationChannel getSosChannel(NotificationManager nm) {
        return nm.getNotificationChannel("matokia_sos");
    }

    public static void enableVibration(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    public static NotificationChannel createUrgentCommunityChannel() {
        return new NotificationChannel("matokia_community_urgent", "Vonjy fokonolona / Alerte communautaire", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The lookups work only with the exact id strings of the create methods, so an id must be
     * changed in both places.
     */
    public static NotificationChannel getUnverifiedCommunityChannel(NotificationManager nm) {
        return nm.getNotificationChannel("matokia_community_unverified");
    }

    public static void enableLights(NotificationChannel ch) {
        ch.enableLights(true);
    }

    public static NotificationChannel createSosChannel() {
        return new NotificationChannel("matokia_sos", "SOS", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getUrgentCommunityChannel(NotificationManager nm) {
        return nm.getNotificationChannel("matokia_community_urgent");
    }

    public static void setAlertLightColor(NotificationChannel ch) {
        // The int is a packed ARGB color, and it shows only on devices with a notification light
        // when enableLights is applied too.
        ch.setLightColor(-1556438);
    }

    /**
     * IMPORTANCE_LOW shows the notification without sound, which suits a persistent status entry.
     */
    public static NotificationChannel createProtectionChannel() {
        return new NotificationChannel("matokia_protection", "Protection", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getProtectionChannel(NotificationManager nm) {
        return nm.getNotificationChannel("matokia_protection");
    }

    /**
     * Asks for this channel's alerts to come through Do Not Disturb.
     */
    public static void enableBypassDnd(NotificationChannel ch) {
        ch.setBypassDnd(true);
    }

    /**
     * Low importance like the protection channel, so it stays silent.
     */
    public static NotificationChannel createVoiceGuardChannel() {
        return new NotificationChannel("matokia_voice_guard", "Vigie vocale", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getFakeCallChannel(NotificationManager nm) {
        return nm.getNotificationChannel("matokia_fake_call");
    }

    /**
     * High importance, like the SOS and community channels.
     */
    public static NotificationChannel createFakeCallChannel() {
        return new NotificationChannel("matokia_fake_call", "Antso sandoka / Appel simule", NotificationManager.IMPORTANCE_HIGH);
    }
}
