/*
 * Listener for a metadata fetch on one item: a result goes to the owner's showTrackInfo, and the
 * error text is stored on the owner only for two specific error codes.
 */
package com.selvario.kou.exo;

final class Audio624013$16 implements MetadataFetchTask.LoadListener
{
	final Audio624013 owner;
	final AudioItem item;

	Audio624013$16(Audio624013 audio624011, AudioItem audio)
	{
		super();
		owner = audio624011;
		item = audio;
	}

	@Override
	public final void onLoadResult(LoadResult result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onLoadError(String html, int httpStatusErrorParseContentType)
	{
		// Remember the text reported with these error codes
		if (httpStatusErrorParseContentType == -3
				|| httpStatusErrorParseContentType == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
