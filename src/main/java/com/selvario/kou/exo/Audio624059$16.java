/*
 * Forwards a finished metadata load for one AudioItem to Audio624059.access$3300, and on a load
 * error records the file name in the owner only for error codes -3 and -1.
 */
package com.selvario.kou.exo;

final class Audio624059$16 implements MetadataFetchTask.LoadListener {
  final Audio624059 owner;
  final AudioItem item;

  Audio624059$16(Audio624059 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    Audio624059.access$3300(owner, item, result);
  }

  @Override
  public final void onLoadError(String fileName, int error) {
    // Any other error code is ignored, and lastFailedUrl keeps its previous value.
    if (error == -3 || error == -1) {
      // Remember the name that failed for these error codes.
      owner.lastFailedUrl = fileName;
    }
  }
}
