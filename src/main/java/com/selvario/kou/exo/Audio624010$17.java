/*
 * Fills the track-info fields of an Audio624010 from a lookup result and the captured AudioItem,
 * then shows dialog 2. Dialog 3 is removed first. Title and description always come from the item,
 * while artist, album and year come from the TrackInfo. Calls access$5300 before the fields are
 * set, and access$5100 and access$5500 after them.
 */
package com.selvario.kou.exo;

// implementation of TrackInfoListener
final class Audio624010$17 implements TrackInfoListener {
    final Audio624010 this$0;

    final AudioItem val$item;

    Audio624010$17(final Audio624010 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio624010.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        }
        else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = this.val$item.description;
        Audio624010.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio624010.access$5500(this$0);
        this$0.showDialog(2);
    }
}
