package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be read.
 */
final class Audio589956$19 implements Runnable {
    final Audio589956 outer;

    Audio589956$19(Audio589956 audio589956) {
        outer = audio589956;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
