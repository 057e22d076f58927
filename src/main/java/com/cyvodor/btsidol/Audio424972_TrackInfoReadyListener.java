package com.cyvodor.btsidol;

final class Audio424972_TrackInfoReadyListener implements TrackInfoCallback {
	
	final Audio424972 outer;
	final AudioItem item;
	
	Audio424972_TrackInfoReadyListener(Audio424972 paramAudioActivity, AudioItem item) {
		outer = paramAudioActivity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo details) {
		outer.removeDialog(3);
		outer.stopTitleBlink();
		outer.infoTitle = item.title;
		if (details != null) {
			outer.infoArtist = details.artist;
			outer.infoAlbum = details.album;
			outer.infoYear = details.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoState();
		outer.showDialog(2);
	}
	
}
