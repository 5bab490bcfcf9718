/*
 * Answers HTTP GET requests by sending the SMS named in the query string and replying with a small
 * JSON body, and it also holds the static log used across the app. A GET with no query returns a
 * status document. A query must carry a non-blank phoneNumber and message; they go to
 * SmsSender.send, whose Result picks 200, 202 or 500. NanoHTTPD calls serve on its request
 * threads, so each request blocks its thread for up to the SMS wait.
 */
package com.example.myapplication;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class WebServer extends NanoHTTPD {

    private static final String TAG = "WebServer";
    /**
     * One static listener is shared by all instances and replaced on each setLogListener call; log
     * copies it to a local first, so a concurrent reset to null cannot cause a call on null.
     */
    private static LogListener logListener;

    private final Context context;

    public WebServer(int port, Context context) {
        super(port);
        // Keeps the application context so the server outlives any activity context it was given.
        this.context = context.getApplicationContext();
    }

    // ── Logging ──────────────────────────────────────────────────────────────

    /** Registra uma linha no logcat e encaminha para a UI (se houver ouvinte). */
    public static void log(String message) {
        Log.d(TAG, message);
        LogListener l = logListener;
        if (l != null) l.onLog(message);
    }

    public static void setLogListener(LogListener l) { logListener = l; }

    public interface LogListener { void onLog(String line); }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    @Override
    public Response serve(IHTTPSession session) {
        // Any other method, such as POST, gets 405 before any parsing.
        if (!Method.GET.equals(session.getMethod())) {
            return json(Response.Status.METHOD_NOT_ALLOWED, "failed", "Only GET is supported", null);
        }

        String query = session.getQueryParameterString();
        // A blank query works as a health check: 200 with a fixed status JSON and nothing sent.
        if (query == null || query.trim().isEmpty()) {
            return newFixedLengthResponse(Response.Status.OK, "application/json",
                    "{\"status\":\"running\",\"app\":\"Smart SMS Server\",\"version\":\"1.3.0\"}");
        }

        // URLDecoder turns '+' into a space, so a '+' in phoneNumber must arrive as %2B;
        // normaliseNumber puts a '+' back only on numbers longer than 10 digits.
        Map<String, String> params = parseQueryString(query);
        String rawNumber = params.get("phoneNumber");
        String rawMessage = params.get("message");

        if (rawNumber == null || rawNumber.trim().isEmpty()) {
            log("Bad request — phoneNumber missing");
            return json(Response.Status.BAD_REQUEST, "failed", "Missing parameter: phoneNumber", null);
        }
        if (rawMessage == null || rawMessage.trim().isEmpty()) {
            log("Bad request — message missing");
            return json(Response.Status.BAD_REQUEST, "failed", "Missing parameter: message", null);
        }

        // A normalização aqui só serve para o log mostrar o número no formato em que ele vai
        // de fato para a operadora.
        log("Wi-Fi: sending SMS"
                + "  to=" + SmsSender.normaliseNumber(rawNumber.trim())
                + "  (" + rawMessage.trim().length() + " characters)");

        // The raw values are passed on because SmsSender trims and normalises them itself.
        SmsSender.Result result = SmsSender.send(context, rawNumber, rawMessage);

        if (result.sent) {
            log("SUCCESS — " + result.parts + " part(s) sent  to=" + result.number);
            return newFixedLengthResponse(Response.Status.OK, "application/json",
                    "{\"status\":\"success\",\"to\":\"" + esc(result.number) + "\",\"parts\":" + result.parts + "}");
        }
        if (result.waiting) {
            log("WAITING — no answer from the network  to=" + result.number);
            // No confirmation in time gives 202 Accepted with status "waiting" rather than an
            // error code.
            return json(Response.Status.ACCEPTED, "waiting", result.error, result.number);
        }
        log("FAILED — " + result.error + "  to=" + result.number);
        // Every other outcome, including a missing permission or a refused send, gives 500.
        return json(Response.Status.INTERNAL_ERROR, "failed", result.error, result.number);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Monta {"status":...,"to":...,"error":...}; "to" e "error" são escapados. */
    private Response json(Response.Status status, String state, String error, String to) {
        // json(BAD_REQUEST, "failed", "Missing parameter: message", null) produces
        // {"status":"failed","error":"Missing parameter: message"}. state is not escaped, so only
        // fixed literals are passed for it.
        StringBuilder body = new StringBuilder();
        body.append("{\"status\":\"").append(state).append("\"");
        if (to != null) body.append(",\"to\":\"").append(esc(to)).append("\"");
        body.append(",\"error\":\"").append(esc(error)).append("\"}");
        return newFixedLengthResponse(status, "application/json", body.toString());
    }

    /** JSON escaping simples: barras invertidas, aspas e quebras de linha. */
    private static String esc(String s) {
        if (s == null) return "";
        // Newlines become spaces rather than \n escapes.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
    }

    private static Map<String, String> parseQueryString(String queryString) {
        Map<String, String> result = new HashMap<>();
        if (queryString == null || queryString.isEmpty()) return result;
        for (String pair : queryString.split("&")) {
            int sep = pair.indexOf('=');
            // Pairs with no '=' or an empty key (sep 0) are skipped, so "a=1&b&=2" yields only
            // a→1.
            if (sep <= 0) continue;
            try {
                String key = URLDecoder.decode(pair.substring(0, sep), "UTF-8");
                String value = URLDecoder.decode(pair.substring(sep + 1), "UTF-8");
                // A repeated key keeps its last value, and a pair with a malformed percent escape
                // is dropped silently.
                result.put(key, value);
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            }
        }
        return result;
    }
}
