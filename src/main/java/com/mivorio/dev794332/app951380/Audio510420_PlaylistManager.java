/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued Intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent picks the job from the
 * Intent action. Load reads a file through PlaylistLoader and checks its age. Expand rebuilds the
 * current playlist with tracks from resource string arrays through PlaylistBuilder and can then
 * save it. Save writes the current playlist. Progress is held in a volatile status field that is
 * also written to SharedPreferences, so static checks such as isLoading can read it without a
 * service instance, while the working playlist lives in a static field shared by every instance.
 */
package com.mivorio.dev794332.app951380;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app951380.Playlist.PlaylistBuilder;
import com.mivorio.dev794332.app951380.Playlist.PlaylistLoader;
import com.mivorio.dev794332.app951380.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510420_PlaylistManager extends IntentService {
	// String constants to use as action in Intents etc.
	public static String getPrefix() {
		return "com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app951380.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app951380.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS";
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * Nothing here clears it, so once set it stays true for this service instance, and later load
	 * and expand intents handled by that instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus. Broadcasts read this field, not the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives one service instance. Load sets it, expand replaces it with the
	 * expanded playlist, and expand and save both read it.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PREF_STATUS = "STATUS"; 

	/**
	 * Reads the persisted status, so it works from any component without a running service. It
	 * returns UNKNOWN when the preferences are missing or the key was never written. The stored
	 * string always comes from name() in setStatus, so valueOf gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev794332.app951380.Audio510420.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	};
	
	/**
	 * Updates the in-memory field first, then commits synchronously, so getStatus in another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev794332.app951380.Audio510420.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	};
	
	/**
	 * Each error broadcast carries the current status name, so a receiver can tell which step
	 * failed. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	};

	// Helper to create correct Intent to load a playlist. 
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which tests only
		// maxAgeMillis > 0. An intent without this extra gets the one-day default in
		// onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio510420_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	};
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	};
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	};
	
	/**
	 * Returns the playlist only when the load completed and the file is fresh enough. It returns
	 * null on cancel, loader failure, staleness or an exception. On cancel or isFailed the status
	 * is left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		// Load.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load starts, so age is measured from when the request began.
				long now = System.currentTimeMillis();
				loader.load(this,  filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// Do we need to load the raw data again?
						long age = now - loader.lastModified;
						// For example, with the one-day default of 86,400,000 ms and a file
						// modified 25 hours ago, age is 90,000,000, which is greater than the
						// limit, so the status becomes STALE and null is returned. A negative age,
						// meaning a modification time in the future, is also treated as stale.
						if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent stores currentPlaylist
							// and sends the loaded broadcast.
							AudioService.onPlaylistLoaded(result);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	};
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful write sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					ok = true;
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory("android.intent.category.DEFAULT");
					i.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		} 
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	};

	static boolean isLoading(ContextWrapper c) {
		// Are we loading or expanding?
		PlaylistStatus status = getStatus(c);
		// An expand run can end with a save when saveAfterExpanding is set, so EXPANDING satisfies
		// both isLoading and isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	};
	
	static boolean isExpanding(ContextWrapper c) {
		// Are we expanding?
		return getStatus(c) == PlaylistStatus.EXPANDING;
	};
	
	static boolean isSaving(ContextWrapper c) {
		// Are we saving or expanding?
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	};
	
	public Audio510420_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio510420_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result path in onHandleIntent
		// sends through it. onCreate always runs before the first onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	};

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, so the file write can finish. Otherwise a running
		// or pending loader is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. This lets a cancel reach a load or
		// expand that is already running on the worker thread, which would otherwise handle the
		// cancel only after the current job ends.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			} 
		}
		
		// A cancel intent is still passed on and queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	};
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000
				// ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);

				Playlist playlist = null; 
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after the load returns. An expander left cancelled by an earlier expand
				// run in this instance also makes the load report CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory("android.intent.category.DEFAULT");
						// The status tells the receiver why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					Playlist expandedPlaylist = null;

					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = this.getResources();
							if (res != null) {
								// Stored in the field so onStartCommand and onDestroy can cancel
								// it while addTracks runs.
								expander = new PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(trackTypesResId);
									PlaylistBuilder builder = expander;
									builder.description = playlist.description;
									builder.imageName = playlist.imageName;
									builder.author = playlist.author;
									builder.category = playlist.category;
									// The four arrays are passed in the same order as the resource
									// ids. The builder copies description, image, author and
									// category from the current playlist, so the expanded playlist
									// keeps that metadata.
									expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the pre-expansion playlist, and only
							// afterwards is currentPlaylist replaced with the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							currentPlaylist = expandedPlaylist;
							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory("android.intent.category.DEFAULT");
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. If no playlist has been loaded, currentPlaylist
				// is null, and savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	};
}
