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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Playlist screen with music controls. Binds AudioService for playback and AudioCacheService for
 * downloads, and loads its list through Audio510439_PlaylistManager.
 */
public class Audio510439
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private SyncCacheTask metadataTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingTrackItem;
  LoadTask currentAsyncTask;
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean pendingAutoPlay;
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True while refresh progress still has to be started on the menu item.
   */
  private boolean refreshInProgress;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheStatusHandler cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int fallbackNameId = -1;
  /**
   * -1 means no request pending. 1, 2 and 3 request ringtone, notification and alarm.
   */
  private int pendingRequestCode = -1;
  /**
   * Holds the track position for the pending request; -1 when none.
   */
  private int pendingRingtoneType = -1;
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean titleBlinkVisible = false;
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent; -1 when none or already used.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // The null checks on audioService below also cover serviceRef yielding null.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updateControls();
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        stopTitleBlinker();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Adopting the service's instance keeps the index and state it advanced while this
          // activity was away. A service list that does not match is left with the service.
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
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
          // The service has nothing to play, so it takes this activity's list without starting
          // playback.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }
        // A track index from the launch intent takes priority over a plain auto-play. Both are
        // consumed here, so a later reconnect does not restart playback.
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
      updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preloadCache("Audio510439_cache.dat");
      metadataTask = new SyncCacheTask();
      metadataTask.activity = Audio510439.this;
      metadataTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheServiceBound = false;
      cacheBinding = null;
    }
  };
  /**
   * Toggles the current-time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps its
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
          visibility = 0;
        } else {
          visibility = 4;
        }
        currentTimeView.setVisibility(visibility);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Polls the position once a second and stops rescheduling once the service is no longer playing.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((audioService != null) && (seekBar != null))
      {
        int position = audioService.getCurrentPosition();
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
   * Example: title "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)". Album
   * "LP" alone gives "Song (LP)". Shareable items get " " plus the URL appended. An empty title
   * falls back to the URL alone. A null item, or an empty title and URL, gives empty text. The
   * result is always wrapped in listening_to.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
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
        if (paramAudioItem.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + paramAudioItem.url;
        } else {
          text = title;
        }
      }
      else
      {
        String url = paramAudioItem.url;
        if ((url != null) && (url.length() > 0)) {
          text = paramAudioItem.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * The first argument is the request kind (1 ringtone, 2 notification, 3 alarm) and also serves
   * as the permission request code. The second is a track position. Both are stored first so that
   * the rationale dialog or the asynchronous permission result can finish the job. Every path
   * clears them to -1, except while the system permission prompt is still pending.
   */
  private void setRingtoneWithPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingRingtoneType = paramInt2;
    // 0 is PERMISSION_GRANTED; any other value means the storage permission still has to be asked
    // for.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // One listener serves both dialog buttons. -1 (positive) asks the system for the
            // permission; -2 (negative) and any other value drop the pending request.
            switch (which)
            {
            case -2:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              return;
            case -1:
              ActivityCompat.requestPermissions(Audio510439.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              return;
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    // Request kinds 1, 2 and 3 become sound types 1, 2 and 4, the values getSoundTypeName accepts.
    switch (paramInt1)
    {
    case 1: 
      setAsSound(paramInt2, 1);
      break;
    case 2: 
      setAsSound(paramInt2, 2);
      break;
    case 3: 
      setAsSound(paramInt2, 4);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingRingtoneType = -1;
  }
  
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.action.LOAD", null, this, Audio510439_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510439_playlist.json");
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * Only a non-null info other than the instance none() returns (compared by reference) fills the
   * Shoutcast section. Example: item "Radio One" with song "Tune" gives "Radio One", two line
   * separators, then "Tune". Artist, album and year are cleared, so onPrepareDialog hides those
   * sections. A non-zero streamStatus reads as online.
   */
  private void setShoutcastTrackInfo(AudioItem paramAudioItem, ResultItem paramShoutcastInfo)
  {
    String text;
    if ((paramShoutcastInfo != null) && (paramShoutcastInfo != ResultItem.empty()))
    {
      String separator = System.getProperty("line.separator");
      this.trackInfoTitle = paramShoutcastInfo.getSongTitle().length() > 0 ? paramAudioItem.title + separator + separator + paramShoutcastInfo.getSongTitle() : paramAudioItem.title;
      text = new StringBuilder()
        .append(getString(paramShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramShoutcastInfo.currentListeners), Integer.valueOf(paramShoutcastInfo.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramShoutcastInfo.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramShoutcastInfo.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramShoutcastInfo.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      text = "";
    }
    this.trackInfoShoutcast = text;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Called from the Shoutcast task's listener as well as from onPrepareDialog. Dialog work is
   * posted to handler, which was created with the activity on the main thread. The task and
   * pending item are cleared first, so saved state does not restart the fetch.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final ResultItem paramShoutcastInfo)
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
          removeDialog(3);
          setShoutcastTrackInfo(paramAudioItem, paramShoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(paramAudioItem.url);
        }
      });
    }
  }
  
  /**
   * Shuffle on is tinted with the primary colour, sequential with the secondary one.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int color;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.secondaryColor;
        break;
      case SHUFFLE: 
        color = this.primaryColor;
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * The mode is applied to this activity's list, then to the service's list, then to the
   * indicator, then persisted, and finally toasted when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service's list is reshuffled only when this activity has no list or the service's list
      // does not hold the same tracks.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.isEqualTo(this.playlist) : true)) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * ONE_TRACK uses the repeat-one icon. Active modes are tinted primary, OFF is tinted secondary.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int color;
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.secondaryColor;
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.primaryColor;
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
        color = this.primaryColor;
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * The mode goes to the service and the list and is persisted by enum name, so getRepeatMode can
   * read it back.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible (0 VISIBLE, 8 GONE). Pause shows only while playing
   * and only when the service holds this playlist.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean showPause = (paramBoolean) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }
  
  /**
   * False without the cache service or with a null or empty file name.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }
  
  private boolean isNewBadHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }
  
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingRingtoneType = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -2:
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
          return;
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev794332.app951380"));
          startActivityForResult(intent, 50);
          return;
        default:
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }
  
  // Hands the freshly loaded playlist to the service, keeping the current track when it is the same list.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkConsistency();
        // When the service already holds this activity's playlist, its index is not searched for;
        // only the playback state is copied onto the new list.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          // A service playing some other list keeps that list: the method returns before
          // setPlaylist.
          if (!servicePlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // If the service's current index is unset or the new list holds another track there
          // than the one it is playing, the track is looked up in the new list, first as an item
          // and then by URL. This lets the current position follow the playing track into the
          // rebuilt list. With no current item the index becomes -1.
          if ((index == -1) || (!AudioItem.areSame(paramPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = paramPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = paramPlaylist.indexOf(currentItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that was not found (-1) leaves the new list's own current index untouched.
          if (paramPlaylist.isValidIndex(index)) {
            paramPlaylist.setCurrentIndex(index);
          }
        }
        paramPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.retryCount = 0;
    }
  }
  
  /**
   * One Toast is reused, so rapid taps replace its text instead of queueing new toasts. 0 is
   * LENGTH_SHORT.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }
  
  /**
   * -1 means the text colour is resolved from the toolbar theme. The secondary colour defaults to
   * the primary one unless the theme supplies it. Playback controls use primary, and the mode
   * indicators use secondary until updated.
   */
  private void applyToolbarTheme(int paramInt)
  {
    if (paramInt == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.primaryColor = paramInt;
      }
    }
    else
    {
      this.primaryColor = paramInt;
    }
    this.secondaryColor = this.primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
    }
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.primaryColor);
    }
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.primaryColor);
    }
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(this.primaryColor);
    }
  }
  
  /**
   * Checks run in this order: external storage mounted, playlist present, valid index, not a live
   * stream, and, for ringtones (type 1), telephony present. Only then are the item, folder and
   * type handed to SetRingtoneService. Each refusal shows a long toast (length 1).
   */
  private void setAsSound(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(paramInt1)) {
          localAudioItem = this.playlist.getItem(paramInt1);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(paramInt2)), 1).show();
            return;
          }
          if ((!hasTelephony()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }
          Intent localIntent = new Intent(this, SetRingtoneService.class);
          localIntent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_ITEM", localAudioItem);
          localIntent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
          localIntent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_TYPE", paramInt2);
          startService(localIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(paramInt2)), 1).show();
  }
  
  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(paramString);
    }
  }
  
  /**
   * The index is set on the list before the adapter check, so an index without a row still moves
   * the cursor. The service takes the list without auto start, and then a PLAY intent carries
   * TRACK_INDEX.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((localPlaylistAdapter != null ? (AudioItem)localPlaylistAdapter.getItem(paramInt) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached title view makes the next updateControls call replace the shown title
      // with the new track's title. That method only overwrites the title when this view is null,
      // no text is set yet, or the text reads no_track.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // Flag 1 is BIND_AUTO_CREATE. onServiceConnected refreshes the controls once the bind
        // completes.
        bindService(localIntent, this.audioServiceConnection, 1);
        return;
      }
      updateControls();
    }
  }
  
  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }
  
  /**
   * Returns "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Valid types are 1 (ringtone), 2 (notification) and 4 (alarm); any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int paramInt)
  {
    int resId;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1: 
        resId = R.string.ringtone;
        break;
      case 2: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + paramInt);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(paramString);
    }
  }
  
  /**
   * The configured playlist is handed to the manager before the EXPAND intent starts. The resource
   * arrays supply files, titles, descriptions and types, and SAVE_AFTER_EXPANDING is set. cacheKey
   * and playlistId match the non-expandable path in onCreate.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio510439_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistExpander = new Playlist.PlaylistBuilder(this);
    localPlaylistExpander.name = "Audio510439/playlist_951380_794332_510439";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.ownerClassName = getClass().getName();
    Audio510439_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510439_track_files);
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510439_track_titles);
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510439_track_descriptions);
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510439_track_types);
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510439_playlist.json");
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshProgress();
  }
  
  /**
   * The first call creates the adapter; later calls swap in the current list. The list then
   * scrolls to the saved listIndex (default 0).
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
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int index = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Auto-play only happens when the service is stopped, or paused on a different list, so a
      // paused session of this list is left alone. autoPlayTrack is cleared whether or not it
      // played, so it fires at most once.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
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
      this.pendingAutoPlay = false;
    }
  }
  
  /**
   * Repeat and shuffle modes are stored in this file under REPEAT_MODE and PLAYLIST_MODE, as enum
   * names.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev794332.app951380.AudioActivity", 0);
  }
  
  /**
   * valueOf never returns null and throws IllegalArgumentException for a stored name that is not a
   * constant. The fallbacks below therefore apply only when getPrefs returns null. A missing key
   * reads as OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode localRepeatMode;
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      localRepeatMode = null;
    }
    if (localRepeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }
  
  /**
   * Same rules as getRepeatMode, with SEQUENTIAL as the default for a missing key.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.ShuffleMode localShuffleMode;
    if (localSharedPreferences != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      localShuffleMode = null;
    }
    if (localShuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }
  
  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0 is
   * stored. listIndex goes to this activity's own preferences, separate from getPrefs, and
   * refreshList scrolls back to it.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before onPause returns.
          localEditor.commit();
        }
      }
    }
  }
  
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  /**
   * Before API 23, WRITE_SETTINGS is granted at install time, so there is nothing to ask for.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE (0) marks a device
   * without a phone, where ringtones are refused.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }
  
  /**
   * If the refresh menu item does not exist yet, refreshInProgress records that
   * onCreateOptionsMenu should start the progress. Once it is started, the flag is false. The flag
   * is saved as StartProgressWhenActionReady.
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
  
  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }
    this.refreshInProgress = false;
  }
  
  /**
   * seekBar is looked up again on every call because onStop drops it. With the service on this
   * playlist, the bar takes the track duration as its max and the current position, and a -1
   * position shows as 0:00. Otherwise every control is reset to the no-track look.
   */
  private void updateControls()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is taken from the service only when none is set yet or it reads no_track, so
          // text set by broadcasts is kept.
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
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
          // progressUpdater then reposts itself every 1000 ms while playback continues.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            // Only user drags are handled. Seeking reaches the service only for this playlist, but
            // the time text follows the thumb either way.
            if ((paramAnonymousBoolean) && (audioService != null))
            {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(paramAnonymousInt);
              }
              setCurrentTimeText(TimeFormat.format(paramAnonymousInt));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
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
      startTitleBlink();
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The current list is published to the manager before the SAVE intent starts.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.action.SAVE", null, this, Audio510439_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510439_playlist.json");
    Audio510439_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  /**
   * Called when paused: the time starts blinking.
   */
  private void stopTitleBlinker()
  {
    if (this.titleBlinker != null) {
      this.titleBlinker.start();
    }
  }
  
  /**
   * Called in every other state: needs currentTimeView already looked up, and leaves the time
   * steady and visible.
   */
  private void startTitleBlink()
  {
    if ((this.titleBlinker != null) && (this.currentTimeView != null))
    {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(0);
    }
  }
  
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  @Override
  public final void onTrackSelected(int paramInt)
  {
    // Negative positions are ignored.
    if (paramInt < 0) {
      return;
    }
    playTrack(paramInt);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * The item id carries the track position and the group id the action: 1 ringtone, 2
   * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected reads both. Ringtone is
   * offered only with telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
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
    return themeHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    // 50 is the request code used when opening the write-settings screen in
    // requestWriteSettingsPermission. The result code is not consulted; the permission is
    // re-checked directly.
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        // After settings access is granted, the storage-permission step still runs through
        // setRingtoneWithPermission.
        if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
          setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int id = paramView.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // The current index of the list is used, or 0 when there is no playlist.
          localIntent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
          startService(localIntent);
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
        // When the service is not playing this list, previous and next only move the list's
        // current index and redraw the rows; nothing is played.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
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
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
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
        // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
  
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int itemId = paramMenuItem.getItemId();
    if (itemId != -1)
    {
      // The group id picks the action and the item id carries the track position. Groups 1 to 4
      // and 6 are the ones onCreateTrackContextMenu adds; groups 11 to 19 are handled by the same
      // switch.
      int groupId = paramMenuItem.getGroupId();
      if (groupId != 6)
      {
        Intent shareIntent = null;
        boolean updated = false;
        groups: switch (groupId)
        {
        case 1: 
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
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                String text = buildNowPlayingText(localAudioItem);
                // Empty text falls back to listening_to with the app name.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppBranding.getAppName(this, this.fallbackNameId)) : text;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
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
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
              {
                // Each PendingIntent gets its own request code from IdGenerator.nextId(). Intents
                // that differ only in extras and share a request code count as the same
                // PendingIntent, so the play and load intents would otherwise replace each other.
                int requestCode = IdGenerator.nextId();
                Playlist currentPlaylist = this.playlist;
                String title = localAudioItem.title;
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
                if (service != null)
                {
                  if (this.audioCacheService != null)
                  {
                    this.audioCacheService.download(localAudioItem.url, false, true, service);
                    // This break leaves only the inner switch. The download paths therefore fall
                    // through to the analytics calls and return true, while "break groups" skips
                    // those calls and reaches the return true after the outer switch.
                    break;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", localAudioItem.url);
                  downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT", service);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                return true;
              }
            }
            break groups;
          case 12: 
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.download(localAudioItem.url);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", localAudioItem.url);
                downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          case 13: 
            if ((this.playlist != null) && (this.audioCacheService != null))
            {
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                this.audioCacheService.cancelDownload(localAudioItem.url);
                return true;
              }
            }
            break groups;
          case 14: 
          case 15: 
            playTrack(itemId);
            break;
          case 16: 
            // Pause and stop act only when itemId is the current track of the playlist the service
            // is playing; otherwise nothing is sent.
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
            // Resets the stored progress for the track. When it is the track the service is
            // playing from this list, playback also seeks to 0. Rows are redrawn only if something
            // was reset.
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
                RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                if (localAdapter != null)
                {
                  localAdapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          case 19: 
            if (this.playlist != null)
            {
              AudioItem localAudioItem = this.playlist.getItem(itemId);
              if (localAudioItem != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.deleteItem(localAudioItem.url);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", localAudioItem.url);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          default: 
            return super.onContextItemSelected(paramMenuItem);
          }
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (this.playlist != null)
      {
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that id starts
        // the metadata fetch.
        AudioItem localAudioItem = this.playlist.getItem(itemId);
        if (localAudioItem != null)
        {
          localAudioItem.type.isLiveStream();
          this.pendingTrackItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(paramMenuItem);
  }
  
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio510439_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID (-1) makes the inflated view keep the id from its own layout instead of taking a new
      // one. A null inflate result hides the stub.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(8);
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
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.fallbackNameId == -1) {
      this.fallbackNameId = AppBranding.getAppNameResId(this);
    }
    boolean trackInfoPending;
    // These keys must match onSaveInstanceState exactly, including "LastBad7Html". A restored
    // pending track item counts as track info in progress.
    if (paramBundle != null)
    {
      trackInfoPending = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshInProgress = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // Stays -1 when the launch intent carries no AutoPlayTrack.
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // While the playlist manager is already loading or expanding, no new request is made; its
    // broadcast delivers the list. On a fresh start (no bundle) the flags were not restored, so
    // they are recomputed from the resource arrays.
    if (!Audio510439_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510439_track_types, R.array.Audio510439_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 is passed instead while the
        // track-info dialog is showing or being fetched.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable lists are built directly from resources. cacheKey and playlistId must
        // stay identical to those in expandPlaylist.
        Playlist.PlaylistBuilder localPlaylistExpander = new Playlist.PlaylistBuilder(this);
        localPlaylistExpander.name = "Audio510439/playlist_951380_794332_510439";
        Playlist.PlaylistBuilder localPlaylistExpander2 = localPlaylistExpander.loadTracks(this, R.array.Audio510439_track_files, R.array.Audio510439_track_titles, R.array.Audio510439_track_descriptions, R.array.Audio510439_track_types);
        localPlaylistExpander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistExpander2.shuffleMode = getShuffleMode();
        localPlaylistExpander2.repeatMode = getRepeatMode();
        localPlaylistExpander2.ownerClassName = getClass().getName();
        this.playlist = localPlaylistExpander2.build();
        refreshList();
      }
    }
    else
    {
      if (paramBundle == null) {
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio510439_track_types, R.array.Audio510439_track_files));
      }
      if (Audio510439_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change playback volume on this screen.
    setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    applyToolbarTheme(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // Clearing the flag on dismiss keeps the dialog from being saved and re-shown after
          // recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          // Only a running task is cancelled. removeDialog discards the dialog, so it is not kept
          // for a later showDialog.
          if (currentAsyncTask != null)
          {
            currentAsyncTask.cancel(true);
            currentAsyncTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    default: 
      return super.onCreateDialog(paramInt);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareMenuVisible)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(2);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(2);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh action exists only for expandable lists. Its item is kept so progress can be
    // shown on it.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshInProgress) {
        showRefreshProgress();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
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
    // The running track-info task is interrupted, and the service reference is dropped.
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
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.refresh: 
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
      String text = "";
      // Sharing prefers the service's current track and falls back to the list's current item.
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, trackTitle);
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + localAudioItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppBranding.getAppName(this, this.fallbackNameId)) : text;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.configRetained = false;
  }
  
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      // Each section (heading, divider line and text) is shown only for a non-empty value and
      // otherwise set to GONE (8), leaving no gap. The scroll offset is restored in a posted
      // runnable so it applies after layout.
      if (this.showingTrackInfo) {
        updateTrackInfoViews();
      }
    }
    else if (paramInt == 3)
    {
      // Runs every time showDialog(3) is called, including when a managed dialog is restored after
      // recreation, since pendingTrackItem is saved in onSaveInstanceState.
      final AudioItem localAudioItem = this.pendingTrackItem;
      if (localAudioItem == null)
      {
        this.handler.post(new Audio510439ToastRunnable(this));
        return;
      }
      if (localAudioItem.type.isLiveStream())
      {
        // isNewBadHtml is true for any URL other than lastBadHtml. A URL equal to it skips the
        // query and shows the item without stream data.
        if (isNewBadHtml(localAudioItem.url))
        {
          this.currentAsyncTask = new ShoutcastInfoLoader(new Audio510439TrackInfoResultListener(this, localAudioItem));
          this.currentAsyncTask.execute(localAudioItem.url);
          return;
        }
        showTrackInfo(localAudioItem, ResultItem.empty());
        return;
      }
      this.currentAsyncTask = new TrackInfoTask(new Audio510439TrackInfoCallback(this, localAudioItem));
      if (!localAudioItem.isAsset())
      {
        this.currentAsyncTask.execute(localAudioItem.url);
        return;
      }
      try
      {
        String folder = this.playlist.assetFolder;
        // Example: folder "music" and URL "a.mp3" give "music/a.mp3". A null or empty folder
        // uses the URL as is.
        this.currentAsyncTask.execute(getAssets().openFd((folder != null) && (!"".equals(folder)) ? folder + "/" + localAudioItem.url : localAudioItem.url));
      }
      catch (IOException localIOException)
      {
        this.currentAsyncTask = null;
        this.pendingTrackItem = null;
        this.handler.post(new Audio510439TrackInfoRunnable(this, localAudioItem));
      }
    }
  }

  /**
   * Puts the track info fields into the dialog's views. Each section (heading, divider line and
   * text) is shown only for a non-empty value and otherwise set to GONE (8), leaving no gap.
   */
  void updateTrackInfoViews()
  {
    if (this.trackInfoView != null)
    {
      TextView localTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (localTextView != null) {
        localTextView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(0);
        }
        if (artistLine != null) {
          artistLine.setVisibility(0);
        }
        if (artistText != null)
        {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(0);
        }
      }
      else
      {
        if (artistHeading != null) {
          artistHeading.setVisibility(8);
        }
        if (artistLine != null) {
          artistLine.setVisibility(8);
        }
        if (artistText != null) {
          artistText.setVisibility(8);
        }
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(0);
        }
        if (albumLine != null) {
          albumLine.setVisibility(0);
        }
        if (albumText != null)
        {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(0);
        }
      }
      else
      {
        if (albumHeading != null) {
          albumHeading.setVisibility(8);
        }
        if (albumLine != null) {
          albumLine.setVisibility(8);
        }
        if (albumText != null) {
          albumText.setVisibility(8);
        }
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(0);
        }
        if (yearLine != null) {
          yearLine.setVisibility(0);
        }
        if (yearText != null)
        {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(0);
        }
      }
      else
      {
        if (yearHeading != null) {
          yearHeading.setVisibility(8);
        }
        if (yearLine != null) {
          yearLine.setVisibility(8);
        }
        if (yearText != null) {
          yearText.setVisibility(8);
        }
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(0);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(0);
        }
        if (shoutcastText != null)
        {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(0);
        }
      }
      else
      {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(8);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(8);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(8);
        }
      }
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(0);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(0);
        }
        if (descriptionText != null)
        {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(0);
          final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (localScrollView != null)
          {
            localScrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                localScrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
          return;
        }
      }
      else
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(8);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(8);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(8);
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
  
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        MenuItem localMenuItem2 = localSubMenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (localRepeatMode)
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
        MenuItem localMenuItem4 = localSubMenu2.findItem(itemId);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt)
    {
    case 1: 
      // grantResults can be empty when the request is interrupted, and 0 means granted. Codes 1 to
      // 3 map to sound types 1, 2 and 4 as in setRingtoneWithPermission. The track position comes
      // from pendingRingtoneType.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsSound(this.pendingRingtoneType, 1);
      }
      break;
    case 2: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsSound(this.pendingRingtoneType, 2);
      }
      break;
    case 3: 
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0)) {
        setAsSound(this.pendingRingtoneType, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
      break;
    }
    // The pending values are cleared after any result, granted or not, including codes passed on
    // to super.
    this.pendingRequestCode = -1;
    this.pendingRingtoneType = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists are refreshed. EXPANDED status re-runs expansion, SAVED reloads the
    // file with a one-day max age, and other statuses do nothing.
    if (this.playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus localPlaylistStatus = Audio510439_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingTrackItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing. Otherwise no
    // offset is saved and onCreate restores 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    this.streamMode = PodcastPreferences.getPlayerType(this);
    // serviceBinding prevents a second bindService while a bind is outstanding. Both flags are
    // cleared in onStop.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent localIntent = new Intent("com.mivorio.dev794332.app951380.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioServiceConnection, 1);
    }
    if (!this.cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
    }
    // Receivers are registered only when null. onStop unregisters and nulls them, so each
    // start/stop pair registers them once.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
      }
    }
    updateControls();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // The list is saved unless the manager is already saving or expanding.
    if ((this.playlistExpandable) && (!Audio510439_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    if ((this.serviceBound) || (this.serviceBinding))
    {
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
    // Cached views are dropped so they are looked up fresh after the activity restarts.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }
  
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // -1 means no background colour was given, so the controls keep their own.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(paramInt2);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev794332.app951380.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean sharePlaylist = true;
      if ("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // This is decided before playlist is replaced below, so the comparison uses the list the
        // activity held when the load started. sharePlaylist stays true only when the service
        // exists and holds either no playlist or a matching one, so audioService is non-null
        // wherever sharePlaylist is tested.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))) {
          sharePlaylist = false;
        }
        // The stored modes override whatever the loaded list carries.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio510439_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (sharePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updateControls();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            stopTitleBlinker();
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
        // Same rule as for a loaded playlist: it is checked against the old list, before playlist
        // is replaced, and a true result implies audioService is non-null.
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
      // SAVED needs no action. Among errors, only ERROR_EXPANDING has a visible effect, hiding the
      // refresh progress. valueOf throws for a status name that is not a PlaylistStatus.
      if ((!"com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev794332.app951380.Audio510439.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = paramIntent.getStringExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS");
        if (status != null)
        {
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
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      // Broadcasts are ignored unless the service is playing this playlist, so another list never
      // drives these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED".equals(action))
      {
        String state = paramIntent.getStringExtra("com.mivorio.dev794332.app951380.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          startTitleBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          startTitleBlink();
          // A stop clears the title unless it already reads no_track.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updateControls();
          updatePlayPauseButtons(true);
          startTitleBlink();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          stopTitleBlinker();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = paramIntent.getIntExtra("com.mivorio.dev794332.app951380.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        return;
      }
      if ("com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = paramIntent.getStringExtra("com.mivorio.dev794332.app951380.extra.NOW_PLAYING_TEXT");
        // Missing or empty text shows no_track. Non-empty text is blanked while the service is
        // stopped and a title other than no_track is shown.
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if ((!"com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev794332.app951380.broadcast.ERROR".equals(action)))
      {
        String errorMessage = paramIntent.getStringExtra("com.mivorio.dev794332.app951380.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Reconciles cache records with the files on disk and with playback state. The result says
   * whether any record changed, and onPostExecute redraws the list only then, and not after
   * cancellation.
   */
  final class SyncCacheTask
    extends AsyncTask
  {
    Audio510439 activity;
    
    @Override
    protected final Object doInBackground(Object... paramVarArgs)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean cachingAllowed = NetworkPolicy.canAccessFiles();
        boolean queuedAllowed = NetworkPolicy.canDownload();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when the service plays another list, so no item counts as
          // current.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String url = localAudioItem.url;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(url))
              {
                CacheItem localCacheItem = activity.audioCacheService.getItem(url);
                if (localCacheItem.saved)
                {
                  // A saved record loses its saved flag when caching is disallowed or its file is
                  // gone.
                  if (!((cachingAllowed) && (activity.isCachedFileAvailable(localCacheItem.fileName))))
                  {
                    activity.audioCacheService.setItemSaved(url, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded but unsaved record becomes saved if its file exists, and resets
                  // to NONE otherwise.
                  if ((cachingAllowed) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    activity.audioCacheService.setItemSaved(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = localCacheItem.state;
                // Queued records resume downloading only when queuing is allowed, and only for
                // downloadable, non-live items.
                if ((queuedAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream())) {
                    activity.audioCacheService.download(localAudioItem.url);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // Leftover playing or streaming marks on tracks that are not current become
                  // STOPPED.
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state mirrors the service. A stopped service leaves the record
              // unchanged through the continue.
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
          // Without the audio service, only the file checks run.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String url = localAudioItem.url;
              if (activity.audioCacheService.hasItem(url))
              {
                CacheItem localCacheItem = activity.audioCacheService.getItem(url);
                if (localCacheItem.saved)
                {
                  if ((cachingAllowed) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    continue;
                  }
                  activity.audioCacheService.setItemSaved(url, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cachingAllowed) && (activity.isCachedFileAvailable(localCacheItem.fileName))) {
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
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return Boolean.valueOf(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
