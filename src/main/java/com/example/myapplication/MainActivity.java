/*
 * Drives the single screen of a phone-side SMS server. It starts and stops ServerService, shows
 * whether it runs, shows the phone's Wi-Fi address and shows a rolling log fed by WebServer. It
 * also pairs the phone with a cloud queue through CloudConfig and CloudPoller. Server state is
 * never stored here: every refresh re-reads ServerService.isRunning(), and while resumed the cloud
 * card re-reads CloudPoller's static state, lastContact and sentThisRun every 3 seconds. Pairing
 * runs on a worker thread and reports back through runOnUiThread. Starting the server requires
 * SEND_SMS, and flags in "sms_server_prefs" remember which prompts were already shown.
 */
package com.example.myapplication;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Main activity: shows the server state and a live log, and lets the user
 * start or stop the server.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult;
     * results carrying any other code are ignored there.
     */
    private static final int PERM_REQUEST = 100;
    /**
     * Main-thread handler that carries the delayed refresh after a start and the repeating
     * cloudTick; onPause removes cloudTick from it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView serverTextView, ipAddTextView, ipAdd, logTextView;
    private View statusIndicator;
    private MaterialButton serverButton;
    private TextView cloudStatusText, cloudDetailText;
    private MaterialButton cloudButton;

    /**
     * Views are looked up before any listener is attached, because every listener and the later
     * onResume refresh write into these fields.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(AppResources.layout.activity_main);
        applySystemBarInsets();

        serverTextView = findViewById(AppResources.id.serverTextView);
        ipAddTextView = findViewById(AppResources.id.ipAddTextView);
        ipAdd = findViewById(AppResources.id.ipAdd);
        logTextView = findViewById(AppResources.id.logTextView);
        statusIndicator = findViewById(AppResources.id.statusIndicator);
        serverButton = findViewById(AppResources.id.serverButton);

        ((TextView) findViewById(AppResources.id.versionText)).setText("v1.3.0");

        // Stream server log lines into the on-screen log.
        WebServer.setLogListener(line -> runOnUiThread(new ActivityRunnable(this, line, 1)));

        serverButton.setOnClickListener(new ActivityClickListener(this, 1));
        findViewById(AppResources.id.ipCopyArea).setOnClickListener(new ActivityClickListener(this, 2));
        // Clearing restores the log_empty placeholder, which appendLog checks for so that the next
        // line replaces it instead of being stacked on it.
        findViewById(AppResources.id.clearLogBtn).setOnClickListener(new ActivityClickListener(this, 3));

        cloudStatusText    = findViewById(AppResources.id.cloudStatusText);
        cloudDetailText    = findViewById(AppResources.id.cloudDetailText);
        cloudButton        = findViewById(AppResources.id.cloudButton);
        // One button does both jobs: CloudConfig.paired is read fresh on each click, just as
        // showCloud reads it to pick the label.
        cloudButton.setOnClickListener(new ActivityClickListener(this, 0));

        // Asks for missing permissions on every creation, including after a configuration change;
        // nothing is requested when all are already granted.
        requestPermissions();
    }

    /**
     * Assumes the layout root is the content view's first child and that the root's first child is
     * the header; another layout shape pads the wrong view or fails the cast.
     */
    private void applySystemBarInsets() {
        // Below API level 35 the layout's own padding is left as it is.
        if (Build.VERSION.SDK_INT < 35) return;
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        View header = root.getChildAt(0);
        // The original paddings are captured once, outside the listener, so each inset pass adds
        // to the layout values rather than to padding a previous pass already set; otherwise the
        // padding would grow on every pass.
        int topPadding = header.getPaddingTop();
        int bottomPadding = root.getPaddingBottom();
        OnApplyWindowInsetsListener listener = (view, insets) -> {
            // System bars and display cutout.
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // bars.top is added to the header's top, while bars.left, bars.right and bars.bottom
            // pad the root's left, right and bottom; the root's top stays 0 because the header
            // takes that space.
            header.setPadding(header.getPaddingLeft(), topPadding + bars.top,
                    header.getPaddingRight(), header.getPaddingBottom());
            view.setPadding(bars.left, 0, bars.right, bottomPadding + bars.bottom);
            return insets;
        };
        ViewCompat.setOnApplyWindowInsetsListener(root, listener);
    }

    /**
     * Everything shown is re-read here, since the server, the network and the pairing may all have
     * changed while the activity was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        showServerState(ServerService.isRunning()); // reflect reality
        detectIpAddress();
        showCloud();
        // Starts the 3-second cloud refresh chain; cloudTick re-posts itself until onPause removes
        // it.
        ui.postDelayed(cloudTick, 3000);
    }

    /**
     * Removing the callback before super ends the chain; otherwise a pending run would keep
     * re-posting itself and updating views after the activity leaves the screen.
     */
    @Override
    public void onPause() { ui.removeCallbacks(cloudTick); super.onPause(); }

    /**
     * Each run refreshes the cloud card, then schedules itself 3000 ms later, so while onResume
     * and onPause alternate there is at most one pending copy.
     */
    private final Runnable cloudTick = new Runnable() {
        @Override public void run() { showCloud(); ui.postDelayed(this, 3000); }
    };

    /**
     * Picks one of three displays: unpaired, paired but idle, or active. CloudPoller.state must
     * never be null, as startsWith, isEmpty and equals are called on it directly.
     */
    private void showCloud() {
        if (!CloudConfig.paired(this)) {
            String why = CloudPoller.state;
            cloudStatusText.setText(AppResources.string.cloud_off);
            // A state beginning with "Removed" is shown as is, so that message stays visible after
            // pairing ends; any other state falls back to the generic text, which is why
            // disconnecting resets state to the empty string.
            cloudDetailText.setText(why.startsWith("Removed") ? why : getString(AppResources.string.cloud_off_detail));
            cloudButton.setText(AppResources.string.cloud_connect);
            return;
        }
        cloudButton.setText(AppResources.string.cloud_disconnect);
        String account = CloudConfig.account(this);
        // An empty state with the server stopped means polling has not begun; once the server
        // runs, an empty state shows as "Connecting…" instead.
        if (!ServerService.isRunning() && CloudPoller.state.isEmpty()) {
            // Paired, but the server has not been started yet.
            cloudStatusText.setText("Paired: " + account);
            cloudDetailText.setText("Starts with the server (Start Server)");
            return;
        }

        String state = CloudPoller.state.isEmpty() ? "Connecting…" : CloudPoller.state;
        // Only the exact state "Connected" gets the account name appended; every other state text
        // is shown verbatim.
        cloudStatusText.setText(state.equals("Connected") ? "Connected: " + account : state);

        // A lastContact of 0 means no contact yet and maps to -1. Otherwise integer division gives
        // whole seconds: 12 900 ms ago gives 12, shown as "Last check 12 s ago · 3 sent since
        // start" when sentThisRun is 3.
        long age = CloudPoller.lastContact == 0 ? -1
                : (System.currentTimeMillis() - CloudPoller.lastContact) / 1000;
        String seen = age < 0 ? "Not checked yet" : "Last check " + age + " s ago";
        cloudDetailText.setText(seen + " \u00b7 " + CloudPoller.sentThisRun + " sent since start");
    }

    private void askDisconnect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Stop collecting SMS from the cloud queue on this phone? "
                + "SmartLab on the same Wi-Fi can still send through it.");
        // The confirming callback first forgets the saved pairing, so showCloud takes the unpaired
        // branch. It then clears CloudPoller.state so the generic detail replaces any stale
        // message, and asks ServerService to re-read the cloud setting.
        builder.setPositiveButton(AppResources.string.cloud_disconnect, new ActivityDialogListener(this, 0));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Builds the pairing form in code. pad is 20 dp in pixels: density 2.75 gives 55 px at the
     * sides and 27 px at the top after integer halving.
     */
    private void showConnect() {
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);

        TextView hint = new TextView(this);
        hint.setText(AppResources.string.cloud_dialog_text);

        EditText server = new EditText(this);
        server.setHint(AppResources.string.cloud_server_hint);
        // Prefills the last saved server, so pairing again needs only a new code.
        server.setText(CloudConfig.server(this));
        server.setSingleLine(true);
        server.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_URI);

        EditText code = new EditText(this);
        code.setHint(AppResources.string.cloud_code_hint);
        code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Digits only, capped at 6 characters; pair still refuses anything shorter.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        box.addView(hint);
        box.addView(server);
        box.addView(code);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResources.string.cloud_dialog_title);
        builder.setView(box);
        // Input is normalised before pair sees it: the server through CloudConfig.cleanServer, the
        // code by trimming.
        builder.setPositiveButton(AppResources.string.cloud_connect, (d, w) ->
                pair(CloudConfig.cleanServer(server.getText().toString()),
                     code.getText().toString().trim()));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private void pair(String server, String code) {
        // The code must be exactly 6 characters; "12345" is refused here with no network call.
        if (server.isEmpty() || code.length() != 6) {
            Toast.makeText(this, "Enter the server address and the 6-digit code.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Immediate feedback; showPairResult calls showCloud, which replaces this text with the
        // real state.
        cloudStatusText.setText("Connecting…");
        // CloudConfig.post runs on this new thread, and views are touched only afterwards, through
        // runOnUiThread.
        new Thread(() -> {
            String msg;
            try {
                CloudConfig.Reply reply = CloudConfig.post(server, "pair", null,
                        new org.json.JSONObject()
                                .put("code", code)
                                .put("app_version", "1.3.0"));

                if (reply.ok()) {
                    // getString("token") throws when the token is missing, which lands in the
                    // generic catch as "Could not connect"; the optString fields fall back to an
                    // empty string.
                    CloudConfig.save(this, server,
                                     reply.body.getString("token"),
                                     reply.body.optString("account_name"),
                                     reply.body.optString("device_name"));
                    // Clearing the state makes showCloud show the paired or "Connecting…" text
                    // rather than a leftover message.
                    CloudPoller.state = "";
                    ServerService.refreshCloud(this);
                    msg = "Connected to " + reply.body.optString("account_name")
                            + " as \"" + reply.body.optString("device_name") + "\"."
                            + (ServerService.isRunning() ? "" : " Press Start Server to begin.");
                    WebServer.log("Cloud queue: paired with " + server);
                } else {
                    msg = reply.error();
                }
            } catch (IOException e) {
                msg = "Can't reach " + server + ": " + e.getMessage();
            } catch (Exception e) {
                msg = "Could not connect: " + e.getMessage();
            }
            // msg is assigned in several branches and so is not effectively final; this copy is
            // what the lambda can capture.
            String text = msg;
            runOnUiThread(new ActivityRunnable(this, text, 0));
        }).start();
    }

    /**
     * Refreshes the cloud card before showing the message, so the card already reflects a newly
     * saved pairing. Nothing is shown once the activity is finishing or destroyed, as a dialog
     * needs a live window; the pairing stays saved and onResume shows it.
     */
    private void showPairResult(String msg) {
        if (isFinishing() || isDestroyed()) return;
        showCloud();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * True only for PERMISSION_GRANTED; any other result makes toggleServer divert to
     * explainSmsPermission.
     */
    private boolean hasSmsPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stopping updates the display at once. Starting re-reads the real state after 800 ms, and
     * appendLog also refreshes it when a start or failure line arrives, whichever comes first.
     */
    private void toggleServer() {
        if (ServerService.isRunning()) {
            ServerService.stop(this);
            showServerState(false);
        } else {
            // Ask for SEND_SMS first; start only once it is granted.
            if (!hasSmsPermission()) { explainSmsPermission(); return; }
            ServerService.start(this);
            // Offered after each start request, but the method lets its prompt appear at most
            // once.
            askToIgnoreBatteryOptimisation();
            // The 800 ms delay lets isRunning and the IP reflect the start instead of the state
            // before it.
            ui.postDelayed(() -> {
                showServerState(ServerService.isRunning());
                detectIpAddress();
            }, 800);
        }
    }

    /** Asks once, while battery optimisation is on, to open the app settings. */
    private void askToIgnoreBatteryOptimisation() {
        // Returns at once when the power service is unavailable or the package is already exempt,
        // leaving the asked flag unset.
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;

        // Ask once only.
        android.content.SharedPreferences p =
                getSharedPreferences("sms_server_prefs", MODE_PRIVATE);
        if (p.getBoolean("battery_asked", false)) return;
        // The flag is written before the prompt is shown, so dismissing it with the later button
        // still counts as asked, and it never appears again.
        p.edit().putBoolean("battery_asked", true).apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResources.string.battery_title);
        builder.setMessage(AppResources.string.battery_text);
        builder.setPositiveButton(AppResources.string.battery_allow, new ActivityDialogListener(this, 1));
        builder.setNegativeButton(AppResources.string.battery_later, null);
        builder.create().show();
    }

    /**
     * The unused parameters are those of the confirm button's listener, ActivityDialogListener. If
     * the app details screen can't be opened, the general battery optimisation settings are tried;
     * a second failure is dropped.
     */
    private void openBatterySettings(DialogInterface d, int w) {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored) { }
        }
    }

    /** Explains, and re-asks, when SMS permission is missing. */
    private void explainSmsPermission() {
        // Starts true: when sms_asked is not yet set, the attempt always goes straight to the
        // system request.
        boolean canAsk = true;
        android.content.SharedPreferences p =
                getSharedPreferences("sms_server_prefs", MODE_PRIVATE);
        // A never-asked permission and one refused for good both return no rationale, so the
        // stored flag is what tells them apart; only a refused permission that still shows a
        // rationale is asked again.
        if (p.getBoolean("sms_asked", false)) {
            // Asked before: ask again only while the system still shows a rationale.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.SEND_SMS);
            if (!showRationale) canAsk = false;
        }

        // Marks the request as made before asking, just as requestPermissions records it.
        if (canAsk) {
            p.edit().putBoolean("sms_asked", true).apply();
            requestPermissions();
            return;
        }

        // The system no longer shows the request; point to the app settings screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Fallback when asking again would show nothing: the confirm button, labelled with the
        // battery_allow text, opens the app's settings screen.
        builder.setTitle(AppResources.string.sms_perm_title);
        builder.setMessage(AppResources.string.sms_perm_text);
        builder.setPositiveButton(AppResources.string.battery_allow, new ActivityDialogListener(this, 2));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Opens this package's details screen; if that fails, nothing happens.
     */
    private void openAppSettings(DialogInterface d, int w) {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) { }
    }

    /**
     * The running case uses status_running for the text, button and indicator; the stopped case
     * uses three different colours.
     */
    private void showServerState(boolean running) {
        if (running) {
            serverTextView.setText(AppResources.string.server_running);
            serverTextView.setTextColor(ContextCompat.getColor(this, AppResources.color.status_running));
            serverButton.setText(AppResources.string.stop_server);
            serverButton.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(this, AppResources.color.status_running)));
            statusIndicator.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(this, AppResources.color.status_running)));
        } else {
            serverTextView.setText(AppResources.string.server_down);
            serverTextView.setTextColor(ContextCompat.getColor(this, AppResources.color.text_primary));
            serverButton.setText(AppResources.string.start_server);
            serverButton.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(this, AppResources.color.primary)));
            statusIndicator.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(this, AppResources.color.status_down)));
        }
    }

    /**
     * A null address and an empty one are both shown as no Wi-Fi address.
     */
    private void detectIpAddress() {
        String ip = NetUtil.ipAddress(this);
        if (ip != null && !ip.isEmpty()) {
            ipAddTextView.setText(ip);
            ipAdd.setText("In SmartLab, SMS phone address: " + ip);
        } else {
            ipAddTextView.setText(AppResources.string.no_wifi_ip);
            ipAdd.setText(AppResources.string.connect_wifi);
        }
    }

    /**
     * Reads the address afresh rather than from the label, so the copy matches the current network
     * even when the label is older.
     */
    private void copyIpToClipboard() {
        String ip = NetUtil.ipAddress(this);
        if (ip == null) { Toast.makeText(this, "No IP address to copy", Toast.LENGTH_SHORT).show(); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("IP Address", ip));
        Toast.makeText(this, AppResources.string.ip_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Puts the newest line on top with a local HH:mm:ss stamp; the first entry replaces the
     * placeholder rather than sitting above it.
     */
    private void appendLog(String line) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        String entry = "[" + ts + "] " + line;
        String cur = logTextView.getText().toString();
        if (cur.equals(getString(AppResources.string.log_empty))) {
            logTextView.setText(entry);
        } else {
            // Keep only the latest 200 lines.
            String joined = entry + "\n" + cur;
            // Counts newlines from index 1 and stops at the 200th, whose position is the cut
            // point. With 250 lines there are 249 newlines: cutting at the 200th keeps the 200
            // newest lines and drops the 50 oldest. With 150 lines indexOf ends at -1 and nothing
            // is cut.
            int count = 0, idx = 0;
            while ((idx = joined.indexOf('\n', idx + 1)) >= 0) { count++; if (count >= 200) break; }
            if (idx > 0 && count >= 200) joined = joined.substring(0, idx);
            logTextView.setText(joined);
        }
        // Start and stop lines refresh the status display, which also catches a start that
        // finishes after toggleServer's 800 ms check.
        if (line.startsWith("Server started") || line.startsWith("Server stopped")
                || line.startsWith("Server could not start")) showServerState(ServerService.isRunning());
    }

    static void cloudButtonClick(MainActivity a, View v) {
        if (CloudConfig.paired(a)) a.askDisconnect();
        else a.showConnect();
    }

    static void toggleServerClick(MainActivity a, View v) { a.toggleServer(); }

    static void copyIpClick(MainActivity a, View v) { a.copyIpToClipboard(); }

    static void clearLog(MainActivity a, View v) {
        a.logTextView.setText(a.getString(AppResources.string.log_empty));
    }

    /** Disconnect confirmed in askDisconnect. */
    static void forgetCloud(MainActivity a, DialogInterface d, int w) {
        CloudConfig.forget(a);
        CloudPoller.state = "";
        ServerService.refreshCloud(a);
        WebServer.log("Cloud queue: disconnected");
        a.showCloud();
    }

    static void openBatterySettings(MainActivity a, DialogInterface d, int w) { a.openBatterySettings(d, w); }

    static void openAppSettings(MainActivity a, DialogInterface d, int w) { a.openAppSettings(d, w); }

    static void showPairResult(MainActivity a, String msg) { a.showPairResult(msg); }

    static void appendLogLine(MainActivity a, String line) { a.appendLog(line); }

    /**
     * Drops the listener set in onCreate, so log lines stop being routed to this activity's views;
     * a recreated activity installs its own.
     */
    @Override
    public void onDestroy() { WebServer.setLogListener(null); super.onDestroy(); }

    /**
     * SEND_SMS is always checked; POST_NOTIFICATIONS is a runtime permission only from API level
     * 33, so it is added only there. Only permissions not yet granted are requested, in a single
     * call.
     */
    private void requestPermissions() {
        java.util.List<String> perms = new java.util.ArrayList<>();
        perms.add(Manifest.permission.SEND_SMS);
        if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS);

        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            // Records that SEND_SMS was requested, so explainSmsPermission later relies on the
            // rationale check instead of asking blindly.
            if (missing.contains(Manifest.permission.SEND_SMS)) {
                getSharedPreferences("sms_server_prefs", MODE_PRIVATE)
                        .edit().putBoolean("sms_asked", true).apply();
            }
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERM_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Only SEND_SMS is checked; a refused notification permission shows no message.
        if (code == PERM_REQUEST && !hasSmsPermission()) {
            Toast.makeText(this, AppResources.string.perm_required, Toast.LENGTH_LONG).show();
        }
    }
}
