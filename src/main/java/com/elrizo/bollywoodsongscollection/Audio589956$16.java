package com.elrizo.bollywoodsongscollection;

/**
 * Relays download results to the outer activity and keeps the status text for the codes -3 and -1.
 */
final class Audio589956$16 implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio589956 outer;

    Audio589956$16(Audio589956 audio589956, AudioItem audioitem) {
        outer = audio589956;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        Audio589956.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message; other status codes are ignored.
        if (i == -3 || i == -1)
            outer.errorMessage = s;
    }
}
