/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while a CANCEL request is handled at once in onStartCommand on the calling thread by flagging
 * the service and the active loader or builder. The static currentPlaylist is the shared hand-off:
 * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it. Each step records its
 * PlaylistStatus through setStatus, which keeps it in a volatile field and in SharedPreferences,
 * so other code can poll it through loadStatus and the is* helpers. Outcomes reach listeners as
 * LocalBroadcastManager intents, and error intents carry the status name.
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
 * A custom {@link android.app.IntentService} for asynchronously loading and saving playlists. You can also use it
 * to (e.g.) expand playlists asynchronously. All work is performed on a background thread.
 * 
 */
public class Audio510462_PlaylistManager extends IntentService
{
    /**
     * Local broadcast sender, set in onCreate; every result and error broadcast below goes through
     * it, so it must exist before any intent is handled.
     */
    private LocalBroadcastManager             broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND builds from it and SAVE writes it.
     */
    private static Playlist                   currentPlaylist;
    /**
     * Set to true on the main thread by a CANCEL intent in onStartCommand and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean                  cancelled;
    /**
     * Most recent status in memory; broadcastError and the PLAYLIST_NOT_LOADED broadcast report
     * this value, so it must be set before they run.
     */
    private volatile PlaylistStatus           status          = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current or last load or save; volatile because onStartCommand and onDestroy
     * cancel it from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader  playlistLoader;
    /**
     * Builder of the current or last expansion, cancelled from the main thread in the same way as
     * playlistLoader.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio510462_PlaylistManager()
    {
        // The name passed to IntentService is used for its worker thread.
        super(Audio510462_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent for calling <code>startService()</code> to load a playlist.
     * 
     * @param context The application context.
     * @param filename The name of the file where the playlist is stored.
     * @return Returns a new intent you can use to load a playlist
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The action string is the getActionPrefix value followed by action.LOAD, which
        // onHandleIntent matches.
        final Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.action.LOAD", null,
                context, Audio510462_PlaylistManager.class);
        // Extra keys use a different prefix from the actions, without the Audio510462 segment, so
        // they cannot be built from getActionPrefix.
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", filename);
        // A max age of zero disables the staleness check
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Loads filename and returns the playlist, or null when the load is cancelled, fails, is stale
     * or throws. The status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, but a cancelled or
     * failed load returns null without touching it, so the caller's LOADING remains. Only a fresh
     * load notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from the start of the
                // call; a file modified after this moment yields a negative age.
                final long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Don't go any further if the load has been cancelled
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                {
                    return playlist;
                }

                // A max age of zero or less skips the age check entirely.
                if (maxAgeMillis > 0)
                {
                    // Example: maxAgeMillis 86,400,000 (one day) and a file last modified 36 hours
                    // before timestamp gives an age of 129,600,000, which exceeds the limit, so
                    // the playlist is reported STALE.
                    final long ageMillis = (timestamp - playlistLoader.lastModified);

                    // A negative age, meaning a modification time later than timestamp, is treated
                    // as stale as well.
                    if (ageMillis < 0 || ageMillis > maxAgeMillis)
                    {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is an IOException, so its catch must stay before the
                // general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, or UNKNOWN if none has been written; it takes
     * any ContextWrapper, so code outside the service can poll progress. The stored string is an
     * enum name, which valueOf turns back into the constant.
     */
    static PlaylistStatus loadStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev794332.app951380.Audio510462.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Gets the prefix used in front of this class's Intent actions
     * 
     * @return The action prefix for Intent actions used by this class
     */
    public static String getActionPrefix()
    {
        // Each action string in this class begins with this prefix, for example the prefix
        // followed by action.LOAD.
        return "com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.";
    }

    /**
     * Lets other code install the playlist that SAVE writes and EXPAND builds from, without
     * running a load.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audio510462_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status moves to SAVING and then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
     * with an error broadcast if the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to be written; keeping it in the field lets onDestroy see
        // it, and onDestroy leaves it running while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader != null)
        {
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify listeners by broadcasting a local intent
                final Intent intent = new Intent();

                // Set the action and category of the intent
                intent.setAction("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus)
    {
        // The in-memory copy is what broadcasts report; the persisted copy is what loadStatus
        // reads.
        status = newStatus;

        // Persist the status so it can be read through loadStatus()
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev794332.app951380.Audio510462.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes to storage before returning, so each step's status is persisted
                // before the next step begins.
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast with the current status name, so callers set the failing status
     * first. Filename and playlist id are added only when non-null: load and save errors pass a
     * filename, and expand errors pass a playlist id.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist. A null value indicates that the playlist isn't loaded.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * All three is* helpers go through loadStatus, so they reflect the last persisted step rather
     * than whether the service is running.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = loadStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion
        // isExpanding, isLoading and isSaving all return true.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained in onCreate, which runs before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel the loader if it is busy, unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The builder is cancelled whatever the status; only the loader's cancellation depends on
        // SAVING.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action string; CANCEL
     * does nothing here because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.action.LOAD".equals(action))
            {
                // Loading a playlist
                setStatus(PlaylistStatus.LOADING);
                // 86,400,000 ms, used as the max age only when the intent has no MAX_AGE_MILLISECS
                // extra; createLoadIntent always sets that extra to zero.
                final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY);
                Playlist playlist = null;

                // A missing or empty filename fails with ERROR_LOADING before loadPlaylist runs.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Don't go any further if the load has been cancelled
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    // Cancellation is checked after loadPlaylist returns and overrides any status
                    // it set, so receivers see CANCELLED_LOADING even if the load had finished as
                    // FRESH.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING, or
                // still LOADING when the loader reported failure without throwing.
                if (playlist == null)
                {
                    // Loading failed - send the status to the UI
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                if (playlist != null)
                {
                    // Notify listeners by broadcasting a local intent
                    final Intent broadcast = new Intent();

                    // Set the action and category of the intent
                    broadcast.setAction("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expanding a playlist - runs on a worker thread
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Snapshot of the shared playlist, so the rest of the expansion uses one object
                // even if currentPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null)
                {
                    final String sourceId = sourcePlaylist.id;
                    // Each of the four ids names a string array resource, read in parallel by
                    // addTracks; each defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(
                            "com.mivorio.dev794332.app951380.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev794332.app951380.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev794332.app951380.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(
                            "com.mivorio.dev794332.app951380.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test and then fails in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.mivorio.dev794332.app951380.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder reuses the source id and title, then copies author,
                            // imageName, description and category; the tracks come from the four
                            // resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

                            if (playlistExpander != null)
                            {
                                final String[] expandedFiles = resources.getStringArray(filesResId);
                                final String[] expandedTitles = resources.getStringArray(titlesResId);
                                final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] expandedTypes = resources.getStringArray(typesResId);

                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageName = sourcePlaylist.imageName;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.category = sourcePlaylist.category;

                                expandedPlaylist = playlistExpander
                                        .addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes)
                                        .build();
                            }
                        }
                    }

                    // Check whether expansion was cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        // Checked after build, so a cancel that arrives during the build discards
                        // the result with CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }

                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given sourcePlaylist, the playlist before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Notify listeners of expanded playlist by broadcasting a local intent
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcast = new Intent();

                            // Set the action and category of the intent
                            broadcast.setAction("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the shared playlist is replaced before listeners hear
                            // of it.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding)
                        {
                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.action.SAVE".equals(action))
            {
                // Saving a playlist
                setStatus(PlaylistStatus.SAVING);
                // SAVE always writes the shared currentPlaylist; the intent supplies only the
                // filename, and a null playlist fails with ERROR_SAVING.
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.action.CANCEL".equals(action))
            {
                // The service is being cancelled - perform this action in onStartCommand...
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL stop work already in
     * progress on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancel any work the service is doing, and then stop the service
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // A CANCEL intent still goes to super here and is queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
