/*
 * Runs a playlist player screen: it builds or loads a track list, shows it in a RecyclerView with
 * play, pause, seek, shuffle and repeat controls, and drives playback through a bound
 * AudioService. A second bound AudioCacheService keeps per-track download records, and
 * SyncCacheTask reconciles those records with the list after each cache bind. Loading, expanding
 * and saving the list go through Audio510439_PlaylistManager. The list is handed over in that
 * class's static current playlist, and results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the services and registers the receivers; onStop saves,
 * unbinds and unregisters. Per-track actions come from a context menu whose group id names the
 * action and whose item id carries the track position.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the control-bar click listener and the adapter's item and context-menu callbacks, so
 * the adapter created in refreshList with this activity passed in reports row taps and
 * long-presses here.
 */
public class Audio510439
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
   * passing the string "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Last swatch other than -1 from onToolbarSwatchReady, used as the control bar's background
   * color.
   */
  private int toolbarColor;
  /**
   * Text last given to setTrackTitle. It survives recreation under the StatusText key, and several
   * checks compare it with the no_track string to tell an idle title from a real one.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy. It stays null until the first bind
   * completes, which is why almost every use is guarded by a null check.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache connection's onServiceConnected until onStop or a disconnect; onStart
   * binds again only while it is false.
   */
  private boolean cacheServiceBound;
  /**
   * Null while unbound; the context-menu cache actions then fall back to starting
   * AudioCacheService with intents.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * A fresh task is started on each cache bind, and onStop cancels it.
   */
  private SyncCacheTask cacheTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog; updateTrackInfoViews fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, saved under TrackInfoScrollY and reapplied by
   * updateTrackInfoViews; set to 0 for each new info result.
   */
  int trackInfoScrollY;
  /**
   * These six strings are what dialog 2 shows. setShoutcastTrackInfo and clearTrackInfo write
   * them, each one goes through the saved-state bundle, and a null or empty value hides its
   * section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. Non-null means dialog 3 is or should be up, and
   * onSaveInstanceState keeps it so a recreated activity restarts the lookup.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info lookup, a ShoutcastInfoLoader or a TrackInfoTask. Cancelling dialog 3 or
   * destroying the activity cancels it; showTrackInfo and finishTrackInfoRequest drop the
   * reference.
   */
  LoadTask currentAsyncTask;
  /**
   * The URL isNewBadHtml compares against, restored from the LastBad7Html key. Being volatile, a
   * write from any thread is visible to the next read.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources call for the PlaylistManager path; onStop then saves the list
   * and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both a playlist and a service exist; onServiceConnected or
   * refreshList consumes it, whichever sees both first.
   */
  private boolean pendingAutoPlay;
  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Means a spinner is wanted but not yet shown because the menu item did not exist;
   * onCreateOptionsMenu replays it. Saved as StartProgressWhenActionReady.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps the refresh item; it is set true whenever the list is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible; its OK and cancel listeners clear it, and
   * onPrepareDialog and onSaveInstanceState read it.
   */
  boolean showingTrackInfo;
  /**
   * The screen's own list. After a bind it may be swapped for the service's instance when isSameAs
   * matches, so both references then point at one object.
   */
  private Playlist playlist;
  private CacheStatusHandler cacheBinding;
  /**
   * The views below are cached lazily by their setters; onStop nulls trackTitleView and seekBar so
   * the next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means unset; onCreate fills it from AppBranding, and share text falls back to the app name
   * it identifies.
   */
  int fallbackNameId = -1;
  /**
   * Pending ringtone request, -1 when none. The code is 1 for ringtone, 2 for notification and 3
   * for alarm, and pendingTrackIndex holds the track position. Both outlive the permission prompts
   * and the settings screen, and are reset together once the request ends or is refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read again from PodcastPreferences in each onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused afterwards.
   */
  private Toast toast = null;
  /**
   * Starting value only. applyToolbarTheme always reassigns secondaryColor, and reassigns
   * primaryColor when a color is passed in or the toolbar theme attribute resolves.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound turns true once connected, while serviceBinding marks a bind in flight. Together
   * they stop onStart from binding twice and let onStop unbind even before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Switches for the context-menu entries and the share action; all start true.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * The visibility the next blink tick applies.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created along with the activity on the main thread, so runnables posted to it run there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * Track position from the launching intent's AutoPlayTrack extra, -1 for none. It is used once,
   * then reset to -1 by whichever of onServiceConnected and refreshList sees both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;
  /**
   * On connect the two lists are reconciled: a matching service list replaces the local one, an
   * empty service takes the local list, and a different non-empty service list is left alone.
   * Autoplay runs only after that, so it plays from the settled list.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // audioService can still be null after this line; each later step checks it.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateControls();
      // Resuming the blink marks a track that was left paused when the screen comes back.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startTitleBlink();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Taking the service's instance means index and state changes made during playback show
          // up in this screen's adapter.
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            // Every playlist hand-over in this class resets retryCount and turns auto-resume off.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so the local list becomes its playlist.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }
        // A track named by the launching intent beats the start-at-0 request. Both are cleared so
        // neither fires again in refreshList.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Runs even without a playlist, since both modes can be read from preferences.
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Only serviceBound drops here; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Each cache bind selects the cache data file, preloads this screen's own cache file and starts
   * a fresh SyncCacheTask.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preloadCache("Audio510439_cache.dat");
      cacheTask = new SyncCacheTask();
      cacheTask.activity = Audio510439.this;
      // The task reads the activity's fields from its worker thread; onStop cancels it.
      cacheTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheServiceBound = false;
      cacheBinding = null;
    }
  };
  /**
   * Toggles the current-time view between VISIBLE and INVISIBLE. INVISIBLE keeps its
   * space, so the layout does not shift.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        int visibility;
        if (titleBlinkVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        // The flag flips after it is applied, so ticks alternate. With the flag false the view
        // goes INVISIBLE and the flag becomes true, and the next tick makes it VISIBLE again.
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Reposts itself every 1000 ms only while the service reports playing, so it stops on its
      // own after a pause or stop; updateControls starts it.
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getCurrentPosition();
        // -1 is the service's value for no position; the label then shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Builds share text for one item and wraps it in the listening_to string. Example: title Song,
   * artist Band, album Live, no year gives "Song (Band, Live)"; title Song with only an album
   * gives "Song (Live)". A remote item gets a space and its URL appended. Without a title the URL
   * alone is used, and a null item leaves the inner text empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses appear only when at least one detail exists, so a bare title stays as it is.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            // On this branch there is neither artist nor album, so only the year can go inside the
            // parentheses.
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        if (item.isRemote()) {
          // The title is non-empty on this branch, so the space before the URL is always added.
          text = (title.length() > 0 ? title + " " : title) + item.url;
        } else {
          text = title;
        }
      }
      else
      {
        String url = item.url;
        if ((url != null) && (url.length() > 0)) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Stores the request first so that the rationale dialog, the system prompt and
   * onRequestPermissionsResult can all find it. If storage write permission is held the sound is
   * applied at once. Otherwise the user gets an explanation first or is asked directly, with
   * requestCode as the permission request code.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // Rationale is wanted after an earlier refusal, so the reason is shown before asking again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // One listener serves both dialog buttons. The positive one asks the system for the
            // permission; the negative one and any other value drop the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The stored code equals requestCode, so onRequestPermissionsResult can map it back
              // to a sound type.
              ActivityCompat.requestPermissions(Audio510439.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The answer arrives in onRequestPermissionsResult under the same code, 1, 2 or 3.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other code does
    // nothing, but the pending request is still cleared.
    switch (requestCode)
    {
    case 1: 
      setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Asks the manager service to load the saved JSON list, passing maxAgeMillis on as an extra.
   * Callers pass 86400000, which is 24 × 60 × 60 × 1000, one day, or 0. PlaylistManagerReceiver
   * listens for the LOADED and NOT_LOADED broadcasts.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.action.LOAD", null, this, Audio510439_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510439_playlist.json");
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Only a non-null info other than the instance empty() returns (compared by reference) fills the
   * Shoutcast section. Example: item "Radio One" with song "Tune" gives "Radio One", two line
   * separators, then "Tune". Artist, album and year are cleared, so onPrepareDialog hides those
   * sections. A non-zero status reads as online.
   */
  private void setShoutcastTrackInfo(AudioItem item, ResultItem info)
  {
    String text;
    if ((info != null) && (info != ResultItem.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      // Five lines, one each for status, current and unique listeners, peak listeners, maximum
      // listeners and bitrate, all from format strings.
      text = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
        .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      text = "";
    }
    this.trackInfoShoutcast = text;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    // The description always comes from the item, so it shows even when no stream info arrived.
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Clears the lookup fields at once, then posts the dialog work to the main-thread handler,
   * whichever thread calls this. The progress dialog 3 is removed before info dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final ResultItem info)
  {
    this.currentAsyncTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog drops the managed spinner entirely, so it is not restored after
          // recreation.
          removeDialog(3);
          setShoutcastTrackInfo(item, info);
          // A new result starts at the top of the scroll view.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.url);
        }
      });
    }
  }
  
  /**
   * SEQUENTIAL is drawn in secondaryColor and SHUFFLE in primaryColor, so the active state stands
   * out; SHUFFLE keeps whatever drawable is already set.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.secondaryColor;
        break;
      case SHUFFLE: 
        color = this.primaryColor;
        break;
      default: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to the local list and to the service's list. The service list is shuffled
   * only when there is no local list or isEqualTo reports it differs, so one shared list is not
   * shuffled twice. The choice is stored under PLAYLIST_MODE for getShuffleMode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.isEqualTo(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes to disk before returning.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF shows the plain icon in secondaryColor and ONE_TRACK switches to the repeat-one icon.
   * ONE_TRACK and ALL_TRACKS both end in primaryColor, because the SRC_IN filter set after the
   * switch replaces any filter set inside it.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.secondaryColor;
        break;
      case ONE_TRACK: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.primaryColor;
        break;
      case ALL_TRACKS: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
        color = this.primaryColor;
        break;
      default: 
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * The service gets the mode before the local list, and the value is stored under REPEAT_MODE for
   * getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by its which argument. The
   * cancel listener covers the back key and a tap outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible. Pause shows only while playing
   * and only when the service holds this playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * False while the cache service is unbound, because only that service turns a file name into a
   * path.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * True for a non-null URL other than lastBadHtml. onPrepareDialog uses it to choose between
   * querying a live stream and opening the dialog with ResultItem.empty().
   */
  private boolean isNewBadHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Stores the request, then offers the system screen for this app's write-settings access.
   * Request code 50 brings the user back to onActivityResult, which retries the ringtone if access
   * was granted.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package URI opens the settings screen on this app's entry.
          intent.setData(Uri.parse("package:com.mivorio.dev794332.app951380"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands the freshly loaded playlist to the service, keeping the current track when it is the same list.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Without a service or a new list nothing happens.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkConsistency();
        // When the service list equals the activity's current list, the index step is skipped and
        // only the playback state is copied.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          // A service list that is a different playlist is left untouched: the method returns
          // before setPlaylist.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // If the service's current index is unset or the new list holds another track there
          // than the one it is playing, the track is looked up in the new list, first as an item
          // and then by URL. This lets the current position follow the playing track into the
          // rebuilt list. With no current item the index becomes -1.
          if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that did not resolve leaves the new list's own current index in place.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state before it replaces the old one.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }
  
  /**
   * One Toast is reused, so rapid taps replace its text instead of queueing new toasts.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * A titleColor of -1 means no color was supplied. The toolbar theme's text color is then used if
   * the theme attribute resolves; otherwise primaryColor keeps its value. secondaryColor starts
   * equal to primaryColor and becomes the theme's secondary text color when the theme resolves.
   * Primary tints play, pause, previous, next and the title and time texts; secondary tints the
   * shuffle and repeat indicators.
   */
  private void applyToolbarTheme(int titleColor)
  {
    if (titleColor == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.primaryColor = titleColor;
      }
    }
    else
    {
      this.primaryColor = titleColor;
    }
    this.secondaryColor = this.primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.primaryColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.primaryColor);
    }
  }
  
  /**
   * Checks run in this order: external storage mounted, playlist present, valid index, not a live
   * stream, and, for ringtones (type 1), telephony present. Only then are the item, folder and
   * type handed to SetRingtoneService. Each refusal shows a long toast.
   */
  private void setAsSound(int trackIndex, int ringtoneType)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem audioItem;
        // An out-of-range position gives a null item, which leads to the could-not-get-item toast.
        if (this.playlist.isValidIndex(trackIndex)) {
          audioItem = this.playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null)
        {
          if (audioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only ringtones need telephony; notification and alarm sounds still go ahead on a
          // device without a phone.
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
          intent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  /**
   * Sets the local current index, then starts the service with the play action and the TRACK_INDEX
   * extra. This happens only when the adapter has an item at that position and a service is
   * connected. The service gets this list first, so the index refers to it.
   */
  private void playTrack(int trackIndex)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(trackIndex) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // With the cached view gone, updateControls takes the title from the service, because it
      // refreshes the title whenever trackTitleView is null.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        // Marks a bind in flight so onStart does not start a second one and onStop still unbinds.
        this.serviceBinding = true;
        // onServiceConnected refreshes the controls once the bind completes.
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Yields "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification or
   * alarm throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE: 
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * The text is recorded even when the view cannot be found, so statusText always holds the last
   * request.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * The configured playlist is handed to the manager before the EXPAND intent starts. The resource
   * arrays supply files, titles, descriptions and types, and SAVE_AFTER_EXPANDING is set. The
   * builder's name and ownerClassName match the non-expandable path in onCreate.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510439_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio510439/playlist_951380_794332_510439";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The manager receives the list through its static current playlist, so this has to happen
    // before startService.
    Audio510439_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510439_track_files);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510439_track_titles);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510439_track_descriptions);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510439_track_types);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510439_playlist.json");
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
    // status.
    showRefreshProgress();
  }
  
  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist. It then restores
   * the scroll position saved by savePlaybackState. With both a list and a service present, it
   * consumes a pending autoplay request.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio510439));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Activity-private preferences hold listIndex, apart from the named file getPrefs uses for the
    // modes.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Autoplay runs only if the service is stopped, or paused on another playlist. Example:
        // with the service paused on this same list nothing plays, the request is dropped and the
        // paused track is left alone.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.pendingAutoPlay) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      // Reached only after a request was handled, so no request fires twice.
      this.pendingAutoPlay = false;
    }
  }
  
  /**
   * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev794332.app951380.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * The stored name decides, with OFF as the default, and Enum.valueOf throws
   * IllegalArgumentException for a name that matches no constant. The list, then the service and
   * finally OFF are tried only when no preferences object comes back.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  
  /**
   * Same lookup order as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Saves the first fully visible row, the name of the list's playback state and its current
   * index. A -1 from the layout manager, meaning no fully visible row, is stored as 0.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True only when the service's list is the same playlist as this screen's. The control and
   * broadcast paths use it to keep this screen from driving or showing another playlist's
   * playback.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  /**
   * Before Android 6.0 write-settings access has no runtime check, so it counts as granted.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE marks a device
   * without a phone, where ringtones are refused.
   */
  private boolean hasTelephony()
  {
    // "phone" is the value of Context.TELEPHONY_SERVICE.
    TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
    return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * If the refresh item exists the spinner appears at once; otherwise refreshInProgress is set so
   * onCreateOptionsMenu can show it later. The flag ends false once the spinner is showing, so it
   * means waiting to show, not showing.
   */
  private void showRefreshProgress()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.refreshInProgress = pending;
  }
  
  /**
   * Puts the seek bar at 0 and the time label at 0:00.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Removing the action view brings back the item's normal icon.
   */
  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }
    this.refreshInProgress = false;
  }
  
  /**
   * Syncs the control bar with the service. When this list is playing and the service is prepared,
   * the bar's range becomes the duration, position, times and title are refreshed, and the
   * 1-second updater starts. In every other case the controls go idle: bar disabled, 0:00 labels,
   * the no_track title, the blink stopped and the rows redrawn.
   */
  private void updateControls()
  {
    // Always looked up afresh, since onStop drops the cached reference.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when it is unknown or still reads no_track, so a title set
          // by a broadcast is kept.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormat.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = this.audioService.getDuration();
          // A duration of -1, meaning unknown, shows as 0:00.
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener on every call. Only user drags seek, and only while this list is playing,
        // but the time label follows a drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      // Rows are redrawn so they reflect the idle state.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Hands the current list to the manager through its static field before the SAVE intent, using
   * the JSON file name that loadPlaylist reads.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.action.SAVE", null, this, Audio510439_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510439_playlist.json");
    Audio510439_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * Called when paused: the time starts blinking.
   */
  private void startTitleBlink()
  {
    if (this.titleBlinker != null) {
      this.titleBlinker.start();
    }
  }
  
  /**
   * Called in every other state: needs currentTimeView already looked up, and leaves the time
   * steady and visible.
   */
  private void stopTitleBlink()
  {
    if ((this.titleBlinker != null) && (this.currentTimeView != null))
    {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Reads both modes again, from preferences first, and repaints both indicators.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * A negative position is ignored. Any other goes to playTrack, which also checks that the
   * adapter has an item there.
   */
  @Override
  public final void onTrackSelected(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry's group id names its action and its item id is the track position;
   * onContextItemSelected reads both back. The info entry needs a real item, and the ringtone
   * entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem audioItem = this.playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio510439_activity_title);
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
  
  /**
   * Parent activity class names come from a string array resource.
   */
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
   * Request 50 is the write-settings screen from requestWriteSettingsPermission. If access is now
   * granted and a request is pending, it resumes at setRingtoneWithPermission, which may still ask
   * for storage permission; otherwise the request is dropped. Every code also reaches super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Dispatches the control-bar buttons. Play, pause and stop go to the service as intents.
   * Previous and next drive the service when it plays this list, and otherwise only move the local
   * current index. Shuffle toggles, and repeat cycles through its three modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          // The service gets this list before the play intent, so TRACK_INDEX, the current index
          // or 0 without a list, refers to it.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          // Without playback of this list only the list's current index moves, and the rows are
          // redrawn.
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
        switch (getRepeatMode())
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  /**
   * Handles the per-track context menu. Group ids 1 to 4, 6 and 11 to 19 are handled and return
   * true. Other group ids, and an item id of -1, go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId != -1)
    {
      // The group id picks the action and the item id carries the track position. Groups 1 to 4
      // and 6 are the ones onCreateItemContextMenu adds; groups 11 to 19 are handled by the same
      // switch.
      int groupId = item.getGroupId();
      if (groupId != 6)
      {
        Intent shareIntent = null;
        boolean updated = false;
        groups: switch (groupId)
        {
        case 1: 
          // Ringtone, notification and alarm share one flow: with write-settings access they go
          // straight to the storage-permission step, otherwise access is requested first. The code
          // 1, 2 or 3 travels with the request.
          if (this.ringtoneMenuEnabled)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(1, itemId);
              return true;
            }
            requestWriteSettingsPermission(1, itemId);
            return true;
          }
          break;
        case 2: 
          if (this.notificationMenuEnabled)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(2, itemId);
              return true;
            }
            requestWriteSettingsPermission(2, itemId);
            return true;
          }
          break;
        case 3: 
          if (this.alarmMenuEnabled)
          {
            if (canWriteSettings())
            {
              setRingtoneWithPermission(3, itemId);
              return true;
            }
            requestWriteSettingsPermission(3, itemId);
            return true;
          }
          break;
        case 4: 
          if (this.shareMenuEnabled)
          {
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                String text = buildNowPlayingText(audioItem);
                // The app-name text is used only when buildNowPlayingText returned an empty
                // string.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppBranding.getAppName(this, this.fallbackNameId)) : text;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        default: 
          switch (groupId)
          {
          case 11: 
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                // Each PendingIntent gets its own request code from IdGenerator.nextId(). Intents
                // that differ only in extras and share a request code count as the same
                // PendingIntent, so the play and load intents would otherwise replace each other.
                int requestCode = IdGenerator.nextId();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                // The play intent targets AudioService directly and carries the track position,
                // the playlist id, the manager prefix, an optional title and a PendingIntent that
                // reloads the saved list.
                Intent playIntent = new Intent("com.mivorio.dev794332.app951380.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_MANAGER_PREFIX", Audio510439_PlaylistManager.getPackagePrefix());
                if ((title != null) && (!title.isEmpty())) {
                  playIntent.putExtra("com.mivorio.dev794332.app951380.extra.TITLE", title);
                }
                Intent loadIntent = Audio510439_PlaylistManager.createLoadIntent(this, "Audio510439_playlist.json");
                playIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent gives an error toast instead of a download.
                if (service != null)
                {
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(audioItem.url, false, true, service);
                    // This break leaves only the inner switch, so the analytics calls and return
                    // true follow.
                    break;
                  }
                  // Without a bound cache service the same download is requested by intent, with
                  // the play PendingIntent as its AUTOPLAY_INTENT.
                  Intent downloadIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
                  downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break groups;
          case 12: 
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              // Downloads without autoplay; live streams and items that are not downloadable are
              // skipped.
              if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.download(audioItem.url);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          case 13: 
            // Cancelling needs the bound cache service; this group has no intent fallback.
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                this.audioCacheService.cancelDownload(audioItem.url);
                return true;
              }
            }
            break groups;
          case 14: 
          case 15: 
            // Groups 14 and 15 both play the track.
            playTrack(itemId);
            break;
          case 16: 
            // Pause and stop act only on the track the service is playing from this list.
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.retryCount = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          case 17: 
            if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.retryCount = 0;
              this.audioService.setAutoResume(false);
              startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
              return true;
            }
            break groups;
          case 18: 
            // Resets a track's stored progress to 0, and for the current track also seeks the
            // player to 0. The rows are redrawn only when something changed.
            if ((this.audioService != null) && (this.playlist != null))
            {
              if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
              {
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null) {
                  this.audioCacheService.setItemProgress(this.playlist.getItemPath(itemId), 0);
                }
                updated = true;
              }
              else if (this.audioCacheService != null)
              {
                this.audioCacheService.setItemProgress(this.playlist.getItemPath(itemId), 0);
                updated = true;
              }
              if (updated)
              {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          case 19: 
            if (this.playlist != null)
            {
              AudioItem audioItem = this.playlist.getItem(itemId);
              if (audioItem != null)
              {
                // The cached file is deleted directly or through a DELETE intent.
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteItem(audioItem.url);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          // Group ids outside 11 to 19 go to super.
          default: 
            return super.onContextItemSelected(item);
          }
          // Reached by the plain break after playTrack or after a download started.
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          // Group 6 opens progress dialog 3, whose onPrepareDialog starts the lookup for
          // pendingTrackItem.
          audioItem.type.isLiveStream();
          this.pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
  
  /**
   * Inflates the control bar, wires the buttons and the RecyclerView, and restores dialog and
   * title state. It then loads or expands the list through the manager, or builds it straight from
   * resources. If the manager is already busy it only restores the refresh state, and the list
   * arrives by broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio510439_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID makes the inflated view keep the id from its own layout instead of taking a new
      // one. A null inflate result hides the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Adapter changes never resize the RecyclerView itself, which lets it skip relayouts.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.fallbackNameId == -1) {
      this.fallbackNameId = AppBranding.getAppNameResId(this);
    }
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        // A saved lookup counts as pending track info even when the dialog flag was false.
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // The extra is consumed later by onServiceConnected or refreshList.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // Starts no new load while the manager is already loading or expanding.
    if (!Audio510439_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510439_track_types, R.array.Audio510439_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // One-day age limit normally; 0 while track info is showing or pending.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable lists are built directly from resources. The builder's name and
        // ownerClassName must stay identical to those in expandPlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio510439/playlist_951380_794332_510439";
        Playlist.PlaylistBuilder loadedBuilder = builder.loadTracks(this, R.array.Audio510439_track_files, R.array.Audio510439_track_titles, R.array.Audio510439_track_descriptions, R.array.Audio510439_track_types);
        loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loadedBuilder.shuffleMode = getShuffleMode();
        loadedBuilder.repeatMode = getRepeatMode();
        loadedBuilder.ownerClassName = getClass().getName();
        this.playlist = loadedBuilder.build();
        // On a new instance audioService is still null here, so any autoplay waits for
        // onServiceConnected.
        refreshList();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // Only a fresh start recomputes these flags; on recreation they came from the bundle.
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510439_track_types, R.array.Audio510439_track_files));
      }
      if (Audio510439_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The volume keys change playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 asks for the toolbar theme's text color.
    applyToolbarTheme(-1);
  }
  
  /**
   * Managed dialogs: 2 shows track info and 3 is a cancellable spinner while info loads. The
   * inflated info view is kept in trackInfoView for filling and for saving its scroll.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the spinner stops the lookup and removes the dialog so it is not restored.
          if (currentAsyncTask != null)
          {
            currentAsyncTask.cancel(true);
            currentAsyncTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return progress;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * When visible, share is pinned to the action bar. Refresh stays only while needRefreshAction is
   * set, and a spinner requested earlier is applied now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshInProgress) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // A running info lookup is cancelled along with the activity.
    if (this.currentAsyncTask != null)
    {
      this.currentAsyncTask.cancel(true);
      this.currentAsyncTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    // The time label's blinking holds this activity until it is stopped.
    this.titleBlinker.stop();
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // Saving first keeps the scroll position for refreshList to restore when the expanded list
      // arrives.
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      // Share text prefers the prepared service's now-playing text, unless it reads no_track, plus
      // the URL of a remote item. Next comes the list's current item, and last the app name.
      String text = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem audioItem = this.audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + audioItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppBranding.getAppName(this, this.fallbackNameId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // handled stays false, so after the mode is set the item also goes to super.
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Scroll row, list state and current index are saved on every pause.
    savePlaybackState();
    this.configRetained = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section (heading, divider line and text) is shown only for a non-empty value and
      // otherwise set to GONE, leaving no gap. The scroll offset is restored in a posted
      // runnable so it applies after layout.
      if (this.showingTrackInfo) {
        updateTrackInfoViews();
      }
    }
    else if (id == 3)
    {
      // Runs every time showDialog(3) is called, including when a managed dialog is restored after
      // recreation, since pendingTrackItem is saved in onSaveInstanceState.
      final AudioItem item = this.pendingTrackItem;
      // With no item to look up, the handler posts a toast runnable instead.
      if (item == null)
      {
        this.handler.post(new Audio510439ToastRunnable(this));
        return;
      }
      // A live stream is queried with ShoutcastInfoLoader unless its URL equals lastBadHtml. In
      // that case the dialog opens at once with empty stream info.
      if (item.type.isLiveStream())
      {
        if (isNewBadHtml(item.url))
        {
          this.currentAsyncTask = new ShoutcastInfoLoader(new Audio510439TrackInfoResultListener(this, item));
          this.currentAsyncTask.execute(item.url);
          return;
        }
        showTrackInfo(item, ResultItem.empty());
        return;
      }
      // Other tracks have their tags read by TrackInfoTask, from the URL, or for an asset from a
      // file descriptor under the playlist's asset folder.
      this.currentAsyncTask = new TrackInfoTask(new Audio510439TrackInfoCallback(this, item));
      if (!item.isAsset())
      {
        this.currentAsyncTask.execute(item.url);
        return;
      }
      try
      {
        String folder = this.playlist.assetFolder;
        // A null or empty folder puts the asset at the root. Example: folder audio and url a.mp3
        // open audio/a.mp3.
        this.currentAsyncTask.execute(getAssets().openFd((folder != null) && (!"".equals(folder)) ? folder + "/" + item.url : item.url));
      }
      catch (IOException e)
      {
        // If the asset cannot be opened, the request ends and a runnable for this item is posted.
        this.currentAsyncTask = null;
        this.pendingTrackItem = null;
        this.handler.post(new Audio510439TrackInfoRunnable(this, item));
      }
    }
  }

  /**
   * Puts the track info fields into the dialog's views. Each section (heading, divider line and
   * text) is shown only for a non-empty value and otherwise set to GONE, leaving no gap.
   */
  void updateTrackInfoViews()
  {
    if (this.trackInfoView != null)
    {
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // A missing title shows the track_has_no_title string.
        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The saved offset is reapplied only on this branch, where a description is shown.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
          return;
        }
      }
      else
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
      return;
    }
  }

  /**
   * Clears the track info fields, so that nothing of an earlier track survives.
   */
  void clearTrackInfo()
  {
    this.trackInfoTitle = "";
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoShoutcast = "";
    this.trackInfoDescription = "";
    this.trackInfoScrollY = 0;
  }

  /**
   * Ends the track info request: no lookup and no item are pending any more.
   */
  void finishTrackInfoRequest()
  {
    this.currentAsyncTask = null;
    this.pendingTrackItem = null;
  }
  
  /**
   * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
   * modes; a mode other than ONE_TRACK or ALL_TRACKS checks Off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null)
    {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null)
      {
        MenuItem shuffleItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null)
    {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem repeatItem = repeatSubMenu.findItem(itemId);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      // grantResults can be empty when the request is interrupted. Codes 1 to
      // 3 map to sound types 1, 2 and 4 as in setRingtoneWithPermission. The track position comes
      // from pendingTrackIndex.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Every outcome, granted or not, clears the pending request.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists are revisited. A list left EXPANDED is expanded again, a SAVED one is
    // reloaded with a one-day age limit, and any other status changes nothing.
    if (this.playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Audio510439_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration change in progress; onPause clears it.
    this.configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Saves the dialog, title and refresh state that onCreate restores.
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read and written only while dialog 2 is showing.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    // Binds both services unless bound or binding, registers each of the three local receivers
    // once, then syncs the controls. Binding is asynchronous, so onServiceConnected calls
    // updateControls again once the service is connected.
    super.onStart();
    this.streamMode = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      // The bind intent carries the START action and PLAYER_TYPE 0.
      Intent intent = new Intent("com.mivorio.dev794332.app951380.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev794332.app951380.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev794332.app951380.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    updateControls();
  }
  
  @Override
  protected void onStop()
  {
    // Undoes onStart. An expandable list is saved unless the manager is already saving or
    // expanding; then the cache task is cancelled, both services are unbound and the receivers
    // unregistered. Cached views are dropped and the spinner cleared, since the next onStart looks
    // everything up again.
    super.onStop();
    if ((this.playlistExpandable) && (!Audio510439_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    if ((this.serviceBound) || (this.serviceBinding))
    {
      // serviceBinding is included so a bind that has not connected yet is still released.
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
      this.audioCacheService = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatch, int titleColor)
  {
    // A swatch of -1 leaves the control bar's background unchanged; the title color goes to
    // applyToolbarTheme either way.
    if (swatch != -1)
    {
      this.toolbarColor = swatch;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(titleColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for SetRingtoneService's result and error broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev794332.app951380.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies results from the playlist manager. LOADED and EXPANDED take the manager's current
   * playlist, reapply the stored modes, sync it into the service and refresh the list. LOADED also
   * saves the list and updates the controls, and EXPANDED ends the refresh spinner. NOT_LOADED
   * falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean sharePlaylist = true;
      if ("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the list is replaced. The service gets the new list only if it exists and
        // holds either no list or the same playlist as the old one. A null service makes this
        // false, so the later setPlaylist call is skipped.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          sharePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio510439_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // The stored modes replace whatever the loaded list carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // Saves the list again with the modes just applied.
          savePlaylist();
          if (sharePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updateControls();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startTitleBlink();
          }
        }
        return;
      }
      if ("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          sharePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio510439_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (sharePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        hideRefreshProgress();
        return;
      }
      if ((!"com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // PlaylistStatus.valueOf throws for an unknown name. Only ERROR_EXPANDING has an effect
          // here: it ends the spinner.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            hideRefreshProgress();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Mirrors service broadcasts into the controls, ignoring every one of them while the service
   * plays another playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.STATE");
        intent.getIntExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a null or unknown state name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the pause button at once and zeros the position.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTitleBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopTitleBlink();
          // A real title is blanked on stop; a no_track title is left as it is.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          // updateControls restarts the progress updater for the playing state.
          updateControls();
          updatePlayPauseButtons(true);
          stopTitleBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startTitleBlink();
          break;
        default: 
          break;
        }
        // Rows are redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev794332.app951380.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        return;
      }
      if ("com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.NOW_PLAYING_TEXT");
        if ((text != null) && (text.length() != 0))
        {
          // A stopped service with a real title on screen blanks the new text instead of showing
          // it.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          // Missing or empty text falls back to no_track.
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if ((!"com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev794332.app951380.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Reconciles the cache service's per-track records with the files on disk, the network policy
   * and current playback, off the main thread. It reads activity fields from the worker thread and
   * stops early when cancelled. Its result says whether any record changed, so the list is redrawn
   * only then.
   */
  final class SyncCacheTask
    extends AsyncTask
  {
    Audio510439 activity;
    
    @Override
    protected final Object doInBackground(Object... params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Without a list or a bound cache service nothing is checked and the result is false.
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        // canAccessFiles decides whether saved files count; canDownload decides whether queued
        // downloads restart.
        boolean cachingAllowed = NetworkPolicy.canAccessFiles();
        boolean queuedAllowed = NetworkPolicy.canDownload();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, each item is compared with AudioItem.empty().
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.url;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.saved)
                {
                  // A saved record loses its saved flag when caching is not allowed or its file is
                  // gone.
                  if (!((cachingAllowed) && (activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    activity.audioCacheService.setItemSaved(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A finished download not yet marked saved becomes saved if caching is allowed
                  // and its file exists; otherwise it drops back to NONE.
                  if ((cachingAllowed) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemSaved(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads restart only when downloads are allowed, and never for live
                // streams.
                if ((queuedAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                    activity.audioCacheService.download(audioItem.url);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // A record left PLAYING or STREAMING for a track that is no longer current
                  // becomes STOPPED.
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record takes the service's state: STREAMING or PLAYING while
              // playing, PAUSED while paused. Any other state leaves it as it is through continue.
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemState(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the saved-file checks run, and playback states are left alone.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String url = audioItem.url;
              if (activity.audioCacheService.hasItem(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.saved)
                {
                  if ((cachingAllowed) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    // A saved record whose file is still valid needs no change and does not set
                    // changed.
                    continue;
                  }
                  activity.audioCacheService.setItemSaved(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cachingAllowed) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.audioCacheService.setItemSaved(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled task, or a run that changed nothing, leaves the list as it is.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
