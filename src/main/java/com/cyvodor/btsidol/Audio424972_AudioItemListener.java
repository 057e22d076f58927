package com.cyvodor.btsidol;

/**
 * Listener bound to one AudioItem, so each result is matched to the item it was made for.
 */
final class Audio424972_AudioItemListener implements StreamInfoTask.ItemResultListener {
	
	final Audio424972 outer;
	final AudioItem item;
	
	Audio424972_AudioItemListener(Audio424972 paramAudioActivity, AudioItem item) {
		outer = paramAudioActivity;
		this.item = item;
	}
	
	@Override
	public final void onItemResult(ShoutcastInfo paramItem) {
		outer.showTrackInfo(item, paramItem);
	}
	
	@Override
	public final void onItemError(String paramString, int resultCode) {
		// Only codes -3 and -1 store the text in lastBadHtml. Other errors are ignored.
		if (resultCode == -3 || resultCode == -1) {
			outer.lastBadHtml = paramString;
		}
	}
	
}
