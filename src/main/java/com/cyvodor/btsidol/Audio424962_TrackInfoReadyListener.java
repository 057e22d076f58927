/*
 * Callback for a finished tag read on Audio424962 that sets the track info fields from the
 * captured item and the TrackInfo, then shows dialog 2.
 */
package com.cyvodor.btsidol;

final class Audio424962_TrackInfoReadyListener implements TrackInfoCallback
{
	Audio424962_TrackInfoReadyListener(Audio424962 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		// Title blinking is reset before any field changes.
		audio.resetTitleBlink();

		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Cleared rather than left alone, so values from an earlier track are not shown for
			// this item.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared here, whatever trackInfo holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		
		// Set before showDialog(2) so the flag is already true when the dialog appears.
		audio.showingTrackInfo = true;
		
		// clearTrackInfoState runs only after all fields and the flag are set, the reverse of the
		// reset task's order.
		audio.clearTrackInfoState();
		
		audio.showDialog(2);
	}

	
	final AudioItem item;
	final Audio424962 audio;
}
