/*
 * Load listener bound to one item: it forwards a result with that item to Audio623715 through
 * access$3300, and for error code -3 or -1 keeps the message in lastBadHtml, ignoring other codes.
 */
package com.selvario.kou.exo;

final class Audio623715$16 implements LoadTask.LoadListener
{
  final Audio623715 this$0;
  final AudioItem val$item;

  Audio623715$16(Audio623715 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    Audio623715.access$3300(this$0, val$item, result);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if (paramInt == -3 || paramInt == -1) {
      this$0.lastBadHtml = paramString;
    }
  }
}
