/*
 * Handles a track-info result for one AudioItem by closing dialog 3, filling the outer trackInfo
 * fields, then showing dialog 2.
 */
package com.selvario.kou.exo;

final class Audio624057$17 implements TrackInfoListener {

    final Audio624057 outer;
    final AudioItem item;

    Audio624057$17(Audio624057 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio624057.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // SHOUTcast text is cleared unconditionally, so none carries over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio624057.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio624057.access$5500(outer);
        outer.showDialog(2);
    }

}
