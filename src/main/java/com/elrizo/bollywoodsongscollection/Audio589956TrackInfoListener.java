/*
 * Combines a lookup result with the item's title and url, shows them through updateTrackInfo, and
 * then opens the info dialog.
 */
package com.elrizo.bollywoodsongscollection;

final class Audio589956TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio589956 outer;

    Audio589956TrackInfoListener(Audio589956 audio589956, AudioItem audioitem) {
        outer = audio589956;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        outer.finishTrackInfoLookup();
        outer.infoTitle = item.title;
        // With a null result, artist, album and genre become blank strings, so the dialog still
        // opens.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.url;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        // Controls are refreshed after showingTrackInfo is set, so the refresh runs after the
        // fields are set.
        outer.refreshControls();
        outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
