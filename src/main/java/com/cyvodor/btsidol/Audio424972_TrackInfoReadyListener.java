/*
 * Callback for a finished tag read on Audio424972 that fills the info fields from the captured
 * item and the TrackInfo, blanking artist, album and year when it is null, then shows dialog 2.
 */
package com.cyvodor.btsidol;

final class Audio424972_TrackInfoReadyListener implements TrackInfoCallback {
	
	final Audio424972 owner;
	final AudioItem item;
	
	Audio424972_TrackInfoReadyListener(Audio424972 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo details) {
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.infoTitle = item.title;
		if (details != null) {
			owner.infoArtist = details.artist;
			owner.infoAlbum = details.album;
			owner.infoYear = details.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		// Runs after the fields and the flag are set, the reverse of the reset task's order.
		owner.clearTrackInfoState();
		owner.showDialog(2);
	}
	
}
