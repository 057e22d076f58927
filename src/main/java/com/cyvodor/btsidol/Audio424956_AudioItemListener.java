/*
 * Passes one stream lookup's result for the captured item to Audio424956.showTrackInfo. On
 * failure, only parse and I/O codes store the URL in lastBadHtml.
 */
package com.cyvodor.btsidol;

final class Audio424956_AudioItemListener implements StreamInfoTask.ItemResultListener {
    final Audio424956 owner;
    final AudioItem item;

    Audio424956_AudioItemListener(Audio424956 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    final public void onItemResult(ShoutcastInfo data) {
        this.owner.showTrackInfo(this.item, data);
    }

    @Override
    final public void onItemError(String url, int code) {
        if ((code == StreamInfoTask.ERROR_PARSE) || (code == StreamInfoTask.ERROR_IO)) {
            this.owner.lastBadHtml = url;
        }
    }
}
