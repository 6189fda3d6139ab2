/*
 * Download listener bound to one AudioItem that passes each result, with that item, to
 * Audio589985.handleDownloadResult and keeps some error messages.
 */
package com.elrizo.bollywoodsongscollection;

final class TrackLookupCallback implements Downloader.DownloadListener {
    final Audio589985 audio;
    final AudioItem item;

    TrackLookupCallback(Audio589985 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onResult(DownloadResult result) {
        this.audio.handleDownloadResult(this.item, result);
    }

    @Override
	public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; other codes are ignored.
        if (code == -3 || code == -1) {
            // Messages for any other code are dropped, so the earlier downloadErrorMessage stays
            // in place.
            this.audio.downloadErrorMessage = message;
        }
    }
}
