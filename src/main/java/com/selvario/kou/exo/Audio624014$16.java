/*
 * Forwards a MetadataFetchTask result for one AudioItem to its Audio624014: a load goes to
 * Audio624014.access$3300 with the item, and an error message is kept in lastBadHtml only for
 * codes -3 and -1.
 */
package com.selvario.kou.exo;

final class Audio624014$16 implements MetadataFetchTask.LoadListener {
    final Audio624014 outer;
    final AudioItem item;

    Audio624014$16(Audio624014 paramLifecycle, AudioItem paramAudioItem) {
        outer = paramLifecycle;
        item = paramAudioItem;
    }

    @Override
    public final void onLoaded(LoadResult paramLoadResult) {
        Audio624014.access$3300(outer, item, paramLoadResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if (paramInt == -3 || paramInt == -1)
            outer.lastBadHtml = paramString;
    }
}
