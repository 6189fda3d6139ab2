package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio589985 audio;

    TrackInfoErrorTask(Audio589985 audio) {
        this.audio = audio;
    }

    @Override
	public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
