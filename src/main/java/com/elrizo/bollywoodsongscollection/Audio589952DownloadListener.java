package com.elrizo.bollywoodsongscollection;

// Passes download results for an item back to the activity.
final class Audio589952DownloadListener
    implements Downloader.DownloadListener {
    /**
     * Keeps the activity and the item so the results can be passed back to them.
     */
    Audio589952DownloadListener(Audio589952 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        // The item fixed at construction is passed along, so each result is matched to its own
        // track.
        audio.handleDownloadResult(item, downloadresult);
    }

    // Keeps the message only for the codes -3 and -1.
    @Override
    public final void onError(String message, int code) {
        // For any other code, the earlier errorMessage stays as it was.
        if (code == -3 || code == -1) {
            audio.errorMessage = message;
        }
    }

    /**
     * Both are set only in the constructor.
     */
    final Audio589952 audio;
    final AudioItem item;
}
