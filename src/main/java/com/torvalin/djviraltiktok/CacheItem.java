/*
 * Holds one track's file name, cached flag, status and progress; a new item starts at "", false,
 * READY and 0.
 */
package com.torvalin.djviraltiktok;

/**
 * The state of one track in the cache map.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * Stands for a track that the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
