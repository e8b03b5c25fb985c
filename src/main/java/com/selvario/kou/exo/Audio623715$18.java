/*
 * Shows dialog 2 for one item after removing dialog 3, with only the item's title and location
 * filled in and the artist, album, year and comment fields blank, and sets showTrackInfo first.
 */
package com.selvario.kou.exo;

final class Audio623715$18 implements Runnable
{
  final Audio623715 this$0;
  final AudioItem val$item;

  Audio623715$18(Audio623715 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio623715.access$5300(this$0);
    Audio623715.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoLocation = val$item.location;
    Audio623715.access$5100(this$0);
    this$0.showTrackInfo = true;
    this$0.showDialog(2);
  }
}
