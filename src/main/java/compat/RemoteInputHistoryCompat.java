/* Notification.Builder call for the remote input history. */
package compat;

import android.app.Notification;

public final class RemoteInputHistoryCompat {
    private RemoteInputHistoryCompat() {}

    public static void setRemoteInputHistory(Notification.Builder b, CharSequence[] history) {
        b.setRemoteInputHistory(history);
    }
}
