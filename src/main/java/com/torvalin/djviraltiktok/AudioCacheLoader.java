/*
 * Runs one intent at a time on an IntentService worker thread. It parses a cache file from the
 * app's files folder into a fresh AudioCacheMap, registers the map with putCache, then passes the
 * outcome and the starting intent to broadcastResult.
 */
package com.torvalin.djviraltiktok;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

import static com.torvalin.djviraltiktok.AudioCacheService.*;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map and registers it under that name.
 * Reports LOADED, FILE_NOT_FOUND or ERROR, handing back EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // The result moves from FILE_NOT_FOUND to ERROR once the file exists, and to LOADED only
        // after putCache, so a broken file registers nothing.
        String result = LOADER_FILE_NOT_FOUND;
        if (file.exists()) {
            result = LOADER_ERROR;
            try {
                AudioCacheMap loaded = new AudioCacheMap(getMaxCacheSize(), null);
                loaded.load(file);
                putCache(filename, loaded);
                result = LOADER_LOADED;
            } catch (IOException | JSONException e) {
            }
        }
        broadcastResult(this, result, intent);
    }
}
