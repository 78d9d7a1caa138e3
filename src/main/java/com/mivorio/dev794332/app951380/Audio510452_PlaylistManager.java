/*
 * Runs playlist load, expand and save requests as a queued IntentService: each request intent is
 * handled on a worker thread, one at a time, and each outcome is reported through local
 * broadcasts. Loading reads a file and rejects it as stale when it is older than the requested
 * maximum age. A successful load becomes the static current playlist. Expanding builds a new
 * playlist from the current one plus tracks taken from four string-array resources, and can then
 * save it; saving writes the current playlist to a file. Every status change goes into a volatile
 * field and into private shared preferences, so the static read and is helpers can report progress
 * without binding, while a cancel request is acted on in onStartCommand, which marks the active
 * loader or builder cancelled while the worker thread is still busy.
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

public class Audio510452_PlaylistManager extends IntentService
{
    /**
     * Prefix for every action and broadcast name below; extras use the separate EXTRA_PREFIX,
     * which is a different string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app951380.Audio510452.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app951380.PlaylistManager.extra.";

    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev794332.app951380.Audio510452.PlaylistManager";

    /**
     * Action: Load a playlist.
     * Required elements: Filename extra.
     * Optional elements: Max Age extra.
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Intent broadcast action: Playlist loaded.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Intent broadcast action: Playlist not loaded.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action: Expand the current playlist.
     * Elements: Files, Titles, Descriptions and Track Types Resource ID extras.
     * Optional elements: Filename extra, Save After Expanding extra.
     */
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Broadcast action: Playlist expanded.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action: Save a playlist.
     * Required elements: Filename extra.
     */
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action: Cancel the current operation.
     * Optional elements: None.
     */
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast action: Playlist saved.
     */
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast Action: Error while loading, expanding or saving a playlist.
     */
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * A string extra that holds the name of the current status.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * A string extra that holds the playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * A string extra that holds the filename.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * A long extra that holds the maximum age in milliseconds.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * A Resources ID extra that holds the string array that contains the file data items.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * A Resources ID extra that holds the string array that contains the title data items.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * A Resources ID extra that holds the string array that contains the description data items.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * A Resources ID extra that holds the string array that contains the tack type data items.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * A boolean extra that indicates whether the playlist should be saved after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a single service instance; it is set after a successful load or expand
     * and read by the expand and save actions and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the running load or save so onStartCommand and onDestroy can mark it
     * cancelled from the main thread; it stays set after the operation ends.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the builder of the latest expand so a cancel or onDestroy on the main thread can stop
     * it; a later load request also checks it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request and not cleared here, so any later load or expand handled by
     * the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Audio510452_PlaylistManager()
    {
        // Names the worker thread on which IntentService runs onHandleIntent.
        super("Audio510452_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent; a maximum age of 0 turns off the staleness check in
     * loadPlaylist, so the file is accepted whatever its age, whereas leaving the extra out would
     * apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio510452_PlaylistManager.ACTION_LOAD, null, context, Audio510452_PlaylistManager.class);
        intent.putExtra(Audio510452_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio510452_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Retrieves the status stored in shared preferences.
     * This static method can be used to retrieve the playlist loading status without having to bind to the service.
     *
     * @param context Context within which to retrieve the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns UNKNOWN when no status was ever written; valueOf needs a constant name, and
        // updateStatus stores exactly that through name().
        if ((sp != null) && (sp.contains("STATUS")))
        {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a service instance.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio510452_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio510452_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio510452_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns a prefix that can be used for the broadcast receiver actions, extras, etc.
     *
     * @return A prefix that can be used for the broadcast receiver actions, extras, etc.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio510452_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the loaded playlist or null. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING
     * itself, but after a cancelled or failed load it returns null and leaves the status as the
     * caller set it, so onHandleIntent inspects the loader afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled())
                {
                    return playlist;
                }
                if (loader.isFailed())
                {
                    return playlist;
                }
                // Example: with the one-day default of 86,400,000 ms and a file last modified
                // 90,000,000 ms before now, the age exceeds the limit and the load ends as STALE;
                // a negative age, meaning a timestamp after now, is also stale.
                long age = now - loader.lastModified;
                // A maximum of zero or less skips the age check entirely.
                if (maxAgeMillisecs > 0)
                {
                    if ((age < 0) || (age > maxAgeMillisecs))
                    {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist in currentPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // This handler must come before the IOException one because FileNotFoundException
                // is a subclass of it; a missing file gets its own status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast when the playlist is null or the filename is
     * null or empty; otherwise it moves the status from SAVING to SAVED and sends
     * BROADCAST_PLAYLIST_SAVED with the filename. Its error broadcasts never carry a playlist ID,
     * since playlistId stays null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        String playlistId = null;

        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, playlistId);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            // Kept in the loader field where onStartCommand and onDestroy can reach it; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio510452_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, playlistId);
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be ready before any broadcast; the framework calls onCreate before onStartCommand
        // queues the first intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled at shutdown, but a running or pending load is marked
        // cancelled; a running or pending builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if ((loader.isRunning()) || (loader.isPending()))
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null)
        {
            if ((expander.isRunning()) || (expander.isPending()))
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, once per queued intent and one intent at a time; a cancel intent
     * also arrives here after onStartCommand has acted on it and is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        String filename = null;
        String playlistId = null;

        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // The status is persisted before the filename is checked, so readStatus reports
                // LOADING while the file is read.
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 1000 * 3600 * 24 = 86,400,000 ms,
                // which is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24);
                if ((filename == null) || ("".equals(filename)))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked in this order: the service flag, then the loader,
                    // then any builder left from an earlier expand. Each of them reports
                    // CANCELLED_LOADING even if a playlist was loaded.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, playlistId);
                    }
                    else
                    {
                        if ((loader != null) && (loader.isCancelled()))
                        {
                            updateStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, playlistId);
                        }
                        else
                        {
                            if ((expander != null) && (expander.isCancelled()))
                            {
                                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, playlistId);
                            }
                            else
                            {
                                if (playlist != null)
                                {
                                    if (playlist != null)
                                    {
                                        Intent dataIntent = new Intent();
                                        dataIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The playlist becomes current before the broadcast, so a
                                        // receiver that calls getCurrentPlaylist gets it.
                                        currentPlaylist = playlist;
                                        dataIntent.putExtra(EXTRA_FILENAME, filename);
                                        dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                        broadcastManager.sendBroadcast(dataIntent);
                                    }
                                }
                                else
                                {
                                    Intent dataIntent = new Intent();
                                    dataIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // EXTRA_STATUS tells receivers why nothing was loaded, for
                                    // example STALE or NOT_FOUND as set by loadPlaylist.
                                    dataIntent.putExtra(EXTRA_STATUS, status.name());
                                    dataIntent.putExtra(EXTRA_FILENAME, filename);
                                    broadcastManager.sendBroadcast(dataIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist; without one it ends as ERROR_EXPANDING, with
                // no playlist ID in the error broadcast.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null)
                {
                    playlistId = oldPlaylist.id;
                    // All four resource IDs are required: the default 0 is not a valid resource
                    // ID, and getStringArray throws Resources.NotFoundException for an ID it
                    // cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename keeps the extra's value,
                    // and savePlaylist then ends in ERROR_SAVING. For example, filename "" with
                    // the save extra set to true gives no save.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request without building
                    // anything.
                    if (cancelled == true)
                    {
                        playlist = null;
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (oldPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The new playlist keeps the old ID and title and, below, the old
                                // description, image name, author and category.
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = oldPlaylist.description;
                                    expander.imageName = oldPlaylist.imageName;
                                    expander.author = oldPlaylist.author;
                                    expander.category = oldPlaylist.category;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel received while the builder was running takes precedence over a
                    // built playlist.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the old playlist, before currentPlaylist is
                            // replaced with the expanded one.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (playlist != null)
                            {
                                Intent dataIntent = new Intent();
                                dataIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                dataIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(dataIntent);
                            }
                            // Saving runs after the expanded broadcast on the same worker thread,
                            // so the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel can
     * stop work that onHandleIntent is still doing on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;

        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The loader is cancelled by setting its state directly; onHandleIntent then
                    // sees isCancelled once the load returns.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, but the intent is still passed to super
                // below, which queues it for onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the field first so that a following broadcastError reports the new status. It then
     * persists the status name with commit, which writes synchronously, so readStatus sees it as
     * soon as this method returns.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    
    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist ID extras are
     * added only when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
