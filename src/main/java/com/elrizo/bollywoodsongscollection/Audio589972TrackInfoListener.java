/*
 * Receives a lookup's answer on the UI thread and shows it in the album 589972 track-info dialog.
 * The title and url always come from the item, and the other fields come from the answer or stay
 * empty.
 */
package com.elrizo.bollywoodsongscollection;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audio589972TrackInfoListener implements TrackInfoListener {

  @Override
  public final void onTrackInfo(final TrackInfo ti) {
    outer.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);

    // AudioActivity runs this only while trackInfoLookup is still this lookup; clearing it drops
    // any later answer.
    outer.finishTrackInfoLookup();

    outer.infoTitle = item.title;
    // readTrackInfo returns null on a 404, so an unknown track shows just its title and url.
    if (ti != null) {
      outer.infoArtist = ti.artist;
      outer.infoAlbum = ti.album;
      outer.infoGenre = ti.genre;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoUrl = item.url;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.refreshControls();
    outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
  }

  final Audio589972 outer;
  final AudioItem item;

  Audio589972TrackInfoListener(final Audio589972 audio, final AudioItem item) {
    outer = audio;
    this.item = item;
  }
}
