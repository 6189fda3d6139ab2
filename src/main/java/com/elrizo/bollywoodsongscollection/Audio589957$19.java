package com.elrizo.bollywoodsongscollection;

import android.widget.Toast;

final class Audio589957$19 implements Runnable {

			final Audio589957 outer;
	
	        Audio589957$19(Audio589957 view) {
	        	super();
	        	outer = view;
	        }	        
	        
	        @Override
			public final void run() {
	    	   // Close the busy dialog if it exists
		         outer.removeDialog(3);
				 
		         // Only the dialog is closed here; the info fields and trackInfoShown are left as
		         // they were.
		         Toast.makeText(outer, R.string.unable_to_get_track_info, 
		          Toast.LENGTH_LONG).show();	          
			}	 
    };
