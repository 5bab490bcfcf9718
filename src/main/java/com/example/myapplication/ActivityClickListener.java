/*
 * Forwards a button click to one of four MainActivity handlers picked by a mode number fixed at
 * construction, so one listener class can serve several buttons.
 */
package com.example.myapplication;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ActivityClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                MainActivity.cloudButtonClick(this.activity, v);
                return;
            case 1:
                MainActivity.toggleServerClick(this.activity, v);
                return;
            case 2:
                MainActivity.copyIpClick(this.activity, v);
                return;
            // Any mode other than 0, 1 and 2 lands here and clears the log.
            default:
                MainActivity.clearLog(this.activity, v);
                return;
        }
    }
}
