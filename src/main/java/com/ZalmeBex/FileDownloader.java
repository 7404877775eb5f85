/*
 * Handles requests and cancellations at different times. onStartCommand runs on the main thread as
 * each intent arrives, ahead of the queue, and records in cancelTimes when a URL was cancelled.
 * onHandleIntent then takes the requests one at a time on the worker thread. It checks that record
 * before connecting, before each read and after the copy loop.
 */
package com.ZalmeBex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP: a GET of FROM_URI, with ACCEPT_HEADER as its Accept header, into
 * TO_PATH. A response that is not a success, or whose type is among UNACCEPTABLE_MIME_TYPES, is
 * refused. It broadcasts DOWNLOADING, PROGRESS as the bytes come, then DOWNLOADED, CANCELLED or
 * ERROR (with ERROR_MESSAGE), each with the extras of the request, AUDIO_CACHE_FILENAME, AUTOPLAY
 * and AUTOPLAY_INTENT among them. A CANCEL, handled in onStartCommand as it arrives, stops the
 * downloads of its FROM_URI requested up to its TIMESTAMP; a partly written file is deleted.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ZalmeBex.FileDownloader.action.CANCEL";
    /**
     * At most one PROGRESS broadcast per 250 ms: chunks read at 0, 100 and 300 ms after the last
     * one produce a broadcast only at 300 ms.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Concurrent because the main thread writes it in onStartCommand while the worker thread reads
     * it during a download.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
            if (fromUri != null) {
                // A CANCEL without a TIMESTAMP uses the current time, so it stops every request
                // for that URL made up to now.
                cancelTimes.put(fromUri, intent.getLongExtra("com.ZalmeBex.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL is queued too, but onHandleIntent skips it; it has already taken effect here.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean cancelled(String fromUri, long requested) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request counts as cancelled when the cancel time is at or after its own time. A cancel
        // at 1000 stops a request stamped 900 but not one stamped 1100, and a request without a
        // TIMESTAMP counts as 0, so any cancel of its URL stops it.
        return cancelTime != null && cancelTime >= requested;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.ZalmeBex.extra.FROM_URI");
        long requested = intent.getLongExtra("com.ZalmeBex.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.ZalmeBex.extra.TO_PATH"));
        if (cancelled(fromUri, requested)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.ZalmeBex.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Keeps only the media type in lower case, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; list entries match only in that form. A missing type becomes "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ZalmeBex.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable type " + type + " from " + fromUri);
                return;
            }
            broadcast(intent, "DOWNLOADING");
            // -1 when the server sends no length, and it is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            // Starting at 0 makes the first chunk always produce a PROGRESS broadcast.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each read, so a cancel takes effect after at most
                // one more 8 KB buffer.
                for (int n; !cancelled(fromUri, requested) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        // A copy is sent, so the progress extras never reach the later DOWNLOADED
                        // or CANCELLED broadcasts.
                        broadcast(new Intent(intent)
                                .putExtra("com.ZalmeBex.extra.PROGRESS_BYTES", done)
                                .putExtra("com.ZalmeBex.extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // The loop ends either at end of stream or on a cancel, and only this check tells the
            // two apart.
            if (cancelled(fromUri, requested)) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Whatever was written before the failure is deleted.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        broadcast(new Intent(request).putExtra("com.ZalmeBex.extra.ERROR_MESSAGE", message), "ERROR");
    }

    private void broadcast(Intent request, String event) {
        Intent broadcast = new Intent("com.ZalmeBex.FileDownloader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can match the broadcast by FROM_URI and
        // TO_PATH.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
