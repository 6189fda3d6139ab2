/*
 * Shows the info dialog from the item alone: the title and url come from the item, and artist,
 * album, genre and comment are blanked.
 */
package com.elrizo.bollywoodsongscollection;

 final class Audio589957ShowInfoRunnable implements Runnable {
 
			final Audio589957 outer;
			final AudioItem item;
			
	        Audio589957ShowInfoRunnable(Audio589957 view, AudioItem itm) {
	        	super();
	        	outer = view;
	        	item = itm;
	        }
			
	        @Override
			public final void run() {
				 // The progress dialog is removed and the lookup ended before anything else, then
				 // controls are refreshed before the fields change.
				 outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
				 outer.finishTrackInfoLookup(); 
				 outer.refreshControls();
				  // Break out the file parameters and update the references
		         outer.infoTitle = item.title; 
		         outer.infoArtist = ""; 
			     outer.infoAlbum = ""; 
			     outer.infoGenre = "";
		         outer.infoComment = ""; 
		         outer.infoUrl = item.url;
		          
		         // All six fields are set by this point, and the trackInfoShown flag is set only
		         // after they are shown.
		         outer.updateTrackInfo();
		         outer.trackInfoShown = true;
		         outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
		         
			}	        
    };
