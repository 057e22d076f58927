/*
 * Receives stream info lookups for one item. A result is passed to the owner's showTrackInfo with
 * that item, a parse or I/O error stores the failing url in the owner's lastBadHtml, and other
 * error codes are ignored.
 */
package com.cyvodor.btsidol;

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
        owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onItemError(String url, int code) {
        // Only ERROR_PARSE and ERROR_IO record the stream's url
        if (code != StreamInfoTask.ERROR_PARSE && code != StreamInfoTask.ERROR_IO) {
            return;
        }
        owner.lastBadHtml = url;
    }
}
