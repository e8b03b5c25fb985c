/*
 * Passes AudioLoader results to Audio624060's showTrackInfo along with the item. On error codes -3
 * and -1 it only stores the failing URL; it ignores other errors.
 */
package com.selvario.kou.exo;

final class AudioLoadCallback implements AudioLoader.AudioLoadListener {
    final Audio624060 owner;
    final AudioItem item;

    AudioLoadCallback(Audio624060 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoadResult(AudioLoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String url, int error) {
        if (error == -3 || error == -1) {
            owner.lastBadHtml = url;
        }
    }
}
