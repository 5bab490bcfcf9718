/* Service.startForeground with a service type, which exists from API 29. */
package compat;

import android.app.Notification;
import android.app.Service;

public final class ForegroundCompat29 {
    private ForegroundCompat29() {}

    public static void startForeground(Service service, int id, Notification n, int type) {
        service.startForeground(id, n, type);
    }
}
