/*
 * Runnable that ends a track info lookup without fetched data: it closes the progress dialog, sets
 * title and description from the item, blanks the other fields, marks the info ready and shows the
 * info dialog.
 */
package com.elrizo.bollywoodsongscollection;

final class TrackInfoFallbackTask implements Runnable {
	final Audio589948 audio;
	final AudioItem item;

	TrackInfoFallbackTask(final Audio589948 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);		
		audio.finishTrackInfoLookup();
		// The list is redrawn before the fields are filled, the reverse of TrackInfoLoadListener.
		audio.refreshControls();
		audio.infoTitle = item.title;
		audio.infoArtist = "";    
		audio.infoAlbum = "";        		
		audio.infoYear = "";    			
		audio.infoNotes = "";
		audio.infoDescription = item.description;
		audio.updateTrackInfo();
		audio.trackInfoReady = true;
		audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
