package com.elrizo.bollywoodsongscollection;

// Passes download results for an item back to the activity.
final class Audio589952$16
    implements Downloader.DownloadListener {
    /**
     * Keeps the activity and the item so the results can be passed back to them.
     */
    Audio589952$16(Audio589952 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        Audio589952.access$3300(audio, item, downloadresult);
    }

    // Keeps the message only for the codes -3 and -1.
    @Override
    public final void onError(String s, int i) {
        // For any other code, the earlier errorMessage stays as it was.
        if (i == -3 || i == -1) {
            audio.errorMessage = s;
        }
    }

    final Audio589952 audio;
    final AudioItem item;
}
