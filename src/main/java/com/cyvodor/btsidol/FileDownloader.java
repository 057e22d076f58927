/*
 * Downloads one file per queued request on the IntentService worker thread. It reports
 * DOWNLOADING, throttled PROGRESS, and then exactly one of DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts carrying the request's extras. Cancels come in as CANCEL intents, which are recorded
 * in a map on the main thread in onStartCommand. The running download checks that map before it
 * starts and between chunks. A cancel, a failure, a non-2xx reply or a refused MIME type deletes
 * the target file.
 */
package com.cyvodor.btsidol;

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
 * Background worker that downloads one file per request, in order, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras.
 * A refused reply (not 2xx), a reply of an unacceptable MIME type, a failure or a cancel leaves
 * no file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * The time of the latest cancel by URI. A request made at or before that time is cancelled.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * A cancel is noted here, as it arrives, so that it reaches the download running now rather
     * than waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP takes the current time, so it stops every request for that
        // URI made up to now.
        if ((intent != null) && "com.example.btsidol.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra("com.example.btsidol.extra.FROM_URI");
            if (fromUri != null) {
                cancels.put(fromUri, intent.getLongExtra("com.example.btsidol.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel is still queued, and onHandleIntent skips it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        final Long cancelTime = cancels.get(fromUri);
        // A request without TIMESTAMP counts as time 0, so any recorded cancel for its URI stops
        // it.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // a cancel was handled in onStartCommand
        if ("com.example.btsidol.FileDownloader.action.CANCEL".equals(request.getAction())) return;

        final String fromUri = request.getStringExtra("com.example.btsidol.extra.FROM_URI");
        final long timestamp = request.getLongExtra("com.example.btsidol.extra.TIMESTAMP", 0);
        // A request cancelled while still queued never connects; it reports CANCELLED without a
        // DOWNLOADING broadcast.
        if (isCancelled(fromUri, timestamp)) {
            send("CANCELLED", request);
            return;
        }
        send("DOWNLOADING", request);

        final File file = new File(request.getStringExtra("com.example.btsidol.extra.TO_PATH"));
        boolean cancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = request.getStringExtra("com.example.btsidol.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // A non-2xx code becomes an IOException, so it follows the ERROR path. For example, a
            // 404 reply gives an ERROR_MESSAGE containing "404 Not Found".
            if ((code < 200) || (code >= 300)) throw new IOException(code + " " + connection.getResponseMessage());
            // servers do not always honour the accept header
            final String type = connection.getContentType();
            final ArrayList<String> refused = request.getStringArrayListExtra("com.example.btsidol.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null)) {
                for (String refusedType : refused) {
                    // The reply's type is lowercased before the prefix test, so entries must be
                    // lowercase to match. For example, "Text/HTML; charset=utf-8" is refused by
                    // "text/html".
                    if (type.toLowerCase(Locale.US).startsWith(refusedType)) throw new IOException("Unacceptable type " + type);
                }
            }

            // getContentLength returns -1 when the server gives no length, and that -1 is passed
            // on as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The cancel check runs before each chunk is written, so a cancel stops the
                    // download within one 8 KB read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // at most two progress reports a second
                    final long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk is always reported; after that,
                    // reports are at least 500 ms apart.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        // The progress extras go on a copy, so they never reach the final
                        // broadcast built from the request.
                        final Intent progress = new Intent(request);
                        progress.putExtra("com.example.btsidol.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.example.btsidol.extra.TOTAL_BYTES", total);
                        send("PROGRESS", progress);
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException, from connecting, the code or type checks, or the copy, ends up here
            // as the error text.
            error = e.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }

        if (cancelled || (error != null)) {
            // The partial or never-written file is deleted in both cases; when error is set, its
            // message is added to the broadcast.
            file.delete();
            if (error != null) request.putExtra("com.example.btsidol.extra.ERROR_MESSAGE", error);
            // A cancel counts as CANCELLED even when an error was also recorded.
            send(cancelled ? "CANCELLED" : "ERROR", request);
        } else {
            send("DOWNLOADED", request);
        }
    }

    private void send(String result, Intent extras) {
        // Receivers filter on this action prefix plus the result name; the default category is
        // added as well.
        final Intent broadcast = new Intent("com.example.btsidol.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
