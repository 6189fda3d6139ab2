/*
 * Download callback tied to one audio item: messages with status -3 or -1 are stored as the
 * activity's download error text, and results are passed to handleDownloadResult together with the
 * item.
 */
package com.elrizo.bollywoodsongscollection;

final class TrackDownloadListener implements Downloader.DownloadListener {
	final Audio589948 audio;
	final AudioItem item;

	TrackDownloadListener(final Audio589948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(final String message, final int status) {
		switch (status) {
		// Only statuses -3 and -1 record the message; all other statuses are ignored.
		case -3:
		case -1: {
			audio.downloadErrorMessage = message;
			break;
		}
		default:
			break;
		}
	}

	@Override
	public final void onResult(final DownloadResult downloadResult) {
		audio.handleDownloadResult(item, downloadResult);
	}
}
