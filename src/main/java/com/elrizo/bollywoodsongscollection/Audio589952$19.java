package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589952$19
    implements Runnable {
    Audio589952$19(Audio589952 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // A duration of 1 is Toast.LENGTH_LONG.
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Audio589952 audio;
}
