/*
 * Callback for a finished tag read on Audio424949 that fills the track info fields from the
 * captured item and the TrackInfo, refreshes them and opens dialog 2.
 */
package com.cyvodor.btsidol;

final class Audio424949_TrackInfoReadyListener implements TrackInfoCallback {
    final Audio424949 owner;
    final AudioItem item;

    Audio424949_TrackInfoReadyListener(Audio424949 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 for the captured item once the lookup returns. Dialog 3 is removed and
     * blinking stopped first.
     */
    @Override
    public void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopBlink();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are never
        // shown.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path.
        this.owner.trackInfoShoutcast = "";
        // Title and description always come from the captured item, never from the lookup result.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        // showingTrackInfo is set and clearTrackInfoState runs only after refreshTrackInfo, and
        // both happen before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.clearTrackInfoState();
        this.owner.showDialog(2);
        return;
    }
}
