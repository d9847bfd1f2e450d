/*
 * Resets the owner's track-info state for one item and shows dialog 2 with only the item's title
 * and description, leaving artist, album, year and shoutcast empty. This is the same result
 * TrackInfoLoadedCallback gives when no details arrive.
 */
package com.melrilia.nattinatashaaps.apv;

final class TrackInfoResetRunnable implements Runnable
{
    final Audio607825 owner;
    final AudioItem item;
    
    TrackInfoResetRunnable(final Audio607825 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingInfoItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
