/*
 * Declares the listener through which the cache service reports each new state of an entry, keyed
 * by the entry's source URI.
 */
package com.mivorio.dev455392.app973210;

/**
 * What clients of the audio cache service see of it.
 */
public interface CacheServiceApi {

    /**
     * Told each time an entry's status changes.
     */
    interface CacheServiceListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
