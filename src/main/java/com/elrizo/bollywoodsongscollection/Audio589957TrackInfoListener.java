/*
 * Fills an Audio589957 screen's info fields from a fetched TrackInfo, then shows the track-info
 * dialog. onTrackInfo first closes the progress dialog and ends the lookup. It takes the title and
 * url from the item and the artist, album and genre from the info. It then pushes the fields into
 * the dialog text and redraws the screen before showing the dialog.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589957TrackInfoListener implements TrackInfoListener {
	
	final Audio589957 outer;
	final AudioItem item;

	Audio589957TrackInfoListener(Audio589957 view, AudioItem itm) {
    	super();
    	outer = view;
    	item = itm;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) {
	     outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
	     outer.finishTrackInfoLookup(); 
   	     // Break out the file parameters and update the references
	     outer.infoTitle = item.title; 
	     // A null info leaves artist, album and genre empty, so the dialog then shows only the
	     // title and url.
	     if (info != null) {
		     outer.infoArtist = info.artist; 
		     outer.infoAlbum = info.album; 
		     outer.infoGenre = info.genre;
	     } else {
	         outer.infoArtist = ""; 
		     outer.infoAlbum = ""; 
		     outer.infoGenre = "";
	     }
         outer.infoComment = ""; 
         outer.infoUrl = item.url;
          
         outer.updateTrackInfo();
         outer.trackInfoShown = true;
         outer.refreshControls();
         outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);	  
	}
}
