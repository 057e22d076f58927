package com.cyvodor.btsidol;

final class Audio424956_AudioItemResetTask implements Runnable {
    final Audio424956 owner;
    final AudioItem val$a;

    Audio424956_AudioItemResetTask(Audio424956 activity, AudioItem item) {
        this.owner = activity;
        this.val$a = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        this.owner.clearTrackInfoState();
        this.owner.trackInfoTitle = this.val$a.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$a.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }
}
