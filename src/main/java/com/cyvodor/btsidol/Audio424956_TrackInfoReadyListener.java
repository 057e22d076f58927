/*
 * Callback for a finished tag read on Audio424956: title and description come from the captured
 * item, and artist, album and year come from the TrackInfo.
 */
package com.cyvodor.btsidol;

final class Audio424956_TrackInfoReadyListener implements TrackInfoCallback {
    final Audio424956 owner;
    final AudioItem item;

    Audio424956_TrackInfoReadyListener(Audio424956 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.stopTimeBlink();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so an earlier track's values are not kept.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        // clearTrackInfoState runs after the fields and the flag are set and before dialog 2.
        this.owner.clearTrackInfoState();
        this.owner.showDialog(2);
        return;
    }
}
