/*
 * Plain enum of two constants, with STREAM ordinal 0 and DOWNLOAD ordinal 1.
 */
package com.rennono.baby.crying.sounds;

/**
 * How remote tracks are played: streamed as they play, or downloaded into the cache first.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
