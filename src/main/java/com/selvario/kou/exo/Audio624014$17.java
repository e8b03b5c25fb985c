/*
 * Fills the Audio624014 track-info fields once metadata arrives for one AudioItem, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item; artist, album
 * and year come from the TrackInfo, or are empty strings when it is null, and the Shoutcast field
 * is always cleared.
 */
package com.selvario.kou.exo;

final class Audio624014$17 implements MetadataCallback {
    final Audio624014 outer;
    final AudioItem item;

    Audio624014$17(Audio624014 paramLifecycle, AudioItem paramAudioItem) {
        outer = paramLifecycle;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        outer.removeDialog(3);
        Audio624014.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (paramTrackInfo != null) {
            outer.trackInfoArtist = paramTrackInfo.artist;
            outer.trackInfoAlbum = paramTrackInfo.album;
            outer.trackInfoYear = paramTrackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio624014.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio624014.access$5500(outer);
        outer.showDialog(2);
    }
}
