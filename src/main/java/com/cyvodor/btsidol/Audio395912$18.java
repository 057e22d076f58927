package com.cyvodor.btsidol;

final class Audio395912$18 implements Runnable
{
	final Audio395912 audio;
	final AudioItem item;

	Audio395912$18(final Audio395912 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item's title and description. Unlike the listener path,
		// access$5500 runs before the fields are filled.
		this.audio.removeDialog(3);
		Audio395912.access$5300(this.audio);
		Audio395912.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio395912.access$5100(this.audio);
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
