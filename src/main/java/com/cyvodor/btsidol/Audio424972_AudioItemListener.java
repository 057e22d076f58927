/*
 * Used by Audio424972 for each stream lookup: a result goes to showTrackInfo with the captured
 * item, and a failure may record the URL.
 */
package com.cyvodor.btsidol;

/**
 * Listener bound to one AudioItem, so each result is matched to the item it was made for.
 */
final class Audio424972_AudioItemListener implements StreamInfoTask.ItemResultListener {
	
	final Audio424972 owner;
	final AudioItem item;
	
	Audio424972_AudioItemListener(Audio424972 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onItemResult(ShoutcastInfo info) {
		// The item is the one fixed at construction, not whatever the owner holds when the result
		// arrives.
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onItemError(String url, int resultCode) {
		// Only ERROR_PARSE and ERROR_IO store the URL in lastBadHtml. Other errors are ignored.
		if (resultCode == StreamInfoTask.ERROR_PARSE || resultCode == StreamInfoTask.ERROR_IO) {
			owner.lastBadHtml = url;
		}
	}
	
}
