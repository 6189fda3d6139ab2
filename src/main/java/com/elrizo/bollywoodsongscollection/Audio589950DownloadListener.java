/*
 * Forwards one item's download result to the Audio589950 screen and records some error messages on
 * it.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589950DownloadListener implements Downloader.DownloadListener {

    final Audio589950 owner;
    final AudioItem item;

    Audio589950DownloadListener(Audio589950 mainView, AudioItem audioItem) {
        owner = mainView;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.handleDownloadResult(item, result);
    }

    @Override
    public final void onError(String msg, int status) {
        // Only -3 and -1 overwrite the stored message; any other status is ignored.
        if (status == -3 || status == -1)
            owner.downloadError = msg;
    }
}
