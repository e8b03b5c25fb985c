/*
 * Runs when metadata arrives: it removes dialog 3 and the loading dialog, then fills the
 * track-info fields from the item and the loaded metadata. If the metadata is null, artist, album
 * and year are set to blank, and the shoutcast field is always blank. It then updates the views,
 * calls resetTrackInfo and shows dialog 2.
 */
package com.selvario.kou.exo;

final class Audio624058$17 implements MetadataCallback {
    @Override
    public final void onMetadataLoaded(TrackInfo loaded) {
        this$0.removeDialog(3);
        Audio624058.clearLoadingDialog(this$0);
        this$0.trackInfoTitle = item.title;

        if (loaded != null) {
            this$0.trackInfoArtist = loaded.artist;
            this$0.trackInfoAlbum = loaded.album;
            this$0.trackInfoYear = loaded.year;
        } else {
            this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio624058.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio624058.resetTrackInfo(this$0);
        this$0.showDialog(2);
    }

    Audio624058$17(Audio624058 param1, AudioItem param2) {
        this$0 = param1;
        item = param2;
    }

    final Audio624058 this$0;
    final AudioItem item;
}
