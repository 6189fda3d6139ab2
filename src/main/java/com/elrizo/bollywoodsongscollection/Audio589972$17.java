package com.elrizo.bollywoodsongscollection;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audio589972$17 implements TrackInfoListener {

  @Override
  public final void onTrackInfo(final TrackInfo ti) {
    // Closes dialog 3 before dialog 2 is opened with the fetched info.
    outer.removeDialog(3);

    Audio589972.access$5300(outer);

    outer.infoTitle = item.title;
    // A null result still opens the dialog, with artist, album and genre left blank.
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
    Audio589972.access$5100(outer);
    outer.showingTrackInfo = true;
    Audio589972.access$5500(outer);
    outer.showDialog(2);
  }

  final Audio589972 outer;
  final AudioItem item;

  Audio589972$17(final Audio589972 audio, final AudioItem item) {
    outer = audio;
    this.item = item;
  }
}
