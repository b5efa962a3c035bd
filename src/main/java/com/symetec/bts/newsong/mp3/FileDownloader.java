/*
 * Downloads a URI into a file path on one thread per request and reports through local broadcasts.
 * A start intent with no action begins a download of FROM_URI into TO_PATH. The CANCEL action sets
 * the flag on the running download for that URI. Each thread broadcasts DOWNLOADING, then PROGRESS
 * for each chunk, then CANCELLED, ERROR or DOWNLOADED. Every broadcast carries the request's
 * extras. The thread's entry is removed on the main thread, and the service stops once no download
 * remains.
 */
package com.symetec.bts.newsong.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FileDownloader extends Service {
    private static final String EXTRA = "com.symetec.bts.newsong.mp3.extra.";
    private static final String BROADCAST = "com.symetec.bts.newsong.mp3.FileDownloader.broadcast.";

    // Running downloads by URI, touched only on the main thread.
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Lets worker threads post changes to downloads back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (intent.getAction() == null) {
            final Download download = new Download(intent);
            // Keyed by URI, so a later CANCEL for that URI finds this thread.
            downloads.put(uri, download);
            download.start();
        } else if ("com.symetec.bts.newsong.mp3.FileDownloader.action.CANCEL"
                .equals(intent.getAction())) {
            final Download download = downloads.get(uri);
            // A cancel for a URI with no running download is ignored.
            if (download != null) {
                download.cancelled = true;
            }
        }
        // A cancel or unknown action with nothing running stops the service here.
        stopIfIdle();
        // After being killed, the service is not restarted with a null intent, which
        // onStartCommand would fail to read.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf();
        }
    }

    private final class Download extends Thread {
        private final Intent request;
        // Read between chunks, so a cancel takes effect at the next one.
        volatile boolean cancelled;

        Download(final Intent request) {
            this.request = request;
        }

        // The request's extras go along, since the receivers read the cache filename, path and
        // autoplay settings back from them.
        private Intent result(final String what) {
            return new Intent(BROADCAST + what).putExtras(request);
        }

        private void send(final Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        @Override
        public void run() {
            final String uri = request.getStringExtra(EXTRA + "FROM_URI");
            final String path = request.getStringExtra(EXTRA + "TO_PATH");
            String error = null;
            try {
                fetch(uri, path);
            } catch (IOException e) {
                error = e.toString();
            }
            // A cancel outranks an error, and either one deletes the partly written file.
            if (cancelled) {
                new File(path).delete();
                send(result("CANCELLED"));
            } else if (error != null) {
                new File(path).delete();
                send(result("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
            } else {
                send(result("DOWNLOADED"));
            }
            // Posted because downloads is a plain HashMap used only on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(uri);
                    stopIfIdle();
                }
            });
        }

        private void fetch(final String uri, final String path) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                connection.setRequestProperty("Accept",
                        request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                final int code = connection.getResponseCode();
                // Only 2xx passes: 200 or 206 gives 2, while 304 gives 3 and 404 gives 4, which
                // throw.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // A page in place of the track (a login or error page, say) is not stored.
                final String type = connection.getContentType();
                final List<String> refused =
                        request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // The media type is compared without parameters or case, so "Text/HTML;
                // charset=UTF-8" is checked as "text/html".
                if (type != null && refused != null && refused.contains(
                        type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
                final long total = connection.getContentLength();
                // Sent only once the status and type checks have passed, before any byte is
                // written.
                send(result("DOWNLOADING"));
                final InputStream in = connection.getInputStream();
                final OutputStream out = new FileOutputStream(path);
                try {
                    final byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    // The flag is checked after each read, so a chunk read when the cancel arrives
                    // is not written. A read that is blocked waiting is not interrupted.
                    while ((n = in.read(buffer)) != -1 && !cancelled) {
                        out.write(buffer, 0, n);
                        done += n;
                        // One broadcast per read of up to 8192 bytes, so a 20000-byte body sends
                        // at least three.
                        send(result("PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                // Runs on every path, including the IOExceptions thrown above.
                connection.disconnect();
            }
        }
    }
}
