package com.cyvodor.btsidol;

/**
 * Receives Shoutcast lookup results for one audio item and hands them to its owner.
 */
final class AudioItemListener implements
        StreamInfoTask.ItemResultListener {

    final Audio424969 owner;
    final AudioItem	  item;

    AudioItemListener(final Audio424969 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onItemResult(ShoutcastInfo info) {
        // The item is passed along so the owner shows info for the item that started the lookup.
        owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onItemError(String content, int failure) {
        // Only failures -3 and -1 keep the received content
        if (failure != -3 && failure != -1) {
            return;
        }
        owner.lastBadHtml = content;
    }
}
