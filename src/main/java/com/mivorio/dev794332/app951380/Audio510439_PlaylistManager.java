/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent sends each request to
 * loadPlaylist, the inline expansion step or savePlaylist, and each step records its progress with
 * setStatus. The status is kept both in a volatile field and in private SharedPreferences, so the
 * static helpers can query it from any context without reaching a service instance. The loaded or
 * expanded playlist is kept in a static field, which the broadcast helpers replace just before
 * they send. Cancel requests are caught in onStartCommand on the main thread, so they can stop the
 * loader or builder while the worker thread is still busy.
 */
package com.mivorio.dev794332.app951380;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio510439_PlaylistManager extends IntentService {

    /**********************************************************************************************
     * Data
     **********************************************************************************************/

    private static Playlist currentPlaylist;    // The currently loaded playlist

    /**
     * Set in onCreate; every broadcast, including errors and save results, is sent through it, so
     * they stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus; broadcastError and broadcastPlaylistNotLoaded send
     * its name, and onDestroy checks it so that a save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; each loadPlaylist and savePlaylist call
     * replaces it, so cancelling from onStartCommand or onDestroy reaches the operation now
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest expansion; onStartCommand and onDestroy call cancel on it, and the
     * worker thread checks isCancelled after build returns.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**********************************************************************************************
     * Constants
     **********************************************************************************************/

    private static final String PACKAGE_PREFIX      = "com.mivorio.dev794332.app951380.Audio510439.PlaylistManager";
    /**
     * onHandleIntent acts on LOAD, EXPAND and SAVE; CANCEL is acted on in onStartCommand and does
     * nothing once it reaches onHandleIntent.
     */
    private static final String ACTION_LOAD         = PACKAGE_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND       = PACKAGE_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE         = PACKAGE_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL       = PACKAGE_PREFIX + ".action.CANCEL";

    /**
     * All broadcasts carry CATEGORY_DEFAULT; LOADED and EXPANDED carry the playlist id, NOT_LOADED
     * and ERROR carry the status name, and SAVED carries the filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED       = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR        = PACKAGE_PREFIX + ".broadcast.ERROR";

    // Extras use a prefix without the audio fragment id
    private static final String EXTRA_PREFIX                    = "com.mivorio.dev794332.app951380.PlaylistManager";
    private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                    = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for LOAD; a value of zero or less accepts a file of any age, and a missing extra
     * defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Read only for EXPAND; the save runs after the expanded playlist has been broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus writes the status to a private preferences file named after PACKAGE_PREFIX, under
     * the key STATUS, and readStatus reads it back.
     */
    private static final String PREFS_NAME                      = PACKAGE_PREFIX;
    private static final String PREF_STATUS                     = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before being widened to long;
     * it is the LOAD default max age.
     */
    private static final long MILLISECONDS_PER_DAY              = 1000 * 60 * 60 * 24;

    /**********************************************************************************************
     * Static helpers
     **********************************************************************************************/

    /**
     * Returns the current playlist.
     * <p/>
     * Listen for {@link #BROADCAST_PLAYLIST_EXPANDED} and {@link #BROADCAST_PLAYLIST_LOADED}
     * for events that update the playlist.
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {

        // Static, so it outlives service instances; broadcastPlaylistLoaded,
        // broadcastPlaylistExpanded and setCurrentPlaylist replace it, and it is null until one of
        // them runs.
        return currentPlaylist;
    }

    /**
     * Returns true if the status indicates that playlist expansion is in progress
     * @param context Context to use for retrieving settings
     * @return True if the status indicates that playlist expansion is in progress
     */
    static boolean isExpanding(ContextWrapper context) {

        // Reads the persisted status, not an instance field, so it works while no service instance
        // exists.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the status indicates that playlist loading or expansion is in progress
     * @param context Context to use for retrieving settings
     * @return True if the status indicates that playlist loading or expansion is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns an intent to load the given playlist file, and start PlaylistManager
     * @param context The context used to create the intent
     * @param filename The name of the playlist file
     * @return An intent that can be used to start playlist loading
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio510439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, so loads started
        // from this intent never end in STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return intent;
    }

    /**********************************************************************************************
     * Overridden methods
     **********************************************************************************************/

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained here so the broadcast helpers can use it from the worker thread; onCreate runs
        // before any onStartCommand or onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Loads that are pending or running are marked cancelled, but not while the status is
        // SAVING, so a save in progress on the worker thread is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // A running or pending expansion is cancelled too; the worker thread sees this through
        // expander.isCancelled and reports CANCELLED_EXPANDING.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding returns true before any file
                // is touched.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent always sends 0, which turns the
                // age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

                // Null and empty names both fail here; broadcastError leaves out the filename
                // extra when it is null.
                if ( (filename == null) || ("".equals(filename))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {

                    Playlist playlist;

                    // Load the playlist (if we can and want)
                    playlist = loadPlaylist(filename, maxAge);

                    // A cancel can arrive from onStartCommand on the main thread during the load,
                    // so all three flags are checked after it returns; a cancelled load reports an
                    // error even when a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {

                        setStatus((PlaylistStatus.CANCELLED_LOADING));
                        broadcastError(filename, null);
                    }
                    else {

                        // playlist is null when the file was stale, missing or unreadable, or when
                        // the loader reported failure; the NOT_LOADED broadcast carries the
                        // status, so receivers can tell STALE from NOT_FOUND.
                        if (playlist != null) {

                            // Since we have the playlist, broadcast success
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                        else {

                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // Expansion works on the static current playlist, so a LOAD or a
                // setCurrentPlaylist call must have run first.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                final Playlist loadedPlaylist = getCurrentPlaylist();
                String playlistId = null;

                if (loadedPlaylist != null) {

                    playlistId = loadedPlaylist.id;

                    // Each resource ID is passed straight to getStringArray, so all four extras
                    // should name string-array resources.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts ends the request early and reports
                    // the loaded playlist's id.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {

                        final Resources res = getResources();

                        if (res != null) {

                            // The builder starts from the loaded playlist's id and title and
                            // copies its description, image, author and category, so only the
                            // track list comes from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = loadedPlaylist.description;
                                expander.imageName = loadedPlaylist.imageName;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, because expander.cancel can be called from the main
                    // thread while addTracks or build is running.
                    if ((expander != null) && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {

                        // The status becomes EXPANDED before the broadcast, so receivers that call
                        // isExpanding already get false.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService that the playlist has been expanded
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {

                            // The save follows the broadcast, so the status moves on to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {

                        // Error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {

                    // Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when no playlist was loaded; playlistId is still null, so the error
                    // broadcast has no id extra.
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * IntentService calls this on the main thread before queueing the intent, so a CANCEL takes
     * effect at once instead of waiting behind the request that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // The flag and the cancelled loader and builder reach the worker thread through
                // the volatile fields; the CANCEL intent is still passed to super below and then
                // does nothing in onHandleIntent.
                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**********************************************************************************************
     * Constructor
     **********************************************************************************************/

    public Audio510439_PlaylistManager() {

        // The name passed to super labels the IntentService worker thread.
        super("Audio510439_PlaylistManager");
    }

    /**********************************************************************************************
     * Helper methods
     **********************************************************************************************/

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers that call
            // getCurrentPlaylist already see the expanded playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        if (playlist != null) {

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as for expansion: the static playlist is set first, then the broadcast
            // names its file and id.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell the cause apart, such as STALE or NOT_FOUND.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for every failure and cancellation; the filename and playlist id extras are added only
     * when they are non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {

            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the instance field and writes the name with commit, which returns only after the
     * write, so a readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // Each call creates a new loader and replaces the field, so cancel requests reach this
        // load and not an earlier load or save.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // The clock is read before loading, so the age runs up to the start of the load.
                // Example: a file modified two hours earlier has an age of 7,200,000 ms, under the
                // one-day default of 86,400,000, so it is FRESH.
                long currentTimeMs = System.currentTimeMillis();
                loader.load(this, filename);

                // Validate loaded playlist
                if (!loader.isCancelled() && !loader.isFailed()) {

                    final long age = currentTimeMs - loader.lastModified;
                    // A maxAge of 0 or less skips the check; a negative age, from a modification
                    // time in the future, counts as STALE when a limit is set.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {

                        // This is fresh or we don't care how old it is
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify AudioService that the playlist has been loaded
                        AudioService.onPlaylistLoaded(playlist);
                    } else {

                        // Playlist on disk is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {

                // Unable to load or parse playlist
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        boolean success = false;

        // A null playlist, a null filename and an empty filename all skip the write and fall
        // through to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);

            // The loader field is replaced by one that wraps the playlist; onDestroy won't cancel
            // it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {

                return;
            }

            try {

                loader.save(this, filename);
                success = true;
            }
            catch (IOException e) {

                e.printStackTrace();
            }

            if (success) {

                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        }

        // Covers both rejected arguments and a failed write; the error broadcast carries the
        // filename when it is non-null.
        if (!success) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Returns UNKNOWN when no status was ever stored; a stored name is turned back into a status
     * with valueOf, so it must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {

            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**********************************************************************************************
     * Static accessors
     **********************************************************************************************/

    /**
     * Returns true if the status indicates that playlist saving or expansion is in progress
     * @param context Context to use for retrieving settings
     * @return True if the status indicates that playlist saving or expansion is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Set the current playlist
     * @param playlist The playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {

        // Replaces the shared playlist without sending any broadcast, unlike the load and expand
        // paths.
        currentPlaylist = playlist;
    }

    /**
     * Returns the package prefix, including the trailing dot
     * @return The package prefix
     */
    public static String getPackagePrefix() {

        // PACKAGE_PREFIX has no trailing dot, so one is appended here.
        return PACKAGE_PREFIX + ".";
    }
}
