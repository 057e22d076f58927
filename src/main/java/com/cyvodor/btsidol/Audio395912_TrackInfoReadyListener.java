/*
 * Callback for a finished tag read on Audio395912: title and description come from the captured
 * item, and artist, album and year come from the TrackInfo. It then refreshes the fields and shows
 * dialog 2.
 */
package com.cyvodor.btsidol;

final class Audio395912_TrackInfoReadyListener implements TrackInfoCallback
{
	final Audio395912 audio;
	final AudioItem item;

	Audio395912_TrackInfoReadyListener(final Audio395912 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Shoutcast text is blank on this path, whatever the result holds.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfo();
		// The flag is set only after every field has been assigned.
		this.audio.showingTrackInfo = true;
		// clearTrackInfoState runs after the fields and the flag are set and before dialog 2
		// appears.
		this.audio.clearTrackInfoState();
		this.audio.showDialog(2);
	}
}
