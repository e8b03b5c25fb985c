/*
 * Fallback for when no TrackInfo is available: it closes dialog 3, runs access$5300 and
 * access$5500, fills only title and description from the item, blanks the other trackInfo fields,
 * and shows dialog 2.
 */
package com.selvario.kou.exo;

final class Audio624059$18 implements Runnable {
  final Audio624059 owner;
  final AudioItem item;

  Audio624059$18(Audio624059 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio624059.access$5300(owner);
    Audio624059.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio624059.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
