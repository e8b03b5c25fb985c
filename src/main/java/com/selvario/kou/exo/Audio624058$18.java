/*
 * Shows track info without metadata: it removes dialog 3 and the loading dialog and calls
 * resetTrackInfo before setting the fields. Only the title and description come from the item;
 * artist, album, year and shoutcast are blanked before the views are refreshed and dialog 2
 * appears.
 */
package com.selvario.kou.exo;

final class Audio624058$18 implements Runnable {
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio624058.clearLoadingDialog(this$0);
        Audio624058.resetTrackInfo(this$0);

        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio624058.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio624058$18(Audio624058 param1, AudioItem param2) {
        this$0 = param1;
        item = param2;
    }

    final Audio624058 this$0;
    final AudioItem item;
}
