/*
 * Forwards a dialog button press, with its dialog and button index, to one of three MainActivity
 * handlers chosen by a mode number set once in the constructor.
 */
package com.example.myapplication;

import android.content.DialogInterface;

public final class ActivityDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ActivityDialogListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                MainActivity.forgetCloud(this.activity, dialog, which);
                return;
            case 1:
                MainActivity.openBatterySettings(this.activity, dialog, which);
                return;
            // Every mode other than 0 and 1 opens the app settings.
            default:
                MainActivity.openAppSettings(this.activity, dialog, which);
                return;
        }
    }
}
