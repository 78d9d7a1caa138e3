/*
 * Drives an audio playlist screen: the tracks appear in a RecyclerView, and the seek bar, time
 * labels, title and play/pause buttons mirror a bound playback service while per-track actions
 * come from a context menu. The playlist is either built straight from string-array resources or
 * handled by a separate playlist manager service that loads, expands and saves it as JSON. The
 * manager's results arrive as local broadcasts, which replace the activity's playlist and hand it
 * to the playback service. onStart binds the playback and cache services and registers three
 * receivers, and onStop unbinds and unregisters them again. Shuffle and repeat choices live in
 * shared preferences and are pushed into both the activity's playlist and the service's. Setting a
 * ringtone passes through write-settings and storage permission steps, and two pending fields
 * carry the request until it can run.
 */
package com.mivorio.dev794332.app951380;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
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

/**
 * Listens to its own control buttons, to row taps from PlaylistAdapter and to the adapter's
 * context-menu requests, so the adapter calls straight back into onTrackSelected and
 * onCreateItemContextMenu with the row position.
 */
public class Audio510484 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Static, so one value is shared by every instance of this activity in the process; it is set to
   * true when a playlist finishes loading, when playback starts and when the now-playing text
   * changes.
   */
  private static boolean resumeEnabled = true;
  /**
   * Shared checker used by isParentReachable to decide whether the parent screen can be navigated
   * to.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // ID of the app name to use in shared messages
  int appNameResId = -1;

  /**
   * The activity's own playlist; it may be swapped for the service's instance when the two are the
   * same list, or for the playlist manager's current playlist when a load or expansion finishes.
   */
  private Playlist playlist;

  // Main menu options
  private boolean ringtoneAllowed = true;
  /**
   * Each of these flags gates both adding its context-menu entry and acting on that entry in
   * onContextItemSelected; shareIconShown decides whether the toolbar share action stays in the
   * menu.
   */
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareIconShown = true;

  /**
   * Color for the play, pause, previous, next, title and time views and for an active shuffle or
   * repeat indicator; applyControlColors replaces it when a toolbar theme or swatch color is
   * available.
   */
  private int accentColor = -0x20000001;
  /**
   * Color for an inactive shuffle or repeat indicator, derived from accentColor in
   * applyControlColors.
   */
  private int tintColor = -0x20000001;
  /**
   * Background of the music controls strip, taken from the toolbar swatch in onToolbarSwatchReady.
   */
  private int controlsBackgroundColor;

  /**
   * Set when the playback service connects; onStop does not clear it, only onDestroy does, so it
   * can outlive the binding.
   */
  private AudioService audioService;
  /**
   * True once onServiceConnected has run and until onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * True from the bindService call until onStop; together with serviceBound it keeps onStart and
   * playTrack from binding a second time while a connection is still pending.
   */
  private boolean serviceBinding = false;

  /**
   * A null receiver means it is not registered; onStart creates and registers a receiver only when
   * its field is null, and onStop unregisters it and sets the field back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  private CacheStatusHandler cacheListener;

  /**
   * Receives the playback service's binder and hands the activity's playlist to it, or adopts the
   * service's copy when both describe the same list.
   */
  private final ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is this app's ServiceBinder and the service comes from its serviceRef; the
      // result may be null, which the checks below allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      // Runs before the playlist handoff so the controls show the service's state as soon as the
      // connection exists.
      updatePlayerUi();
      // A service paused on this activity's playlist makes the current-time label blink, matching
      // what the Paused broadcast would do.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        // An empty or missing service playlist is replaced outright; a different non-empty one is
        // left alone so other playback is not disturbed.
        if (p == null || p.size() == 0) {
          // Service doesn't have a playlist or has an empty playlist - give it one
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        } else {
          // When both describe the same list, the activity takes the service's instance, so both
          // sides work on the object the service returned and share its current index and playback
          // state.
          if (playlist.isSameAs(p)) {
            // Service has the same playlist
            playlist = p;
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The adapter must be pointed at the adopted instance too, or rows would reflect the
            // list the activity has just dropped.
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(p);
            }
          }
        }
        // autoPlayTrack comes from the launching intent; it is played once and reset to -1 so a
        // later reconnection does not start the track again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          resumePending = false;
        } else if (resumePending) {
          playTrack(0);
          resumePending = false;
        }
      }
      // The indicators are drawn from the stored preferences, not from the playlist just handed
      // over.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }

  };

  private boolean cacheServiceBound = false;
  private AudioCacheService audioCacheService;

  /**
   * Receives the cache service's binder, selects its cache files and starts a CacheSyncTask that
   * reconciles the playlist's cache entries with the files on disk.
   */
  private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;

      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preloadCache("Audio510484_cache.dat");
      // A new task runs on each connection; the activity back-reference must be set before execute
      // because doInBackground reads every field through it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio510484.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The cache service field is not cleared here; onStop does that after unbinding.
      cacheServiceBound = false;
      cacheListener = null;
    }

  };

  /**
   * Running cache reconciliation, cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;

  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Looked up in onCreate; several methods use it without a null check, so it must exist in the
   * layout.
   */
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the track resources describe an expandable playlist; it decides between loading and
   * building in onCreate, saving in onStop and reloading in onRestart, and is kept across
   * recreation.
   */
  private boolean playlistExpandable = false;

  // Whether the refresh action is shown in the options menu
  private boolean refreshNeeded = false;
  private MenuItem refreshMenuItem;
  /**
   * Records a request to show the refresh spinner made before the menu existed;
   * onCreateOptionsMenu replays it once refreshMenuItem is found.
   */
  private boolean progressPending = false;

  /**
   * Set when the activity hands over a non-configuration instance and cleared in onPause.
   */
  private boolean retainingConfig = false;

  /**
   * Last text given to the title area, kept even when the view cannot be found; it is saved in the
   * instance state and compared with the no_track string to decide whether a new title may
   * overwrite it.
   */
  private String statusText;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  /**
   * Sets the "Now Playing" title area to the supplied string
   *
   * @param title Text to display
   */
  private void setTitleText(String title) {
    // statusText is updated before the view lookup so the text survives in saved state even when
    // the title view is absent.
    statusText = title;
    // The view is cached; playTrack and onStop reset the cache to null so the next call looks it
    // up again.
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Writes the current-time label, looking the view up once and reusing it; blinkTimer and
   * stopBlink act on the same cached view.
   */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Writes the total-time label, looking the view up once; nothing happens if the layout lacks it.
   */
  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Blink phase: each timer tick shows the label when this is true, hides it when false, then
   * flips the value.
   */
  private boolean blinkDisplayed = false;
  /**
   * Refreshed from PodcastPreferences every time onStart runs.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused, so a new message replaces the text of the one on screen instead of
   * queueing another.
   */
  private Toast toast = null;
  /**
   * Created with the activity, so it posts to that thread's looper; showTrackInfo and the
   * track-info failure paths use it to reach the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * The ringtone request code (1 ringtone, 2 notification, 3 alarm) kept while permission dialogs,
   * the settings screen or the permission callback are pending; -1 means no request.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist row the pending ringtone request applies to; -1 means none and is cleared together
   * with pendingRequestCode.
   */
  private int pendingTrackIndex = -1;

  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means no track should start on
   * its own.
   */
  private int autoPlayTrack = -1;

  // Toggles the current time text on and off while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // The label may not have been looked up yet, in which case a tick changes nothing, including
      // the phase flag.
      if (currentTimeView != null) {
        if (blinkDisplayed) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkDisplayed = !blinkDisplayed;
      }
    }
  });

  // Updates the seek bar once a second while playing
  private Runnable progressUpdater = new Runnable() {
    // Reads the service position, writes it to the seek bar and the label, and posts itself again
    // after 1000 ms while the service reports playing.
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 from the service means none is known, so the label shows 0:00 instead
          // of a formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // The loop ends by itself once playback stops or pauses; updatePlayerUi posts it again
          // when playing resumes.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for an item: the title followed by whichever of artist, album and year
   * are non-empty in parentheses, then the URL for a remote item; an item without a title gives
   * its URL alone. For title "Song", artist "Ann", album "Live" and no year the text is "Song
   * (Ann, Live)", and a remote item adds " " and its URL. The result is always passed through the
   * listening_to format string, including for a null item.
   */
  private String describeTrack(AudioItem item) {
    String description = "";
    if (item != null) {
      String name = item.title;
      if (name != null && name.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean artistOK = (artist != null && artist.length() > 0);
        boolean albumOK = (album != null && album.length() > 0);
        boolean yearOK = (year != null && year.length() > 0);

        if (artistOK || albumOK || yearOK) {
          name += " (";
          if (artistOK) {
            name += artist;
            if (albumOK) {
              name += (", " + album);
            }
            if (yearOK) {
              name += (", " + year);
            }
          } else if (albumOK) {
            name += album;
            if (yearOK) {
              name += (", " + year);
            }
          } else if (yearOK) {
            name += year;
          }
          name += ")";
        }
        description = name;
        if (item.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += item.url;
        }
      } else {
        String path = item.url;
        if (path != null && path.length() > 0) {
          description = item.url;
        }
      }
    }

    return getString(R.string.listening_to, description);
  }

  /**
   * Runs a ringtone request (1, 2 or 3) at once when the storage permission is already granted;
   * otherwise it stores the request in the pending fields and asks for the permission, either
   * straight away or after a rationale dialog. The answer then arrives in
   * onRequestPermissionsResult under the same request code.
   */
  private void ensureStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The user denied the request before, so explain why the permission is needed
        showPermissionRationale(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // The positive button re-requests with pendingRequestCode, the field rather than
                // the parameter, so the listener uses whatever request is pending when the button
                // is pressed.
                switch (i) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK
                    ActivityCompat.requestPermissions(Audio510484.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    return;

                  case DialogInterface.BUTTON_NEGATIVE:
                    // Fall through
                  default:
                    // User pressed Cancel
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // User cancelled the dialog
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        // No rationale is due, so the system permission dialog is shown directly.
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
      // The pending fields stay set here because onRequestPermissionsResult needs the track index
      // once the user answers.
      return;
    }

    // Codes 1, 2 and 3 map to ringtone, notification and alarm types; any other code does nothing.
    switch (requestCode) {
      case (1): { // Set ringtone
        setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case (2): { // Set notification sound
        setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case (3): { // Set alarm sound
        setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      default: {
        break;
      }
    }
    // The request has been handled directly, so nothing stays pending.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Named preferences holding the shuffle and repeat modes; the list position and player state go
   * to getPreferences, a separate file private to this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev794332.app951380.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist no older than the given age
   * in milliseconds; the answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver, and the second one triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillisec) {
    String filename = "Audio510484_playlist.json";

    Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.action.LOAD", null, this, Audio510484_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
    startService(intent);
  }

  /**
   * Starts a fresh expansion: an empty playlist with the stored shuffle and repeat modes becomes
   * the manager's current playlist, then an EXPAND intent carries the resource IDs of the track
   * files, titles, descriptions and types. The manager is asked to save the JSON file after
   * expanding, and PLAYLIST_EXPANDED or an ERROR broadcast ends the refresh spinner.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510484_PlaylistManager.class);

    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.name = "Audio510484/playlist_951380_794332_510484";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();

    // The new playlist is published through the manager's static setter before the intent is sent.
    Audio510484_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510484_track_files);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510484_track_titles);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510484_track_descriptions);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510484_track_types);

    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510484_playlist.json");

    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The spinner stays up until PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or
    // ERROR_EXPANDING.
    showRefreshProgress();
  }

  /**
   * True while the track-info dialog (ID 2) is open; saved with the instance state and, when
   * restored, makes onCreate reload the playlist without an age limit.
   */
  boolean showingTrackInfo;
  private View trackInfoView;

  /**
   * Text shown by updateTrackInfoViews; all of these are saved in onSaveInstanceState and restored
   * in onCreate so an open dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the description area, saved only while the dialog is showing and
   * reapplied after layout.
   */
  int trackInfoScrollY;

  /**
   * Item whose information is being fetched; onPrepareDialog for dialog 3 reads it, and a non-null
   * value is saved so a lookup in progress restarts after recreation.
   */
  AudioItem pendingItem;
  /**
   * The running track-info lookup; cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  LoadTask currentTask;
  /**
   * Compared with a URL by isNewHtml to decide whether a live stream gets a network lookup; it is
   * restored from saved state.
   */
  volatile String lastBadHtml;

  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces the activity's one,
   * takes the stored modes and goes to the service, a missing one is expanded, and an expansion
   * error removes the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean samePlaylists;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;

      if ("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService != null) {
          Playlist p = audioService.getPlaylist();
          // Computed before the playlist is replaced: true when the service has no playlist or one
          // that is the same as the activity's current list, false when no service is bound.
          samePlaylists = !((p != null) && (!p.isSameAs(playlist)));
        } else {
          samePlaylists = false;
        }
        // The stored preferences override whatever modes the loaded playlist carried, so the
        // user's last choice wins.
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        // The manager's static current playlist holds the result of the load.
        Playlist p = Audio510484_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // Saving again writes out the modes just applied.
          savePlaylist();

          // Only a service that had no playlist, or this one, receives the new instance again,
          // this time with its retry count reset.
          if (samePlaylists) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          resumeEnabled = true;
          updatePlayerUi();
          // Matches the blink to the service state just as onServiceConnected does.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlink();
          }
        }
      } else if ("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No playlist found - expand it
        expandPlaylist();
      } else if ("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, except the file is not saved here (the expand request asked the
        // manager to save) and the spinner is removed.
        if (audioService != null) {
          Playlist p = audioService.getPlaylist();
          samePlaylists = !((p != null) && (!p.isSameAs(playlist)));
        } else {
          samePlaylists = false;
        }

        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        Playlist p = Audio510484_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();

          if (samePlaylists) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // Hidden even when the manager has no current playlist, so a failed result does not leave
        // the spinner running.
        hideRefreshProgress();
      } else if ("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status arrives as a PlaylistStatus enum name; valueOf throws
        // IllegalArgumentException for a name outside the enum.
        String statusStr = intent.getStringExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

          switch (status) {
            case ERROR_LOADING: {
              break;
            }

            case ERROR_SAVING: {
              break;
            }

            // Only expansion shows the spinner, so only its error needs to hide it.
            case ERROR_EXPANDING: {
              hideRefreshProgress();
              break;
            }

            default: {
            }
          }
        }
      }
    }
  }

  /**
   * Hands the supplied playlist to the service, keeping the service's current track selected
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a bound service or a new playlist; a service with no playlist simply
    // receives the new one.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkConsistency();
        // When the service's list isEqualTo the activity's current list, the new list keeps its
        // own index; a service playing some other list keeps it and the method returns without
        // handing anything over.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's stored index is trusted only if the new list holds the item the service
          // is playing there. Otherwise the item is looked up in the new list, first by item and
          // then by URL, and -1 means not found.
          int index = servicePlaylist.getCurrentIndex();
          // Example: the service stores index 4 and plays item X, but the new list holds X at 2,
          // so the item check fails, indexOf finds 2 and the new list is set to 2.
          if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's own current index untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state into the new list whenever the service had a
        // playlist, so the new list reports what the service is doing.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Before Android 6.0 (API 23) the write-settings permission is granted at install, so true is
   * returned; from 6.0 on, Settings.System.canWrite answers.
   */
  private boolean canWriteSettings() {
    boolean status = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      status = Settings.System.canWrite(this);
    }

    return (status);
  }

  /**
   * Stores the request in the pending fields and, after the user agrees in the rationale dialog,
   * opens the system write-settings screen with request code 50. onActivityResult checks the
   * permission again and continues with ensureStoragePermission.
   */
  private void requestSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              case DialogInterface.BUTTON_POSITIVE:
                // OK
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI makes the settings screen open for this app rather than as a
                // general list.
                intent.setData(Uri.parse("package:com.mivorio.dev794332.app951380"));
                startActivityForResult(intent, 50);
                return;

              case DialogInterface.BUTTON_NEGATIVE:
                // Fall through

              default:
                // User pressed Cancel
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // User cancelled the dialog
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Both buttons share one listener, which tells them apart by BUTTON_POSITIVE or BUTTON_NEGATIVE;
   * dismissing with back or by touching outside goes to the cancel listener instead.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Replaces the refresh icon with the progress layout as its action view; without a menu item
   * yet, the request is remembered in progressPending.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Restores the plain refresh icon and drops any deferred spinner request.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressPending = false;
  }

  /**
   * Publishes the activity's playlist as the manager's current playlist, then asks the manager to
   * write it to the JSON file; the manager answers with PLAYLIST_SAVED, which needs no handling
   * here.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.action.SAVE", null, this, Audio510484_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510484_playlist.json");

    Audio510484_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Update the shuffle status indicator
   *
   * @param mode New shuffle mode
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // Only the tint separates the two modes: tintColor for SEQUENTIAL and accentColor for SHUFFLE.
    // Any other enum value resets the icon, applies tintColor and returns.
    int iconColor = 0;

    ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicatorView != null) {
      switch (mode) {
        case SEQUENTIAL: {
          shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          iconColor = tintColor;
        } break;

        case SHUFFLE: {
          iconColor = accentColor;
        } break;

        default: {
          shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Changes shuffle mode in the playlist and the service.
   * @param newMode - new shuffle mode to be set
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String failureMessage) {
    // Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
    // stores the mode and optionally shows a toast. Shuffle menu items pass null, so they change
    // the mode silently, while the indicator button passes a message.
    Playlist p;

    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    p = (audioService == null ? null : audioService.getPlaylist());
    if (p != null) {
      p.shuffleMode = newMode;
      if (newMode== Playlist.ShuffleMode.SHUFFLE) {
        // A service list that isEqualTo the activity's list is treated as already shuffled by the
        // step above; any other service list, or any when the activity has none, is shuffled
        // separately.
        boolean needsShuffle = (playlist != null ? !p.isEqualTo(playlist) : true);
        if (needsShuffle) {
          p.shuffle();
        }
      }
    }

    updateShuffleIndicator(newMode);

    // Persist shuffle mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back; commit
        // writes synchronously, so the next read already sees it.
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }

    if (failureMessage != null && failureMessage.length() > 0) {
      showToast(failureMessage);
    }
  }

  /**
   * Determine current shuffle mode
   *
   * @return Playlist.ShuffleMode indicating current SEQUENTIAL or SHUFFLE
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // With preferences available the saved name, or SEQUENTIAL by default, always yields a mode,
    // so the fallback below is reached only when getPrefs returns null.
    Playlist.ShuffleMode mode = null;

    // Load shuffle mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    // If preference setting doesn't exist, get from existing playlist or use default
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

    }
    return (mode);
  }

  /**
   * Update the repeat status indicator
   *
   * @param mode New repeat mode
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor
    // and ALL_TRACKS the plain repeat icon in accentColor; any other value resets the icon to
    // tintColor and returns.
    int iconColor = 0;

    ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIndicatorView != null) {
      switch (mode) {
        case OFF: {
          repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iconColor = tintColor;
        } break;

        case ONE_TRACK: {
          repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iconColor = accentColor;
        } break;

        case ALL_TRACKS: {
          repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicatorView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
          iconColor = accentColor;
        } break;

        default: {
          repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Changes repeat mode in the service and the playlist.
   * @param newMode - new repeat mode to be set
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String failureMessage) {
    // Unlike shuffle, repeat is passed to the service through its own setter rather than by
    // editing the service's playlist.
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }

    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    updateRepeatIndicator(newMode);

    // Persist repeat mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum name under REPEAT_MODE, read back by getRepeatMode.
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }

    if (failureMessage != null && failureMessage.length() > 0) {
      showToast(failureMessage);
    }
  }

  /**
   * Determine current repeat mode
   *
   * @return Playlist.RepeatMode indicating current repeat mode
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    // Load repeat mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A missing key falls back to OFF, so with preferences available a mode is always found.
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    // If preference setting doesn't exist, get from existing playlist or use default
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return (mode);
  }

  /**
   * Both indicators follow the stored preferences, not the current playlist's fields.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Saves the first fully visible row (0 when none is, NO_POSITION), the playlist's playback state
   * name and its current index to activity-private preferences; refreshList scrolls back to that
   * row. Nothing is saved while layoutManager is null.
   */
  private void savePlaybackState() {
    int listIndex = 0;

    if (layoutManager != null) {
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * When true, refreshList or a new service connection starts track 0; onCreate sets it to false.
   */
  private boolean resumePending = false;

  /**
   * Configures and updates the list adapter
   */
  private void refreshList() {
    // Creates the adapter the first time and afterwards only swaps its playlist, scrolls back to
    // the saved row, and then starts a requested track if the service allows it.
    int listIndex = 0;

    if (playlistView == null) {
      return;
    }

    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio510484));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      boolean samePlaylist;
      if (autoPlayTrack >= 0) {
        // Have a specific track to play
        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // A requested track starts only when the service is stopped, or is paused on a
        // different playlist. autoPlayTrack is cleared either way.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (resumePending) {
        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        // No track was requested and no resume is pending, so resumePending has nothing to clear.
        return;
      }
      resumePending = false;

    }
  }

  /**
   * Launches an intent to play the supplied track
   *
   * @param index 0-based index of track in active list
   */
  private void playTrack(int index) {
    // Selects the row in the playlist, hands the playlist to the service and sends a play intent
    // with the index. If the service is not bound yet the same intent is used to bind, and the
    // connection callback updates the controls; otherwise they are updated here. With no adapter
    // item or no service only the playlist's index changes.
    Intent intent;

    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoResume(false);
      intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", index);
      startService(intent);

      // Make sure title/status area gets set
      titleView = null;

      // playTrack can run before onStart's binding completes, so it may start binding itself.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  @Override
  public final void onTrackSelected(int position) {
    // A negative position, such as RecyclerView.NO_POSITION, is ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels; any
   * other type throws IllegalArgumentException.
   */
  private String getTypeLabel(int type) {
    int typeLabelResID = 0;
    switch (type) {
      case (RingtoneManager.TYPE_RINGTONE):
        typeLabelResID = R.string.ringtone;
        break;
      case (RingtoneManager.TYPE_NOTIFICATION):
        typeLabelResID = R.string.notification_sound;
        break;
      case (RingtoneManager.TYPE_ALARM):
        typeLabelResID = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return (getString(typeLabelResID));
  }

  /**
   * Registered in onStart for both ringtone broadcasts; neither action leads to any work here.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev794332.app951380.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  /**
   * Sets the track at the given index as the supplied ringtone type.
   *
   * @param index - Index of the item in the playlist
   * @param ringtoneType - defined in RingtoneManager
   */
  private void setRingtoneOfType(int index, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Can't set a live stream as a ringtone
            int messageID = R.string.unable_to_set_live_stream;
            String typeLabel = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(messageID, typeLabel), Toast.LENGTH_LONG).show();
            return;
          }

          // Notification and alarm sounds are still allowed on devices without telephony; only the
          // ringtone type is refused.
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            int messageID = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, messageID, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
          intent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(intent);
        } else {
          int messageID = R.string.error_could_not_get_selected_item;
          Toast.makeText(this, messageID, Toast.LENGTH_LONG).show();
        }
      } else {
        int messageID = R.string.error_no_playlist;
        Toast.makeText(this, messageID, Toast.LENGTH_LONG).show();
      }
    } else {
      int messageID = R.string.unable_to_set_no_external_storage;
      String typeLabel = getTypeLabel(ringtoneType);
      Toast.makeText(this, getString(messageID, typeLabel), Toast.LENGTH_LONG).show();
    }
  }

  // Handles AudioService Broadcast Messages

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about another playlist are ignored, so the controls follow the service only
      // while it plays this activity's playlist.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED".equals(action)) {
        // Handle change in player state
        String stateString = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.STATE");
        intent.getIntExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
        // The state arrives as an AudioService.PlaybackState enum name and is converted with
        // valueOf.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch (state) {

          // Preparing already counts as active, so the pause button shows, and position and label
          // restart from zero.
          case Preparing: {
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }

          // Stopped looks the seek bar up again if needed, resets the position and shows the play
          // button.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlink();

            // The title is cleared unless it shows the no_track text, which stays visible.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          }

          case Playing: {
            resumeEnabled = true;

            // updatePlayerUi also restarts the once-a-second progress updates.
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          }

          case Paused: {
            updatePlayPauseButtons(false);
            startBlink();
            break;
          }

          default: {
            // Ignore other states
          }

        }
        // Rows are redrawn after every state change.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.mivorio.dev794332.app951380.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }

      } else if ("com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        resumeEnabled = true;

        String title = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.NOW_PLAYING_TEXT");
        // An empty title shows no_track; a non-empty title is blanked while the service is stopped
        // and the title area shows something other than no_track. For example, the service stops
        // and broadcasts its old track name: the title area becomes empty rather than showing that
        // name.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          title = "";
        }

        setTitleText(title);
      } else if ("com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("com.mivorio.dev794332.app951380.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.ERROR_MESSAGE");
        // The service's error text replaces the title so the user sees why playback failed.
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Nothing to do
    }
  }

  /**
   * Each entry uses the row position as its item ID and the action as its group ID: 6 track info,
   * 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both back. An
   * invalid position adds no entries, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add context menu items
      if (ringtoneAllowed) {
        if (hasTelephony()) {
          menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item ID is the row position set in onCreateItemContextMenu; -1 marks an entry that is
    // not a row action and goes to the base class.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    // Stores the item and shows dialog 3, whose onPrepareDialog starts the lookup for pendingItem.
    case (6): { // Get track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }

    case (1): { // Set as ringtone
      if (ringtoneAllowed) {
        // Write-settings permission comes first; ensureStoragePermission then handles storage, and
        // either path ends in setRingtoneOfType.
        if (canWriteSettings()) {
          ensureStoragePermission(1, position);
        } else {
          requestSettingsPermission(1, position);
        }
      }
      return true;
    }

    case (2): { // Set as notification sound
      if (notificationAllowed) {
        if (canWriteSettings()) {
          ensureStoragePermission(2, position);
        } else {
          requestSettingsPermission(2, position);
        }
      }
      return true;
    }

    case (3): { // Set as alarm sound
      if (alarmAllowed) {
        if (canWriteSettings()) {
          ensureStoragePermission(3, position);
        } else {
          requestSettingsPermission(3, position);
        }
      }
      return true;
    }

    // Sends the describeTrack text to any app that accepts plain text; a missing item or playlist
    // shows a toast instead.
    case (4): { // Share the track
      if (shareAllowed) {
        Intent i = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            String description = describeTrack(audioItem);
            if (description.length() == 0) {
              description = getString(R.string.listening_to, AppBranding.getAppName(this, appNameResId));
            }
            i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, description);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (i != null) {
          startActivity(i);
        }
      }
      return true;
    }

    // Builds a PLAY intent for the playback service with the track index, playlist ID, playlist
    // manager prefix, title and a PendingIntent that reloads the JSON playlist, wraps it in a
    // PendingIntent and gives it to the download as the action to fire on completion. Only
    // downloadable, non-live items qualify.
    case (11): { // Download and play when done
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          // Each PendingIntent gets its own request code from IdGenerator; Android treats
          // PendingIntents with equal intents and the same request code as one, so distinct codes
          // keep them apart.
          int notificationRequestCode = IdGenerator.nextId();
          Playlist localPlaylist = playlist;
          String trackTitle = audioItem.title;

          Intent newIntent = new Intent("com.mivorio.dev794332.app951380.audio.action.PLAY", null, this, AudioService.class);
          newIntent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", position);
          newIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);

          if (localPlaylist != null) {
            newIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_ID", localPlaylist.id);
          }

          newIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_MANAGER_PREFIX", Audio510484_PlaylistManager.getActionPrefix());

          if (trackTitle != null && !trackTitle.isEmpty()) {
            newIntent.putExtra("com.mivorio.dev794332.app951380.extra.TITLE", trackTitle);
          }

          Intent loadIntent = Audio510484_PlaylistManager.createLoadIntent(this, "Audio510484_playlist.json");

          newIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
              this, IdGenerator.nextId(), loadIntent, 0));

          PendingIntent completionIntent = PendingIntent.getService(this,
              notificationRequestCode, newIntent, 0);

          if (completionIntent != null) {
            // A bound cache service is called directly; otherwise a DOWNLOAD intent starts the
            // cache service with the same URL, autoplay flag and completion intent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.url, false, true, completionIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
              downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT", completionIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      return true;
    }

    // Queues the download without autoplay, through the bound service or through a DOWNLOAD
    // intent.
    case (12): { // Download only
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.url);
          } else {
            Intent downloadIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
            downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      return true;
    }

    case (13): { // Cancel download
      // Cancelling needs a bound cache service; there is no intent fallback here.
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.url);
        }
      }
      return true;
    }

    // Both groups play the row through playTrack.
    case (14):
    case (15): { // Play
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    }

    case (16): { // Pause
      // Pause, like stop below, acts only when the row is the current track of the playlist the
      // service is playing.
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return true;
    }

    case (17): { // Stop
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      return true;
    }

    // For the current track of the service's list, playback seeks to 0 and the stored progress is
    // cleared if the cache service is bound; for another row only the stored progress is cleared,
    // which needs the cache service. The rows are redrawn only when something was reset.
    case (18): { // Reset progress
      if (audioService != null && playlist != null) {
        boolean resetOK = false;
        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemPath(position), 0);
          }
          resetOK = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemProgress(playlist.getItemPath(position), 0);
          resetOK = true;
        }
        if (resetOK) {
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      return true;
    }

    // Deletes the cached file through the bound cache service or through a DELETE intent.
    case (19): { // Delete
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteItem(audioItem.url);
          } else {
            Intent deleteIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
            startService(deleteIntent);
          }
        }
      }
      return true;
    }

    default:
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Sets up the controls, the list and the playlist; restores dialog and refresh state from the
   * bundle, reads the auto-play track from the intent and then either starts a playlist load,
   * builds the playlist from resources, or waits for a load already running.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio510484_activity_title);

    // Inflates the music controls into the stub; NO_ID lets the inflated view keep the ID from its
    // own layout rather than one from the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout is expected to contain the recycler; there is no null check here.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = AppBranding.getAppNameResId(this);
    }

    boolean restoringTrackInfo;
    if (bundle != null) {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // A lookup that was in progress counts as restoring track info, so the playlist is reloaded
      // without an age limit.
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the intent carries no AutoPlayTrack extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    resumePending = false;

    // When the manager is already loading or expanding, no new request is made because its
    // broadcast will deliver the result; only a fresh start recomputes the flags, and a running
    // expansion gets its spinner.
    if (!Audio510484_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio510484_track_types, R.array.Audio510484_track_files);
      // An expandable playlist is loaded from the saved file, accepting a copy up to 86400000 ms
      // (one day) old; otherwise it is built now from the resource arrays and shown at once.
      if (playlistExpandable) {
        refreshNeeded = true;
        // Reload immediately when track info is being shown or restored
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio510484/playlist_951380_794332_510484";
        Playlist.PlaylistBuilder trackExpander = expander.loadTracks(this, R.array.Audio510484_track_files,
            R.array.Audio510484_track_titles, R.array.Audio510484_track_descriptions, R.array.Audio510484_track_types);
        trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        playlist = trackExpander.build();
        refreshList();
      }
    } else {
      if (bundle == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio510484_track_types, R.array.Audio510484_track_files);
      }
      if (Audio510484_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      lastRotation = defaultDisplay.getRotation();
    }
    // -1 asks for the toolbar theme's text color; onToolbarSwatchReady may apply a swatch color
    // later.
    applyControlColors(-1);
  }

  /**
   * Applies the given color to the player controls; -1 takes the color from the toolbar theme
   */
  private void applyControlColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    tintColor = accentColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(accentColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(accentColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(accentColor);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case 2: {
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
      .setCancelable(true)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // Closing the info dialog either way clears the flag, so it is not reopened after
          // recreation.
          showingTrackInfo = false;
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      })
      .create();
    }

    case (3): {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the progress dialog cancels the lookup and removes dialog 3, so the next
          // request builds a fresh one.
          if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return (progress);
    }

    default:
      return (super.onCreateDialog(id));
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {

    case 2:
      // The fields are only pushed into the views while the dialog is meant to be showing.
      if (showingTrackInfo) {
        updateTrackInfoViews();
      }
      break;

    case 3: {
      final AudioItem item = pendingItem;
      if (item == null) {
        handler.post(new UnableToGetTrackInfoRunnable(this));
        break;
      }
      if (item.type.isLiveStream()) {
        // A live stream is queried only when its URL differs from lastBadHtml. An unchanged URL
        // shows empty info without a network call.
        if (isNewHtml(item.url)) {
          // The listener receives the pending item and reports back to this activity once the
          // lookup ends.
          currentTask = new ShoutcastInfoLoader(new TrackInfoResultListener(this, item));
          currentTask.execute(item.url);
        } else {
          showTrackInfo(item, ResultItem.empty());
        }
        break;
      }
      // A non-asset item is read straight from its URL.
      currentTask = new TrackInfoTask(new TrackInfoReadyCallback(this, item));
      if (!item.isAsset()) {
        currentTask.execute(item.url);
        break;
      }
      try {
        // The asset path joins folder and file; for example folder "tracks" and URL "a.mp3" give
        // "tracks/a.mp3", and a null or empty folder leaves the URL alone.
        String folderName = playlist.assetFolder;
        currentTask.execute(getAssets().openFd(folderName != null && !"".equals(folderName) ? folderName + "/" + item.url : item.url));
      } catch (IOException e) {
        // If the asset cannot be opened, the lookup is dropped and the dialog shows only what the
        // item itself holds.
        currentTask = null;
        pendingItem = null;
        handler.post(new ShowTrackInfoRunnable(this, item));
      }
      break;
    }

    default:
      break;

    }

  }

  /**
   * Puts the track info fields into the dialog's views. Each optional field's heading, divider
   * and text are shown or hidden together, so an empty field leaves no label behind.
   */
  void updateTrackInfoViews() {
    if (trackInfoView != null) {
      boolean trackTitleOK = (trackInfoTitle != null && trackInfoTitle.length() > 0);
      TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // A missing title is replaced by track_has_no_title, so the title line is never hidden.
        titleText.setText(trackTitleOK ? trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistDivider = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistDivider != null) {
          artistDivider.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistDivider != null) {
          artistDivider.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumDivider = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumDivider != null) {
          albumDivider.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumDivider != null) {
          albumDivider.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearDivider = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearDivider != null) {
          yearDivider.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearDivider != null) {
          yearDivider.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastDivider != null) {
          shoutcastDivider.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastDivider != null) {
          shoutcastDivider.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }

        if (descriptionDivider != null) {
          descriptionDivider.setVisibility(View.VISIBLE);
        }

        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);

          ScrollView descriptionScroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (descriptionScroll != null) {
            // Scrolling is posted so it runs after layout, when the restored offset can take
            // effect.
            descriptionScroll.post(new Runnable() {
              @Override
              public void run() {
                descriptionScroll.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionDivider != null) {
          descriptionDivider.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Clears the track info fields, so that nothing of an earlier track survives.
   */
  void clearTrackInfo() {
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
  void finishTrackInfoRequest() {
    currentTask = null;
    pendingItem = null;
  }

  /**
   * Ends the lookup at once, then on the UI thread closes the progress dialog, fills the info
   * fields and opens dialog 2. Artist, album and year are always emptied here, and the description
   * comes from the item.
   */
  void showTrackInfo(final AudioItem item, final ResultItem info) {
    currentTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String shoutcast;

          // The comparison is by identity with the ResultItem.empty() instance. Only real metadata
          // adds the station lines.
          if (info != null && info != ResultItem.empty()) {
            String nl = System.getProperty("line.separator");

            // Example: title "Station" with song title "Song" becomes "Station", two line
            // separators, then "Song".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + nl + nl + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status reads as online; the listener, peak, maximum and bitrate lines
            // follow, each after a line separator.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            String fmt = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += (nl + fmt);
            fmt = getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += (nl + fmt);
            fmt = getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += (nl + fmt);
            fmt = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast += (nl + fmt);
          } else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.url);
        }
      });
    }

  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return (false);
  }

  /**
   * A null URL is never "new". Otherwise the URL counts as new whenever it differs from lastBadHtml,
   * which is restored from saved state.
   */
  private boolean isNewHtml(String url) {
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the path
   * the service returns for it.
   */
  private boolean isCachedFileReady(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getFilePath(filename)).exists();
  }

  /**
   * Every playback-specific update checks this, so the controls follow the service only while it
   * plays a list that isSameAs this activity's.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called when the activity is recreated for a configuration change
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Updates the visibility of the play and pause buttons
   *
   * @param turnOn - whether the player is active
   */
  private void updatePlayPauseButtons(boolean turnOn) {
    int pauseResID = R.id.pause;
    int playResID = R.id.play;

    boolean playerActive = (turnOn && isPlayingThisPlaylist()) ? true : false;

    if (playButton == null) {
      playButton = (ImageButton)findViewById(playResID);
    }

    if (playButton != null) {
      if (playerActive) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(pauseResID);
    }
    if (pauseButton != null) {
      if (playerActive) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Updates the seek bar, times, title and Play/Pause buttons to match the service
   */
  private void updatePlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar == null) {
      return;
    }

    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);

      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The service title overwrites the title area only when the view is not cached yet, no
        // text is set, or no_track is showing, so broadcast titles and errors stay.
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTitleText(audioService.getNowPlayingText());
        }

        int position = audioService.getCurrentPosition();
        String positionText;
        if (position != -1) {
          seekBar.setProgress(position);
          positionText = TimeFormat.format(position);
        } else {
          seekBar.setProgress(0);
          positionText = "0:00";
        }
        setCurrentTimeText(positionText);

        // A duration of -1 shows 0:00.
        int duration = audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

        // Starts the once-a-second position updates. progressUpdater keeps rescheduling itself only
        // while playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }

      // Only drags by the user seek, and only while the service plays this playlist; the label
      // still follows the drag otherwise.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormat.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());
      return;
    }

    // Nothing is playing, or service isn't bound yet
    seekBar.setEnabled(false);
    seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTimeText("0:00");
    setTotalTimeText("0:00");
    setTitleText(getString(R.string.no_track));

    stopBlink();

    // Rows are redrawn so none keeps a playing marker.
    RecyclerView.Adapter adapter = playlistView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Starts toggling the current-time label; blinkTimer's Runnable does the toggling.
   */
  private void startBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * The timer is stopped only once the label is known, and the label is made visible so it cannot
   * stay hidden mid-blink.
   */
  private void stopBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the current Shuffle mode in the submenu
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }

    // Set the current Repeat mode in the submenu
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem selectedItem = null;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF: {
            selectedItem = subMenu.findItem(R.id.repeat_mode_off);
            break;
          }
          case ONE_TRACK: {
            selectedItem = subMenu.findItem(R.id.repeat_mode_single);
            break;
          }
          case ALL_TRACKS: {
            selectedItem = subMenu.findItem(R.id.repeat_mode_all);
            break;
          }
          default: {
            selectedItem = subMenu.findItem(R.id.repeat_mode_off);
            break;
          }
        }
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }

    return (super.onPrepareOptionsMenu(menu));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Hide or show the share action
    if (shareIconShown) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean itemHandled = true;

    switch (item.getItemId()) {
    case R.id.goto_current_track: {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    }

    case R.id.refresh: {
      // The visible row is saved before expanding, so refreshList can scroll back to it when the
      // result arrives.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;
    }

    case R.id.shuffle_mode_on: {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      itemHandled = false;
      break;
    }

    case R.id.shuffle_mode_off: {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      itemHandled = false;
      break;
    }

    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        itemHandled = false;
      }
      break;
    }

    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        itemHandled = false;
      }
      break;
    }

    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        itemHandled = false;
      }
      break;
    }

    case R.id.stop: {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    }

    // Prefers the prepared service's now-playing text plus the current item's URL when remote;
    // otherwise the activity's current track via describeTrack; otherwise the app name. Example:
    // title "Song" on a remote item gives the listening_to text for "Song", a space and the URL.
    case R.id.share: {
      String description = "";

      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          description = getString(R.string.listening_to, title);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += currentItem.url;
        }
      } else if (playlist != null) {
        int index = playlist.getCurrentIndex();
        if (index != -1) {
          description = describeTrack(playlist.getCurrentItem());
        }
      }

      if (description.length() == 0) {
        description = getString(R.string.listening_to, AppBranding.getAppName(this, appNameResId));
      }

      Intent i = new Intent(android.content.Intent.ACTION_SEND);
      i.setType("text/plain");
      i.putExtra(android.content.Intent.EXTRA_TEXT, description);
      startActivity(i);

      break;
    }

    default: {
      itemHandled = false;
      break;
    }

    }

    return (itemHandled ? true : super.onOptionsItemSelected(item));
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a device
   * without a phone radio.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Brings the cache states of the playlist's items in line with the files and the player
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

    /**
     * Back-reference set by cacheServiceConnection before execute; the background work reads the
     * playlist and both services through it.
     */
    Audio510484 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Runs on a background thread. Saved entries whose file is missing or inaccessible are
      // unmarked, and DOWNLOADED entries become saved or fall back to NONE. With a playback
      // service bound, queued downloads start when allowed, PLAYING or STREAMING entries other
      // than the service's item become STOPPED, and the service's item takes its live state. The
      // result tells onPostExecute whether rows need redrawing.
      Playlist currentPlaylist = activity.playlist;
      boolean needsUpdate = false;

      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean filesAccessible = NetworkPolicy.canAccessFiles();
        boolean downloadAllowed = NetworkPolicy.canDownload();

        if (activity.audioService != null) {
          boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // While another playlist plays, items are compared with AudioItem.empty() instead of the
          // service's current item.
          AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

          int listCount = activity.playlist.size();
          // Checking isCancelled each pass lets onStop's cancel end the loop early.
          for (int i = 0; i < listCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String url = item.url;
            boolean isServiceItem = item.isSameAs(currentItem);
            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);

              if (cacheItem.saved) {
                if (!(filesAccessible && activity.isCachedFileReady(cacheItem.fileName))) {
                  activity.audioCacheService.setItemSaved(url, false);
                  needsUpdate = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (filesAccessible && activity.isCachedFileReady(cacheItem.fileName)) {
                  activity.audioCacheService.setItemSaved(url, true);
                } else {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                }
                needsUpdate = true;
              }

              CacheItem.CacheState savedState = cacheItem.state;

              // Queued entries start downloading only when the network policy allows it and the
              // item is downloadable and not a live stream.
              if (downloadAllowed && savedState == CacheItem.CacheState.QUEUED) {
                // Start queued downloads
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.url);
                }
              } else if ((savedState == CacheItem.CacheState.PLAYING ||
                  savedState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isServiceItem)) {
                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                needsUpdate = true;
              }
            }

            // The service's item is marked STREAMING or PLAYING while playing, PAUSED while
            // paused; any other service state leaves it unchanged.
            if (isPlayingThisPlaylist && isServiceItem) {
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                newState = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setItemState(url, newState);
              needsUpdate = true;
            }
          }
        } else {
          // Without a playback service only saved and downloaded entries are reconciled; play
          // states are left alone.
          int listCount = activity.playlist.size();

          for (int i = 0; i < listCount && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }

            String url = item.url;

            if (activity.audioCacheService.hasItem(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.saved) {
                if (filesAccessible && activity.isCachedFileReady(cacheItem.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemSaved(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (filesAccessible && activity.isCachedFileReady(cacheItem.fileName)) {
                  activity.audioCacheService.setItemSaved(url, true);
                } else {
                  // Soft delete the file
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                }
              }
              needsUpdate = true;
            }
          }
        }
      }

      return new Boolean(needsUpdate);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Runs on the UI thread; a cancelled task or an unchanged result leaves the list as it is.
      boolean needsUpdate = ((Boolean)result).booleanValue();

      if (!isCancelled() && needsUpdate && activity.playlistView != null) {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    savePlaybackState();

    retainingConfig = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Set the player type each time the activity starts
    playerType = PodcastPreferences.getPlayerType(this);

    // Skipped while a binding is connected or still pending, so a restart does not bind twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // Make sure there is a service to connect to
      Intent intent = new Intent("com.mivorio.dev794332.app951380.audio.action.START", null, this,
          AudioService.class);
      // BIND_AUTO_CREATE creates the service if it is not running, so the START intent mainly
      // identifies it.
      intent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);

      bindService(intent,
          audioServiceConnection,
          Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Playback state and current track changes
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev794332.app951380.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      // Ringtone messages
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev794332.app951380.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Playlist loaded and expanded messages
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev794332.app951380.Audio510484.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Update UI to match service state
    updatePlayerUi();

  }

  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio510484_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // The task is cancelled before the cache service is released, since it reads that service.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    titleView = null;
    seekBar = null;

    hideRefreshProgress();

  }

  @Override
  protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    // The time label's blinking holds this activity until it is stopped.
    blinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View button) {
    if (button != null) {
      switch (button.getId()) {
        case (R.id.play): {
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
          }

          break;
        }

        case (R.id.prev): {
          if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);

          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }

          break;
        }

        case (R.id.pause): {
          if (audioService != null) {
            Intent intent;
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }

        case (R.id.next): {
          if (isPlayingThisPlaylist()) {
            Intent intent;
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);

          } else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }

          break;
        }

        case (R.id.indicator_shuffle): {
          Playlist.ShuffleMode shuffleMode = getShuffleMode();

          if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        }

        case (R.id.indicator_repeat): {
          Playlist.RepeatMode repeatMode = getRepeatMode();

          switch (repeatMode) {
            case OFF: {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            }
            case ONE_TRACK: {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            }
            case ALL_TRACKS: {
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            }
            default: {
              break;
            }
          }
          break;
        }

        case (R.id.stop): {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }

        default: {
          break;
        }
      }
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return (false);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyControlColors(foregroundColor);
  }

  /**
   * Name of the analytics event for this activity.
   */
  private static String getEventName() {
    String result = "Audio".toLowerCase() + "_" + "event";
    return result;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio510484_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String activityType = "Audio";
    return activityType;
  }

  @Override
  public String[] getParentClassNamesArray() {
    String[] parentClassNames = getResources().getStringArray(
        R.array.activity_000_classes);
    return parentClassNames;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return (true);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      case (50): {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }

      default: {
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Load the content ad (if present)
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();

      // Reload the playlist to pick up track updates
      PlaylistStatus status = Audio510484_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
}
