package com.mivorio.dev794332.app951380;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel request or by onDestroy(), which run on the main thread while
     * onHandleIntent() runs on the worker thread. Cleared when the next download starts, so only
     * the cancelled one ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The URI as part of the Intent request that most recently asked this service to start. Used for comparison to determine whether a
     * given cancel request is for the most recent download.
     */
    private volatile String fromUri;

    /**
     * The timestamp from the most recent Intent request that asked this service to start a download. Used for comparison to determine
     * whether a given cancel request is for the most recent download.
     */
    private volatile long timestamp;

    /**
     * Holder for the ProgressCallback instance. This is done just in case onDestroy() is called before the download finishes. In that case
     * the cancellation flag can be set.
     */
    volatile DownloadProgressReporter progressListener;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Implements ProgressCallback so the implement methods from FileFetcher will be called to report back progress, cancellation, and total size.
     * This implementation will use the implemented methods to raise appropriate Intents so local listeners can track the progress.
     */
    private final class DownloadProgressReporter implements FileFetcher.ProgressCallback {
        private String fromUri;
        private Intent requestIntent;
        /**
         * Set by onStartCommand() or onDestroy(). Its value is what onProgress() returns to the
         * fetcher.
         */
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            //5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (! cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, requestIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a fetch, or without fetching when it already exists and
     * overwrite is false. Returns null if either argument is null, or if the fetch throws
     * IOException, after broadcasting an error.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes,
            final boolean overwrite, final Intent requestIntent) {
        if ((fromUri != null) && (toPath != null)) {
            String fileName;
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    // Not caught by onHandleIntent(), so this escapes the worker thread.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, fileName);
            }

            // An existing file with overwrite off gets no broadcast here, and onHandleIntent()
            // still reports it as downloaded.
            if (overwrite || !toFile.exists()) {
                final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Keeps the Wi-Fi radio awake for the length of the download.
                final WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wl != null) {
                        // Not reference counted, so the single release() in finally frees it.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (final UnsupportedOperationException uoe) {
                            uoe.printStackTrace();
                        }
                    }

                    fileName = toFile.getAbsolutePath();
                    broadcastDownloading(fromUri, fileName, requestIntent);

                    // Kept in a field so onStartCommand() and onDestroy() can flag cancellation
                    // mid-fetch. The copied request intent lets progress broadcasts carry its
                    // extras.
                    progressListener = new DownloadProgressReporter(fromUri, new Intent(requestIntent));
                    FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (final IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), requestIntent);
                    return null;
                } finally {
                    // Runs on every exit path, including runtime exceptions from the fetch.
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                }

                // A cancelled fetch that returns normally also ends here, and onHandleIntent()
                // checks the flag before reporting success.
                return toFile;
            }

            return toFile;
        }

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Mark as cancelled in case the service is destroyed during a download
        cancelled = true;
        if (progressListener != null) {
            //Stops a download that is still in progress
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was handled in onStartCommand() and is no download of its own.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        // Stored so a later cancel request can be matched against the running download. A missing
        // timestamp reads as 0, which turns off the timestamp check.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A request without this extra replaces an existing file.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over success. On failure, downloadFile() has already broadcast the
        // error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    boolean ok = true;
                    // Compared only when both are nonzero: a cancel stamped earlier than the
                    // current request is ignored. With current 1000, a cancel at 999 is ignored
                    // and one at 1000 applies.
                    if ((timestamp != 0L) && (this.timestamp != 0L)) {
                        ok = (timestamp >= this.timestamp);
                    }

                    // A cancel without a URI stops whatever is running. Otherwise the URI must be
                    // non-empty and equal the current one.
                    if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && ok)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    }
                }
            }
        }

        // Every intent, including a cancel, is still handed to IntentService for queuing;
        // onHandleIntent() skips a cancel, and the cancelled download reports CANCELLED itself.
        return super.onStartCommand(intent, flags, startId);
    }

    //region download intent actions and extras
    public static final String ACTION_CANCEL = "com.mivorio.dev794332.app951380.FileDownloader.action.CANCEL";

    static final String
        BROADCAST_ACTION_BASE = "com.mivorio.dev794332.app951380.FileDownloader.broadcast",
        BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_BASE + ".CANCELLED",
        BROADCAST_ACTION_DOWNLOADED = BROADCAST_ACTION_BASE + ".DOWNLOADED",
        BROADCAST_ACTION_DOWNLOADING = BROADCAST_ACTION_BASE + ".DOWNLOADING",
        BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + ".ERROR",
        BROADCAST_ACTION_PROGRESS = BROADCAST_ACTION_BASE + ".PROGRESS";

    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev794332.app951380.extra.ACCEPT_HEADER",
        EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app951380.extra.ERROR_MESSAGE",
        EXTRA_FROM_URI = "com.mivorio.dev794332.app951380.extra.FROM_URI",
        EXTRA_OVERWRITE = "com.mivorio.dev794332.app951380.extra.OVERWRITE",
        EXTRA_PROGRESS_BYTES = "com.mivorio.dev794332.app951380.extra.PROGRESS_BYTES",
        EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app951380.extra.UNACCEPTABLE_MIME_TYPES",
        EXTRA_TIMESTAMP = "com.mivorio.dev794332.app951380.extra.TIMESTAMP",
        EXTRA_TO_PATH = "com.mivorio.dev794332.app951380.extra.TO_PATH",
        EXTRA_TOTAL_BYTES = "com.mivorio.dev794332.app951380.extra.TOTAL_BYTES";
    //endregion

    //region download broadcasts
    private void broadcastCancelled(final String fromUri, final Intent requestIntent) {
        final Intent intent = createDownloadBroadcastIntent(BROADCAST_ACTION_CANCELLED, fromUri, requestIntent);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent requestIntent) {
        final Intent intent = createDownloadBroadcastIntent(BROADCAST_ACTION_DOWNLOADED, fromUri, requestIntent);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath, final Intent requestIntent) {
        final Intent intent = createDownloadBroadcastIntent(BROADCAST_ACTION_DOWNLOADING, fromUri, requestIntent);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent requestIntent) {
        final Intent intent = createDownloadBroadcastIntent(BROADCAST_ACTION_ERROR, fromUri, requestIntent);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent requestIntent) {
        final Intent intent = createDownloadBroadcastIntent(BROADCAST_ACTION_PROGRESS, fromUri, requestIntent);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies all request extras so listeners can match the broadcast to their request.
     * EXTRA_FROM_URI is put last so the given URI replaces the copied one.
     */
    private Intent createDownloadBroadcastIntent(final String broadcastAction, final String fromUri, final Intent requestIntent) {
        final Intent intent = new Intent();
        intent.setAction(broadcastAction);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            final Bundle extras = requestIntent.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        return intent;
    }
    //endregion
}
