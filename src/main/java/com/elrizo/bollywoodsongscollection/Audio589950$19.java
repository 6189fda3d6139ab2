package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589950$19 implements Runnable {

    final Audio589950 owner;

    Audio589950$19(Audio589950 mainView) {
        owner = mainView;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Only the dialog is closed here. finishTrackInfoLookup is not called and the track fields
        // are left unchanged.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
