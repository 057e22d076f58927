/*
 * Runnable that shows dialog 2 for the captured item on Audio395912 when there is no lookup
 * result, using only the item's title and description.
 */
package com.cyvodor.btsidol;

final class Audio395912_AudioItemResetTask implements Runnable
{
	final Audio395912 audio;
	final AudioItem item;

	Audio395912_AudioItemResetTask(final Audio395912 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item's title and description. Unlike the listener path,
		// clearTrackInfoState runs before the fields are filled.
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.clearTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// refreshTrackInfo is called only once all six fields hold this item's values, and
		// showingTrackInfo is set just before dialog 2.
		this.audio.refreshTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
