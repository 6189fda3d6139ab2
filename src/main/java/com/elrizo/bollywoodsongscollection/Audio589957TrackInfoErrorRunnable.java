/*
 * Ends a failed track-info lookup on an Audio589957 screen by closing the progress dialog and
 * showing a long toast that the track info could not be got.
 */
package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589957TrackInfoErrorRunnable implements Runnable {

			final Audio589957 outer;
	
	        Audio589957TrackInfoErrorRunnable(Audio589957 view) {
	        	super();
	        	outer = view;
	        }	        
	        
	        @Override
			public final void run() {
	    	   // Close the busy dialog if it exists
		         outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
				 
		         Toast.makeText(outer, R.string.unable_to_get_track_info, 
		          Toast.LENGTH_LONG).show();	          
			}	 
    };
