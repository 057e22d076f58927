package com.cyvodor.btsidol;

final class Audio424972$17 implements TrackDetailsListener {
	
	final Audio424972 outer;
	final AudioItem item;
	
	Audio424972$17(Audio424972 paramAudioActivity, AudioItem item) {
		outer = paramAudioActivity;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails details) {
		outer.removeDialog(3);
		Audio424972.access$5300(outer);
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
		Audio424972.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio424972.access$5500(outer);
		outer.showDialog(2);
	}
	
}
