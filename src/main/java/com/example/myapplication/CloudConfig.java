package com.example.myapplication;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The phone's pairing with a cloud queue, kept in SharedPreferences, and the JSON calls made to
 * the queue's server. A pairing is the server's base address, the token it handed out and the
 * names it gave; forgetting it keeps the address, so that pairing again needs only a new code.
 */
final class CloudConfig {
    private CloudConfig() {}

    private static final String PREFS = "cloud_queue";

    /** A server's answer: the HTTP status and its JSON body (empty when the body is not JSON). */
    static final class Reply {
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body) { this.code = code; this.body = body; }

        boolean ok() { return code >= 200 && code < 300; }

        /** The server's own "error" text, or the status when it gave none. */
        String error() {
            String e = body.optString("error");
            return e.isEmpty() ? "The server answered HTTP " + code : e;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean paired(Context c) { return !token(c).isEmpty(); }

    static String token(Context c) { return prefs(c).getString("token", ""); }

    static String server(Context c) { return prefs(c).getString("server", ""); }

    static String account(Context c) { return prefs(c).getString("account", ""); }

    static void save(Context c, String server, String token, String account, String device) {
        prefs(c).edit().putString("server", server).putString("token", token)
                .putString("account", account).putString("device", device).apply();
    }

    static void forget(Context c) {
        prefs(c).edit().remove("token").remove("account").remove("device").apply();
    }

    /**
     * What the user typed as a base address: trimmed, without trailing slashes, and with https://
     * when no scheme is given. Nothing typed stays empty.
     */
    static String cleanServer(String typed) {
        String s = typed.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (!s.isEmpty() && !s.contains("://")) s = "https://" + s;
        return s;
    }

    /**
     * POSTs body as JSON to server/path, with the token as a bearer token when there is one.
     * Throws IOException when the server can't be reached.
     */
    static Reply post(String server, String path, String token, JSONObject body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(server + "/" + path).openConnection();
        try {
            con.setConnectTimeout(10_000);
            con.setReadTimeout(30_000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            if (token != null) con.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
                in.close();
            }
            JSONObject json;
            try {
                json = new JSONObject(text.toString("UTF-8"));
            } catch (JSONException e) {
                json = new JSONObject();
            }
            return new Reply(code, json);
        } finally {
            con.disconnect();
        }
    }
}
