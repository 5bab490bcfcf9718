/*
 * Carries one string to the activity as a Runnable so it can be posted and run later, either shown
 * as a pairing result (mode 0) or appended as a log line (any other mode).
 */
package com.example.myapplication;

public final class ActivityRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public ActivityRunnable(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.showPairResult(this.activity, this.text);
                return;
            default:
                MainActivity.appendLogLine(this.activity, this.text);
                return;
        }
    }
}
