/*
 * Forwards one item's download result to the Audio589956 screen and keeps some error messages on
 * it.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589956DownloadListener implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio589956 outer;

    Audio589956DownloadListener(Audio589956 audio589956, AudioItem audioitem) {
        outer = audio589956;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        outer.handleDownloadResult(item, downloadresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only -3 and -1 store the message; other codes leave the last stored message unchanged.
        if (code == -3 || code == -1)
            outer.errorMessage = message;
    }
}
