/*
 * Runs the same flow as Audio510452 for its own playlist manager and resources. It loads or
 * expands the playlist, lists it, and for the context-menu entry runs a track lookup behind
 * progress dialog 3 and shows the result in dialog 2. It borrows statusText and showTrackInfoViews
 * from Audio510452, and its showTrackInfo is an instance method. Its guard before LOAD checks only
 * isLoading, so it sends LOAD while an expansion is running.
 */
package com.mivorio.dev794332.app951380;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

/**
 * Lists the tracks its playlist manager loads or expands, and shows track info from the context
 * menu. It has no player controls.
 */
public class Audio510462 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener
{
	/**
	 * The receiver's filter and the outgoing intents both build their names from this prefix, so
	 * any change must keep them in step.
	 */
	private static final String PREFIX = "com.mivorio.dev794332.app951380.Audio510462.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app951380.PlaylistManager.extra.";
	private static final String PLAYLIST_FILE = "Audio510462_playlist.json";

	/**
	 * True from just before dialog 2 is shown until its OK button clears it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A live-stream item whose URL equals this value skips the Shoutcast lookup and shows an empty
	 * result. It is volatile, so a write from any thread is seen by onPrepareDialog.
	 */
	volatile String lastBadHtml;
	private AudioItem pendingItem;
	/**
	 * Cancelled by the dialog 3 cancel listener and by onDestroy; finishTrackInfoRequest drops it.
	 */
	private LoadTask pendingTask;
	private View trackInfoView;
	private final Handler handler = new Handler();
	private PlaylistAdapter adapter;

	/**
	 * PLAYLIST_NOT_LOADED starts an expansion; the other actions in the filter hand the current
	 * playlist to the adapter.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
			{
				expandPlaylist();
			}
			else
			{
				adapter.setPlaylist(Audio510462_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio510462_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return new MivorioActivity.ParentChecker().isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio510462_activity_title);
		// The texts of the info dialog come back with it after a recreation.
		if (savedInstanceState != null)
		{
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		}
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, null, this, Audio510462_PlaylistManager.getCurrentPlaylist(),
				R.layout.audio_list_row_audio510462);
		recyclerView.setAdapter(adapter);
		// LOAD is skipped while the manager is loading, so a recreation during a load doesn't
		// start another one.
		if (!Audio510462_PlaylistManager.isLoading(this))
		{
			final Intent load = new Intent(PREFIX + "action.LOAD", null, this, Audio510462_PlaylistManager.class);
			load.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
			// 86,400,000 ms is 24 hours.
			load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
			startService(load);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Only the six texts are saved; the flag, the scroll position and any pending request are
		// not.
		super.onSaveInstanceState(outState);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The receiver is registered only between onStart and onStop, so broadcasts sent while the
		// activity is stopped are not received.
		final IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
	}

	@Override
	protected void onDestroy()
	{
		// Any running lookup is cancelled and the reference dropped before the activity goes.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		super.onDestroy();
	}

	/**
	 * The skeleton playlist is handed to the manager before it expands the track arrays into it.
	 */
	private void expandPlaylist()
	{
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio510462/playlist_951380_794332_510462";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.ownerClassName = getClass().getName();
		// The skeleton becomes the current playlist before EXPAND is sent.
		Audio510462_PlaylistManager.setCurrentPlaylist(builder.build());
		final Intent expand = new Intent(PREFIX + "action.EXPAND", null, this, Audio510462_PlaylistManager.class);
		expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio510462_track_files);
		expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio510462_track_titles);
		expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio510462_track_descriptions);
		expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio510462_track_types);
		expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
		expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group 6 and the adapter position as item id let onContextItemSelected find the track
		// again.
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId() != 6)
		{
			return super.onContextItemSelected(item);
		}
		// Read later by onPrepareDialog(3), so it must be set before showDialog(3).
		pendingItem = (AudioItem) adapter.getItem(item.getItemId());
		showDialog(3);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			// Kept so that updateTrackInfoViews can reach the views; before this runs, the field
			// is null.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}
		if (id == 3)
		{
			// Cancelling this dialog cancels the lookup, ends the request and removes the dialog,
			// so the next showing builds a new one.
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
					}
					finishTrackInfoRequest(Audio510462.this);
					removeDialog(3);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Fills the dialog here because the update in showTrackInfo finds no view on the first
			// showing.
			updateTrackInfoViews(this);
		}
		else if (id == 3)
		{
			// Each showing of dialog 3 starts at most one lookup for pendingItem.
			final AudioItem item = pendingItem;
			if (item == null)
			{
				handler.post(new Audio510462ToastRunnable(this));
			}
			else if (item.type.isLiveStream())
			{
				// item.url must not be null. A URL already stored as bad goes straight to an empty
				// result, with no lookup.
				if (!item.url.equals(lastBadHtml))
				{
					pendingTask = new ShoutcastInfoLoader(new Audio510462TrackInfoResultListener(this, item));
					pendingTask.execute(item.url);
				}
				else
				{
					showTrackInfo(item, ResultItem.empty());
				}
			}
			else
			{
				pendingTask = new TrackInfoTask(new Audio510462TrackInfoCallback(this, item));
				// Assets are opened as a file descriptor; other items pass their URL string.
				if (!item.isAsset())
				{
					pendingTask.execute(item.url);
				}
				else
				{
					try
					{
						pendingTask.execute(getAssets().openFd(item.url));
					}
					catch (IOException e)
					{
						// When the asset can't be opened, the request ends before
						// Audio510462TrackInfoRunnable is posted.
						finishTrackInfoRequest(this);
						handler.post(new Audio510462TrackInfoRunnable(this, item));
					}
				}
			}
		}
	}

	/**
	 * Shows the stream's status under the item's title and description; an empty result shows
	 * the item alone.
	 */
	void showTrackInfo(final AudioItem item, final ResultItem result)
	{
		// Posted, so removing dialog 3 and showing dialog 2 happen on the handler's thread
		// whichever thread calls this.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				// After clearing, artist, album and year stay empty, so their sections hide.
				clearTrackInfo(Audio510462.this);
				finishTrackInfoRequest(Audio510462.this);
				trackInfoTitle = item.title;
				trackInfoDescription = item.description;
				// A reference comparison: only the exact object ResultItem.empty() returns counts
				// as empty.
				if (result != ResultItem.empty())
				{
					final String nl = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0)
					{
						// For example, item title T and song S become T, a blank line, then S.
						trackInfoTitle = item.title + nl + nl + result.getSongTitle();
					}
					// Status text is built by Audio510452, so both activities word it the same
					// way.
					trackInfoShoutcast = Audio510452.statusText(Audio510462.this, result);
				}
				updateTrackInfoViews(Audio510462.this);
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/**
	 * Clears the track info fields, so that the assignments that follow are all that shows.
	 */
	static void clearTrackInfo(Audio510462 owner)
	{
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = "";
		owner.trackInfoScrollY = 0;
	}

	static void updateTrackInfoViews(Audio510462 owner)
	{
		// Shares Audio510452's view filler; the texts must stay in SECTIONS order after the title.
		Audio510452.showTrackInfoViews(owner.trackInfoView, owner.trackInfoTitle, owner.trackInfoArtist,
				owner.trackInfoAlbum, owner.trackInfoYear, owner.trackInfoShoutcast, owner.trackInfoDescription);
	}

	/**
	 * Ends the track info request: no lookup and no item are pending any more.
	 */
	static void finishTrackInfoRequest(Audio510462 owner)
	{
		// Drops the references without cancelling the task; the cancel listener cancels before
		// calling this.
		owner.pendingTask = null;
		owner.pendingItem = null;
	}
}
