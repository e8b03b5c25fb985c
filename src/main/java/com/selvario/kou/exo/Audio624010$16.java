/*
 * Listener tied to one AudioItem of an Audio624010: a finished load goes with that item to
 * Audio624010.access$3300, and status codes -3 and -1 keep their text in lastFailedHtml.
 */
package com.selvario.kou.exo;

// implementation of AudioLoadListener
final class Audio624010$16 implements AudioLoader.AudioLoadListener {
    final Audio624010 this$0;

    final AudioItem val$item;

    Audio624010$16(final Audio624010 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onLoaded(final AudioLoadResult audioLoadResult) {
        Audio624010.access$3300(this$0, val$item, audioLoadResult);
    }

    @Override
    public final void onStatus(final String lastFailedHtml, final int n) {
        // Any other code leaves lastFailedHtml as it was, so it holds the text of the latest -3 or
        // -1 report.
        if (n == -3 || n == -1) {
            this$0.lastFailedHtml = lastFailedHtml;
        }
    }
}
