/*
 * Fills the activity's track-info fields from the AudioItem alone, blanking artist, album, year
 * and Shoutcast text, then formats them and shows dialog 2 after removing dialog 3 and stopping
 * the loading state.
 */
package com.selvario.kou.exo;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio624012 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio624012 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoLoading();
        this.activity.showTrackInfoUI();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
