/*
 * Sets the trackInfo fields of an Audio624011 from a lookup result and the captured AudioItem,
 * then shows dialog 2 after removing dialog 3. Title and description always come from the item.
 * Artist, album and year come from the TrackInfo. access$5300 runs before the fields are filled,
 * and access$5100 and access$5500 after.
 */
package com.selvario.kou.exo;

// implementation of TrackInfoListener
final class Audio624011$17 implements TrackInfoListener {
    final Audio624011 this$0;

    final AudioItem val$item;

    Audio624011$17(final Audio624011 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio624011.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio624011.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio624011.access$5500(this$0);
        this$0.showDialog(2);
    }
}
