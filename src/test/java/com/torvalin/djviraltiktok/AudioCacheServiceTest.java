/*
 * Each test starts AudioCacheService through AndroidHost and sends it intents as a client would.
 * It then checks the service's broadcasts, the bound API's answers and the files left on disk. A
 * local HttpServer serves two random tracks, a web page and a 404, and counts the requests it
 * gets. setUp starts the service so bind has an instance, and tearDown destroys it and stops the
 * server.
 */
package com.torvalin.djviraltiktok;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static com.torvalin.djviraltiktok.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job run as a client runs it: intents to AudioCacheService, answers read from its local
 * broadcasts and its bound API, with AndroidHost in Android's part and tracks served from this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Fixed seeds give the same random bytes on every run. 20000 and 70000 bytes need at least 3
     * and 9 reads of the downloader's 8192-byte buffer.
     */
    private static final byte[] TRACK_A = new byte[20000];
    private static final byte[] TRACK_B = new byte[70000];
    private static final byte[] PAGE = "<html></html>".getBytes();

    static {
        new Random(1).nextBytes(TRACK_A);
        new Random(2).nextBytes(TRACK_B);
    }

    private HttpServer server;
    /**
     * Counts every request, so a test can show that a cached track was not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String a;
    private String b;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Any other path gets the page as text/html; /missing.mp3 gets that page too, but with
            // status 404.
            byte[] body = path.equals("/a.mp3") ? TRACK_A : path.equals("/b.mp3") ? TRACK_B : PAGE;
            exchange.getResponseHeaders().add("Content-Type", body == PAGE ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        a = base + "/a.mp3";
        b = base + "/b.mp3";
        host = new AndroidHost();
        // Started before every test so that host.service finds an instance for bind.
        host.start(host.intent(ACTION_START));
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private AudioCacheApi bind() {
        // Calls onBind directly, as Android would for a bound client, and unwraps the service.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) host.service(AudioCacheService.class).onBind(host.intent(ACTION_START));
        return binder.getService();
    }

    private void download(String url) throws InterruptedException {
        host.start(host.intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url));
    }

    /**
     * Shortens each action to its last part and adds the status for STATUS_CHANGE. Clearing the
     * list means each call sees only what came since the previous call.
     */
    private List<String> heard() {
        List<String> heard = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            String action = broadcast.getAction();
            heard.add(action.substring(action.lastIndexOf('.') + 1)
                    + (BROADCAST_STATUS_CHANGE.equals(action) ? " " + broadcast.getStringExtra(EXTRA_STATUS) : ""));
        }
        host.broadcasts.clear();
        return heard;
    }

    /**
     * Searches from the end, so it returns the newest broadcast of that action, or null.
     */
    private Intent last(String action) {
        for (int i = host.broadcasts.size() - 1; i >= 0; i--) {
            if (host.broadcasts.get(i).getAction().equals(action)) {
                return host.broadcasts.get(i);
            }
        }
        return null;
    }

    private String[] cacheFiles() {
        String[] files = new File(bind().getCacheDirectory()).list();
        // File.list gives null when the directory does not exist, which counts as no files.
        return files != null ? files : new String[0];
    }

    @Test
    public void downloadsEachTrackIntoTheCacheShowingProgressThenLeavesTheForeground() throws Exception {
        // Registered after the service's receiver, so it sees the notification that PROGRESS set.
        final List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(DOWNLOADER_PROGRESS);
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        download(a);
        String path = last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        // PROGRESS is not in AndroidHost's filter, so only the status changes and client
        // broadcasts are heard, in this order.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heard());
        assertArrayEquals(TRACK_A, Files.readAllBytes(new File(path).toPath()));
        download(b);
        // The second track goes to a second generated file, hence two files in the directory.
        assertArrayEquals(TRACK_B, Files.readAllBytes(new File(bind().getFilePath(b)).toPath()));
        assertEquals(2, cacheFiles().length);

        Notification last = shown.get(shown.size() - 1);
        // The last progress equals the full length, because a chunk that reaches the content
        // length always reports.
        assertEquals(TRACK_B.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(TRACK_B.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgainUnlessOverwritten() throws Exception {
        download(a);
        String path = bind().getFilePath(a);
        host.broadcasts.clear();
        // The second request for a is answered from the cache with the same path and no HTTP
        // request.
        download(a);
        assertEquals(path, last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertNull(last(BROADCAST_DOWNLOADED));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());

        // EXTRA_OVERWRITE makes the service fetch the track again, as the request count shows.
        host.start(host.intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, a).putExtra(EXTRA_OVERWRITE, true));
        assertEquals(2, requests.get());
        assertNotNull(last(BROADCAST_DOWNLOADED));
    }

    @Test
    public void autoplaySendsThePendingIntentOnceTheTrackIsThere() throws Exception {
        // Once sent, the pending intent shows up among the shadow application's broadcasts as the
        // play action, exactly once.
        PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(host.intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, a)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        List<Intent> sent = shadowOf(host.application).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("play", sent.get(0).getAction());
    }

    @Test
    public void aWebPageOrAMissingTrackIsAnErrorAndLeavesNoFile() throws Exception {
        // The page answers 200 with text/html, so only the downloader's content-type check can
        // refuse it; the missing track fails on its 404.
        String page = a.replace("a.mp3", "page");
        String missing = a.replace("a.mp3", "missing.mp3");
        for (String url : new String[] {page, missing}) {
            download(url);
            assertEquals(url, last(BROADCAST_ERROR).getStringExtra(EXTRA_FILE));
            assertEquals(CacheItem.Status.ERROR, bind().getCacheItem(url).status);
        }
        // Neither failure leaves a file behind, because the downloader deletes what it wrote.
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void deleteRemovesACachedTrackAndIgnoresOneThatIsNot() throws Exception {
        download(a);
        String path = bind().getFilePath(a);
        host.broadcasts.clear();
        // Deleting a track that was never downloaded sends no broadcast at all.
        host.start(host.intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, b));
        assertTrue(host.broadcasts.isEmpty());

        host.start(host.intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, a));
        assertEquals(path, last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(bind().isCached(a));
    }

    @Test
    public void theBoundApiReportsTracksAndStatusChanges() throws Exception {
        download(a);
        AudioCacheApi api = bind();
        assertTrue(api.isTracked(a));
        assertTrue(api.isCached(a));
        assertTrue(new File(api.getFilePath(a)).exists());
        assertEquals(CacheItem.Status.DOWNLOADED, api.getCacheItem(a).status);

        // Asking about an unknown track gives an empty item and does not start tracking it.
        CacheItem unseen = api.getCacheItem(b);
        assertFalse(unseen.cached);
        assertFalse(api.isTracked(b));

        host.broadcasts.clear();
        // A status set through the API reaches clients as STATUS_CHANGE once the looper has run.
        api.setStatus(b, CacheItem.Status.CANCELLED);
        host.settle();
        assertEquals(List.of("STATUS_CHANGE CANCELLED"), heard());
    }

    @Test
    public void beyondTheMaximumTheEldestTrackIsDeleted() throws Exception {
        download(a);
        AudioCacheApi api = bind();
        String path = api.getFilePath(a);
        // With a already in the map, max minus 1 further keys bring it exactly to the maximum, so
        // nothing is evicted yet. b is one key more, so a, the eldest by insertion, is dropped and
        // its file deleted.
        for (int i = 1; i < getMaxCacheSize(); i++) {
            api.setStatus(b + i, CacheItem.Status.READY);
        }
        host.settle();
        assertTrue(api.isTracked(a));
        api.setStatus(b, CacheItem.Status.READY);
        host.settle();
        assertFalse(api.isTracked(a));
        assertFalse(new File(path).exists());
        assertEquals(path, last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    private Intent load(String filename) {
        return host.intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Reads a saved file into a fresh map that the service does not know about.
     */
    private AudioCacheMap read(String filename) throws Exception {
        AudioCacheMap written = new AudioCacheMap(getMaxCacheSize(), null);
        written.load(host.application.getFileStreamPath(filename));
        return written;
    }

    @Test
    public void savingWritesBothTracksAndSkipsWhenNothingChanged() throws Exception {
        download(a);
        download(b);
        host.start(host.intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved"));
        assertEquals("saved", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        File file = host.application.getFileStreamPath("saved");
        assertTrue(read("saved").isCached(a) && read("saved").isCached(b));

        // With the file deleted, it can only come back if the service writes again; with
        // EXTRA_ONLY_IF_CHANGED and nothing changed, it does not write.
        file.delete();
        host.broadcasts.clear();
        host.start(host.intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        assertFalse(file.exists());
        assertNull(last(BROADCAST_SAVED));
    }

    @Test
    public void aSavedFileComesBackAfterARestartAndAMissingOrBrokenOneIsAnError() throws Exception {
        // Loading a file that does not exist yet is answered with ERROR.
        host.start(load("restart"));
        assertNotNull(last(BROADCAST_ERROR));
        download(a);
        download(b);
        // After this save and close, restart is on disk: the reload below reads a and b back from
        // it.
        host.start(host.intent(ACTION_SAVE_CACHE));
        host.close();
        // putCache is static, so the registration outlives the host; clearing it makes the next
        // load read the file.
        putCache("restart", null);
        host = new AndroidHost();
        host.start(load("restart"));
        assertEquals("restart", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        AudioCacheApi api = bind();
        assertTrue(api.isCached(a) && api.isCached(b));
        assertArrayEquals(TRACK_B, Files.readAllBytes(new File(api.getFilePath(b)).toPath()));

        // Truncated JSON makes the loader's parse throw, so ERROR comes and nothing is loaded.
        Files.write(host.application.getFileStreamPath("broken").toPath(), "[{".getBytes());
        host.broadcasts.clear();
        host.start(load("broken"));
        assertNotNull(last(BROADCAST_ERROR));
        assertNull(last(BROADCAST_LOADED));
    }

    @Test
    public void mergingAnotherCacheFileAddsItsTracksAndDeletesIt() throws Exception {
        // The service works on other first, and b is downloaded into it. Switching to main leaves
        // other on disk, because the loader below reports LOADED only for a file that exists.
        host.start(load("other"));
        download(b);
        host.start(load("main"));
        download(a);
        host.broadcasts.clear();
        // Started straight at AudioCacheLoader. The asserts show both tracks in the bound service,
        // and other's file gone and marked as not found.
        host.start(new Intent(host.application, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "other").putExtra(EXTRA_MERGE_AND_DELETE, true));
        assertEquals("other", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        AudioCacheApi api = bind();
        assertTrue(api.isCached(a) && api.isCached(b));
        assertFalse(host.application.getFileStreamPath("other").exists());
        assertTrue(isNotFoundMarked(host.application, "other"));
    }

    @Test
    public void aDownloadThatEndsAfterAMoveToAnotherFileIsRecordedInItsOwn() throws Exception {
        host.start(load("first"));
        host.broadcasts.clear();
        // Started without settle, so the download is still pending when the move to second is
        // queued, and it ends after the move.
        host.application.startService(host.intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, a));
        host.start(load("second"));
        assertEquals(a, last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(bind().isTracked(a));

        // Dropping first's registration and loading it again shows the download was written to
        // first's file.
        putCache("first", null);
        host.start(load("first"));
        assertTrue(bind().isCached(a));
    }

    @Test
    public void aServiceDestroyedWithUnsavedChangesSavesTheCurrentFile() throws Exception {
        host.start(load("kept"));
        download(a);
        // The status change after the download leaves unsaved changes. close destroys the service,
        // and settle runs the work that this starts.
        bind().setStatus(a, CacheItem.Status.READY);
        host.close();
        host.settle();
        assertEquals(CacheItem.Status.READY, read("kept").getItem(a).status);
    }
}
