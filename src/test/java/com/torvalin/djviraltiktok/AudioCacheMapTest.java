/*
 * Checks two map rules on plain AudioCacheMap objects, with no service running.
 */
package com.torvalin.djviraltiktok;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The map's rules that the service's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeKeepsThisMapsTracksAndTheOtherMapWinsForAShared() {
        // merge copies inUse into loaded: loaded's own track stays, and the shared key takes
        // inUse's DOWNLOADING over QUEUED.
        AudioCacheMap loaded = new AudioCacheMap(4, null);
        loaded.setStatus("shared", CacheItem.Status.QUEUED);
        loaded.setStatus("loaded", CacheItem.Status.DOWNLOADED);
        AudioCacheMap inUse = new AudioCacheMap(4, null);
        inUse.setStatus("shared", CacheItem.Status.DOWNLOADING);
        loaded.merge(inUse);
        assertEquals(CacheItem.Status.DOWNLOADING, loaded.getItem("shared").status);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem("loaded").status);
    }

    @Test
    public void fileNamesAreNewAndKeepTheExtensionAndATrackWithoutOneHasNoPath() {
        // The query string does not hide the .mp3 extension, and two calls give different names.
        // Setting only a status tracks the key with no file name, so its path is empty.
        AudioCacheMap map = new AudioCacheMap(4, null);
        String name = map.generateFileName("http://127.0.0.1/music/song.mp3?session=1");
        assertTrue(name.endsWith(".mp3"));
        assertNotEquals(name, map.generateFileName("http://127.0.0.1/music/song.mp3?session=1"));
        map.setStatus("http://127.0.0.1/music/song.mp3", CacheItem.Status.QUEUED);
        assertEquals("", map.getFilePath("http://127.0.0.1/music/song.mp3"));
    }
}
