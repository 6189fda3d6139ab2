/*
 * Ends a failed track info lookup by removing the progress dialog and showing a long toast with
 * the unable_to_get_track_info text. The screen's info fields are left untouched.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589949TrackInfoErrorRunnable implements Runnable {
    final Audio589949 activity;

    Audio589949TrackInfoErrorRunnable(Audio589949 audio589949) {
        this.activity = audio589949;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
