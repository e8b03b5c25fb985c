/*
 * Runnable that closes dialog 3 and shows dialog 2 for one AudioItem with only its title and
 * description.
 */
package com.selvario.kou.exo;

final class Audio624057$18 implements Runnable {

    final Audio624057 outer;
    final AudioItem iitem;

    Audio624057$18(Audio624057 outer, AudioItem item) {
        this.outer = outer;
        iitem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio624057.access$5300(outer);
        Audio624057.access$5500(outer);
        outer.trackInfoTitle = iitem.title;
        // Artist, album, year and SHOUTcast are blanked so details from an earlier track do not
        // carry over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = iitem.description;
        Audio624057.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
