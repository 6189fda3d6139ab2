/*
 * After a failed lookup, removes the progress dialog and shows a long unable_to_get_track_info
 * toast; the info fields stay as they were.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589956TrackInfoErrorRunnable implements Runnable {
    final Audio589956 outer;

    Audio589956TrackInfoErrorRunnable(Audio589956 audio589956) {
        outer = audio589956;
    }

    @Override
    public final void run() {
        outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
