/*
 * Fills the Audio589950 info fields from a lookup result and the item, then shows the info dialog.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589950TrackInfoListener implements TrackInfoListener {

    final Audio589950 owner;
    final AudioItem item;

    Audio589950TrackInfoListener(Audio589950 mainView, AudioItem audioItem) {
        owner = mainView;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        owner.finishTrackInfoLookup();
        owner.trackTitle = item.title;
        // With a null result, artist, album and year become blank strings instead of null, and the
        // dialog still opens with the item's title and url.
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Comment is always blank and the url always comes from the item, whatever the lookup
        // returned.
        owner.trackComment = "";
        owner.trackUrl = item.url;
        owner.updateTrackInfoFields();
        owner.trackInfoLoaded = true;
        owner.updateControls();
        owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
