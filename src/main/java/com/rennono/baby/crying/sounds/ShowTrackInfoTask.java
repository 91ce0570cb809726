/*
 * Runnable that swaps the track-info progress dialog for the track-info dialog of one AudioItem.
 * It fills in only the item's title and description and blanks the artist, album, year and
 * Shoutcast fields. The popup is opened before these owner fields are assigned, and showDialog
 * then reads them.
 */
package com.rennono.baby.crying.sounds;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio98622 owner;

    ShowTrackInfoTask(Audio98622 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }


    @Override
    public final void run() {
        owner.removeDialog(Audio98622.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.showTrackInfoPopup();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.repositionTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio98622.DIALOG_TRACK_INFO);
    }
}
