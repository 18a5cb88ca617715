/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) carrying the caller's
 * extras plus the source URI and target path. onStartCommand runs on the main thread and, when a
 * CANCEL intent matches the current URI and timestamp, sets the cancelled flags. The flag reaches
 * HttpDownloader through ProgressCallback, whose onProgress returns it, and onHandleIntent sends
 * CANCELLED once downloadFile returns. The volatile fields are written on one thread and read on
 * the other.
 */
package net.mivorio.dev715649.app1005873;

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

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; every broadcast here goes through it, so receivers must register with the
     * same LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, replaced in downloadFile and flagged from the main thread
     * by onStartCommand and onDestroy.
     */
    volatile ProgressCallback callback;
    /**
     * Reset at the start of each handled request; set by a matching cancel or by onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, compared against incoming cancels; they keep
     * their last values after a download ends.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Resolves the target file and downloads into it while holding a Wi-Fi lock, unless it exists
     * and overwrite is false, in which case the existing file is returned untouched. Returns null
     * if either argument is null or the download throws IOException, after sending ERROR. A
     * directory toPath gets a name guessed from the URI, e.g. /sdcard/dl with a URI ending in
     * report.pdf becomes /sdcard/dl/report.pdf.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (fromUri != null && toPath != null) {
            String fileNamePart = null;

            file = new File(toPath);
            if (file.isDirectory()) {
                fileNamePart = URLUtil.guessFileName(fromUri, null, null);
                // A null guess throws instead of broadcasting ERROR, so the exception leaves
                // onHandleIntent uncaught.
                if (fileNamePart == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileNamePart);
            }

            // A skipped download still returns the file, so onHandleIntent reports it as
            // DOWNLOADED without any network work.
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in finally frees it; if
                        // acquire throws, the download goes on without the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    String toFullPath = file.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The request's extras go first so receivers can match the broadcast;
                        // FROM_URI and TO_PATH are then overwritten with the resolved values.
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", fromUri);
                    broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH", toFullPath);
                    broadcastManager.sendBroadcast(broadcast);
                    // Each download gets its own callback and cancelled flag; onStartCommand flags
                    // whichever callback is current.
                    callback = new ProgressCallback(fromUri, new Intent(intent));
                    // Blocks until the transfer ends; the callback receives the total size and
                    // progress, and its onProgress return value tells HttpDownloader about a
                    // cancel.
                    HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, callback);

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                    // Null keeps onHandleIntent from also sending DOWNLOADED after the ERROR.
                    file = null;
                } finally {
                    // isHeld is checked because acquire may have thrown above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * fromUri can be null here when the request lacked it.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so its next progress report returns true to HttpDownloader.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were answered in onStartCommand; a cancel only ever stops the download
        // that was running then.
        if ("net.mivorio.dev715649.app1005873.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Cleared per request so a cancel aimed at the previous download, or one sent while
        // nothing ran, does not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
        // 0 means no timestamp, which makes onStartCommand skip the age check.
        timestamp = intent.getLongExtra("net.mivorio.dev715649.app1005873.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev715649.app1005873.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller asks otherwise.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev715649.app1005873.extra.OVERWRITE", true);

        // Reports a bad request as ERROR instead of letting downloadFile quietly return null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports CANCELLED rather than
        // DOWNLOADED even when a file came back.
        if (cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        // Null means ERROR was already sent, so nothing more goes out.
        if (file != null) {
            String toFullPath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", fromUri);
            broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.TO_PATH", toFullPath);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a download that
     * onHandleIntent is still blocked in.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("net.mivorio.dev715649.app1005873.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("net.mivorio.dev715649.app1005873.extra.TIMESTAMP", 0);
                    // A zero on either side skips the age test; e.g. a cancel stamped 100 against
                    // a current 200 fails it, while 0 or 300 passes.
                    boolean timestampOk = true;
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        // If both have non-zero timestamps and the new one is older,
                        // then it can't be intended for the download we're currently working on.
                        timestampOk = false;
                    }

                    // A cancel without FROM_URI stops whatever is running regardless of timestamp,
                    // because && binds tighter than ||; otherwise the URI must be non-empty, equal
                    // the current one and pass the timestamp test.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk) {
                        cancelled = true;
                        if (callback != null) {
                            callback.cancelled = true;
                        }
                        // onHandleIntent sends CANCELLED once the download returns; the downloads
                        // queued behind it still run.
                    }
                }
            }
        }

        // Cancel intents are queued as well, so the service stops only once its queue is empty;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener given to HttpDownloader for one download, turning progress into PROGRESS broadcasts
     * and returning its cancelled flag.
     */
    final class ProgressCallback implements HttpDownloader.ProgressListener {
        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until HttpDownloader calls setTotalBytes.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Bytes between progress reports: 5% of the total, but at least 2 MB.
        @Override
        public final int getProgressInterval() {
            // E.g. 100 MB total gives 5 MB, while 10 MB or a total of 0 gives the 2 MB floor; the
            // cast drops the fraction.
            return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2);
        }
        
        @Override
        public final boolean onProgress(long bytesRead) {
            // After a cancel no more PROGRESS broadcasts are sent, and true is returned to
            // HttpDownloader.
            if (!cancelled) {
                downloadProgress(fromUri, bytesRead, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * totalBytes arrives as 0 when the size was never set, so receivers must handle a zero total.
     */
    void downloadProgress(String fromUri, long bytesRead, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev715649.app1005873.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.FROM_URI", fromUri);
        broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.PROGRESS_BYTES", bytesRead);
        broadcast.putExtra("net.mivorio.dev715649.app1005873.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
