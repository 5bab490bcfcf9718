package com.example.myapplication;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * While ServerService runs and the phone is paired, asks the cloud queue's server for queued SMS
 * every few seconds, sends each through SmsSender and reports each result back. Its static fields
 * are what MainActivity's cloud card shows.
 */
final class CloudPoller {
    /** "" at rest, "Connected" after an answer, else why the last call failed, or "Removed…". */
    static volatile String state = "";
    /** When the server last answered, in ms since the epoch; 0 before the first answer. */
    static volatile long lastContact;
    /** SMS sent since the last start. */
    static volatile int sentThisRun;

    static final long POLL_MS = 3000;

    private final Context context;
    private volatile boolean polling;
    private Thread thread;

    CloudPoller(Context service) { context = service.getApplicationContext(); }

    void start() {
        sentThisRun = 0;
        lastContact = 0;
        polling = true;
        thread = new Thread(this::run, "CloudPoller");
        thread.start();
    }

    /** Ends polling and puts the state at rest, unless the server's removal already ended it. */
    void stop() {
        if (!polling) return;
        polling = false;
        thread.interrupt();
        state = "";
    }

    boolean alive() { return polling && thread.isAlive(); }

    private void run() {
        String server = CloudConfig.server(context), token = CloudConfig.token(context);
        while (polling) {
            try {
                JSONObject answer = call(server, token, "poll", new JSONObject());
                JSONArray queued = answer == null ? null : answer.optJSONArray("messages");
                for (int i = 0; queued != null && i < queued.length() && polling; i++) {
                    send(server, token, queued.getJSONObject(i));
                }
            } catch (IOException e) {
                if (polling) state = "Can't reach the server, trying again: " + e.getMessage();
            } catch (JSONException e) {
                if (polling) state = "Unreadable answer from the server: " + e.getMessage();
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void send(String server, String token, JSONObject sms) throws IOException, JSONException {
        String to = sms.optString("phoneNumber");
        WebServer.log("Cloud queue: sending SMS  to=" + SmsSender.normaliseNumber(to.trim()));
        SmsSender.Result result = SmsSender.send(context, to, sms.optString("message"));
        String status = result.sent ? "sent" : result.waiting ? "waiting" : "failed";
        if (result.sent) sentThisRun++;
        WebServer.log("Cloud queue: " + status + (result.error == null ? "" : " — " + result.error)
                + "  to=" + result.number);
        JSONObject report = new JSONObject().put("id", sms.get("id")).put("status", status)
                .put("parts", result.parts).put("error", result.error == null ? "" : result.error);
        call(server, token, "report", report);
    }

    /**
     * One call to the server. An answer sets the state: "Connected" and lastContact when it is
     * ok, its error otherwise; a server that no longer knows the token ends the pairing.
     * Returns the body of an ok answer, else null.
     */
    private JSONObject call(String server, String token, String path, JSONObject body) throws IOException {
        CloudConfig.Reply reply = CloudConfig.post(server, path, token, body);
        if (!polling) return null;
        if (reply.code == 401) {
            polling = false;
            CloudConfig.forget(context);
            state = "Removed from the cloud queue: pair again to use it.";
            WebServer.log("Cloud queue: the server removed this phone");
            return null;
        }
        if (!reply.ok()) {
            state = reply.error();
            return null;
        }
        state = "Connected";
        lastContact = System.currentTimeMillis();
        return reply.body;
    }
}
