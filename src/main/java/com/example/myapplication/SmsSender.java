/*
 * Sends one SMS and waits for the phone's per-part sent confirmations, turning the outcome into a
 * Result that is sent, waiting or failed. send checks the input and the permission, splits the
 * message, registers a receiver for a unique set of broadcast actions, and hands the parts to
 * SmsManager. It then blocks on a latch until every part reports or the timeout passes. The
 * receiver is delivered on the main thread, so send has to run off it; blocking there would stop
 * the confirmations from arriving until the wait expires.
 */
package com.example.myapplication;

import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class SmsSender {

    private SmsSender() {}

    private static final String TAG = "SmsSender";
    /**
     * Prefix for the per-send broadcast actions; SEQ appends a process-wide counter so concurrent
     * sends listen on different actions.
     */
    private static final String ACTION_SMS = "com.example.smartsmsserver.SMS_SENT_";
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Quanto tempo esperar a operadora antes de desistir de medir o resultado. */
    static final long RESULT_WAIT_SECONDS = 30;

    /** Resultado honesto de um envio: "entregue" exige confirmação real do aparelho. */
    public static final class Result {
        final boolean sent;       // true só quando o aparelho confirmou o envio
        final boolean waiting;    // entregue à pilha, mas sem confirmação a tempo — NÃO é falha
        final String error;       // null quando sent == true
        final String number;      // número normalizado (o que de fato foi para a pilha)
        final int parts;          // trechos confirmados (quando sent)

        private Result(boolean sent, boolean waiting, String error, String number, int parts) {
            this.sent = sent; this.waiting = waiting; this.error = error;
            this.number = number; this.parts = parts;
        }

        public static Result ok(String number, int parts) {
            return new Result(true, false, null, number, parts);
        }
        public static Result fail(String number, String error) {
            return new Result(false, false, error, number, 0);
        }
        /**
         * A waiting result still carries a message in error even though it is not a failure;
         * WebServer returns it with status 202.
         */
        public static Result waiting(String number) {
            return new Result(false, true,
                    "The phone handed the SMS over but the network did not answer within "
                            + RESULT_WAIT_SECONDS + " seconds. It may still be delivered.", number, 0);
        }
    }

    /**
     * Remove espaços e hífens do número. Um número sem '+' com mais de 10 dígitos recebe o '+'
     * do formato internacional; os mais curtos passam sem alteração.
     */
    public static String normaliseNumber(String number) {
        String n = number.replace(" ", "").replace("-", "");
        // "011 98765-4321" becomes "011987654321", which has 12 digits and no '+', so it becomes
        // "+011987654321". "98765-4321" becomes "987654321", which has 9 digits and stays as is. A
        // null argument would throw, which is why send passes "" instead.
        if (!n.isEmpty() && !n.startsWith("+") && n.length() > 10) {
            n = "+" + n;
        }
        return n;
    }

    public static Result send(Context context, String rawNumber, String rawMessage) {
        Context app = context.getApplicationContext();
        // A null number becomes "" and fails on the next check instead of throwing inside
        // normaliseNumber.
        String number = normaliseNumber(rawNumber == null ? "" : rawNumber.trim());
        String message = rawMessage == null ? "" : rawMessage.trim();

        if (number.isEmpty()) return Result.fail(number, "Missing phone number");
        if (message.isEmpty()) return Result.fail(number, "Missing message");
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return Result.fail(number, "SMS permission is not granted on the phone. Open Smart SMS Server and allow SMS.");
        }

        SmsManager smsManager = smsManager(app);
        if (smsManager == null) {
            return Result.fail(number, "The phone has no SMS service (no SIM card?).");
        }

        ArrayList<String> parts = smsManager.divideMessage(message);
        // Math.max keeps count at least 1 even if the split list is empty, so the latch and the
        // intent loop always cover a part.
        int count = Math.max(1, parts.size());

        // On the third send of the process the prefix is "...SMS_SENT_3_" and the parts are
        // "..._3_0", "..._3_1". Because PendingIntents match by intent action as well as request
        // code, the distinct actions stop these one-shot intents, all with request code 0, from
        // colliding.
        String action = ACTION_SMS + SEQ.incrementAndGet() + "_";
        CountDownLatch latch = new CountDownLatch(count);
        // A one-element array lets the receiver write the error; it also serves as the lock for
        // that write and for the final read.
        String[] firstError = new String[1];

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first non-OK code is kept. Every part counts the latch down whatever
                // its result, so a failure does not end the wait early.
                int resultCode = getResultCode();
                if (resultCode != Activity.RESULT_OK) {
                    synchronized (firstError) {
                        if (firstError[0] == null) {
                            firstError[0] = describe(resultCode);
                        }
                    }
                }
                latch.countDown();
            }
        };

        IntentFilter filter = new IntentFilter();
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String part = action + i;
            filter.addAction(part);
            // setPackage keeps the broadcast inside this app.
            Intent intent = new Intent(part).setPackage(app.getPackageName());
            sentIntents.add(PendingIntent.getBroadcast(app, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        }

        // The receiver is registered before sending so no confirmation is missed. From API 33 it
        // is marked not exported, so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }

        try {
            if (count == 1) {
                smsManager.sendTextMessage(number, null, message, sentIntents.get(0), null);
            } else {
                smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
            }

            // Espera a confirmação de todos os trechos; sem resposta a tempo o SMS ainda pode
            // ser entregue, por isso o resultado é "waiting" e não "failed".
            boolean finished = latch.await(RESULT_WAIT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                return Result.waiting(number);
            }
            synchronized (firstError) {
                if (firstError[0] != null) {
                    return Result.fail(number, firstError[0]);
                }
            }
            // A 3-part message whose parts all report OK within 30 seconds gives ok(number, 3).
            return Result.ok(number, count);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so the caller's thread still sees
            // the interruption.
            Thread.currentThread().interrupt();
            return Result.fail(number, "Interrupted while sending");
        } catch (Exception e) {
            Log.e(TAG, "send", e);
            return Result.fail(number, "The phone could not send the SMS: " + e.getMessage());
        } finally {
            // The receiver is unregistered on every path, timeout included. The try swallows
            // errors from unregistering.
            try {
                app.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
    }

    private static SmsManager smsManager(Context app) {
        // From API 31 the manager comes from getSystemService. Earlier versions use the default
        // SMS subscription id and fall back to SmsManager.getDefault when that id is invalid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return app.getSystemService(SmsManager.class);
        }
        int id = SubscriptionManager.getDefaultSmsSubscriptionId();
        if (id == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return SmsManager.getDefault();
        }
        return SmsManager.getSmsManagerForSubscriptionId(id);
    }

    /**
     * Maps a sent-broadcast result code to a readable sentence; unknown codes keep their number in
     * the text.
     */
    private static String describe(int resultCode) {
        switch (resultCode) {
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "The phone's radio is off (airplane mode).";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "The SMS could not be built (null PDU).";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "No mobile service on the phone (no signal or SIM not ready).";
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "The network refused the SMS (no balance / SMS pack, or a wrong number).";
            default:
                return "The SMS was not sent (error " + resultCode + ").";
        }
    }
}
