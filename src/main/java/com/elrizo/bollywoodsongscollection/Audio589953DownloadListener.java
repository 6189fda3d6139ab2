/*
 * Hands one item's download result to the Audio589953 screen and stores some error messages on it
 * for getDownloadErrorMessage.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589953DownloadListener
    implements Downloader.DownloadListener
{
    Audio589953DownloadListener(Audio589953 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult download_result)
    {
        // The item this listener was built with is passed along, so the screen knows which item
        // the result belongs to.
        activity.handleDownloadResult(item, download_result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message
        if (code == -3 || code == -1)
            activity.downloadErrorMessage = message;
    }

    final Audio589953 activity;
    final AudioItem item;
}
