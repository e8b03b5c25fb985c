/*
 * Shows the track-info dialog when there is no metadata to show: it fills the activity's fields
 * with the item's title and description. Artist, album, year and shoutcast are set to empty
 * strings. Then it refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.selvario.kou.exo;

final class TrackInfoNoneRunnable implements Runnable {
	final Audio624015 activity;

	final AudioItem item;

	TrackInfoNoneRunnable(Audio624015 audio624015, AudioItem ai) {
		super();
		this.activity = audio624015;
		this.item = ai;
	}

	@Override
	public final void run() {
		Audio624015 audio624015 = this.activity;
		AudioItem ai = this.item;
		audio624015.removeDialog(3);
		audio624015.stopRefreshAnimation();
		audio624015.trackInfoTitle = ai.title;
		String emptyString = "";
		audio624015.trackInfoArtist = emptyString;
		audio624015.trackInfoAlbum = emptyString;
		audio624015.trackInfoYear = emptyString;
		audio624015.trackInfoShoutcast = emptyString;
		audio624015.trackInfoDescription = ai.description;
		audio624015.updateTrackInfoViews();
		audio624015.showingTrackInfo = true;
		audio624015.showDialog(2);
	}
}
