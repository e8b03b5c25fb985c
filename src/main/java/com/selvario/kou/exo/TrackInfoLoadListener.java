/*
 * Passes a loaded result for its AudioItem to the activity's setTrackInfo; on error it only keeps
 * the HTML in lastBadHtml, and only for error codes -3 and -1.
 */
package com.selvario.kou.exo;

final class TrackInfoLoadListener implements AudioLoader.Listener {
    final Audio624012 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio624012 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        this.activity.setTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
