/*
 * Fallback that shows dialog 2 for the captured AudioItem with only title and description set,
 * emptying the artist, album, year and shoutcast fields. Here access$5500 runs before the fields
 * are filled, not after showingTrackInfo as in the listener path.
 */
package com.selvario.kou.exo;

final class Audio624011$18 implements Runnable {
    final Audio624011 this$0;

    final AudioItem val$item;

    Audio624011$18(final Audio624011 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio624011.access$5300(this$0);
        Audio624011.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio624011.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
