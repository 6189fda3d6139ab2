/*
 * Opens the info dialog for an item without looked-up data: title and url come from the item, and
 * the other fields are blanked.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589950ShowInfoRunnable implements Runnable {

    final Audio589950 owner;
    final AudioItem item;

    Audio589950ShowInfoRunnable(Audio589950 mainView, AudioItem audioItem) {
        owner = mainView;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        owner.finishTrackInfoLookup();
        // Controls are refreshed here, before the fields change, unlike the listener path, which
        // refreshes them afterwards.
        owner.updateControls();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;

        // Called only once all six fields hold values for this item, since it reads them together.
        owner.updateTrackInfoFields();
        owner.trackInfoLoaded = true;
        owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
