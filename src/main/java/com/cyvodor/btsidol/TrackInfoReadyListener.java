/*
 * Fills the owner's track info fields from a lookup result for one item, then shows dialog 2.
 */
package com.cyvodor.btsidol;

final class TrackInfoReadyListener implements TrackInfoCallback {
    final Audio424969 owner;
    final AudioItem	  item;

    TrackInfoReadyListener(final Audio424969 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackDetails) {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // left from an earlier item.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        // The scroll position is reset before showDialog(2) prepares the dialog from these fields.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        // Here clearTrackInfoState runs after the fields are set, whereas AudioItemResetTask calls
        // it before setting them.
        owner.clearTrackInfoState();
        owner.showDialog(2);
    }
}
