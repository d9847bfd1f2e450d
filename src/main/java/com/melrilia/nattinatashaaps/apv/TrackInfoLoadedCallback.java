/*
 * Receives track details for one item, clears the owner's pending lookup, fills the owner's
 * track-info fields and then shows dialog 2. With null details, artist, album and year become
 * empty strings, while the title and description still come from the item. The shoutcast field is
 * always cleared and scrolling starts again at the top.
 */
package com.melrilia.nattinatashaaps.apv;

final class TrackInfoLoadedCallback implements TrackDetailsListener
{
    final Audio607825 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback(final Audio607825 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed, and the task and pending item are cleared, before any field is
        // filled.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
