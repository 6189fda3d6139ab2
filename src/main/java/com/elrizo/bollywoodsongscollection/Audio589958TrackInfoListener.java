/*
 * Takes a track info lookup result for one item, fills Audio589958's info fields and shows dialog
 * 2. Title and link always come from the item; artist, album and summary come from the result, or
 * are empty when it is null.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589958TrackInfoListener implements TrackInfoListener
{
	private static final int DIALOG_ID_ENCYCLOPEDIA = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	Audio589958TrackInfoListener(Audio589958 a, AudioItem audItem)
	{
		audio = a;
		item = audItem;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
		audio.finishTrackInfoLookup();

		audio.infoTitle = item.title;
		if (info != null)
		{
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoSummary = info.summary;
		}
		else
		{
			audio.infoArtist = audio.infoAlbum = audio.infoSummary = "";
		}
		audio.infoDetails = "";
		audio.infoLink = item.url;

		audio.updateTrackInfo();

		audio.trackInfoShown = true;
		// Unlike Audio589958ShowInfoRunnable, this refreshes the playlist after the info fields
		// are updated.
		audio.refreshPlaylist();

		audio.showDialog(DIALOG_ID_ENCYCLOPEDIA);
	}

	final Audio589958 audio;
	final AudioItem item;
}
