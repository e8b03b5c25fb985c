/*
 * A Runnable that shows an AudioItem's track info without loaded metadata. It closes dialog 3,
 * stops the spinner, takes the title and description from the item, blanks every other field,
 * refreshes the views and opens dialog 2.
 */
package com.selvario.kou.exo;

final class AudioItemDisplayTask implements Runnable {
    final Audio624060 owner;
    final AudioItem item;

    AudioItemDisplayTask(Audio624060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.prepareTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
