/*
 * The notification channel that ServerService posts to, and the receiver registration that
 * SmsSender needs from API 33, where a receiver must say whether other apps may reach it.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class AppCompatApi {
    private AppCompatApi() {}

    /** The channel that ServerService's notifications are built for. */
    private static final String CHANNEL_ID = "SmsSrvChannel";

    /** The channel needs nothing set up before it is created. */
    public static void prepareChannels() {}

    public static NotificationChannel createChannel(CharSequence title) {
        return new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW);
    }

    /** An ongoing server notification puts no badge on the launcher icon. */
    public static void applyDefaults(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /** Registers for the app's own broadcasts only, such as its SMS sent PendingIntents. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
