/*
 * A mutable record of one cached audio entry whose public fields are written in place; a new entry
 * starts uncached, with a null file name, progress 0 and state NONE.
 */
package com.mivorio.dev455392.app973210;

/**
 * One entry of the audio cache: its status, whether its file is cached, the download progress in
 * percent and the file's name inside the cache directory.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean cached;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh entry with no file and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
