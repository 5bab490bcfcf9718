/* Notification.Builder calls for grouping and local-only notifications. */
package compat;

import android.app.Notification;

public final class NotificationExtenderCompat {
    private NotificationExtenderCompat() {}

    public static void setLocalOnly(Notification.Builder b, boolean localOnly) { b.setLocalOnly(localOnly); }

    public static void setGroup(Notification.Builder b, String key) { b.setGroup(key); }

    public static void setSortKey(Notification.Builder b, String key) { b.setSortKey(key); }

    public static void setGroupSummary(Notification.Builder b, boolean summary) { b.setGroupSummary(summary); }
}
