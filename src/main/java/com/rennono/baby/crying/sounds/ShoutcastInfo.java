/*
 * Immutable holder for one parsed Shoutcast status line; callers read the counts directly and read
 * the title through its getter.
 */
package com.rennono.baby.crying.sounds;

/**
 * The status of a Shoutcast server, as its status page gives it. empty() is one shared instance
 * that stands for "no status"; Audio98622 compares against it by reference.
 */
final class ShoutcastInfo {
    /**
     * A parsed line of all zeros and an empty title is still a separate object, so it never counts
     * as empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 1 when the stream is up, 0 when the server has no source. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Turning null into "" here is what lets getSongTitle never return null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
