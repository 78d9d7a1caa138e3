/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD intent from createLoadIntent reads a
 * playlist file. An EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources and can then save it. A SAVE writes the current playlist to a file. The latest
 * playlist sits in a static field shared through getCurrentPlaylist and setCurrentPlaylist, and
 * every status change is also written to private SharedPreferences so the static status queries
 * work without a service instance.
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

public class Audio510484_PlaylistManager extends IntentService {

	/**
	 * Request actions; they share the prefix returned by getActionPrefix, while the EXTRA_ keys
	 * below use a different prefix without Audio510484.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them; each carries CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app951380.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key that hold the name() of the latest PlaylistStatus, written by
	 * setStatus and read by getStatus.
	 */
	private static final String STATUS_PREF_NAME = "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, since an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because these are written on the worker thread in onHandleIntent and read on the
	 * main thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a CANCEL any load or expand still queued in this instance
	 * reports a cancelled status.
	 */
	private volatile boolean cancelled;

	public Audio510484_PlaylistManager() {
		super("Audio510484_PlaylistManager");
	}

	/**
	 * Builds an explicit intent aimed at this service; it sets a max age of 0, which turns off the
	 * staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio510484_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// set to zero so there is no expiry
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return loadIntent;
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error, setting STALE, NOT_FOUND or
	 * ERROR_LOADING where they apply. A cancelled or failed loader leaves the status unchanged,
	 * and onHandleIntent then picks the broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Read before load() so the age is measured from the start of the request, not from
			// when reading ends.
			long currentTimeMillis = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				
				// Example: lastModified 25 h ago with maxAgeMillis 86,400,000 gives ageMillis
				// 90,000,000, which is larger, so the result is STALE and null.
				long ageMillis = (currentTimeMillis - loader.lastModified);
				// a negative age (clock ran backwards) also counts as stale
				if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;

				} else {
					// AudioService hears of the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// let the service know the newly loaded playlist
					AudioService.onPlaylistLoaded(playlist);

				}
			}
		} catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);

		}

		return playlist;
	}

	/**
	 * Reads the persisted status; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
			// valueOf needs the exact enum constant name, which setStatus stores through name().
			retStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, retStatus.name()));
		}

		return retStatus;
	}
	
	/**
	 * The shared start of the ACTION_ and broadcast action strings, for callers that build or
	 * match these actions.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Any null or empty argument, or an IOException from save, leaves error true, so the method
	 * ends with ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				// Cleared only after save() returns without throwing.
				error = false;
				setStatus(PlaylistStatus.SAVED);
				
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(playlistSavedIntent);


			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	
	}

	/**
	 * Updates the field that the broadcasts read, then persists the name with commit(), which
	 * writes synchronously before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs;
		prefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		// fill in whatever available ones...
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistID != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);	
		}
		
		broadcastManager.sendBroadcast(playlistErrorIntent);

	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus retStatus = getStatus(context);

		return (retStatus == PlaylistStatus.LOADING || retStatus == PlaylistStatus.EXPANDING);

	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus retStatus = getStatus(context);

		return (retStatus == PlaylistStatus.SAVING || retStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Needs onCreate to have run, since every broadcast in this class goes through this
		// instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is handled here so it takes effect while a load or expand is still running
		if(intent != null) {
			String action = intent.getAction();
				
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					// Sets the loader state directly so load() and isCancelled() observe the
					// cancel from the main thread.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stops the service, which brings on onDestroy while the worker may still be
				// inside onHandleIntent.
				stopSelf();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {

		// While saving, the loader is left alone so the write can finish; a load in progress is
		// marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			}
		}
		
		// The expander is cancelled whatever the status.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the default is 24 h (86,400,000 ms); intents from
				// createLoadIntent carry 0, so they never expire.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24l * 60l * 60l * 1000l);
				if(filename != null && !"".equals(filename)) {
					
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancel signals counts: the CANCEL flag, the loader's own state,
					// or the expander's.
					if(cancelled || (loader != null && loader.isCancelled()) || 
					   (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							// broadcast playlist loaded
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = loadedPlaylist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							broadcastManager.sendBroadcast(playlistLoadedIntent);
							
						}
					} else {
						
						// Covers stale, missing, unreadable or failed loads; the STATUS extra
						// tells them apart, e.g. STALE, or still LOADING when the loader failed.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);

					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;

				Playlist collapsedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if(collapsedPlaylist != null) {
					final String collapsedPlaylistID = collapsedPlaylist.id;
					
					// Each of the four resource IDs defaults to 0 when the extra is absent, so
					// callers must pass all of them.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResIDs = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel seen before expansion starts ends the request here, without
					// building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;

					} else if(collapsedPlaylist != null){
	
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistBuilder(collapsedPlaylist.id,
									collapsedPlaylist.title);
							if (expander != null) {
								String[] tracks = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResIDs);

								// The expanded playlist keeps the id, title, modes, description
								// and image name of the collapsed one; only the tracks come from
								// the four parallel resource arrays.
								expander.repeatMode = collapsedPlaylist.repeatMode;
								expander.description = collapsedPlaylist.description;
								expander.shuffleMode = collapsedPlaylist.shuffleMode;
								expander.imageName = collapsedPlaylist.imageName;

								expandedPlaylist = expander.addTracks(tracks, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during addTracks or build takes precedence over a result that was
					// still returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistID);
					} else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);

						// let the service know the playlist was expanded
						AudioService.onPlaylistExpanded(collapsedPlaylist);

						if (expandedPlaylist != null) {
						
							// broadcast playlist expanded
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, as in the load branch, so receivers
							// read the expanded playlist.
							currentPlaylist = expandedPlaylist;

							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}

						// The save runs only after PLAYLIST_EXPANDED has been sent, so a receiver
						// may see EXPANDED before the status moves to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);

						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistID);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here also covers the case of a
				// null playlist or filename.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}

	}

}
