/*
 * Runnable on Audio424972, whose fields are named info rather than trackInfo, that removes dialog
 * 3, stops title blinking and shows dialog 2.
 */
package com.cyvodor.btsidol;

/**
 * Shows the info dialog with only the item's title and description. The other info fields are
 * cleared first.
 */
final class Audio424972_AudioItemResetTask implements Runnable {
	
	final AudioItem item;
	final Audio424972 owner;
	
	Audio424972_AudioItemResetTask(Audio424972 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.clearTrackInfoState();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.refreshTrackInfo();
		// The flag is set after refreshTrackInfo and before dialog 2, while clearTrackInfoState
		// ran before any field was set.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
