/*
 * Fills the Audio589953 fields from the item and the lookup result and opens the info dialog, with
 * controls refreshed last.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589953TrackInfoListener
    implements TrackInfoListener
{
    Audio589953TrackInfoListener(Audio589953 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        activity.cancelInfoRequest();
        activity.itemName = item.title;
        // A non-null result supplies title, album and artist. A null one blanks all three, but
        // itemName and url still come from the item, so the dialog opens either way.
        if (trackinfo != null)
        {
            activity.title = trackinfo.title;
            activity.album = trackinfo.album;
            activity.artist = trackinfo.artist;
        } else
        {
            activity.title = "";
            activity.album = "";
            activity.artist = "";
        }
        activity.extra = "";
        activity.itemUrl = item.url;
        activity.updateInfoViews();
        activity.infoLoaded = true;
        activity.refreshControls();
        activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    final Audio589953 activity;
    final AudioItem item;
}
