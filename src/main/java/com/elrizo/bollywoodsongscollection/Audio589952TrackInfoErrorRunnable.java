/*
 * On a failed lookup, removes the progress dialog and shows a long unable_to_get_track_info toast
 * without changing any info field.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589952TrackInfoErrorRunnable
    implements Runnable {
    Audio589952TrackInfoErrorRunnable(Audio589952 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio589952 audio;
}
