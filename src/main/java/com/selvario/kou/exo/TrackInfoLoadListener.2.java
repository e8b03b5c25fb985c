/*
 * Adapts PageLoader callbacks for a track-info request. A finished load goes to the activity's
 * static showTrackInfo along with the item, and status messages are kept only for certain codes.
 */
package com.selvario.kou.exo;

final class TrackInfoLoadListener implements PageLoader.LoadListener {
	final Audio624015 activity;

	final AudioItem item;

	TrackInfoLoadListener(Audio624015 audio624015, AudioItem ai) {
		super();
		this.activity = audio624015;
		this.item = ai;
	}

	@Override
	public final void onLoaded(LoadResult lr) {
		Audio624015 audio624015 = this.activity;
		AudioItem ai = this.item;
		Audio624015.showTrackInfo(audio624015, ai, lr);
	}

	@Override
	public final void onStatus(String msg, int progress) {
		// Only progress codes -3 and -1 store the message in lastBadHtml; all other codes are
		// ignored.
		if (progress == -3 || progress == -1) {
			this.activity.lastBadHtml = msg;
		}
	}
}
