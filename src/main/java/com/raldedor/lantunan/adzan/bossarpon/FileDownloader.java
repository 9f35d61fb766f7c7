package com.raldedor.lantunan.adzan.bossarpon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
* A service that downloads a file from the specified URI then sends local broadcasts
* Intents sent to this service use the following extras:
* com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI - the URI to download (required)
* com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH - the path to save to (required)
* If the path is a directory the filename guessed from the URI is appended
* com.raldedor.lantunan.adzan.bossarpon.extra.ACCEPT_HEADER - the accept header (optional)
* com.raldedor.lantunan.adzan.bossarpon.extra.UNACCEPTABLE_MIME_TYPES - mime types to reject (optional)
* com.raldedor.lantunan.adzan.bossarpon.extra.OVERWRITE - overwrite an existing file (default true)
* com.raldedor.lantunan.adzan.bossarpon.extra.TIMESTAMP - a cancel request with an older timestamp
* than the current download is ignored
* A download is cancelled with the action:
* com.raldedor.lantunan.adzan.bossarpon.FileDownloader.action.CANCEL
* All broadcasts have category "android.intent.category.DEFAULT" and carry the extras of the
* request Intent plus com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI:
* com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.DOWNLOADING
* when the download starts, plus com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH
* com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.PROGRESS
* while the download progresses, plus
* com.raldedor.lantunan.adzan.bossarpon.extra.PROGRESS_BYTES
* com.raldedor.lantunan.adzan.bossarpon.extra.TOTAL_BYTES
* com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.DOWNLOADED
* on success, plus com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH
* (the local destination path where the file was saved)
* com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.ERROR
* on error, plus com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE
* com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.CANCELLED
* when the download was cancelled
*/
public class FileDownloader extends IntentService {

    /**
     * These three are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Cancel timestamps of uris whose requests were still queued when their CANCEL came.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent sourceIntent) {
        // Null arguments return null without a broadcast; onHandleIntent checks them first and
        // sends ERROR itself.
        if (fromUri == null || toPath == null) return null;
        File f = new File(toPath);
        // For a directory the file name is guessed from fromUri, and a null guess throws
        // instead of returning.
        if (f.isDirectory()) {
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) throw new IllegalArgumentException(
                    getString(R.string.unable_to_determine_filename));
            f = new File(f, name);
        }
        // An existing file with overwrite off is returned untouched, with no DOWNLOADING
        // broadcast, so the caller still reports DOWNLOADED for it.
        if (!overwrite && f.exists()) {
            // don't lock if file exists and no need to overwrite anyways
        } else {
            // Keeps Wi-Fi fully awake for the whole transfer; the lock is only taken when a
            // download will actually run.
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, a single release in finally frees the lock
                    // however it was acquired.
                    wifiLock.setReferenceCounted(false); // allows us to let go immediately
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String destPath = f.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
                intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", fromUri);
                intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH", destPath);
                localBroadcastManager.sendBroadcast(intent);
                // The listener gets its own copy of the request intent, and onStartCommand and
                // onDestroy can reach it through this field to cancel.
                progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                Downloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, progressListener);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
                return null;
            } finally {
                // Checking isHeld covers the case where acquire threw and there is nothing to
                // release.
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        }
        return f;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", fromUri);
        intent.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still in progress stops at its next progress report.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    /**
     * Called automatically to handle a request which is delivered as an Intent object
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL did its work in onStartCommand.
        if ("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Stored in fields so cancel requests arriving through onStartCommand can be matched
        // against the current download.
        fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.raldedor.lantunan.adzan.bossarpon.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.raldedor.lantunan.adzan.bossarpon.extra.OVERWRITE", true);
        Long cancelTime = fromUri != null ? queuedCancels.remove(fromUri) : null;
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else if (cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp)) {
            broadcastCancelled(fromUri, intent);
        } else {
            File f = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled run never reports DOWNLOADED even if a
            // file was returned.
            if (cancelled) broadcastCancelled(fromUri, intent);
            else if (f != null) {
                // completed successfully
                Intent i = new Intent();
                i.setAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) i.putExtras(intent.getExtras());
                i.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", fromUri);
                i.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TO_PATH", f.getAbsolutePath());
                localBroadcastManager.sendBroadcast(i);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TIMESTAMP", 0);
                boolean okToCancel = true;
                // A timestamp of 0 means unknown; a cancel is ignored only when both timestamps
                // are known and the request is older.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    okToCancel = false;
                }
                // A null FROM_URI cancels whatever is running; an empty one never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && okToCancel)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // CANCELLED goes out here at once, and onHandleIntent may send it again when
                    // the download returns.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                } else if (okToCancel && fromUri.length() > 0) {
                    // Not the running download: its queued request is skipped when its turn comes.
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }
        // Every intent, cancel requests included, is passed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns download callbacks into PROGRESS broadcasts and tells the downloader when to stop.
     */
    private final class ProgressListener implements Downloader.DownloadCallback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }
        @Override
        public final int getBufferSize() {
            // This is 5% of the total with a 2,097,152-byte floor: 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes or an unset total of 0 gives 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }
        @Override
        public final boolean reportProgress(long bytes) {
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction("com.raldedor.lantunan.adzan.bossarpon.FileDownloader.broadcast.PROGRESS");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) i.putExtras(sourceIntent.getExtras());
                i.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.FROM_URI", fromUri);
                i.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.PROGRESS_BYTES", bytes);
                i.putExtra("com.raldedor.lantunan.adzan.bossarpon.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(i);
            }
            // Returning true asks the downloader to stop; once cancelled, no further PROGRESS is
            // sent.
            return cancelled;
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
