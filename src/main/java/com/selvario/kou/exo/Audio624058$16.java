/*
 * A load listener bound to one AudioItem: it hands each result to Audio624058.onTrackInfoLoaded
 * along with the activity and the item, and when the status code is -3 or -1 it keeps the given
 * HTML in lastBadHtml.
 */
package com.selvario.kou.exo;

final class Audio624058$16 implements TrackInfoLoader.LoadListener {
    @Override
    public final void onLoaded(LoadResult result) {
        Audio624058.onTrackInfoLoaded(this$0, item, result);
    }

    @Override
    public final void onStatus(String html, int code) {
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
    }

    Audio624058$16(Audio624058 param1, AudioItem param2) {
        this$0 = param1;
        item = param2;
    }

    final Audio624058 this$0;
    final AudioItem item;
}
