/*
 * Fills and shows the track-info dialog once a TrackInfo arrives, much like ShowTrackInfoRunnable,
 * but takes artist, album and year from the info.
 */
package com.selvario.kou.exo;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio624012 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio624012 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLoading();
        this.activity.trackInfoTitle = this.item.title;
        // A null info still shows the dialog with those three fields blank; title and description
        // always come from the AudioItem.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showTrackInfoUI();
        this.activity.showDialog(2);
    }
}
