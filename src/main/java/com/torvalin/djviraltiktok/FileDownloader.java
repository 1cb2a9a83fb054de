/*
 * Each intent is one HTTP GET, run after the others on the IntentService worker thread. Every
 * broadcast reuses the starting intent. Progress counts and error text are added to it as extras,
 * so each report carries the original extras plus those added so far.
 */
package com.torvalin.djviraltiktok;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import static com.torvalin.djviraltiktok.AudioCacheService.*;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH on a worker thread. It reports
 * DOWNLOADING, PROGRESS as bytes arrive, then DOWNLOADED or ERROR, each with the extras that it
 * was started with. A failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Progress is sent at most this often, plus once when the bytes read equal the content length.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Sent before the existence check, so a kept file also reports DOWNLOADING and then
        // DOWNLOADED.
        broadcastResult(this, DOWNLOADER_DOWNLOADING, intent);
        try {
            // Without EXTRA_OVERWRITE a file that is already there is kept.
            if (!file.exists() || intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                download(intent, file);
            }
            broadcastResult(this, DOWNLOADER_DOWNLOADED, intent);
        } catch (IOException e) {
            // With EXTRA_OVERWRITE this also removes the file that was there before.
            file.delete();
            intent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcastResult(this, DOWNLOADER_ERROR, intent);
        }
    }

    private void download(Intent intent, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
        try {
            String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; a 404 becomes an IOException and so an ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html", so
            // list entries match only in lower case and without parameters.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength gives -1 when the length is unknown, and then only the timer sends
            // progress.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at zero makes the first chunk always report.
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // read blocks until it has at least one byte and gives -1 at the end of the
                // stream.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastProgressTime = now;
                        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        broadcastResult(this, DOWNLOADER_PROGRESS, intent);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
