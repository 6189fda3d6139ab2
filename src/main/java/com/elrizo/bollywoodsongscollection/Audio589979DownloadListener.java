/*
 * Passes a download's result for one item on to the screen, and keeps the error message only for
 * codes -3 and -1.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589979DownloadListener implements Downloader.DownloadListener {
	final Audio589979 owner;
	final AudioItem item;

	Audio589979DownloadListener(Audio589979 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		owner.handleDownloadResult(item, downloadResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Any other code leaves downloadErrorMessage as it was.
		if (code == -3 || code == -1) {
			owner.downloadErrorMessage = message;
		}
	}
}
