/*
 * Thin static wrappers that each make one Android platform call. They cover custom font fallback
 * and font family builders, SSL session tickets, window insets, a GPU-usable image reader, and
 * setting or clearing the notification delegate. noop and doNothing have empty bodies; the
 * receivers and activity call noop right before creating a notification channel.
 */
package app.mesh;

import android.app.NotificationManager;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.ssl.SSLSockets;
import android.view.WindowInsets;

import javax.net.ssl.SSLSocket;

public abstract class PlatformApiHelper {

    public static void addCustomFallback(Typeface.CustomFallbackBuilder builder, FontFamily family) {
        builder.addCustomFallback(family);
    }

    public static void setSystemFallbackName(Typeface.CustomFallbackBuilder builder, String name) {
        builder.setSystemFallback(name);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        // Turns on session ticket use for this socket only.
        SSLSockets.setUseSessionTickets(socket, true);
    }

    public static Typeface.CustomFallbackBuilder newCustomFallbackBuilder(FontFamily family) {
        return new Typeface.CustomFallbackBuilder(family);
    }

    public static FontFamily.Builder newFontFamilyBuilder(Font font) {
        return new FontFamily.Builder(font);
    }

    public static void noop() {
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static ImageReader newImageReader(int width, int height) {
        // The reader can hold at most three images at once. Each is RGBA_8888 and marked for both
        // GPU sampling and GPU color output.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static void doNothing() {
    }

    public static void clearNotificationDelegate(NotificationManager notificationManager) {
        // Passing null removes any notification delegate set earlier.
        notificationManager.setNotificationDelegate(null);
    }

    public static void setGmsNotificationDelegate(NotificationManager notificationManager) {
        // Lets the package named in the string post notifications on this app's behalf.
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }
}
