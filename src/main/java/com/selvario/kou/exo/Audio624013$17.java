/*
 * Callback for track metadata on one item: it removes dialog 3, clears the owner's track info
 * state, fills the fields from the item and the result, then shows dialog 2.
 */
package com.selvario.kou.exo;

final class Audio624013$17 implements MetadataCallback
{
	final Audio624013 owner;
	final AudioItem item;

	Audio624013$17(Audio624013 audio, AudioItem audio1)
	{
		super();
		owner = audio;
		item = audio1;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfoResult)
	{
		owner.removeDialog(3);
		Audio624013.clearTrackInfoState(owner);

		owner.trackInfoTitle = item.title;
		if (trackInfoResult != null)
		{
			owner.trackInfoArtist = trackInfoResult.artist;
			owner.trackInfoAlbum = trackInfoResult.album;
			owner.trackInfoYear = trackInfoResult.year;
		}
		else
		{
			// A null result leaves artist, album and year empty, while the title and description
			// still come from the item.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio624013.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;

		Audio624013.resetTrackInfoPanel(owner);

		owner.showDialog(2);
	}
}
