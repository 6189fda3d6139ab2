/*
 * Runnable for a failed track info lookup: closes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589958TrackInfoErrorRunnable implements Runnable
{
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	Audio589958TrackInfoErrorRunnable(Audio589958 a)
	{
		audio = a;
	}
				
	@Override
	public final void run()
	{
		audio.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	final Audio589958 audio;
}
