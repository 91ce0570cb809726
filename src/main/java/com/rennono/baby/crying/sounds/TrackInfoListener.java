/*
 * Forwards Shoutcast track info for one AudioItem to the owner's showTrackInfo, and for response
 * codes -1 or -3 stores the raw HTML in the owner's lastBadHtml.
 */
package com.rennono.baby.crying.sounds;

final class TrackInfoListener implements ShoutcastInfoTask.Listener {
    final AudioItem item;
    final Audio98622 owner;

    TrackInfoListener(Audio98622 audioActivity, AudioItem audioItem) {
        owner = audioActivity;
        item = audioItem;
    }


    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        // Other response codes leave lastBadHtml unchanged.
        if ((responseCode == -3) || (responseCode == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
