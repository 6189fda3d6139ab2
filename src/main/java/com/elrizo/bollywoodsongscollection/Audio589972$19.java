package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio589972$19 implements Runnable {

  @Override
  public final void run() {
    // Closes dialog 3 so it does not stay open behind the failure message.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

  final Audio589972 outer;

  Audio589972$19(final Audio589972 audio) {
    outer = audio;
  }
}
