/*
 * Receives a track's metadata result and fills the Audio624015 activity's track-info fields. It
 * then removes dialog 3, refreshes the views and shows dialog 2. The title and description always
 * come from the AudioItem, never from the metadata.
 */
package com.selvario.kou.exo;

final class TrackInfoCallback implements MetadataCallback {
	final Audio624015 activity;

	final AudioItem item;

	TrackInfoCallback(Audio624015 audio624015, AudioItem ai) {
		super();
		this.activity = audio624015;
		this.item = ai;
	}

	@Override
	public final void onMetadata(final TrackInfo t) {
		Audio624015 audio624015 = this.activity;
		audio624015.removeDialog(3);
		audio624015.stopRefreshAnimation();
		audio624015.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty strings, so the views show blanks
		// rather than old values.
		if (t != null) {
			audio624015.trackInfoArtist = t.artist;
			audio624015.trackInfoAlbum = t.album;
			audio624015.trackInfoYear = t.year;
		} else {
			String metadataErrorMsg = "";
			audio624015.trackInfoArtist = metadataErrorMsg;
			audio624015.trackInfoAlbum = metadataErrorMsg;
			audio624015.trackInfoYear = metadataErrorMsg;
		}
		// The shoutcast field is cleared on both paths.
		audio624015.trackInfoShoutcast = "";
		audio624015.trackInfoDescription = item.description;
		audio624015.updateTrackInfoViews();
		audio624015.showingTrackInfo = true;
		audio624015.showDialog(2);
	}
}
