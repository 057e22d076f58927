package com.cyvodor.btsidol;

/**
 * Relays the stream lookup for the captured item back to the owning activity.
 */
final class Audio424949_AudioItemListener implements StreamInfoTask.ItemResultListener {
    final Audio424949 owner;
    final AudioItem val$a;

    Audio424949_AudioItemListener(Audio424949 activity, AudioItem item) {
        this.owner = activity;
        this.val$a = item;
    }

    @Override
    final public void onItemResult(ShoutcastInfo data) {
        this.owner.showTrackInfo(this.val$a, data);
    }

    @Override
    final public void onItemError(String html, int code) {
        if ((code == -3) || (code == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
