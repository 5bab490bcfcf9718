/* Notification.Builder call for the large icon. */
package compat;

import android.app.Notification;
import android.graphics.Bitmap;

public final class NotificationStyleCompat {
    private NotificationStyleCompat() {}

    public static void setLargeIcon(Notification.Builder b, Bitmap icon) { b.setLargeIcon(icon); }
}
