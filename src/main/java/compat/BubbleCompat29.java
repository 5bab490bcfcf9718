/* Notification.Builder calls that exist from API 29. */
package compat;

import android.app.Notification;

public final class BubbleCompat29 {
    private BubbleCompat29() {}

    public static void setAllowSystemGeneratedContextualActions(Notification.Builder b, boolean allowed) {
        b.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void setBubbleMetadata(Notification.Builder b, Notification.BubbleMetadata data) {
        b.setBubbleMetadata(data);
    }
}
