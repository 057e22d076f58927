/*
 * Runnable on Audio424962 for the path with no lookup result; it removes dialog 3, resets title
 * blinking and ends by showing dialog 2.
 */
package com.cyvodor.btsidol;

/**
 * Fills in only the item's own title and description, with every other track field cleared.
 */
final class Audio424962_AudioItemResetTask implements Runnable
{
	Audio424962_AudioItemResetTask(Audio424962 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTitleBlink();

		// Here clearTrackInfoState runs before the fields are set, while the ready listener calls
		// it afterwards.
		audio.clearTrackInfoState();
		
		audio.trackInfoTitle = item.title;
		// Empty strings, the same values the track info callback uses when it gets null.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();

		// Set before showDialog(2), in the same order as in the track info callback.
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}


	final AudioItem item;
	final Audio424962 audio;
}
