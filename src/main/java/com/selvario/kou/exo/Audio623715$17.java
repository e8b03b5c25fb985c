/*
 * Metadata callback for one item: it removes dialog 3, fills the outer instance's info fields from
 * the item and the track info (blank strings when the info is null), sets showTrackInfo, and only
 * then shows dialog 2, so the dialog finds the fields already set.
 */
package com.selvario.kou.exo;

final class Audio623715$17 implements MetadataCallback
{
  final Audio623715 this$0;
  final AudioItem val$item;

  Audio623715$17(Audio623715 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audio623715.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    if (paramTrackInfo != null) {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoYear = paramTrackInfo.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoLocation = val$item.location;
    Audio623715.access$5100(this$0);
    this$0.showTrackInfo = true;
    Audio623715.access$5500(this$0);
    this$0.showDialog(2);
  }
}
