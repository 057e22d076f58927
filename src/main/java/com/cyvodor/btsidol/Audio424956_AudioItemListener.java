package com.cyvodor.btsidol;

final class Audio424956_AudioItemListener implements StreamInfoTask.ItemResultListener {
    final Audio424956 owner;
    final AudioItem val$a;

    Audio424956_AudioItemListener(Audio424956 activity, AudioItem item) {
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
