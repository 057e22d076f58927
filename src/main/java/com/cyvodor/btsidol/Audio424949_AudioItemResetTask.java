/*
 * Runnable on Audio424949 that shows dialog 2 for the captured item without any lookup result.
 */
package com.cyvodor.btsidol;

final class Audio424949_AudioItemResetTask implements Runnable {
    final Audio424949 owner;
    final AudioItem item;

    Audio424949_AudioItemResetTask(Audio424949 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    /**
     * Fallback with no lookup result. Title and description come from the captured item; the other
     * fields are blanked.
     */
    @Override
    public void run() {
        // Dialog 3 is removed and blinking is stopped before any field changes.
        this.owner.removeDialog(3);
        this.owner.stopBlink();
        // Runs before the fields are set here, unlike the lookup-result path.
        this.owner.clearTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // refreshTrackInfo sees all six fields set for this item, and showingTrackInfo is set
        // after it and before dialog 2 is shown.
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }
}
