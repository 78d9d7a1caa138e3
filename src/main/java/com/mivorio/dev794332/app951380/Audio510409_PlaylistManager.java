/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus in a volatile field and
 * also commits it to SharedPreferences. The static helpers can therefore read the last status from
 * any context without the service instance. A static currentPlaylist links the actions: LOAD
 * stores a skeleton, EXPAND reads it, builds a full playlist from string-array resources and
 * replaces it, and SAVE writes whatever is current. CANCEL is handled in onStartCommand on the
 * main thread, which flags the running loader or expander while onHandleIntent is still busy.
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

public class Audio510409_PlaylistManager extends IntentService
{
	protected static final String ACTION_PREFIX = "com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String EXTRA_PREFIX = "com.mivorio.dev794332.app951380.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PREF_FILE = "com.mivorio.dev794332.app951380.Audio510409.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError reports whatever value it
     * holds.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so it affects every later intent this service
     * instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist outlives the service instance between intents; it is read by EXPAND
     * and SAVE and replaced on successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist = null;
    
	public Audio510409_PlaylistManager()
	{
		super("Audio510409_PlaylistManager");
	}

    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	// Get last saved status
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Status strings are written only by setStatus using name(), so valueOf maps a stored
    	// value back to its constant; with nothing stored the result is UNKNOWN.
    	SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			String sstatus = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(sstatus);
		}
		
    	return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as loading as well as in isSavingOrExpanding, so both checks are true
    	// during expansion.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist()
    {        
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
	
	static Intent buildLoadIntent(Context context, String configFilename)
	{
		Intent intent = new Intent(
				Audio510409_PlaylistManager.ACTION_LOAD, null, context, Audio510409_PlaylistManager.class);
		intent.putExtra(
				Audio510409_PlaylistManager.EXTRA_FILENAME, configFilename);
		// No maximum age - accept the stored playlist however old it is
		intent.putExtra(
				Audio510409_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
    /**
     * Returns null on a stale, missing, unreadable, failed or cancelled load. In the failed or
     * cancelled cases no status is set here, so the LOADING status set by the caller remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        
        // Create loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// Load playlist skeleton from file
	        	long now = System.currentTimeMillis();
	        	// The time is taken before load so age is measured from the start of loading.
	        	// Example: a max age of 86400000 and a file written two hours earlier give an age
	        	// of 7200000, which yields FRESH.
	        	loader.load(this, filename);
	        	if (!loader.isCancelled() && !loader.isFailed()) {
	        		long age = now - loader.lastModified;
	        		// A non-positive max age accepts any age; otherwise a negative age, meaning a
	        		// modification time later than now, is treated as stale.
	        		if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
		        		// Get collection built from skeleton playlist
		        		playlist = loader.getPlaylist(this);
		        		
		        		// Record status and pass the playlist on to the service
		        		setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			setStatus(PlaylistStatus.STALE);
	        			playlist = null;
	        		}
		        } 
	        } 
	        catch (FileNotFoundException e) { 
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) { 
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return playlist;
    }

    /**
     * Replaces the shared loader field with one wrapping the given playlist, which is why
     * onDestroy avoids cancelling the loader while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        Intent intent; 
        
    	// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING
    	// broadcast, as does an IOException during save.
    	if (playlist != null && filename != null && !"".equals(filename)) 
        {
	        setStatus(PlaylistStatus.SAVING);
	        
	        // Create loader - with the supplied playlist
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader != null) {
		        try {
		        	// Save playlist to file
		        	loader.save(this, filename);
		        	
		        	setStatus(PlaylistStatus.SAVED);
		        	
		        	// Send broadcast
	                intent = new Intent();
	                intent.setAction(BROADCAST_PLAYLIST_SAVED);
	                intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(intent);
	                return;
		        } 
		        catch (IOException e) { 
		        	e.printStackTrace();
		        }
	        }
        } 
        
    	// Send broadcast on error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);    	
    }

    /**
     * Receivers learn the reason from EXTRA_STATUS, so every caller sets the status first; null
     * filename or id extras are simply omitted.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        	intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
    	// Save status
    	SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * A loader in the middle of a save is left running; only an active expander is cancelled
	 * unconditionally.
	 */
	@Override
    public void onDestroy()
    {
		// Stop processing
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; buildLoadIntent
				// always supplies 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default: one day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loading. In that case the result is discarded
					// for currentPlaylist and reported as CANCELLED_LOADING, even though
					// loadPlaylist may already have handed it to AudioService.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		            	if (playlist != null) {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = playlist;
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			                broadcastManager.sendBroadcast(broadcastIntent);
		            	} else {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
			                // after a failed load.
			                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastManager.sendBroadcast(broadcastIntent);		                		
		            	}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion depends on a prior successful LOAD having stored a skeleton; without
				// one the intent ends as ERROR_EXPANDING with no playlist id.
				final Playlist skeletonPlaylist = Audio510409_PlaylistManager.getCurrentPlaylist();
				if (skeletonPlaylist != null) {
					final String playlistId = skeletonPlaylist.id;
					// Each of the four array ids must be supplied, since the default 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, in which case savePlaylist later reports
					// ERROR_SAVING instead of saving.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist collectionPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeletonPlaylist.id);
						return;
					} else if (skeletonPlaylist != null) {
						// Need resources
						Resources resources = getResources();
						if (resources != null) {
				    		// Build playlist
					        expander = new Playlist.PlaylistBuilder(skeletonPlaylist.id, skeletonPlaylist.title);
					        if (expander != null) {
					        	// Get arrays
					        	final String[] files = resources.getStringArray(filesResId);
					        	final String[] titles = resources.getStringArray(titlesResId);
					        	final String[] descriptions = resources.getStringArray(descriptionsResId);
					        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
					        	
					        	// Copy settings from the skeleton playlist
					        	expander.description = skeletonPlaylist.description;
					        	expander.imageName = skeletonPlaylist.imageName;
					        	expander.author = skeletonPlaylist.author;
					        	expander.category = skeletonPlaylist.category;
					        	
					        	// Expand playlist skeleton
			        			collectionPlaylist = expander
					        	.addTracks(files, titles, descriptions, trackTypes)
					        	.build();
					        }
						}
					}
		            // A cancel arriving from onStartCommand during build takes priority over a
		            // built result.
		            if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
		            } else if (collectionPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the skeleton playlist, while broadcast receivers
						// and currentPlaylist get the expanded one.
						AudioService.onPlaylistExpanded(skeletonPlaylist);
						
	            		if (collectionPlaylist != null) {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // Replacing the shared playlist here means a later SAVE intent writes
			                // the expanded version.
			                currentPlaylist = collectionPlaylist;
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, collectionPlaylist.id);
			                broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            		
	            		if (saveAfterExpanding) {
							// Saving runs synchronously on this same worker thread, so a
							// successful expand is followed by a SAVED or ERROR_SAVING broadcast
							// before the next intent is handled.
							savePlaylist(collectionPlaylist, filename);
	            		}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; the status set here only covers the time
				// spent reading the extras.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio510409_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
		
	/**
	 * Runs on the main thread as soon as CANCEL is delivered, so it can interrupt work that
	 * onHandleIntent is currently blocked on. The intent is still passed to super, which queues
	 * it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Stop processing
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests that the service stop; work already running in onHandleIntent ends
				// through the cancel flags set above rather than being interrupted.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
