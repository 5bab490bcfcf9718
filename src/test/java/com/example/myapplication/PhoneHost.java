/*
 * The host's stand-in, not a test: Android can't run here, so Robolectric does, and this class
 * plays the host's part and no more. It opens MainActivity as a launcher does, creates, starts and
 * destroys ServerService as the app asks, gives the phone a Wi-Fi address on this machine's
 * loopback, plays the radio (each SMS handed to SmsManager is reported sent and printed) and
 * plays the screen and the permission prompt through typed commands. Its name matches none of
 * Surefire's patterns, so `mvn test` leaves its run out; the README's start runs it, and the tests
 * drive the app through it too.
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ServiceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    static final String HELP = "Commands: screen | tap ID | type N TEXT | allow | deny | help | quit\n"
            + "  tap takes a view's id name as screen shows it in brackets (a dialog's buttons are"
            + " button1, button2); type fills the open dialog's N-th field.";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> screen;
    ServiceController<ServerService> service;
    private ShadowActivity.PermissionsRequest answered;
    private int denials, startId;

    /** Wi-Fi on this machine's loopback, then the launcher activity opened. */
    MainActivity open() throws Exception {
        // The radio's SMS service, which SmsManager asks for the SIM that sends.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? ServiceManager.getService("isms")
                        : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? (Object) false : null));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    /** The user leaves the app, and the system ends the service. */
    void close() {
        screen.pause().stop().destroy();
        if (service != null) service.destroy();
        service = null;
    }

    /** One turn of the phone: the main looper's due work, the app's service requests, the radio. */
    void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(ServerService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
        ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class));
        ShadowSmsManager.TextSmsParams one = radio.getLastSentTextMessageParams();
        if (one != null) {
            radio.clearLastSentTextMessageParams();
            sent(one.getDestinationAddress(), List.of(one.getText()), List.of(one.getSentIntent()));
        }
        ShadowSmsManager.TextMultipartParams parts = radio.getLastSentMultipartTextMessageParams();
        if (parts != null) {
            radio.clearLastSentMultipartTextMessageParams();
            sent(parts.getDestinationAddress(), parts.getParts(), parts.getSentIntents());
        }
    }

    private void sent(String to, List<String> parts, List<PendingIntent> intents) throws Exception {
        System.out.println("Radio: SMS to " + to + " in " + parts.size() + " part(s): " + String.join("", parts));
        for (PendingIntent pi : intents) pi.send(app, Activity.RESULT_OK, null);
    }

    /** Steps the phone, with real time passing, until check holds; false after about 10 s. */
    boolean stepUntil(java.util.function.BooleanSupplier check) throws Exception {
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            step();
            Thread.sleep(50);
        }
        return check.getAsBoolean();
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Every visible text on the screen and in the open dialog, as "[id] text" lines. */
    String texts() {
        List<String> lines = new ArrayList<>();
        collect(screen.get().getWindow().getDecorView(), lines);
        Dialog d = dialog();
        if (d != null) {
            lines.add("-- dialog --");
            collect(d.getWindow().getDecorView(), lines);
        }
        return String.join("\n", lines);
    }

    private void collect(View v, List<String> lines) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            lines.add("[field] " + ((EditText) v).getText() + "  (" + ((EditText) v).getHint() + ")");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            lines.add("[" + name(v) + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), lines);
        }
    }

    private String name(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private View find(View v, String id, Class<?> type, int[] nth) {
        if ((id == null ? type.isInstance(v) && --nth[0] == 0 : id.equals(name(v)))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id, type, nth);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view with that id name, in the open dialog first. */
    void tap(String id) {
        Dialog d = dialog();
        View v = d == null ? null : find(d.getWindow().getDecorView(), id, View.class, null);
        if (v == null) v = find(screen.get().getWindow().getDecorView(), id, View.class, null);
        if (v == null) throw new IllegalArgumentException("No view " + id + " on the screen");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the open dialog's n-th field. */
    void type(int n, String text) {
        Dialog d = dialog();
        View v = d == null ? null : find(d.getWindow().getDecorView(), null, EditText.class, new int[]{n});
        if (v == null) throw new IllegalArgumentException("No field " + n + " in an open dialog");
        ((EditText) v).setText(text);
    }

    /** The app's permission request still waiting for an answer, or null. */
    ShadowActivity.PermissionsRequest pendingRequest() {
        ShadowActivity.PermissionsRequest r = shadowOf(screen.get()).getLastRequestedPermission();
        return r == answered ? null : r;
    }

    /**
     * Answers the pending request as the system's prompt does. After a first refusal the system
     * shows a rationale, after a second it asks no more.
     */
    void answer(boolean allow) {
        ShadowActivity.PermissionsRequest r = pendingRequest();
        if (r == null) throw new IllegalStateException("No permission request is pending");
        answered = r;
        if (allow) shadowOf(app).grantPermissions(r.requestedPermissions);
        else denials++;
        for (String p : r.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, !allow && denials == 1);
        }
        int[] results = new int[r.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        screen.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    private void print() {
        System.out.println(texts());
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        if (service != null) {
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        ShadowActivity.PermissionsRequest r = pendingRequest();
        if (r != null) System.out.println("Permission request pending: " + String.join(", ", r.requestedPermissions));
    }

    @Test
    public void run() throws Exception {
        open();
        System.out.println("The app is open; WebServer will answer on 127.0.0.1:" + ServerService.PORT + " once started.\n" + HELP);
        print();
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (Exception ignored) {
            }
            typed.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            step();
            String line = typed.poll();
            if (line == null) {
                Thread.sleep(50);
                continue;
            }
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "quit": close(); return;
                    case "screen": print(); continue;
                    case "tap": tap(words[1]); break;
                    case "type": type(Integer.parseInt(words[1]), words.length > 2 ? words[2] : ""); break;
                    case "allow": answer(true); break;
                    case "deny": answer(false); break;
                    case "": continue;
                    default: System.out.println(HELP); continue;
                }
                step();
                print();
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }
}
