/*
 * Runnable on Audio424956 that shows dialog 2 for the captured item with only its title and
 * description, clearing the other fields.
 */
package com.cyvodor.btsidol;

final class Audio424956_AudioItemResetTask implements Runnable {
    final Audio424956 owner;
    final AudioItem item;

    Audio424956_AudioItemResetTask(Audio424956 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.stopTimeBlink();
        // clearTrackInfoState runs before the fields are filled here, the reverse of the ready
        // listener's order.
        this.owner.clearTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }
}
