/*
 * Handles a failed info lookup: it removes the progress dialog and shows a long
 * unable_to_get_track_info toast, leaving the fields as they were.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589950TrackInfoErrorRunnable implements Runnable {

    final Audio589950 owner;

    Audio589950TrackInfoErrorRunnable(Audio589950 mainView) {
        owner = mainView;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
