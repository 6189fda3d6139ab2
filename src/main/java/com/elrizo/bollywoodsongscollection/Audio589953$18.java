package com.elrizo.bollywoodsongscollection;

final class Audio589953$18
    implements Runnable
{

    Audio589953$18(Audio589953 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelInfoRequest();
        activity.refreshControls();
        activity.itemName = item.title;
        activity.title = "";
        activity.album = "";
        activity.artist = "";
        activity.extra = "";
        activity.itemUrl = item.url;
        activity.updateInfoViews();
        activity.infoLoaded = true;
        activity.showDialog(2);
    }

    final Audio589953 activity;
    final AudioItem item;
}
