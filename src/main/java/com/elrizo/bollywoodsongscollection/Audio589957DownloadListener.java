/*
 * Passes one item's download result to the Audio589957 screen and stores some error messages there
 * for getDownloadErrorMessage.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589957DownloadListener implements Downloader.DownloadListener {
      
	final Audio589957 outer;
	final AudioItem item;
	
    Audio589957DownloadListener(Audio589957 view, AudioItem itm) {
     super();
     outer = view;
     item = itm;
    }
    
    @Override
    public final void onError(String message, int status) {
    	// Only statuses -3 and -1 replace downloadMessage; all others are ignored.
    	if (status == -3 || status == -1) {
        	outer.downloadMessage = message;
    	}
    }
    
    @Override
    public final void onResult(DownloadResult result) {
    	outer.handleDownloadResult(item, result); 
    }
    
}
