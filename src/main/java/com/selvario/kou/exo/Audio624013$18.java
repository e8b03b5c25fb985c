/*
 * Fallback that shows dialog 2 with only the item's title and description and leaves artist, album
 * and year empty; unlike the metadata callback, it resets the panel before filling the fields.
 */
package com.selvario.kou.exo;

final class Audio624013$18 implements Runnable
{
	final Audio624013 owner;
	final AudioItem item;

	Audio624013$18(Audio624013 audio, AudioItem audio1)
	{
		super();
		owner = audio;
		item = audio1;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio624013.clearTrackInfoState(owner);

		Audio624013.resetTrackInfoPanel(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio624013.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
