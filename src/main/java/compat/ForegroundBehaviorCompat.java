/* Notification.Builder call that exists from API 31. */
package compat;

import android.app.Notification;

public final class ForegroundBehaviorCompat {
    private ForegroundBehaviorCompat() {}

    public static void setForegroundServiceBehavior(Notification.Builder b, int behavior) {
        b.setForegroundServiceBehavior(behavior);
    }
}
