/*
 * Receives a track info lookup result and fills the activity's info fields. Title and description
 * always come from the item, and notes are always blank. A null result blanks artist, album and
 * year, as the fallback task does, before the info dialog is shown.
 */
package com.elrizo.bollywoodsongscollection;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio589948 audio;
	final AudioItem item;

	TrackInfoLoadListener(final Audio589948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		audio.finishTrackInfoLookup();
		audio.infoTitle = item.title;

		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;    
			audio.infoAlbum = trackInfo.album;        		
			audio.infoYear = trackInfo.year;
		}
		else {
			audio.infoArtist = "";    
			audio.infoAlbum = "";        		
			audio.infoYear = "";    	
		}

		audio.infoNotes = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfo();

		// The ready flag is set before the refresh and before the dialog is shown, so both see the
		// lookup as finished.
		audio.trackInfoReady = true;
		audio.refreshControls();
		audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
