/*
 * Receives fetched track metadata for one AudioItem and shows it in the owner's track-info dialog
 * after removing the progress dialog. The title and description always come from the item. Artist,
 * album and year come from the result, or are blank when it is null, and the Shoutcast field is
 * always cleared.
 */
package com.rennono.baby.crying.sounds;

final class TrackInfoCallback implements TrackMetadataListener {
    final AudioItem item;
    final Audio98622 owner;

    TrackInfoCallback(Audio98622 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }


    @Override
    public final void onMetadata(TrackMetadata result) {
        // The progress dialog is removed before the track-info dialog is shown.
        owner.removeDialog(Audio98622.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are filled before repositioning and showing, whereas ShowTrackInfoTask opens
        // the popup before filling them.
        owner.repositionTrackInfo();
        owner.showingTrackInfo = true;
        owner.showTrackInfoPopup();
        owner.showDialog(Audio98622.DIALOG_TRACK_INFO);
    }
}
