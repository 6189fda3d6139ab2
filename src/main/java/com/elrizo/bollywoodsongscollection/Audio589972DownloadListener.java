package com.elrizo.bollywoodsongscollection;

/**
 * Listens for the background download of an audio item.
 */
final class Audio589972DownloadListener implements Downloader.DownloadListener {

  @Override
  public final void onResult(final DownloadResult result) {
    // Hands the download result and its item back to the outer activity.
    outer.handleDownloadResult(item, result);
  }

  final Audio589972 outer;
  final AudioItem item;

  Audio589972DownloadListener(final Audio589972 audio, final AudioItem item) {
    outer = audio;
    this.item = item;
  }

	/**
	 * Any other code leaves errorMessage as it was, and handleDownloadResult then shows that value
	 * for a download without a path.
	 */
	@Override
	public final void onError(String info, int error) {
		// Only error codes -3 and -1 keep the message
   	if (error == -3 || error == -1)
    	outer.errorMessage = info;
 	}
}
