/*
 * Closes the progress dialog after a failed lookup and shows a long unable_to_get_track_info
 * toast; the info fields are not changed.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589953TrackInfoErrorRunnable
    implements Runnable
{

    Audio589953TrackInfoErrorRunnable(Audio589953 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio589953 activity;
}
