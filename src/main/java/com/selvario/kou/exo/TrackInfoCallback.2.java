/*
 * Shows loaded metadata for one AudioItem. It closes dialog 3 and stops the spinner. The title and
 * description come from the item, and artist, album and year come from the metadata. It then
 * refreshes the views and opens dialog 2.
 */
package com.selvario.kou.exo;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio624060 owner;
    final AudioItem item;

    TrackInfoCallback(Audio624060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;

        // Null metadata leaves the three fields as empty strings, not nulls, so the views always
        // get text.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Here the view is prepared after the refresh, the reverse of AudioItemDisplayTask's
        // order.
        owner.prepareTrackInfoView();
        owner.showDialog(2);
    }
}
