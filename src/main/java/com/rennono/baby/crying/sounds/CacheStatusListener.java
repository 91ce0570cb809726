package com.rennono.baby.crying.sounds;

/**
 * Marks the object that keeps the audio cache's status, which is AudioCacheService.
 */
public interface CacheStatusListener {
}
