/*
 * Runs a music player screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, seek, next and previous to a bound AudioService by starting it with
 * action intents. Playback changes come back as local broadcasts, which AudioServiceReceiver turns
 * into seek bar, time, title and button updates. Playlist loads and expansions come back through
 * PlaylistManagerReceiver, which swaps in the new list and hands it to the service. Shuffle and
 * repeat modes live in shared preferences and are mirrored onto both the activity's playlist and
 * the service's. A second bound service holds per-track cache states, which CacheSyncTask brings
 * into line in the background each time that service connects.
 */
package com.mivorio.dev794332.app951380;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio510420 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; only isParentReachable
	 * uses it.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Lowercases a fixed word and appends a suffix, so every call returns the same name.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Name of the shared preferences file that holds the repeat and shuffle modes; getAudioPrefs
	 * opens it. The list position uses the activity's own preferences instead, through
	 * getPreferences.
	 */
	private static final String PREFS_NAME
		= "com.mivorio.dev794332.app951380.AudioActivity";
	private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The stored key string differs from the constant's name; changing either string loses every
	 * shuffle mode saved so far.
	 */
	private static final String PREFS_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Top visible row of the list, written by saveListPosition and read back by refreshList to
	 * restore the scroll position.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";

	/**
	 * Written together with CURRENT_TRACK_KEY by saveListPosition, as the playlist's playback
	 * state name and current index.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * One file name shared by load, save and expand requests to the playlist manager and by the
	 * load intent inside createActivityIntent, so all of them read and write the same saved
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio510420_playlist.json";
	/**
	 * Selected on the cache service as soon as it connects, before the preload file is read.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_PRELOAD = "Audio510420_cache.dat";

	// Saved state keys
	private static final String TRACK_INFO_VISIBLE = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Holds lastBadHtml across recreation, so a stream already known to give no info is still
	 * skipped after a rotation.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_ENABLED = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String DISPLAYED_TEXT = "StatusText";

	// Extra keys
	private static final String EXTRA_AUTOPLAY_INDEX = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It lies
	 * apart from the codes 1, 2 and 3 used for the storage permission request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private int toolbarColor;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppBranding, and the share texts use it
	 * for the app name.
	 */
	int brandId = -1;

	// Requests
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, carries the chosen sound type (1 ringtone, 2 notification,
	 * 3 alarm) and track across the permission dialogs and the settings screen; -1 in either means
	 * nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text shown in the track title, kept even when the view is missing so
	 * onSaveInstanceState can store it and onCreate can put it back.
	 */
	private String statusText;

	/**
	 * One toast is kept and reused, so a quick series of mode changes replaces the text instead of
	 * queuing toasts.
	 */
	private Toast toast = null;

	// Theme colors
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Placeholder tints until applyThemeColors replaces both from the toolbar theme or the palette
	 * swatch.
	 */
	private int secondaryColor = 0xDFFFFFFF;

	private boolean blinkVisible = false;
	/**
	 * True from bindService until onStop unbinds, so a second onStart before the connection
	 * arrives does not bind again.
	 */
	private boolean serviceBinding = false;

	// Track info
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by showTrackInfo or restored in onCreate, and read by
	 * updateTrackInfoViews when dialog 2 is prepared.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is saved with the state, and when restored it marks the
	 * info dialog as wanted.
	 */
	AudioItem gettingTrackInfo;
	LoadTask metadataTask;
	/**
	 * Compared by isNewHtml before a stream info lookup; it is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; while true, track 0 is played once both the service and the playlist
	 * are available.
	 */
	private boolean autoPlayFirst;

	// Instance state
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	/**
	 * When false the refresh item is removed from the options menu; set on start when the playlist
	 * can be expanded.
	 */
	private boolean needRefreshAction;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Set by the cache connection and cleared in onStop; onStart binds the cache service only
	 * while it is false.
	 */
	private boolean cacheBound;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioService audioService;
	private CacheStatusHandler serviceHelper;
	// Services
	private AudioCacheService cacheService;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private boolean serviceBound = false;

	private LocalBroadcastManager localBroadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private CacheSyncTask cacheTask;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index asked for by the starting intent, -1 for none; it is consumed, and reset to -1,
	 * by whichever of onServiceConnected or refreshList gets to play it first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, brings the activity and the service into line: the UI is redrawn, a paused state
	 * restarts the blinking time, and the two playlists are reconciled before any pending autoplay
	 * runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// audioService is checked for null before every use below, so the connection copes
			// with get() returning nothing.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update the UI in case we missed an update while
			// unbound
			refreshPlayerUi();
			// A service that is paused on this screen's playlist gets the blinking time label, the
			// same as a Paused broadcast would give.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState()
					== AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service has no list and takes this one; the service has the
				// same list and this screen adopts the service's instance, so both share one
				// current index; or the service plays another list and is left alone.
				if (servicePlaylist == null
					|| servicePlaylist.size() == 0)
				{
					// Have playlist in activity but not in service; use it
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist))
				{
					// Service holds the same playlist; use its instance
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter
						= (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Play track if necessary
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Indicators are redrawn from the stored modes, because the service may have held
			// different ones.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection
		= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The cache file is chosen and the preload file read before the sync task starts, so
			// the task sees the full set of cache items.
			cacheService.selectFile(AUDIO_CACHE_FILENAME);
			cacheService.preloadCache(AUDIO_CACHE_PRELOAD);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio510420.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceHelper = null;
		}
	};
	/**
	 * Each tick flips the current time label between visible and invisible; it runs while playback
	 * is paused and is stopped by resetTitleBlink or onDestroy.
	 */
	private BlinkTimer blinkTimer
		= new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so it stops on its own after a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable
		= new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Negative indexes from the adapter are ignored; any other index starts playback of that row.
	 */
	@Override
	public void onTrackSelected(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id names the action (1 ringtone, 2 notification sound, 3 alarm sound, 4
	 * share, 6 info) and the item id carries the track index; onContextItemSelected decodes both.
	 * Invalid indexes get no menu entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);

			menu.add(
				6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs telephony as well as the flag; the notification and alarm
		// entries need only their flags.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(
				1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(
				2, trackIndex, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(
				3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(
				4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio510420_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared checker with a fixed key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called on return from the system write-settings screen. Without the grant the pending sound
	 * request is dropped; with it, the request goes on to the storage permission step.
	 */
	@Override
	protected void onActivityResult(
		int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (!canWriteSettings())
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			} else if (pendingRequestCode != -1
				&& pendingTrackIndex != -1)
			{
				setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id; a null view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is handed to the service before the play intent, so the index
					// in the intent refers to this list; without a playlist the index defaults to
					// 0.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					int trackIndex = playlist != null
						? playlist.getCurrentIndex()
						: 0;

					Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
					intent.putExtra(
						"com.mivorio.dev794332.app951380.extra.TRACK_INDEX",
						trackIndex);
					intent.putExtra(
						"com.mivorio.dev794332.app951380.extra.PLAYER_TYPE",
						0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev)
			{
				// When the service holds this playlist it moves the track itself; otherwise only
				// the list's cursor moves and the rows are redrawn, without starting playback.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter
						= recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter
						= recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes; any mode other than SEQUENTIAL is treated
				// as on.
				if (getShuffleMode()
					== Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action, as set up in
	 * onCreateItemContextMenu or by the adapter's menu; an item id of -1 is not a track and goes
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			case 1:
				if (!ringtoneEnabled)
				{
					break;
				}
				// Setting a sound takes two grants in order: system settings writing first, then
				// storage through setSoundWithPermission. A missing first grant parks the request
				// in the pending fields until the settings screen returns.
				if (canWriteSettings())
				{
					setSoundWithPermission(1, trackIndex);
				} else
				{
					requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			case 2:
				if (!notificationEnabled)
				{
					break;
				}
				if (canWriteSettings())
				{
					setSoundWithPermission(2, trackIndex);
				} else
				{
					requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			case 3:
				if (!alarmEnabled)
				{
					break;
				}
				if (canWriteSettings())
				{
					setSoundWithPermission(3, trackIndex);
				} else
				{
					requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			case 4:
				if (!shareEnabled)
				{
					break;
				}
				// Sharing builds a plain-text send intent from the item's text; errors show a
				// toast and leave the intent null, so nothing is started.
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem audioItem
						= playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String text
							= buildNowPlayingText(audioItem);
						if (text.length() == 0)
						{
							text = getString(
								R.string.listening_to,
								AppBranding.getAppName(this, brandId));
						}
						intent = new Intent(
							android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(
							android.content.Intent.EXTRA_TEXT, text);
					} else
					{
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				if (intent != null)
				{
					startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem
						= playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The item is recorded before showing dialog 3, because preparing that
						// dialog starts the lookup for gettingTrackInfo.
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: // Download, play
				if (playlist != null)
				{
					AudioItem audioItem
						= playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Downloads are offered only for downloadable items that are not live
						// streams; other items fall through with nothing done.
						if (audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
						{
							// A fresh request code keeps this PendingIntent from matching an
							// earlier one, which with flags 0 would be reused with its old extras.
							int requestCode = IdGenerator.nextId();
							PendingIntent playIntent
								= createActivityIntent(
								playlist,
								audioItem.title,
								requestCode,
								trackIndex);
							if (playIntent != null)
							{
								// A bound cache service is called directly; otherwise the service
								// is started with a download action intent carrying the URI, the
								// autoplay flag and the play intent.
								if (cacheService != null)
								{
									cacheService.download(
										audioItem.url,
										false,
										true,
										playIntent);
								} else
								{
									Intent downloadIntent
										= new Intent(
										"com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
									downloadIntent.putExtra(
										"com.mivorio.dev794332.app951380.extra.FROM_URI",
										audioItem.url);
									downloadIntent.putExtra(
										"com.mivorio.dev794332.app951380.extra.AUTOPLAY",
										true);
									downloadIntent.putExtra(
										"com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT",
										playIntent);
									startService(downloadIntent);
								}
							} else
							{
								Toast.makeText(
									this,
									R.string
										.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
								// Returns handled even on failure, so the menu does not pass the
								// item on after the error toast.
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null)
				{
					AudioItem audioItem
						= playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(
									audioItem.url);
							} else
							{
								Intent downloadIntent
									= new Intent(
									"com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra(
									"com.mivorio.dev794332.app951380.extra.FROM_URI",
									audioItem.url);
								downloadIntent.putExtra(
									"com.mivorio.dev794332.app951380.extra.AUTOPLAY",
									false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 13: // Cancel download
				// Cancelling needs a bound cache service; there is no intent path for it as there
				// is for download and delete.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem
						= playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15: // Play
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when this row is the current track of the playlist
					// the service is playing; on other rows they do nothing.
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent1
							= new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent1);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent intent1
							= new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent1);
					}
				}
				break;
			// For the service's current track, playback seeks to 0 and the saved progress is
			// cleared; for any other row only the saved progress is cleared. The list is redrawn
			// only when one of these happened.
			case 18: // Reset
				if (audioService != null && playlist != null)
				{
					boolean dirty = false;
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(
								playlist.getItemPath(trackIndex), 0);
						}
						dirty = true;
					} else if (cacheService != null)
					{
						cacheService.setItemProgress(
							playlist.getItemPath(trackIndex), 0);
						dirty = true;
					}

					if (dirty)
					{
						RecyclerView.Adapter adapter
							= recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the item's cached file through the bound service, or by starting the cache
			// service with a delete action when it is not bound.
			case 19: // Delete
				if (playlist != null)
				{
					AudioItem audioItem
						= playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.url);
						} else
						{
							Intent deleteIntent
								= new Intent(
								"com.mivorio.dev794332.app951380.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							deleteIntent.putExtra(
								"com.mivorio.dev794332.app951380.extra.FROM_URI",
								audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * The controls are inflated and wired first, then the list, then the saved state is restored,
	 * and only then is the playlist loaded, built or awaited, because loading reads the restored
	 * flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager
			= LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio510420_activity_title);
		{

			// The stub is replaced by the controls layout; the button lookups below must come
			// after this, or they find nothing.
			ViewStub musicControls = (ViewStub)
				findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setLayoutResource(R.layout.music_controls);
				musicControls.setInflatedId(View.NO_ID);
				View view = musicControls.inflate();
				if (view == null)
				{
					musicControls.setVisibility(View.GONE);
				}
			}
			if (playButton == null)
			{
				playButton
					= (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null)
			{
				pauseButton
					= (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setOnClickListener(this);
			}
			ImageButton prevButton
				= (ImageButton) findViewById(R.id.prev);
			if (prevButton != null)
			{
				prevButton.setOnClickListener(this);
			}
			ImageButton nextButton
				= (ImageButton) findViewById(R.id.next);
			if (nextButton != null)
			{
				nextButton.setOnClickListener(this);
			}
			ImageButton shuffleButton
				= (ImageButton) findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null)
			{
				shuffleButton.setOnClickListener(this);
			}
			ImageButton repeatButton
				= (ImageButton) findViewById(R.id.indicator_repeat);
			if (repeatButton != null)
			{
				repeatButton.setOnClickListener(this);
			}
		}
		recyclerView = (RecyclerView)
			findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (brandId == -1)
		{
			brandId = AppBranding.getAppNameResId(this);
		}

		// The local flag is also set when a lookup was in progress, while the field keeps only the
		// dialog's own saved state; loadPlaylist below looks at both.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo
				= savedInstanceState.getBoolean(TRACK_INFO_VISIBLE);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(
				GETTING_TRACK_INFO);
			if (gettingTrackInfo != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle
				= savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum
				= savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist
				= savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear
				= savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast
				= savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription
				= savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY
				= savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(DISPLAYED_TEXT);
			if (statusText != null)
			{
				// Restores the title text that was showing before recreation.
				setTrackTitle(statusText);
			}
			refreshInProgress
				= savedInstanceState.getBoolean(
				REFRESH_IN_PROGRESS);
			needRefreshAction
				= savedInstanceState.getBoolean(
				REFRESH_ACTION_ENABLED);
			playlistExpandable
				= savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		// The autoplay index comes from the starting intent, -1 when absent.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack
				= intent.getIntExtra(EXTRA_AUTOPLAY_INDEX, -1);

			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		autoPlayFirst = false;
		// When the manager is not busy, an expandable playlist is loaded from its file and a plain
		// one is built at once from resource arrays. When it is busy, its broadcast will deliver
		// the list and only the flags and spinner are set here.
		if (!Audio510420_PlaylistManager.isLoading(this))
		{
			playlistExpandable
				= Playlist.isExpandable(this,
				R.array.Audio510420_track_types,
				R.array.Audio510420_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(
					this.showingTrackInfo || showingTrackInfo
						? 0L
						: 1000L * 60 * 60 * 24); // Wait one day
			} else
			{
				Playlist.PlaylistBuilder builder
					= new Playlist.PlaylistBuilder(this);
				// The same name is used by expandPlaylist, so both paths describe the same
				// playlist.
				builder.name = "Audio510420/playlist_951380_794332_510420";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadTracks(this,
					R.array.Audio510420_track_files,
					R.array.Audio510420_track_titles,
					R.array.Audio510420_track_descriptions,
					R.array.Audio510420_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else
		{
			// After recreation the flags came from the saved state, so they are worked out again
			// only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable
					= Playlist.isExpandable(this,
					R.array.Audio510420_track_types,
					R.array.Audio510420_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio510420_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Force volume to music just in case...
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// The display rotation is recorded once, when the screen is created.
		Display display = ((WindowManager)
			getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Set base colors
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
	 * progress spinner; cancelling it stops the running lookup and removes the dialog, so it is
	 * built afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater
					.from(this).inflate(R.layout
						.audio_track_info, null);

				return new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dlgInterface)
							{
								showingTrackInfo = false;
							}
						})
					.create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;
								gettingTrackInfo = null;
								removeDialog(3);
							}
						}
					});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is pinned to the action bar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and a refresh that began before the menu existed gets its spinner
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				startRefreshSpinner();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;
		// The time label's blinking holds this activity until it is stopped.
		blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * The shuffle items return false after acting so the superclass also sees them; the repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int menuItemId = menuItem.getItemId();
		boolean handled = true;
		switch (menuItemId)
		{
			case R.id.refresh:
				{
					saveListPosition();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.OFF, null);
				} else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS, null);
				} else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK, null);
				} else
				{
					handled = false;
				}
				break;
			case R.id.share:
				String shareText = "";
				// The share text prefers the service's now-playing text plus the URL for remote
				// items, then the list's current item, and falls back to a line naming the app.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(
							R.string.listening_to,
							title);
					}
					AudioItem audioItem
						= audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.url;
					}
				} else if (playlist != null
					&& playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(
						R.string.listening_to,
						AppBranding.getAppName(this, brandId));
				}
				Intent intent = new Intent(
					android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(
					android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(
					this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled)
		{
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the list position on every pause, so refreshList can scroll back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo)
			{
				updateTrackInfoViews();
			}
		} else if (id == 3)
		{
			// Dialog 3 is the "getting info" spinner. Its prepare step starts the lookup for
			// gettingTrackInfo, which ends in dialog 2.
			final AudioItem audioItem = gettingTrackInfo;
			// With no item to look up, a toast is posted and nothing else happens.
			if (audioItem == null)
			{
				handler.post(new Audio510420ToastRunnable(this));
				return;
			}
			if (audioItem.type.isLiveStream())
			{
				// A stream URI that previously gave no info is not queried again.
				if (isNewHtml(audioItem.url))
				{
					// The listener gets the item, so the result can be shown with its title and
					// description.
					metadataTask = new ShoutcastInfoLoader(new Audio510420TrackInfoResultListener(this, audioItem));
					metadataTask.execute(audioItem.url);
				} else
				{
					showTrackInfo(audioItem, ResultItem.empty());
				}
			} else
			{
				metadataTask = new TrackInfoTask(new Audio510420TrackInfoCallback(this, audioItem));
				// Non-asset items are looked up by URL; assets are opened as file descriptors from
				// the APK.
				if (!audioItem.isAsset())
				{
					metadataTask.execute(audioItem.url);
				} else
				{
					try
					{
						// Asset names are relative to the playlist's asset folder when one is set.
						String assetPath = playlist.assetFolder;
						metadataTask.execute(getAssets().openFd(assetPath != null && !"".equals(assetPath)
							? assetPath + "/" + audioItem.url : audioItem.url));
					} catch (IOException e)
					{
						// A missing asset ends the request at once and posts a runnable with the
						// item.
						metadataTask = null;
						gettingTrackInfo = null;
						handler.post(new Audio510420TrackInfoRunnable(this, audioItem));
					}
				}
			}
		}
	}

	/**
	 * Puts the track info fields into the dialog's views; each optional field's heading, divider
	 * and text are hidden when that field is empty.
	 */
	void updateTrackInfoViews()
	{
		// Does nothing until dialog 2 has inflated its view; an empty title shows the no-title
		// text.
		if (trackInfoView != null)
		{
			TextView titleText = (TextView)
				trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				String text = trackInfoTitle != null
					&& trackInfoTitle.length() > 0
					? trackInfoTitle
					: getString(R.string.track_has_no_title);
				titleText.setText(text);
			}
			View artistHeading = trackInfoView.findViewById(
				R.id.artist_heading);
			View artistLine
				= trackInfoView.findViewById(R.id.artist_line);
			TextView artistText
				= (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null
				&& trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null)
				{
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading
				= trackInfoView.findViewById(R.id.album_heading);
			View albumLine
				= trackInfoView.findViewById(R.id.album_line);
			TextView albumText
				= (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null)
				{
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading
				= trackInfoView.findViewById(R.id.year_heading);
			View yearLine
				= trackInfoView.findViewById(R.id.year_line);
			TextView yearText
				= (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null)
				{
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading
				= trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine
				= trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText
				= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null)
				{
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading
				= trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine
				= trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText
				= (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
				&& trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)
						trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the scroll runs after the dialog's layout pass, when the
						// restored offset can take effect.
						scrollView.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			} else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Clears the track info fields, so that nothing of an earlier track survives.
	 */
	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * Ends the track info request: no lookup and no item are pending any more.
	 */
	void finishTrackInfoRequest()
	{
		metadataTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * Checks the submenu item that matches each stored mode; any repeat mode other than ALL_TRACKS
	 * or ONE_TRACK checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu
			= menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuItemId
					= mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(menuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu
			= menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem item = subMenu.findItem(menuItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed to requestPermissions, and the track
	 * comes from pendingTrackIndex. The pending fields are cleared after every result, granted or
	 * not.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(
						pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(
						pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(
						pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's status decides: EXPANDED asks for a fresh
	 * expansion and SAVED reloads the file with the one-day limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status
				= Audio510420_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L * 60 * 60 * 24); // Wait one day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Records that the activity is being recreated with a retained instance; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise no
	 * offset is stored and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(TRACK_INFO_VISIBLE, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(REFRESH_IN_PROGRESS, refreshInProgress);
		outState.putBoolean(REFRESH_ACTION_ENABLED, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(DISPLAYED_TEXT, statusText);
	}

	/**
	 * Binds both services and registers the three broadcast receivers, each guarded so a repeated
	 * onStart adds nothing twice; onStop undoes all of it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to service to keep playing when app in background
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent(
				"com.mivorio.dev794332.app951380.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra(
				"com.mivorio.dev794332.app951380.extra.PLAYER_TYPE",
				0);
			bindService(
				intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class),
				cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up updates from service...
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter
				= new IntentFilter(
				"com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
				"com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
				"com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction(
				"com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction(
				"com.mivorio.dev794332.app951380.broadcast.ERROR");
			audioServiceFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, audioServiceFilter);
			}
		}

		// Set up updates from setringtone service
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter
				= new IntentFilter(
				"com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction(
				"com.mivorio.dev794332.app951380.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Set up updates from playlist manager
		if (playlistManagerReceiver == null)
		{
			// Add broadcast receiver for playlist manager
			IntentFilter playlistManagerFilter
				= new IntentFilter(
				"com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
				"com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
				"com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
				"com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
				"com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(
					playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Draws the controls right away from whatever audioService is known, before the new
		// connection arrives.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds, unregisters, and drops the cached title and seek bar views so they are looked up
	 * again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable
			&& !Audio510420_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			// Both flags are cleared, so a bind that had not yet connected is also released.
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A desired color of -1 leaves the controls background as it is; the text tints are applied in
	 * both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int desiredColor, int swatchTextColor)
	{
		if (desiredColor != -1)
		{
			toolbarColor = desiredColor;

			LinearLayout layout = (LinearLayout)
				findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev794332.app951380.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Takes loaded or expanded playlists from the manager and keeps the service on them, and
	 * starts an expansion when no saved list could be loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Worked out before the field is replaced, so it compares the service's list with
				// the old playlist.
				boolean activeTrackMatched
					= (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)));

				// The stored modes are kept, because the loaded playlist may carry other ones.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedPlaylist
					= Audio510420_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once, with the modes just applied.
					savePlaylist();
					if (activeTrackMatched)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlayerUi();

					if (audioService != null && isPlaylistPlaying()
						&& audioService.getState()
							== AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No usable saved list, so the playlist is built from scratch by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean activeTrackMatched
					= (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist
					= Audio510420_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Unlike the loaded case there is no save here; the expand request asked the
					// manager to save after expanding.
					if (activeTrackMatched)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			} else if ("com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String statusStr = intent.getStringExtra(
					"com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The STATUS extra must be a PlaylistStatus name; valueOf throws for any other
					// string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							// No UI
							break;
						// Only an expansion error needs UI work: the spinner is stopped.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this screen's playlist, so another list's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra(
					"com.mivorio.dev794332.app951380.extra.STATE");
				intent.getIntExtra(
					"com.mivorio.dev794332.app951380.extra.PLAYER_TYPE",
					0);
				// The STATE extra must be a PlaybackState name. After the state switch, the rows
				// are redrawn so their play markers follow.
				switch (AudioService.PlaybackState
					.valueOf(state))
				{
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(
								audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						resetTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)
								findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						resetTitleBlink();
						// A stopped player clears the title unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(
							getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						resetTitleBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
				}
				RecyclerView.Adapter adapter
					= recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED"
				.equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition
						= intent.getIntExtra(
						"com.mivorio.dev794332.app951380.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(
						TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
					"com.mivorio.dev794332.app951380.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text; while stopped, a real title is blanked
				// so stale text does not stay up.
				if (nowPlayingText == null
					|| nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
					&& audioService.getState()
						== AudioService.PlaybackState
						.Stopped
					&& statusText != null
					&& !statusText.equals(
						getString(R.string.no_track)))
				{
					// Do not display now playing text when stopped
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED".equals(
				action))
			{
			} else if ("com.mivorio.dev794332.app951380.broadcast.ERROR"
				.equals(action))
			{
				// A service error replaces the title; an error without a message leaves the title
				// as it was.
				String errorMessage = intent.getStringExtra(
					"com.mivorio.dev794332.app951380.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player and local files
	final class CacheSyncTask extends AsyncTask
	{
		Audio510420 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when doInBackground changed some cache state and the task was
			// not cancelled.
			Boolean dirty = (Boolean) result;
			if (!isCancelled())
			{
				if (dirty && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter
						= activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dirty = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				boolean keepLocal = NetworkPolicy.canAccessFiles();
				boolean autoDownload = NetworkPolicy.canDownload();

				// With the service present, play states are also brought into line: this playlist
				// counts as playing only when the service holds it, and only its current item is
				// compared.
				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist
						.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = isPlaying
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					for (int i = 0, itemCount = activity.playlist.size();
						 i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.url;
							boolean isCurrentlyPlaying = item.isSameAs(current);

							if (activity.cacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.cacheService
									.getItem(filename);
								if (cacheItem.saved)
								{
									if (!(keepLocal
										&& activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemSaved(
											filename, false);
										dirty = true;
									}
								} else if (cacheItem.state
									== CacheItem.CacheState.DOWNLOADED)
								{
									if (keepLocal
										&& activity.cachedFileExists(cacheItem.fileName))
									{
										// Still have local file. Keep it but let them know.
										activity.cacheService.setItemSaved(filename, true);
									} else
									{
										activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when the network policy allows
								// it; items still marked PLAYING or STREAMING that are not the
								// current track become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isCurrentlyPlaying))
								{
									// No longer playing this item; set to stopped...
									activity.cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

							// The current item gets STREAMING, PLAYING or PAUSED from the service;
							// when the service is neither playing nor paused the item is left as
							// it is.
							if (isPlaying && isCurrentlyPlaying)
							{
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									} else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								} else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemState(filename, playState);
								dirty = true;
							}
						}
					}
				} else
				{
					// Without the service only the saved and downloaded states are checked; play
					// states are left untouched.
					for (int i = 0, itemCount = activity.playlist.size();
						 i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String filename = item.url;
							if (activity.cacheService.hasItem(filename))
							{
								CacheItem cacheItem = activity.cacheService
									.getItem(filename);
								if (cacheItem.saved)
								{
									if (keepLocal
										&& activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemSaved(filename, false);
								} else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (keepLocal
										&& activity.cachedFileExists(cacheItem.fileName))
									{
										// Still have local file. Keep it but let them know.
										activity.cacheService.setItemSaved(
											filename, true);
									} else
									{
										activity.cacheService.setItemState(
											filename, CacheItem.CacheState
												.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			}
			return new Boolean(dirty);
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks the
	 * file at the service's path.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the share text from the item. For example, title "Song", artist "Band" and album
	 * "Live" give "Song (Band, Live)"; a remote item then gets " " plus its URL. Without a title
	 * the URL alone is used. The result always goes through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder details = new StringBuilder();
					if (hasArtist)
					{
						details.append(artist);
					}
					if (hasAlbum)
					{
						if (details.length() > 0)
						{
							details.append(", ");
						}
						details.append(album);
					}
					if (hasYear)
					{
						if (details.length() > 0)
						{
							details.append(", ");
						}
						details.append(year);
					}
					title = title + " (" + details + ")";
				}
				text = audioItem.isRemote()
					? (title.length() > 0 ? title + " " : title) + audioItem.url
					: title;
			} else
			{
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0)
				{
					text = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service. If the service is playing a
	 * different playlist (isSame is false) it is left alone. If it is the same playlist with
	 * changed content, the active track is looked up in the new list so playback can continue from
	 * it. The lookup tries the service's own current index in the new list first, then the item,
	 * then its URI. If the track is not found, the new list keeps its own index. The callers assign
	 * the playlist field before calling, so playlist and newPlaylist are the same object here.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.checkConsistency();
				if (!activePlaylist.isEqualTo(playlist))
				{
					if (!activePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Try to find the active item in the new playlist so we can start there
					int activeIndex = activePlaylist.getCurrentIndex();
					if (activeIndex == -1
						|| !AudioItem.areSame(
							newPlaylist.getItem(activeIndex),
							audioService.getCurrentItem()))
					{
						AudioItem activeItem
							= audioService.getCurrentItem();
						if (activeItem != null)
						{
							activeIndex = newPlaylist.indexOf(activeItem);
							if (activeIndex == -1)
							{
								activeIndex = newPlaylist.indexOf(activeItem.url);
							}
						} else
						{
							activeIndex = -1;
						}
					}

					// If active item is in the new playlist, start there. Otherwise, stick with old one.
					if (newPlaylist.isValidIndex(activeIndex))
					{
						newPlaylist.setCurrentIndex(activeIndex);
					}
				}
				// The new list takes the service's playback state; this is reached whenever the
				// service has a list that is not a different playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service has no list or holds the same playlist; retries start over
			// for the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list. The service's list is
	 * shuffled only when it differs from the activity's, so a shared list is not shuffled twice.
	 * The mode is then stored with a synchronous commit, and a toast shows only for non-empty
	 * text; the menu paths pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
		String statusText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.isEqualTo(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
		{
			showToast(statusText);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it with the secondary color; SHUFFLE keeps the current
	 * icon and tints it with the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int colorFilter;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = secondaryColor;
					break;
				case SHUFFLE:
					colorFilter = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator, stores it, and shows
	 * a toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0)
		{
			showToast(statusText);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
	 * differ in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int colorFilter;
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = secondaryColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = primaryColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
						ThemeUtils.resolveColorAttr(
							this,
							R.attr.colorPrimary));
					colorFilter = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The stored name, defaulting to OFF, decides; valueOf throws for a name that is not a
	 * RepeatMode. The playlist, service and OFF fallbacks are reached only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		} else
		{
			repeatMode = null;
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Works like getRepeatMode: the stored name, defaulting to SEQUENTIAL, decides, and the
	 * fallbacks apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString(PREFS_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else
		{
			shuffleMode = null;
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Looks the title view up lazily and keeps it; statusText is updated even when no view is
	 * found.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)
				findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void showToast(String statusText)
	{
		if (statusText != null && statusText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(
					this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(statusText);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing and the service holds this playlist; exactly one of
	 * the two buttons is visible at a time.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Moves the list's cursor, then plays the row through the service, but only when the adapter
	 * returns an item and the service is known. When not bound yet, it binds with the play intent
	 * so the UI refreshes on connect.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)
			recyclerView.getAdapter();
		AudioItem audioItem
			= adapter != null
			? (AudioItem) adapter.getItem(trackIndex)
			: null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra(
				"com.mivorio.dev794332.app951380.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropped so the next title update looks the view up again.
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(
					intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	/**
	 * Below API 23 there is no separate grant for writing system settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT
			< Build.VERSION_CODES.M)
		{
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Parks the request, then asks in a dialog. OK opens the system screen for this app, whose
	 * result comes back to onActivityResult; cancel, back or the negative button drop the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		final String message
			= getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okCancelListener
			= new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(
				DialogInterface dialogInterface, int clickType)
			{
				switch (clickType)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(
							Uri.parse("package:com.mivorio.dev794332.app951380"));
						startActivityForResult(intent,
							WRITE_SETTINGS_REQUEST);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		};
		showConfirmDialog(message, okCancelListener,
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener okCancelListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog alert
			= new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okCancelListener)
			.setNegativeButton(android.R.string.cancel, okCancelListener)
			.setOnCancelListener(onCancelListener)
			.create();
		alert.show();
	}

	/**
	 * Records the request, then checks the storage permission. Without it, either a rationale
	 * dialog asks first or the system request is made with the sound type as request code,
	 * answered in onRequestPermissionsResult. With it, the sound is set now and the pending fields
	 * are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio510420.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				};
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					okCancelListener,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dlgInterface)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
		} else
		{
			switch (requestCode)
			{
				case 1:
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index gives an item, the
	 * item is not a live stream, and a ringtone has telephony; each failure shows a toast and
	 * stops. Then SetRingtoneService gets the item, the asset folder and the type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int soundType)
	{
		// Check that external storage is available
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem
			= playlist.isValidIndex(trackIndex)
			? playlist.getItem(trackIndex)
			: null;
		if (audioItem == null)
		{
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(
				R.string.unable_to_set_live_stream,
				getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// If not a phone, can't set ringtone...
		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra(
			"com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_ITEM", audioItem);
		serviceIntent.putExtra(
			"com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		serviceIntent.putExtra(
			"com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_TYPE",
			soundType);
		startService(serviceIntent);
	}

	/**
	 * A missing telephony service counts as having telephony; only a phone type of NONE counts as
	 * without.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager service = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return (service == null
			|| service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Clears the request fields at once, then on the UI thread removes the spinner and fills the
	 * fields. For a non-empty result, title "Radio" and song "Tune" give "Radio", a blank line,
	 * then "Tune", and the info block lists online status, listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are always blank here.
	 */
	void showTrackInfo(final AudioItem audioItem,
		final ResultItem result)
	{
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						if (result != null
							&& result != ResultItem.empty())
						{
							String s = System
								.getProperty("line.separator");
							trackInfoTitle = result.getSongTitle().length() > 0
								? audioItem.title + s + s + result.getSongTitle()
								: audioItem.title;
							// Shoutcast info
							String info = getString(
								result.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline)
								+ s
								+ getString(
								R.string.metadata_current_listeners,
								result.currentListeners,
								result.uniqueListeners)
								+ s
								+ getString(
								R.string.metadata_peak_listeners,
								result.peakListeners)
								+ s
								+ getString(
								R.string.metadata_max_listeners,
								result.maxListeners)
								+ s
								+ getString(
								R.string.metadata_bitrate,
								result.bitrate);
							trackInfoShoutcast = info;
						} else
						{
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						isNewHtml(audioItem.url);
					}
				});
		}
	}

	/**
	 * Seeds the manager with an empty playlist that carries the name and modes, then sends the
	 * resource array ids it is built from. Saving after expansion is requested, and the answer
	 * comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent
			= new Intent(
			"com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio510420_PlaylistManager.class);

		Playlist.PlaylistBuilder builder
			= new Playlist.PlaylistBuilder(this);
		builder.name = "Audio510420/playlist_951380_794332_510420";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio510420_PlaylistManager
			.setCurrentPlaylist(builder.build());

		expandIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio510420_track_files);
		expandIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio510420_track_titles);
		expandIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio510420_track_descriptions);
		expandIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio510420_track_types);
		expandIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		expandIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);

		// Start spinning...
		startRefreshSpinner();
	}

	/**
	 * Without a menu item yet, only refreshInProgress is set, and onCreateOptionsMenu starts the
	 * spinner once the item exists.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else
		{
			refreshInProgress = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Asks the manager for the saved file no older than the given age; the answer arrives through
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxPlaylistAgeInMillis)
	{
		Intent loadIntent
			= new Intent(
			"com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.action.LOAD",
			null, this, Audio510420_PlaylistManager.class);
		loadIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		loadIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxPlaylistAgeInMillis);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.mivorio.dev794332.app951380.Audio510420.PlaylistManager.action.SAVE",
			null, this, Audio510420_PlaylistManager.class);
		saveIntent.putExtra(
			"com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// Set before the service starts, so the manager saves this exact playlist.
		Audio510420_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Looks the seek bar up again on every call. When the service holds this playlist the bar is
	 * enabled and filled from the service, the progress poll starts while playing, and the seek
	 * listener is set again; otherwise every control is reset to the no-track state.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is set, or it
					// still shows the no-track text.
					if (titleView == null || statusText == null
						|| statusText.equals(
						getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String formattedTime;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						formattedTime = TimeFormat.format(currentPosition);
					} else
					{
						seekBar.setProgress(0);
						formattedTime = "0:00";
					}
					setCurrentTimeText(formattedTime);
					int totalTime = audioService.getDuration();
					formattedTime = totalTime != -1
						? TimeFormat.format(totalTime)
						: "0:00";
					setTotalTimeText(formattedTime);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
						{
							// Only user drags seek, and only on this screen's playlist; the time
							// label follows the drag either way.
							if (fromuser && audioService != null)
							{
								if (isPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							// Nothing
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekbar)
						{
							// Nothing
						}
					});
				updatePlayButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				RecyclerView.Adapter adapter
					= recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView
				= (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView
				= (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * With no fully visible row the index is -1, so 0 is stored instead. The playlist's playback
	 * state name and current index are stored with it.
	 */
	private void saveListPosition()
	{
		// Save list position
		if (layoutManager != null)
		{
			int topIndex
				= layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1)
			{
				topIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_KEY, topIndex);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Does nothing until the time view has been found, since there would be nothing to make
	 * visible again.
	 */
	private void resetTitleBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first call creates the adapter, and later calls hand it the new playlist; the saved
	 * scroll position is then applied. A pending autoplay runs only when the service is stopped,
	 * or paused on another playlist, and the request is dropped either way.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
				new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio510420));
		} else
		{
			PlaylistAdapter adapter
				= (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex
				= prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Play last track if necessary
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaylistPlaying = playlist.isSameAs(
					audioService.getPlaylist());
				if (audioService.isStopped()
					|| audioService.isPaused() && !isPlaylistPlaying)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst)
			{
				boolean isPlaylistPlaying = playlist.isSameAs(
					audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying)
				{
					playTrack(0);
				}
			} else
			{
				return;
			}
			autoPlayFirst = false;
		}
	}

	private void applyThemeColors(int swatchTextColor)
	{
		// Resolve text colors from the toolbar theme
		if (swatchTextColor == -1)
		{
			int toolbarThemeAttr = ThemeUtils
				.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				primaryColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		} else
		{
			primaryColor = swatchTextColor;
		}
		// The secondary tint starts equal to the primary and is replaced by the theme's secondary
		// text color when the toolbar theme resolves.
		secondaryColor = primaryColor;
		int toolbarThemeAttr = ThemeUtils
			.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this, toolbarThemeAttr),
				primaryColor);
		}

		ImageView imageButton = (ImageView)
			findViewById(R.id.play);
		if (imageButton != null)
		{
			imageButton.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView)
			findViewById(R.id.pause);
		if (imageButton != null)
		{
			imageButton.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView
			= (TextView) findViewById(R.id.track_title);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(primaryColor);
		}
		titleTextView
			= (TextView) findViewById(R.id.time_current);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(primaryColor);
		}
		imageButton
			= (ImageView) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageButton
			= (ImageView) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setColorFilter(primaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageButton
			= (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setColorFilter(secondaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageButton
			= (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setColorFilter(secondaryColor,
				PorterDuff.Mode.SRC_IN);
		}
		titleTextView
			= (TextView) findViewById(R.id.time_total);
		if (titleTextView != null)
		{
			titleTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * True when the service holds this screen's playlist, by isSameAs, whatever its playback
	 * state.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()));
	}

	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * False for a null URL or for the URL that last gave no info.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Builds a PendingIntent that plays the track through AudioService with its index, playlist
	 * id, manager prefix and title. It also carries a second PendingIntent that loads the saved
	 * playlist file. The cache service gets it to start once a download finishes.
	 */
	private PendingIntent createActivityIntent(
		Playlist playlist, String audioItemName,
		int requestCode, int trackIndex)
	{
		Intent intent
			= new Intent("com.mivorio.dev794332.app951380.audio.action.PLAY",
			null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
		if (playlist != null)
		{
			intent.putExtra(
				"com.mivorio.dev794332.app951380.extra.PLAYLIST_ID",
				playlist.id);
		}
		String prefix = Audio510420_PlaylistManager.getPrefix();
		intent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		if (audioItemName != null && !audioItemName.isEmpty())
		{
			intent.putExtra("com.mivorio.dev794332.app951380.extra.TITLE", audioItemName);
		}
		Intent loadIntent = Audio510420_PlaylistManager
			.createLoadIntent(this, PLAYLIST_FILENAME);
		// Its own fresh request code keeps it from reusing an earlier load PendingIntent.
		PendingIntent loadPendingIntent = PendingIntent
			.getService(this,
				IdGenerator.nextId(),
				loadIntent, 0);
		intent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		PendingIntent playIntent = PendingIntent
			.getService(this,
				requestCode,
				intent, 0);
		return playIntent;
	}
}
