/*
 * Closes the progress dialog and shows a long toast when an album 589979 lookup fails.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589979TrackInfoErrorRunnable implements Runnable {
	final Audio589979 owner;

	Audio589979TrackInfoErrorRunnable(Audio589979 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
