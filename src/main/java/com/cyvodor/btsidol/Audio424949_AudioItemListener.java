/*
 * Used by Audio424949 for one stream lookup: results go to showTrackInfo with the captured item,
 * and failures may record the URL.
 */
package com.cyvodor.btsidol;

/**
 * Relays the stream lookup for the captured item back to the owning activity.
 */
final class Audio424949_AudioItemListener implements StreamInfoTask.ItemResultListener {
    final Audio424949 owner;
    final AudioItem item;

    Audio424949_AudioItemListener(Audio424949 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    final public void onItemResult(ShoutcastInfo data) {
        this.owner.showTrackInfo(this.item, data);
    }

    @Override
    final public void onItemError(String url, int code) {
        // Only parse and I/O failures store the URL in lastBadHtml; other codes leave it
        // unchanged.
        if ((code == StreamInfoTask.ERROR_PARSE) || (code == StreamInfoTask.ERROR_IO)) {
            this.owner.lastBadHtml = url;
        }
    }
}
