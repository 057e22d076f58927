/*
 * Resets the owner's track info display for one item. It dismisses dialog 3, stops blinking and
 * clears the state, then fills title and description from the item, blanks the artist, album, year
 * and stream fields, and finally shows dialog 2.
 */
package com.cyvodor.btsidol;

final class AudioItemResetTask implements Runnable {
    final Audio424969 owner;
    final AudioItem	  item;

    AudioItemResetTask(final Audio424969 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
