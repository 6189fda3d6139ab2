package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589953$19
    implements Runnable
{

    Audio589953$19(Audio589953 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio589953 activity;
}
