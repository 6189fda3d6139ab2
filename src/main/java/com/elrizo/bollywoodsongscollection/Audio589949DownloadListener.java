/*
 * Relays one item's download outcome to the Audio589949 screen: results go to handleDownloadResult
 * with the item attached, and some errors are stored on the screen.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589949DownloadListener implements Downloader.DownloadListener {
    final Audio589949 activity;
    final AudioItem audioItem;

    Audio589949DownloadListener(Audio589949 audio589949, AudioItem audioItem) {
        this.activity = audio589949;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.handleDownloadResult(this.audioItem, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only codes -3 and -1 store the text. Other codes are dropped, so an earlier stored
        // message survives them.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.downloadErrorMessage = error;
        }
    }
}
