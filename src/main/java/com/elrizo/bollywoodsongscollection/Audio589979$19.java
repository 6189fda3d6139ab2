package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589979$19 implements Runnable {
	final Audio589979 owner;

	Audio589979$19(Audio589979 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user that track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
