/*
 * Shows the info dialog from the item alone: itemName and url come from the item, and the
 * looked-up title, album, artist and extra are blank.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589953ShowInfoRunnable
    implements Runnable
{

    Audio589953ShowInfoRunnable(Audio589953 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        activity.cancelInfoRequest();
        activity.refreshControls();
        // The item's title goes to itemName; the title field is for the looked-up title and is
        // blanked here.
        activity.itemName = item.title;
        activity.title = "";
        activity.album = "";
        activity.artist = "";
        activity.extra = "";
        activity.itemUrl = item.url;
        activity.updateInfoViews();
        activity.infoLoaded = true;
        activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    final Audio589953 activity;
    final AudioItem item;
}
