/*
 * Pairs the app with the cloud queue server from stubs/cloud_queue.py, started once per class, and
 * drives it through PhoneHost by taps and typed fields. Each test opens MainActivity fresh and
 * grants the SMS permission it asks for at launch, and the admin/ paths let a test queue messages,
 * hand out pairing codes, remove phones and read the server's state. Because CloudPoller keeps its
 * status in static fields, each test resets them on close so one test's state never leaks into the
 * next.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/** The cloud queue jobs, through the app as PhoneHost runs it, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    private static Process stub;
    private static String stubAddress;

    private final PhoneHost host = new PhoneHost();
    private MainActivity app;

    @BeforeClass
    public static void startStub() throws Exception {
        int port;
        // Opening and closing a socket on port 0 finds a port that is free at that moment, for the
        // script to listen on.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        stub = new ProcessBuilder("python3", "stubs/cloud_queue.py", "--port", "" + port).redirectErrorStream(true).start();
        // Waits for the script's first line of output, with stderr merged in, so no test posts
        // before the server listens.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        stubAddress = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopStub() { stub.destroy(); }

    @Before
    public void open() throws Exception {
        app = host.open();
        host.answer(true);
    }

    @After
    public void close() {
        host.close();
        // CloudPoller.state is static and outlives the activity, so a "Removed…" or error text
        // would otherwise carry into the next test.
        CloudPoller.state = "";
    }

    private static JSONObject admin(String path, JSONObject body) throws Exception {
        // A null token sends no Authorization header, so the admin calls go out unauthenticated.
        return CloudConfig.post(stubAddress, "admin/" + path, null, body).body;
    }

    private String text(int id) { return ((TextView) app.findViewById(id)).getText().toString(); }

    private String dialogMessage() {
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void connect(String server, String code) throws Exception {
        // Opens the pairing dialog, whose first field is the server address and whose second is
        // the code; button1 is the positive button.
        host.tap("cloudButton");
        host.type(1, server);
        host.type(2, code);
        host.tap("button1");
    }

    private void pair() throws Exception {
        // The spaces and trailing slash check that the typed address goes through
        // CloudConfig.cleanServer before pairing.
        connect(" " + stubAddress + "/ ", admin("code", new JSONObject()).getString("code"));
        assertTrue(host.stepUntil(() -> host.dialog() != null && dialogMessage().startsWith("Connected to Test account")));
        host.tap("button1");
    }

    @Test
    public void pairedPhoneSendsTheQueuedSmsAndReportsThem() throws Exception {
        pair();
        assertEquals("Paired: Test account", text(AppResources.id.cloudStatusText));
        // The message is queued before the server button is tapped, so the poller's first poll
        // already finds it.
        admin("queue", new JSONObject().put("phoneNumber", "+15551234").put("message", "From the cloud"));
        host.tap("serverButton");
        assertTrue(host.stepUntil(() -> CloudPoller.sentThisRun == 1));
        assertTrue(host.stepUntil(() -> readState().contains("\"status\": \"sent\"")));
        assertTrue(host.stepUntil(() -> text(AppResources.id.cloudStatusText).equals("Connected: Test account")));
        assertTrue(text(AppResources.id.cloudDetailText).matches("Last check \\d+ s ago · 1 sent since start"));
    }

    @Test
    public void removedOnTheServerForgetsThePairing() throws Exception {
        pair();
        host.tap("serverButton");
        assertTrue(host.stepUntil(() -> CloudPoller.state.equals("Connected")));
        org.json.JSONArray phones = new JSONObject(readState()).getJSONArray("phones");
        // Removing the phone makes the server answer the next poll with 401, and CloudPoller.call
        // then forgets the pairing.
        admin("remove", phones.getJSONObject(phones.length() - 1));
        assertTrue(host.stepUntil(() -> CloudPoller.state.startsWith("Removed")));
        assertFalse(CloudConfig.paired(app));
        assertTrue(host.stepUntil(() -> text(AppResources.id.cloudDetailText).startsWith("Removed")));
    }

    @Test
    public void pairingAnsweredAfterTheScreenIsLeftOpensNoDialog() throws Exception {
        // A bare socket that answers only when the test chooses, so the pairing reply arrives
        // after the activity has finished.
        try (ServerSocket slow = new ServerSocket(0)) {
            connect("http://127.0.0.1:" + slow.getLocalPort(), "123456");
            app.finish();
            try (Socket answer = slow.accept()) {
                // A raw HTTP/1.0 reply; shutting down output marks the body's end, and reading all
                // input lets the client finish sending before the socket closes.
                answer.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"token\":\"t\"}".getBytes());
                answer.shutdownOutput();
                answer.getInputStream().readAllBytes();
            }
        }
        assertTrue(host.stepUntil(() -> text(AppResources.id.logTextView).contains("paired with")));
        // Gives a late dialog time to be posted; the step then shows it if one was posted.
        Thread.sleep(200);
        host.step();
        assertNull(host.dialog());
    }

    @Test
    public void unreachableServerShowsAndIsTriedAgain() throws Exception {
        // Nothing is expected to listen on loopback port 9, so each poll fails to connect.
        CloudConfig.save(app, "http://127.0.0.1:9", "token", "Account", "Phone");
        host.tap("serverButton");
        assertTrue(host.stepUntil(() -> CloudPoller.state.startsWith("Can't reach the server")));
        // Only a 401 answer ends a pairing; connection failures keep it and polling goes on.
        assertTrue(CloudConfig.paired(app));
    }

    @Test
    public void shortCodeEmptyAddressAndWrongCodeAreRefused() throws Exception {
        // A five-digit code is refused before any request is made.
        connect(stubAddress, "12345");
        assertEquals("Enter the server address and the 6-digit code.", ShadowToast.getTextOfLatestToast());
        // Clears the toast so the next check sees the second refusal rather than the first.
        ShadowToast.reset();
        // A blank address becomes empty in cleanServer and is refused the same way.
        connect(" ", "123456");
        assertEquals("Enter the server address and the 6-digit code.", ShadowToast.getTextOfLatestToast());
        connect(stubAddress, "000000");
        assertTrue(host.stepUntil(() -> host.dialog() != null && dialogMessage().equals("Unknown or used pairing code.")));
        assertFalse(CloudConfig.paired(app));
    }

    @Test
    public void typedAddressBecomesABaseAddress() {
        assertEquals("https://queue.example.com", CloudConfig.cleanServer(" queue.example.com// "));
        assertEquals("http://localhost:8090", CloudConfig.cleanServer("http://localhost:8090/"));
        assertEquals("", CloudConfig.cleanServer("  "));
    }

    @Test
    public void disconnectAsksThenForgets() throws Exception {
        pair();
        host.tap("cloudButton");
        assertTrue(dialogMessage().startsWith("Stop collecting SMS"));
        host.tap("button1");
        assertFalse(CloudConfig.paired(app));
        assertEquals(app.getString(AppResources.string.cloud_off), text(AppResources.id.cloudStatusText));
    }

    private static String readState() {
        try {
            return new String(new URL(stubAddress + "/admin/state").openStream().readAllBytes());
        } catch (Exception e) {
            // Returning the error text instead of throwing lets stepUntil simply keep polling
            // until the state arrives.
            return e.toString();
        }
    }
}
