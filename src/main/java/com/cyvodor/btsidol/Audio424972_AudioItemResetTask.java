package com.cyvodor.btsidol;

/**
 * Shows the info dialog with only the item's title and description. The other info fields are
 * cleared first.
 */
final class Audio424972_AudioItemResetTask implements Runnable {
	
	final AudioItem item;
	final Audio424972 outer;
	
	Audio424972_AudioItemResetTask(Audio424972 paramAudioActivity, AudioItem item) {
		outer = paramAudioActivity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTitleBlink();
		outer.clearTrackInfoState();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
