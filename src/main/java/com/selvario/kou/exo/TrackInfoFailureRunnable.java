/*
 * Handles a failed track-info lookup on the activity: it removes dialog 3 and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.selvario.kou.exo;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio624015 activity;

	TrackInfoFailureRunnable(Audio624015 audio624015) {
		super();
		this.activity = audio624015;
	}

	@Override
	public final void run() {
		Audio624015 audio624015 = this.activity;
		audio624015.removeDialog(3);
		Toast.makeText(audio624015, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
