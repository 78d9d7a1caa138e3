/*
 * Keeps audio cache maps keyed by file name, downloads audio URIs into a cache folder, and tracks
 * each item's state. Bound clients call its public methods directly, and started clients send
 * ACTION_* intents. The actual saving, loading, downloading and cross-file updating run in
 * AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater, started by intent.
 * Their results come back through four inner receivers, registered on the LocalBroadcastManager in
 * onCreate and removed in onDestroy, which update shared state and re-broadcast under this
 * service's own BROADCAST_* actions. The shared state is the active cacheMap and currentFilename,
 * the savingFilename and loadingFilename guards, the pending-download set, and an activeDownloads
 * counter that keeps the service in the foreground until it falls to zero.
 */
package com.mivorio.dev794332.app951380;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for caching audio files locally.
 */
public class AudioCacheService extends Service implements CacheStatusHandler {
    /**
     * Static registry of maps by file name, shared by every instance of the service and created on
     * the first successful put, so getCacheMap returns null until then. startSave registers a map
     * here and passes only the file name in the saver intent, so the map is reachable by name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Null or empty keys are ignored. A null map removes the entry instead of storing it, because
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(key, map);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, before any map was registered, or when nothing is
     * stored under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    /**
     * Handles AudioCacheSaver outcomes. Each branch acts only when the reported name equals
     * savingFilename, so a late result for an earlier save is ignored. Every matching outcome
     * clears savingFilename so startSave accepts that name again, then loads any name waiting in
     * pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app951380.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn != null && fn.equals(savingFilename)) {
                    // Recording the save time makes hasChangedSinceSave false until a later status
                    // change. For example, a change at 1000 ms and a save at 1500 ms gives 1000 >
                    // 1500, which is false.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fn);
                    savingFilename = "";
                    // A load that waited in pendingFilename starts only after the save has
                    // reported back, then the name is cleared.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app951380.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn != null && fn.equals(savingFilename)) {
                    broadcastCancelled(fn);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app951380.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn != null && fn.equals(savingFilename)) {
                    // broadcastError sends an empty EXTRA_FILE, so listeners of this error can't
                    // tell which file's save failed.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes for two kinds of request. Loads sent by preloadCache carry
     * MERGE_AND_DELETE and are merged into the active map. Plain loads started by loadCache
     * succeed only for currentFilename, and their cancel, not-found and error results count only
     * when they match loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn != null && fn.length() > 0) {
                    // Set by preloadCache. LOADED is re-broadcast only when mergeCache reports
                    // that it merged something.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app951380.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(fn)) {
                            // Mark the merged cache as changed so that it gets saved
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    } else if (fn.equals(currentFilename)) {
                        // Adopts the map registered under fn and merges the items gathered so far
                        // into it. loadingFilename is cleared only afterwards, so if activateFile
                        // finds no map and calls loadCache(fn), that call sees fn as still loading
                        // and returns without starting a second loader.
                        activateFile(fn, true);
                        if (fn.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Mark the loaded cache as changed so that it gets saved
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fn);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                if (fn != null && fn.equals(loadingFilename)) {
                    broadcastCancelled(fn);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app951380.extra.MERGE_AND_DELETE", false);
                // For a preload, a missing file is recorded so preloadCache skips that name from
                // now on. For a plain load that is still in progress, the miss is reported as an
                // error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fn);
                } else if (fn != null && fn.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fn = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app951380.extra.MERGE_AND_DELETE", false);
                // Errors from preload requests are dropped without a broadcast. Only a plain load
                // still in progress reports them.
                if (!mergeAndDelete && fn != null && fn.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. download() stamps each request with the file name that was
     * current when it started, and isCurrentFile compares that stamp with currentFilename. An
     * event for a download started under another file is handled only when the active map also has
     * an entry for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = (filename != null) &&
                    filename.equals(currentFilename);

            if ("com.mivorio.dev794332.app951380.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile) {
                    if (!cacheMap.hasEntry(fromUri)) {
                        return;
                    }
                }

                final String toPath = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.TO_PATH");
                cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Uses a set, so a URI that download() already added is not counted twice.
                addPendingDownload(fromUri);

                broadcastDownloading(fromUri, toPath);

            } else if ("com.mivorio.dev794332.app951380.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                // The local map is updated only for the current file or a URI it knows. The
                // forwarding step below runs independently for any other file.
                if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.TO_PATH");
                    cacheMap.setSaved(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Start playback if requested
                    if(intent.getBooleanExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try { autoplayIntent.send(); }
                            catch(PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // True when the finished download was being tracked, either because it belongs
                    // to the current file or because it is in the pending set. Only then is
                    // activeDownloads reduced.
                    boolean canceled = false;
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        canceled = true;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // The count is clamped at zero, because a current-file event can arrive for a
                    // URI that was never counted. With two downloads running, the first finish
                    // takes the count from 2 to 1 and the service stays in the foreground. The
                    // second takes it to 0, which saves a changed map and calls
                    // stopForeground(true), removing the notification.
                    if (canceled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Update the cache file that the download belongs to
                if (!isCurrentFile) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {

                        final Intent updater = new Intent("com.mivorio.dev794332.app951380.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // Copying every extra carries AUTOPLAY_INTENT and the other downloader
                        // fields through. The three puts below then set the updater's own keys.
                        if (intent != null) updater.putExtras(intent.getExtras());
                        // The track has already been started above; the updater's echo must not start it again.
                        if (cacheMap.hasEntry(fromUri)) updater.removeExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY");
                        updater.putExtra("com.mivorio.dev794332.app951380.extra.AUDIO_CACHE_FILENAME", filename);
                        updater.putExtra("com.mivorio.dev794332.app951380.extra.KEY", fromUri);
                        updater.putExtra("com.mivorio.dev794332.app951380.extra.PATH", toPath);
                        // Started with startForegroundService, so on API 26 and later
                        // AudioCacheUpdater must call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }

            } else if ("com.mivorio.dev794332.app951380.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile) {
                    if (!cacheMap.hasEntry(fromUri)) {
                        return;
                    }
                }
                // Byte counts default to 0 when missing. They are cast to int for setProgress, so
                // values above Integer.MAX_VALUE would wrap. For example, 512000 of 1024000 bytes
                // shows a half-full bar.
                long progressBytes = intent.getLongExtra("com.mivorio.dev794332.app951380.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app951380.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.TO_PATH");
                // Shows only the file name, so "/data/music/track.mp3" is displayed as
                // "track.mp3".
                final String fileTitle = (toPath != null) ? baseName(toPath) : "";
                final Notification notification = getNotificationBuilder()
                        .setContentText(fileTitle)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the same id that download() passed to startForeground, so this replaces the
                // foreground notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.mivorio.dev794332.app951380.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile) {
                    if (!cacheMap.hasEntry(fromUri)) {
                        return;
                    }
                }

                boolean canceled = false;
                // The state is set before the release logic, and no broadcast of this service's
                // own is sent for a cancel.
                cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    canceled = true;
                }

                if (canceled) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev794332.app951380.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile) {
                    if (!cacheMap.hasEntry(fromUri)) {
                        return;
                    }
                }

                boolean canceled = false;
                cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                // An error message from the downloader is passed on with the URI. Without one, a
                // generic error with an empty EXTRA_FILE is sent.
                final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorFor(fromUri, errorMessage);
                } else {
                    broadcastError();
                }
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    canceled = true;
                }

                if (canceled) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that belong to other cache files. Only the
     * pending set decides whether activeDownloads is released, because these events carry no file
     * stamp to compare with currentFilename.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app951380.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                final String toPath = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.PATH");

                // Start playback if requested
                if (intent.getBooleanExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                boolean canceled = false;
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    canceled = true;
                }

                // DOWNLOADED is sent for every saved update, whether or not the URI was pending.
                broadcastDownloaded(fromUri, toPath);

                if (canceled) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev794332.app951380.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean canceled = false;
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        canceled = true;
                    }
                    if (canceled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app951380.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean canceled = false;
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        canceled = true;
                    }
                    if (canceled) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the active cache file. Empty means none has been selected yet, which selectFile
     * treats as a first activation that keeps the items gathered so far.
     */
    private String currentFilename = "";
    /**
     * Name of the save in progress. startSave refuses a second save of the same name until
     * AudioCacheSaverReceiver clears it. It is set to "" when the receiver registers in onCreate.
     */
    private String savingFilename;
    /**
     * Name of the plain load in progress. It plays the same guard role for loadCache, and is
     * cleared by AudioCacheLoaderReceiver or onDestroy.
     */
    private String loadingFilename;
    /**
     * A file name to load once the current save reports back. loadCache clears it when it loads
     * that same name.
     */
    private String pendingFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Attached to every map this service adopts. It turns the map's file-deletion results into
     * DELETED broadcasts, or into ERROR broadcasts carrying a localized message.
     */
    private AudioCacheMap.CacheMapListener cacheMapListener =
            new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map in use. activateFile and mergeCache replace it and onDestroy sets it to null, so the
     * public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
    /**
     * hasChangedSinceSave compares these two timestamps. lastChangeTime starts at 0, so nothing
     * counts as unsaved before the first status change.
     */
    private long lastSaveTime = 0;
    private long lastChangeTime;
    LocalBroadcastManager localBroadcaster;
    /**
     * URIs whose downloads were counted and have not ended. The set is reset to null when it
     * empties, and isPending treats null as "none pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Number of running downloads that keep the service in the foreground. It never goes below
     * zero, because every decrement is clamped.
     */
    private int activeDownloads;
    /**
     * Created once and reused, so text and progress set for one notification remain on the builder
     * for the next one built from it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Strips everything through the last '/', or through the last '\\' only when there is no '/'.
     * "dir\\x.mp3" gives "x.mp3", a name without separators comes back unchanged, and null gives
     * "".
     */
    private static String baseName(String filename) {
        if (filename == null) return "";
        int index = filename.lastIndexOf('/');
        if (index < 0) index = filename.lastIndexOf('\\');
        if (index >= 0) filename = filename.substring(index + 1);
        return filename;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences,
     * which preloadCache reads. apply() writes in the background without reporting failure.
     */
    static private void markNotFound(Context context, String fn) {
        if (fn == null || fn.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fn, true);
        editor.apply();
    }

    /**
     * Makes fn the current file. When no map is registered under fn, a fresh map gets the previous
     * map's items if merge is set, is registered under fn, and a load of fn is requested. When a
     * map is registered, it is adopted, optionally after merging the previous map into it. Either
     * way the status listener is attached, so later changes mark the cache dirty.
     */
    private void activateFile(final String fn, boolean merge) {
        // Create new cache if necessary
        // ...or copy attributes of existing cache and add to the new one
        AudioCacheMap map = getCacheMap(fn);
        if (map == null) {
            // The old map is kept here before cacheMap is replaced, so its items can still be
            // merged into the fresh map.
            final AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(cacheMapListener);
            if (merge && gathered != null) {
                cacheMap.mergeFrom(gathered);
            }
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fn, cacheMap);
            loadCache(fn);
        } else {
            // The listeners are attached again because onDestroy detaches them from the map it
            // held, while that map stays in the static registry for a later instance to pick up.
            map.listener = cacheMapListener;
            map.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = fn;
    }

    /**
     * Saves the current file only when a change is newer than the last save. If currentFilename is
     * empty, startSave returns without doing anything.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            saveCache(currentFilename);
        }
    }

    /**
     * Each bind gets a new binder wrapping this service instance, through which clients reach the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The order matters. The broadcaster is obtained before the receivers register with it, and
     * the static cache directory is set before any map builds a file path.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        NetworkPolicy.init(this);
        // getExternalFilesDir returns null when external storage is unavailable. The fallback is
        // an "audio" folder inside the app's internal files directory.
        final File cacheFolder = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        AudioCacheMap.setCacheDirectory((cacheFolder != null ? cacheFolder : new File(getFilesDir(), "audio")).getAbsolutePath());
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification channel must exist before startForeground can post on it.
        // This one is low importance, with no badge, lights or vibration, and is hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a null map or the shared AudioCacheMap.EMPTY instance with a map owned by this
        // service before the status listener is attached.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheMapListener);
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is created and registered only once per instance. The saver and loader
        // guards are set to "" at the same point, so they are non-null from then on.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app951380.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app951380.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app951380.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951380.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app951380.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951380.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951380.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app951380.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951380.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are removed first so no late result changes state during teardown. The final
     * save then hands the map to the saver through the static registry, and the listeners are
     * detached so the stored map no longer calls into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        // Disconnect the receivers
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache file one last time
        saveIfChanged();

        // Release the cache
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        // Pass notification up the chain
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. For save and load, a missing or empty EXTRA_FILENAME falls
     * back to currentFilename. If both are empty, saveCache and loadCache return without doing
     * anything.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
            // Nothing to do; starting the service is enough
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // Save the cache, defaulting to the current file
            String fn = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fn == null || fn.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                fn = currentFilename;
            }
            // When EXTRA_ONLY_IF_CHANGED is absent or false, the save runs even without changes,
            // though startSave still skips a name that is already being saved.
            final boolean onlyIfChanged = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fn);
            }
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            // Load the cache, defaulting to the current file
            String fn = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fn == null || fn.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                fn = currentFilename;
            }
            loadCache(fn);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
            // Not handled as a command

        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // Get download parameters
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // EXTRA_OVERWRITE only decides whether an already-cached file is reused. An autoplay
            // intent may be absent, in which case it is null.
            final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteItem(uri);
        }

        // Don't restart the service automatically if the process is killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Builds the shared downloading notification on the first call, as an ongoing, silent
     * notification that alerts only once, shown without a timestamp, on the service's own channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AudioCacheService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Uses a strict comparison, so a change in the same millisecond as the save counts as saved.
     * For example, 2000 > 2000 is false.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCache(String fn) {
        startSave(fn, cacheMap);
    }

    /**
     * Ignores an empty name, a null map, or a name already being saved. The map is registered and
     * savingFilename is set before the saver starts, so a request arriving in between is refused,
     * and the saver's result can be matched by name.
     */
    private void startSave(String fn, AudioCacheMap map) {
        if (fn == null || fn.length() <= 0 ||
                map == null || fn.equals(savingFilename))
            return;

        final Intent saver = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fn, map);
        saver.putExtra(EXTRA_FILENAME, fn);
        savingFilename = fn;
        ContextCompat.startForegroundService(this, saver);
    }

    /**
     * Starts AudioCacheLoader as a plain service, not in the foreground. The same name is refused
     * while its load is in progress, and the result arrives in AudioCacheLoaderReceiver.
     */
    final void loadCache(String fn) {
        if (fn == null || fn.length() <= 0 ||
                fn.equals(loadingFilename))
            return;

        final Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra(EXTRA_FILENAME, fn);
        loadingFilename = fn;
        startService(loader);
        if (fn.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Used for preload results. It rejects an empty name or the current file, and needs a map
     * registered under fn. It merges the active items into that map, adopts it and registers it
     * under currentFilename (which the registry ignores if currentFilename is empty). It then
     * deletes fn's stored file in the background, marks fn as not found and drops fn from the
     * registry. A true result makes the receiver broadcast LOADED.
     */
    private boolean mergeCache(String fn) {
        if (fn == null || fn.length() <= 0) return false;
        if (fn.equals(currentFilename)) return false;

        // Merge the contents of the specified filename with our existing list of
        // items so we have a complete list of all items in the cache
        AudioCacheMap map = getCacheMap(fn);
        if (map == null) {
            return false;
        }

        // Adopt the stored map and merge the current items into it
        if (map != null) {
            map.listener = cacheMapListener;
            map.statusListener = cacheStatusListener;
            if (map != cacheMap && cacheMap != null) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
            putCacheMap(currentFilename, cacheMap);
        }

        // Delete file once merged
        final File file = getFileStreamPath(fn);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                }
            });
            deleter.execute(path);
        }

        // Mark this file as not found so that AudioCache won't try to reload it in the future
        markNotFound(this, fn);

        // Remove it from the cache
        if (fn != null && fn.length() > 0 &&
                cacheMaps != null) {
            cacheMaps.remove(fn);
        }
        return true;
    }

    /**
     * An ArraySet is created on first use. Adding a URI that is already present leaves the set
     * unchanged.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or when no downloads are pending.
     */
    final boolean isPending(String uri) {
        if (pendingDownloads != null && uri != null) {
            return pendingDownloads.contains(uri);
        }
        return false;
    }

    // -- BROADCASTER

    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Each BROADCAST_* action is sent on the local broadcaster with CATEGORY_DEFAULT, and each
     * ACTION_* action is handled in onStartCommand. ACTION_SET_ITEM is accepted there but changes
     * nothing.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev794332.app951380.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_START = "com.mivorio.dev794332.app951380.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev794332.app951380.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev794332.app951380.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev794332.app951380.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.mivorio.dev794332.app951380.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD";
    public static final String BROADCAST_SAVED = "com.mivorio.dev794332.app951380.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev794332.app951380.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev794332.app951380.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev794332.app951380.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev794332.app951380.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev794332.app951380.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev794332.app951380.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev794332.app951380.AudioCache.broadcast.DELETED";
    /**
     * Extra keys shared by this service's commands and broadcasts. EXTRA_FILE carries an item key
     * or an empty string, and EXTRA_FILENAME carries a cache file name.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app951380.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev794332.app951380.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app951380.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev794332.app951380.extra.OVERWRITE";
    public static final String EXTRA_STATUS = "com.mivorio.dev794332.app951380.extra.STATUS";

    public static final String EXTRA_FILE = "com.mivorio.dev794332.app951380.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app951380.extra.ERROR_MESSAGE";

    /**
     * Sent after AudioCacheSaver confirms the save of the file that was being saved.
     */
    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent for a plain load of the current file and for a successful preload merge.
     */
    final void broadcastLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty EXTRA_FILE, used when no key or message is available.
     */
    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Error naming only the item key, with no message.
     */
    private void broadcastErrorFor(String file) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, file);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Error naming the item key together with a readable message. The downloader's message and
     * delete failures arrive through this method.
     */
    final void broadcastErrorFor(String key, String errorMessage) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, key);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Re-broadcasts the downloader's start with source URI and destination path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951380.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent when a download finishes, both for current-file downloads and for updates saved to
     * other files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951380.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent from the map's deletion listener and from deleteItem's callback, with the item key and
     * the deleted path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra("com.mivorio.dev794332.app951380.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Attached to every map this service adopts. Every state change sets lastChangeTime, which is
     * what lets saveIfChanged and the end-of-downloads save actually write. It also broadcasts the
     * state name with the key and forwards the change to statusListener when one is set.
     */
    private CacheStatusHandler.StatusListener cacheStatusListener = new CacheStatusHandler.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, state.name());
            broadcast.putExtra(EXTRA_FILE, key);
            localBroadcaster.sendBroadcast(broadcast);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    // -- CACHE STATUS

    private CacheStatusHandler.StatusListener statusListener;

    /**
     * Starts downloading the given URI into the cache.
     * @param uri the address of the audio file
     * @param overwrite whether to download even if the file is already cached
     * @param autoplay whether the file should play automatically once downloaded
     * @param autoplayIntent the intent sent to start playback, may be null
     * @return true if the item is already cached, pending or has been queued
     */
    public boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once, without touching its state or
        // starting anything.
        if(isPending(uri)) return true;
        
        NotificationCompat.Builder b = getNotificationBuilder();
        // The notification is built up front but posted only if a download really starts. Since
        // the builder is shared, it keeps the last progress set on it.
        Notification n = b.setContentText("").build();

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Check if the file is already in the cache
            if (!overwrite && cacheMap.hasFile(uri)) {
                final String filePath = cacheMap.getFilePath(uri);
                final File file = new File(filePath);
                if (file.exists()) {
                    // Setting READY goes through the status listener, so it also marks the cache
                    // as changed.
                    cacheMap.setState(uri, CacheItem.CacheState.READY);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, uri);
                    broadcast.putExtra("com.mivorio.dev794332.app951380.extra.TO_PATH", filePath);
                    localBroadcaster.sendBroadcast(broadcast);
                    return true;
                }
            }

            // Only download when the cache policy allows it
            if (NetworkPolicy.isAllowed()) {

                // Create folder as needed
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // The mkdirs result is ignored. It returns false when the folder already exists.
                new File(cacheMap.getCacheDirectory()).mkdirs();

                // Create destination path
                final String toPath = cacheMap.createFilePath(uri);
                cacheMap.setPath(uri, toPath);

                // Start the download
                final Intent downloader = new Intent(this,
                        FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, uri);
                // Sends the path that setPath just stored, read back through getFilePath.
                downloader.putExtra("com.mivorio.dev794332.app951380.extra.TO_PATH", cacheMap.getFilePath(uri));
                downloader.putExtra("com.mivorio.dev794332.app951380.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", autoplay);
                // Stamps the request with the current file name so FileDownloaderReceiver can tell
                // current-file events from those of other files.
                downloader.putExtra("com.mivorio.dev794332.app951380.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.mivorio.dev794332.app951380.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    downloader.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite. The overwrite argument only
                // affects the reuse check above.
                downloader.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                // Responses typed text/html are listed as unacceptable for the downloader.
                downloader.putStringArrayListExtra("com.mivorio.dev794332.app951380.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Only a download that really starts is counted and keeps the service in the
                // foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, n);
                startService(downloader);

                // Add item to queue
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    public boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * The item setters do nothing when there is no map, for example after onDestroy. Each change
     * that reaches the map goes through its status listener.
     */
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    public void setItemSaved(String key, boolean saved) {
        if (cacheMap != null)
            cacheMap.setSaved(key, saved);
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * hasItem checks only for an entry, while isInCache asks the map whether a file is recorded
     * for the key. Both return false when there is no map.
     */
    public boolean hasItem(String key) {
        if (cacheMap != null)
            return cacheMap.hasEntry(key);
        else
            return false;
    }

    public boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.hasFile(key);
        else
            return false;
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE, so its items are
     * merged into the active map when LOADED arrives. It is skipped for the current file and for
     * names earlier marked as not found.
     */
    public void preloadCache(final String key) {
        if (key.length() > 0) {
            // Don't run it if we've tried to load the file before and it wasn't found
            boolean notFound = false;
            if (key != null && key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + key, false);
                }
            }
            if (!notFound) {
                // Skip the file that is currently active
                if (!key.equals(currentFilename)) {
                    final Intent loader = new Intent(this, AudioCacheLoader.class);
                    loader.putExtra(EXTRA_FILENAME, key);
                    loader.putExtra("com.mivorio.dev794332.app951380.extra.MERGE_AND_DELETE", true);
                    startService(loader);
                }
            }
        }
    }

    /**
     * Switches the active cache file. Selecting the current name does nothing. With no current
     * name, the new file is activated with merge, keeping the items gathered so far. Otherwise the
     * old map is registered and saved under its name first, then the new file is activated without
     * merge. For example, going from "a" to "b" saves "a" and adopts "b"'s own map.
     */
    public void selectFile(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    activateFile(key, true);
                    return;
                }
                // Save the previous file before switching
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            activateFile(key, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED event
     * later releases the counted download.
     */
    public void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) return;
        final CacheItem.CacheState state = cacheMap.getState(uri);
        if (state == CacheItem.CacheState.QUEUED ||
            state == CacheItem.CacheState.DOWNLOADING) {
            final Intent downloader = new Intent("com.mivorio.dev794332.app951380.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
            downloader.putExtra(EXTRA_FROM_URI, uri);
            downloader.putExtra("com.mivorio.dev794332.app951380.extra.TIMESTAMP", System.currentTimeMillis());
            downloader.putExtra("com.mivorio.dev794332.app951380.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(downloader);
        }
    }

    /**
     * Refuses when there is no map, an empty key, no recorded file, or when NetworkPolicy
     * disallows. A true result means the deletion was handled or started, not that the file is
     * gone. An empty path returns true with no change, and a file already missing has its state
     * reset at once. An existing file is deleted in the background, and the callback resets the
     * state or reports an error.
     */
    public boolean deleteItem(final String key) {
        // Make sure the cache knows about the file
        if (cacheMap == null || key == null || key.length() <= 0 || !NetworkPolicy.isAllowed() ||
                !cacheMap.hasFile(key)) {
            return false;
        }

        // Delete the file
        final String path = cacheMap.getFilePath(key);
        if (path == null || path.length() <= 0) {
            return true;
        } else {
            final File file = new File(path);
            if (file.exists()) {
                final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        if (deleted) {
                            cacheMap.setSaved(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
                return true;
            } else {
                cacheMap.setSaved(key, false);
                cacheMap.setState(key, CacheItem.CacheState.READY);
                return true;
            }
        }
    }

    /**
     * Returns an empty string when there is no map.
     */
    public String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        else
            return "";
    }
}
