/*
 * Connects a download for one audio item back to Audio589958: each result goes to
 * handleDownloadResult along with that item, and only some error messages are stored.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589958DownloadListener implements Downloader.DownloadListener
{
	Audio589958DownloadListener(Audio589958 a, AudioItem audItem)
	{
		audio = a;
		item = audItem;
	}

	@Override
	public final void onError(String status, int code)
	{
		// only the messages of status codes -3 and -1 are kept
		if (code == -3 ||
				code == -1)
		{
			audio.lastDownloadMessage = status;
		}
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		audio.handleDownloadResult(item, result);
	}

	final Audio589958 audio;
	final AudioItem item;
}
