/*
 * When track info arrives, closes dialog 3, calls the owner's access$5300 and access$5100 helpers,
 * fills the owner's trackInfo fields, then calls access$5500 and shows dialog 2. Title and
 * description always come from the item, and a null TrackInfo leaves artist, album and year as
 * empty strings.
 */
package com.selvario.kou.exo;

final class Audio624059$17 implements MetadataCallback {
  final Audio624059 owner;
  final AudioItem item;

  Audio624059$17(Audio624059 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio624059.access$5300(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio624059.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio624059.access$5500(owner);
    owner.showDialog(2);
  }
}
