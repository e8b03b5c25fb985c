/*
 * Forwards load results for one AudioItem to its Audio624057 and records certain status strings.
 */
package com.selvario.kou.exo;

final class Audio624057$16 implements AudioLoader.AudioLoadListener {

    final Audio624057 outer;
    final AudioItem item;
    Audio624057$16(Audio624057 outer,AudioItem item){
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioLoadResult result) {
        Audio624057.access$3300(outer, item, result);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep the string, and a later match overwrites lastBadHtml.
        if(i == -3 || i == -1)
                outer.lastBadHtml = s;
    }
}
