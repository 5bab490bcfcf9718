/*
 * Runs the HTTP server and the cloud poller inside a foreground service and holds wake and Wi-Fi
 * locks while it lives. The static start and stop helpers write a keep-running flag to shared
 * preferences before they start or stop the service. onCreate creates the notification channel,
 * goes foreground and starts the server once. Each start request then re-syncs the cloud poller
 * with the pairing state and refreshes the notification text. The static running flag tells
 * callers whether the port was bound, and onDestroy tears down the poller, then the server, then
 * the locks.
 */
package com.example.myapplication;

import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Foreground service that owns the SMS web server so it keeps listening with the screen off.
 *
 * A WAKE LOCK keeps the CPU working and a WIFI LOCK keeps the radio awake with the screen off.
 * Everything is released in onDestroy() so nothing is left locked when the service is stopped.
 */
public class ServerService extends Service {

    /**
     * Fixed listening port, also shown in the notification and log text built by addressText.
     */
    public static final int PORT = 8080;
    private static final String CHANNEL_ID = "SmsSrvChannel";
    private static final String PREFS = "sms_server_prefs";
    /**
     * keepRunning reads this key as true when it was never written, so a fresh install counts as
     * wanting the server on.
     */
    private static final String KEY_KEEP = "keep_running";

    /**
     * Set true only after the server socket starts, and cleared on start failure and in
     * stopServer; volatile so a write made in the service is seen by readers such as isRunning and
     * refreshCloud on other threads.
     */
    private static volatile boolean running = false;
    public static boolean isRunning() { return running; }

    private WebServer webServer;
    private CloudPoller cloud;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    // ── Controle a partir da Activity ───────────────────────────────────────

    public static void start(Context c) {
        // The wish to keep running is saved before the system is asked to start the service.
        setKeepRunning(c, true);
        Intent i = new Intent(c, ServerService.class);
        // startForegroundService obliges the service to call startForeground soon after, which
        // onCreate does through goForeground.
        ContextCompat.startForegroundService(c, i);
    }

    public static void stop(Context c) {
        setKeepRunning(c, false);
        // stopService leads to onDestroy, which stops the poller and the server and releases the
        // locks.
        c.stopService(new Intent(c, ServerService.class));
    }

    public static boolean keepRunning(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_KEEP, true);
    }

    private static void setKeepRunning(Context c, boolean keep) {
        c.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_KEEP, keep).apply();
    }

    /** Reaplica o estado da nuvem sem desligar o serviço (só se ele estiver rodando). */
    public static void refreshCloud(Context c) {
        // Does nothing while the server is not up. Otherwise the repeat start request reaches
        // onStartCommand, which re-runs syncCloud without recreating the server.
        if (running) {
            Intent i = new Intent(c, ServerService.class);
            ContextCompat.startForegroundService(c, i);
        }
    }

    // ── Vida do serviço ─────────────────────────────────────────────────────

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before goForeground posts the first notification on API 26 and
        // later.
        createNotificationChannel();
        // Goes foreground with a starting text before the server start, so the foreground
        // obligation is met whatever startServer does.
        goForeground(getString(R.string.notification_starting));
        startServer();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Reaplica o estado da nuvem e atualiza a notificação.
        syncCloud();
        // On the first start this runs right after onCreate, so the poller check and notification
        // run a second time; syncCloud does not create another poller while the first is alive.
        goForeground(running ? getString(R.string.notification_running_at, addressText())
                             : getString(R.string.notification_failed));
        // START_STICKY: se o sistema matar o serviço por falta de memória, ele recria.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // The poller is stopped and dropped so that a later onCreate starts a fresh one.
        if (cloud != null) { cloud.stop(); cloud = null; }
        stopServer();
        super.onDestroy();
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    private void startServer() {
        // A new WebServer is built on each start. On failure the field is set back to null, so
        // stopServer skips it.
        webServer = new WebServer(PORT, this);
        try {
            webServer.start(NanoHttpServer.SOCKET_READ_TIMEOUT, false);   // timeout de leitura do soquete: 60 s
            // running is set only after start returns without an exception, so it means the port
            // was actually opened.
            running = true;
            acquireLocks();
            WebServer.log("Server started — " + addressText());
            goForeground(getString(R.string.notification_running_at, addressText()));
            syncCloud();
        } catch (IOException e) {
            running = false;
            webServer = null;
            WebServer.log("Server could not start on port " + PORT + ": " + e.getMessage());
            goForeground(getString(R.string.notification_failed));
            // Locks are still taken and the poller still synced when the port could not be bound,
            // so a paired poller keeps going with the local server down.
            acquireLocks();
            syncCloud();
        }
    }

    private void stopServer() {
        if (webServer != null) { webServer.stop(); webServer = null; }
        running = false;
        releaseLocks();
        WebServer.log("Server stopped");
    }

    /** Liga/desliga o poller de nuvem conforme o vínculo atual. */
    private void syncCloud() {
        // Starts a new poller when paired and there is none or it is no longer alive, stops and
        // drops it when unpaired, and leaves a living poller alone.
        boolean paired = CloudConfig.paired(this);
        if (paired && (cloud == null || !cloud.alive())) {
            cloud = new CloudPoller(this);
            cloud.start();
        } else if (!paired && cloud != null) {
            cloud.stop();
            cloud = null;
        }
    }

    private String addressText() {
        String ip = NetUtil.ipAddress(this);
        // With an address this yields "<ip>:8080"; with none it yields "port 8080 (no Wi-Fi)".
        return ip == null ? ("port " + PORT + " (no Wi-Fi)") : ip + ":" + PORT;
    }

    // ── Foreground + locks ──────────────────────────────────────────────────

    private void goForeground(String text) {
        Notification n = buildNotification(text);
        int sdk = Build.VERSION.SDK_INT;
        // API 34 and up need a foreground service type at startForeground, so special-use is
        // passed there. The fixed id 1 makes each call replace the same notification instead of
        // adding one.
        if (sdk >= 34) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
    }

    private void acquireLocks() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The null checks on the lock fields keep a repeat call from creating a second lock.
            if (pm != null && wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartSmsServer:server");
                wakeLock.acquire();   // sem timeout: vive enquanto o serviço vive
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null && wifiLock == null) {
                // Low-latency mode exists from API 29; older versions get high-performance mode.
                int mode = Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(mode, "SmartSmsServer:wifi");
                wifiLock.acquire();
            }
        } catch (Exception e) {
            WebServer.log("Could not keep the phone awake: " + e.getMessage());
        }
    }

    private void releaseLocks() {
        // Each release has its own try, so an error on the wake lock does not skip the Wi-Fi lock.
        // The fields are nulled afterwards so acquireLocks creates new locks next time.
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) {}
        wakeLock = null; wifiLock = null;
    }

    // ── Notificação ─────────────────────────────────────────────────────────

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            String title = getString(R.string.notification_title);
            // Low importance keeps the permanent notification silent, and the badge is turned off.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            NotificationManager m = getSystemService(NotificationManager.class);
            if (m != null) m.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String text) {
        // Toque na notificação reabre o app. FLAG_IMMUTABLE: exigido a partir do Android 12 e seguro.
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with the same intent makes every rebuild reuse the same PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes it.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

        ArrayList actions = new ArrayList<>();
        ArrayList persons = new ArrayList<>();
        ArrayList invisibleActions = new ArrayList<>();
        Notification n = new Notification();
        n.when = System.currentTimeMillis();
        n.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList<String> people = new ArrayList<>();
        String titleText = getString(R.string.notification_title);
        CharSequence title = titleText;
        // Title and text are cut to 5120 characters before reaching the builder; a 6000-character
        // text keeps its first 5120.
        if (title != null && titleText.length() > 5120) {
            title = titleText.subSequence(0, 5120);
        }
        CharSequence content = text;
        if (text != null && text.length() > 5120) {
            content = text.subSequence(0, 5120);
        }
        n.icon = R.drawable.ic_notification;
        // The ongoing flag becomes setOngoing(true) below, so the user cannot swipe the
        // notification away.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        Bundle extras = new Bundle();
        int sdk = Build.VERSION.SDK_INT;
        Notification.Builder b;
        // The channel-id constructor exists from API 26. Older versions use the plain constructor
        // and rely on the priority set below.
        if (sdk >= 26) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setWhen(n.when).setSmallIcon(n.icon, n.iconLevel)
                .setContent(n.contentView).setTicker(n.tickerText, null)
                .setVibrate(n.vibrate)
                .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(n.defaults)
                .setContentTitle(title).setContentText(content).setContentInfo(null).setContentIntent(pi)
                .setDeleteIntent(n.deleteIntent)
                .setFullScreenIntent(null, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setNumber(0).setProgress(0, 0, false);
        b.setLargeIcon((Bitmap) null);
        // Low priority gives the same quiet behaviour on versions before channels as the
        // low-importance channel does from API 26.
        b.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);
        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            throw new ClassCastException();
        }
        b.setShowWhen(true);
        b.setLocalOnly(false);
        b.setGroup(null);
        b.setSortKey(null);
        b.setGroupSummary(false);
        b.setCategory(null);
        b.setColor(Notification.COLOR_DEFAULT);
        b.setVisibility(Notification.VISIBILITY_PRIVATE);
        b.setPublicVersion(null);
        b.setSound(n.sound, n.audioAttributes);
        List<String> allPeople;
        if (sdk < 28) {
            ArrayList<String> personStrings = new ArrayList<>(persons.size());
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
            ArraySet<String> merged = new ArraySet<>(personStrings.size() + people.size());
            merged.addAll(personStrings);
            merged.addAll(people);
            allPeople = new ArrayList<>(merged);
        } else {
            allPeople = people;
        }
        if (!allPeople.isEmpty()) {
            for (String person : allPeople) {
                b.addPerson(person);
            }
        }
        Bundle carExtras;
        if (invisibleActions.size() > 0) {
            carExtras = new Bundle();
            Bundle extensions = carExtras.getBundle("android.car.EXTENSIONS");
            if (extensions == null) {
                extensions = new Bundle();
            }
            Bundle extensionsCopy = new Bundle(extensions);
            Bundle actionBundle = new Bundle();
            if (invisibleActions.size() > 0) {
                if (invisibleActions.get(0) == null) {
                    throw null;
                }
                throw new ClassCastException();
            }
            extensions.putBundle("invisible_actions", actionBundle);
            extensionsCopy.putBundle("invisible_actions", actionBundle);
            carExtras.putBundle("android.car.EXTENSIONS", extensions);
            extras.putBundle("android.car.EXTENSIONS", extensionsCopy);
        } else {
            carExtras = null;
        }
        b.setExtras(carExtras);
        b.setRemoteInputHistory((CharSequence[]) null);
        if (sdk >= 26) {
            b.setBadgeIconType(Notification.BADGE_ICON_NONE);
            b.setSettingsText(null);
            b.setShortcutId(null);
            b.setTimeoutAfter(0L);
            b.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                // With a channel id set, sound, defaults, lights and vibration are cleared on the
                // builder, so the alert behaviour comes from the channel.
                b.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (sdk >= 28) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
        }
        if (sdk >= 29) {
            b.setAllowSystemGeneratedContextualActions(true);
            b.setBubbleMetadata(null);
        }
        // From API 31 this asks for the foreground notification to be shown at once instead of
        // letting the system defer it.
        if (sdk >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }
}
