/* Service.startForeground with a service type, which API 34 requires to match the manifest. */
package compat;

import android.app.Notification;
import android.app.Service;

public final class ForegroundCompat34 {
    private ForegroundCompat34() {}

    public static void startForeground(Service service, int id, Notification n, int type) {
        service.startForeground(id, n, type);
    }
}
