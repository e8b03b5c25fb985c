/*
 * Fallback that opens dialog 2 for the captured AudioItem with only its title and description,
 * clearing the artist, album, year and shoutcast fields. Unlike the TrackInfoListener path,
 * access$5500 runs before the fields are set.
 */
package com.selvario.kou.exo;

final class Audio624010$18 implements Runnable {
    final Audio624010 this$0;

    final AudioItem val$item;

    Audio624010$18(final Audio624010 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio624010.access$5300(this$0);
        Audio624010.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = val$item.description;
        Audio624010.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
