package com.rennono.baby.crying.sounds;

/**
 * Shows only the item's title and description, with the other fields blanked. The popup is shown
 * before the fields are filled.
 */
final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio98622 owner;

    ShowTrackInfoTask(Audio98622 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }


    // From java.lang.Runnable
    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }
}
