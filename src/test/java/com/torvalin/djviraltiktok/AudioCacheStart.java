/*
 * Drives the cache service end to end under Robolectric, sending each command as an intent through
 * one host and printing the broadcasts it gathered once all commands are sent.
 */
package com.torvalin.djviraltiktok;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

import static com.torvalin.djviraltiktok.AudioCacheService.*;

/**
 * The start, not run by the plain test command: a client of AudioCacheService, with AndroidHost
 * in Android's part. It loads the cache file named by -Dcache (default "tracks"), downloads each
 * URL of -Durls, saves the cache file, and prints every broadcast with its extras. The tracks go
 * to target/device/storage/AudioCache, which outlives the run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

    @Test
    public void start() throws Exception {
        // Set before the host is built, so the storage paths the service reads resolve under the
        // build directory.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "device", "storage").toAbsolutePath());
        AndroidHost host = new AndroidHost();
        String cacheFile = System.getProperty("cache", "tracks");
        host.start(host.intent(ACTION_START));
        host.start(host.intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, cacheFile));
        // Splits on runs of whitespace; an unset property yields one empty string, which the
        // length check skips.
        for (String url : System.getProperty("urls", "").split("\\s+")) {
            if (url.length() > 0) {
                host.start(host.intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url));
            }
        }
        // Sent after every download, so the saved file can list the new tracks.
        host.start(host.intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, cacheFile));
        for (Intent broadcast : host.broadcasts) {
            System.out.println(AndroidHost.describe(broadcast));
        }
        host.close();
    }
}
