package com.elrizo.bollywoodsongscollection;

/**
 * Shows the track info dialog with only the item's title and url filled in.
 */
final class Audio589972$18 implements Runnable {

  /**
   * Used when no track info is available; only the title and URL are filled.
   */
  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio589972.access$5300(outer);
    Audio589972.access$5500(outer);

    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoUrl = item.url;
    Audio589972.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  final Audio589972 outer;
  final AudioItem item;

  Audio589972$18(final Audio589972 audio, final AudioItem item) {
    outer = audio;
    this.item = item;
  }
}
