/*
 * Runs the app's Wi-Fi SMS server through PhoneHost: the launch permission prompt, starting and
 * stopping ServerService, and HTTP requests to WebServer on loopback port 8080, with the host
 * playing the radio. Requests run on another thread while the test keeps stepping the phone,
 * because an SMS result arrives only when a step fires the sent intent. Other tests cover the
 * log's copy, clear and 200-line limit, a refusal path that ends in a settings dialog, and a port
 * already taken.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ClipboardManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/** The Wi-Fi jobs, through the app as PhoneHost runs it. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final PhoneHost host = new PhoneHost();
    private MainActivity app;

    @Before
    public void open() throws Exception { app = host.open(); }

    @After
    public void close() { host.close(); }

    private String text(int id) { return ((TextView) app.findViewById(id)).getText().toString(); }

    private String log() { return text(AppResources.id.logTextView); }

    private void startServer() throws Exception {
        // Grants the SEND_SMS request that MainActivity makes at launch, without which the server
        // button would prompt instead of starting the service.
        host.answer(true);
        host.tap("serverButton");
        assertTrue(host.stepUntil(ServerService::isRunning));
    }

    /** Sends a request to WebServer while the phone goes on; returns "status body". */
    private String request(String method, String query) throws Exception {
        // The request blocks until the radio reports the SMS, and host.step plays the radio, so
        // the request runs off this thread while stepUntil keeps the phone turning.
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/" + query).openConnection();
                c.setRequestMethod(method);
                // HttpURLConnection throws on getInputStream for 4xx and 5xx answers, so the error
                // stream carries those bodies.
                InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(host.stepUntil(answer::isDone));
        return answer.get();
    }

    @Test
    public void opensStoppedWithVersionAndPlaceholderAndAsksForSms() {
        assertEquals("v1.3.0", text(AppResources.id.versionText));
        assertEquals("Server stopped", text(AppResources.id.serverTextView));
        assertEquals(app.getString(AppResources.string.log_empty), log());
        assertEquals("127.0.0.1", text(AppResources.id.ipAddTextView));
        assertEquals(Manifest.permission.SEND_SMS, host.pendingRequest().requestedPermissions[0]);
    }

    @Test
    public void startWithoutSmsPermissionAsksAgainThenPointsToSettings() {
        // After one refusal the host shows a rationale, so tapping start asks again.
        host.answer(false);
        host.tap("serverButton");
        assertNotNull("asked again after one refusal", host.pendingRequest());
        // A second refusal makes the host ask no more; tapping start then shows the settings
        // dialog and starts no service.
        host.answer(false);
        host.tap("serverButton");
        assertNull(host.pendingRequest());
        assertEquals(app.getString(AppResources.string.sms_perm_title),
                ((TextView) host.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(app.getApplication()).getNextStartedService());
    }

    @Test
    public void startShowsRunningAndStopShowsStopped() throws Exception {
        startServer();
        assertTrue(host.stepUntil(() -> log().contains("Server started — 127.0.0.1:8080")));
        assertEquals("Server running", text(AppResources.id.serverTextView));
        assertEquals("Stop Server", text(AppResources.id.serverButton));
        host.tap("serverButton");
        // The step sees the stop request and destroys the service, which nulls host.service.
        host.step();
        assertFalse(ServerService.isRunning());
        assertNull(host.service);
        assertTrue(log().startsWith("[") && log().contains("Server stopped"));
        assertEquals("Start Server", text(AppResources.id.serverButton));
    }

    @Test
    public void webServerSendsSmsAndRefusesBadRequests() throws Exception {
        startServer();
        assertTrue(request("GET", "").startsWith("200 {\"status\":\"running\""));
        // The spaces and dash are stripped and a plus sign added, giving +5511999998888.
        assertEquals("200 {\"status\":\"success\",\"to\":\"+5511999998888\",\"parts\":1}",
                request("GET", "?phoneNumber=55%2011%2099999-8888&message=Hello%20there"));
        // 200 characters exceed the 160 that fit one SMS, so the message is split into 2 parts.
        assertEquals("200 {\"status\":\"success\",\"to\":\"123\",\"parts\":2}",
                request("GET", "?phoneNumber=123&message=" + "a".repeat(200)));
        assertEquals("400 {\"status\":\"failed\",\"error\":\"Missing parameter: phoneNumber\"}", request("GET", "?message=hi"));
        assertEquals("400 {\"status\":\"failed\",\"error\":\"Missing parameter: message\"}", request("GET", "?phoneNumber=123"));
        // Only GET is served; any other method gets 405.
        assertTrue(request("POST", "").startsWith("405 "));
        assertTrue(log().contains("SUCCESS — 2 part(s) sent  to=123"));
    }

    @Test
    public void radioErrorAnswersFailedWithTheReason() throws Exception {
        startServer();
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(new URL("http://127.0.0.1:8080/?phoneNumber=123&message=hi").openStream().readAllBytes());
            } catch (Exception e) {
                return e.getMessage();
            }
        });
        ShadowSmsManager radio = shadowOf(app.getSystemService(SmsManager.class));
        // Waits for the SMS directly instead of stepping, since a step would report it sent; 100
        // tries of 50 ms give about 5 s.
        for (int i = 0; i < 100 && radio.getLastSentTextMessageParams() == null; i++) Thread.sleep(50);
        // Firing the sent intent with a radio error, then clearing the message so no later step
        // reports it again, makes WebServer answer 500.
        radio.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        radio.clearLastSentTextMessageParams();
        assertTrue(host.stepUntil(answer::isDone));
        // URL.openStream throws on a 500 answer, and the exception's message, which names the
        // response code, becomes the result.
        assertTrue(answer.get(), answer.get().contains("HTTP response code: 500"));
        assertTrue(host.stepUntil(() -> log().contains("FAILED — No mobile service on the phone")));
    }

    @Test
    public void tapOnAddressCopiesItAndClearEmptiesTheLog() throws Exception {
        host.tap("ipCopyArea");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals("127.0.0.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        WebServer.log("a line");
        host.step();
        assertTrue(log().endsWith("] a line"));
        host.tap("clearLogBtn");
        assertEquals(app.getString(AppResources.string.log_empty), log());
    }

    @Test
    public void logKeepsTheNewest200Lines() throws Exception {
        for (int i = 1; i <= 250; i++) WebServer.log("line " + i);
        host.step();
        String[] lines = log().split("\n");
        assertEquals(200, lines.length);
        assertTrue(lines[0].endsWith("] line 250") && lines[199].endsWith("] line 51"));
    }

    @Test
    public void takenPortLogsTheFailureAndTheNotificationSaysSo() throws Exception {
        // Holding port 8080 before the start makes ServerService's bind fail.
        try (ServerSocket taken = new ServerSocket(ServerService.PORT)) {
            host.answer(true);
            host.tap("serverButton");
            assertTrue(host.stepUntil(() -> log().contains("Server could not start on port 8080")));
            assertFalse(ServerService.isRunning());
            assertEquals("Server stopped", text(AppResources.id.serverTextView));
            Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
            assertEquals(app.getString(AppResources.string.notification_failed), n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
