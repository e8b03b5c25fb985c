/*
 * Shows track info for one AudioItem without fetched metadata: after removing dialog 3, it sets
 * title and description from the item, clears the artist, album, year and Shoutcast fields, and
 * shows dialog 2. Unlike the TrackInfo callback, it calls access$5500 before the fields are
 * filled.
 */
package com.selvario.kou.exo;

final class Audio624014$18 implements Runnable {
    final Audio624014 outer;
    final AudioItem item;

    Audio624014$18(Audio624014 paramLifecycle, AudioItem paramAudioItem) {
        outer = paramLifecycle;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Audio624014.access$5300(outer);
        Audio624014.access$5500(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio624014.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
