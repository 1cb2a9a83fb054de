/*
 * Lists what a client bound to AudioCacheService can ask for. It can start, queue or delete a
 * track's download by its source URI, read and change that track's CacheItem, and find where its
 * file lives. StatusListener takes each status change together with its URI.
 */
package com.torvalin.djviraltiktok;

import android.app.PendingIntent;

/**
 * The calls that AudioCacheService offers a bound client.
 */
public interface AudioCacheApi {

    boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String from);

    boolean deleteCache(String from);

    CacheItem getCacheItem(String from);

    boolean isTracked(String from);

    boolean isCached(String from);

    void setStatus(String from, CacheItem.Status status);

    void setSaved(String from, boolean saved);

    void setProgress(String from, int progress);

    void setProgressWithStatus(String from, int progress, CacheItem.Status status);

    String getCacheDirectory();

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    interface StatusListener {
        void onStatusChanged(String fromURI, CacheItem.Status status);
    }
}
