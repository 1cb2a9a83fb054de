/*
 * Runs one intent at a time on an IntentService worker thread. It writes the registered
 * AudioCacheMap named by the intent to the file of that name, then passes the outcome and the
 * starting intent to broadcastResult; startHelperForeground runs before any intent is handled.
 */
package com.torvalin.djviraltiktok;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

import static com.torvalin.djviraltiktok.AudioCacheService.*;

/**
 * Writes the map registered under EXTRA_FILENAME to the file of that name in the app's files
 * folder, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startHelperForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheToSave = getCache(filename);
        String result = SAVER_ERROR;
        // With no registered map the result is ERROR and the file is left untouched. save holds
        // the map's lock, so setters on other threads wait until the write ends.
        if (cacheToSave != null) {
            try {
                cacheToSave.save(getFileStreamPath(filename));
                result = SAVER_SAVED;
            } catch (IOException | JSONException e) {
            }
        }
        broadcastResult(this, result, intent);
    }
}
