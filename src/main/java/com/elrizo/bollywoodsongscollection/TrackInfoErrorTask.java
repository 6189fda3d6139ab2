/*
 * Runnable that closes the "getting track info" dialog and shows a long toast saying the track
 * info could not be obtained.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final AudioActivity audio;

	TrackInfoErrorTask(final AudioActivity audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
       	audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);        	
       	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        	
	}
}
