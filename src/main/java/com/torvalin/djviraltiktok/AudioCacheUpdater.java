/*
 * Handles only UPDATER_ACTION_SET_DOWNLOADED, one intent at a time on a worker thread. It marks
 * the key as cached and DOWNLOADED in the map for EXTRA_AUDIO_CACHE_FILENAME. When no map is
 * registered under that name, it reads the file into a fresh map that it does not register. It
 * then saves the file and passes the outcome to broadcastResult.
 */
package com.torvalin.djviraltiktok;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

import static com.torvalin.djviraltiktok.AudioCacheService.*;

/**
 * Records a download that finished after the service moved to another cache file in the file it
 * was started for: the map registered under that name, else the file read back. It saves that
 * file and reports SAVED or ERROR, handing back the key, path and autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startHelperForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (UPDATER_ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            File file = getFileStreamPath(filename);
            String result = UPDATER_ERROR;
            try {
                AudioCacheMap cacheToUpdate = getCache(filename);
                // A missing file makes load throw, which leaves the result as ERROR.
                if (cacheToUpdate == null) {
                    cacheToUpdate = new AudioCacheMap(getMaxCacheSize(), null);
                    cacheToUpdate.load(file);
                }
                // Only the name is stored, because getFilePath joins it with the map's directory:
                // a path ending in abc.mp3 stores abc.mp3.
                cacheToUpdate.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
                cacheToUpdate.setCached(key, true);
                // Status is set last, so a status listener on a registered map already sees the
                // file name and the cached flag.
                cacheToUpdate.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheToUpdate.save(file);
                result = UPDATER_SAVED;
            } catch (IOException | JSONException e) {
            }
            broadcastResult(this, result, intent);
        }
    }
}
