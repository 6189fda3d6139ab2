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
        Audio589985.access$3300(this.audio, this.item, result);
    }

    @Override
	public final void onError(String uri, int opid) {
        // Only opid -3 and -1 record the URI as failed; other codes are ignored.
        if (opid == -3 || opid == -1) {
            this.audio.errorUri = uri;
        }
    }
}
