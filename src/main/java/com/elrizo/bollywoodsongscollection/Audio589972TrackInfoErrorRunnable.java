/*
 * Closes the progress dialog and shows a long toast that the track info could not be got, when a
 * lookup on album 589972's screen fails.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio589972TrackInfoErrorRunnable implements Runnable {

  @Override
  public final void run() {
    outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

  final Audio589972 outer;

  Audio589972TrackInfoErrorRunnable(final Audio589972 audio) {
    outer = audio;
  }
}
