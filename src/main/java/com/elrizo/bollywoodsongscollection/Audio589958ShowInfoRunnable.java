/*
 * Runnable that closes dialog 3, ends the track info lookup, refreshes the playlist and shows
 * dialog 2 for one item, using only its title and URL with the other info fields blank.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589958ShowInfoRunnable implements Runnable
{
	/**
	 * Same dialog IDs as the other Audio589958 helpers use.
	 */
	private static final int DIALOG_ID_ENCYCLOPEDIA = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	Audio589958ShowInfoRunnable(Audio589958 a, AudioItem audItem)
	{
		audio = a;
		item = audItem;
	}
		
	@Override
	public final void run()
	{
		audio.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
		audio.finishTrackInfoLookup();
		audio.refreshPlaylist();

		audio.infoTitle = item.title;

		audio.infoArtist = audio.infoAlbum = audio.infoSummary = audio.infoDetails = "";
		audio.infoLink = item.url;
		audio.updateTrackInfo();

		audio.trackInfoShown = true;
		audio.showDialog(DIALOG_ID_ENCYCLOPEDIA);
	}
	
	final Audio589958 audio;
	final AudioItem item;
}
