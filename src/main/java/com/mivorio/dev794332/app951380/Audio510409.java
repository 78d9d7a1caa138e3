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

/**
 * The activity itself is the click listener for the player controls and both the item-click and
 * context-menu listener of PlaylistAdapter; refreshPlaylistAdapter passes this for all three roles
 * when it creates the adapter.
 */
public class Audio510409
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * A single checker shared by every instance of this activity; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheStatusHandler trackCache;
    /**
     * Set when cacheConnection connects and cleared in onStop, so it is null whenever the cache
     * service is not bound; context-menu handlers fall back to sending intents to
     * AudioCacheService in that case.
     */
    private AudioCacheService audioCacheService;
    /**
     * Guards onStart against binding the cache service twice; set in
     * cacheConnection.onServiceConnected and cleared in onStop or on disconnect.
     */
    private boolean cacheServiceBound;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio510409_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The toolbar refresh item, kept only while the menu exists and needRefreshAction is set;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the menu was created, so onCreateOptionsMenu can
     * show it once refreshMenuItem exists; it is saved in the instance state so a rotation during
     * expansion keeps the spinner.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists
     * that the manager can expand.
     */
    private boolean needRefreshAction;
    /**
     * -1 means the branding resource has not been resolved yet; onCreate resolves it once and the
     * share handlers pass it to AppBranding.getAppName.
     */
    int appNameResId = -1;

    /**
     * True while the track-info dialog is on screen; both dialog listeners clear it, and
     * onSaveInstanceState stores it so a recreated activity reopens the dialog state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info description, captured from the live dialog in
     * onSaveInstanceState and applied in updateTrackInfoViews after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields are filled by showTrackInfo, survive recreation through the
     * instance-state bundle, and are pushed into the dialog by updateTrackInfoViews, which hides
     * any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set by context-menu group 6 just before
     * showDialog(3), read by onPrepareDialog to start the lookup, and cleared when the result
     * arrives, on cancel, or when opening an asset fails.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; onDestroy and the progress dialog's cancel listener cancel it with
     * interruption allowed.
     */
    LoadTask pendingTask;
    /**
     * A url that isNewTrackInfoItem treats as already tried, so a live stream with this url skips
     * the network lookup; it is kept across recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track list can be expanded by the playlist manager; it decides whether onStop
     * saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * The list shown by the adapter; it may be replaced by the service's own Playlist object when
     * that one isSameAs this one, so both then share state such as the current index.
     */
    private Playlist playlist;
    /**
     * Requests playing track 0 once a service and a playlist are both present;
     * refreshPlaylistAdapter and the player connection consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configRetained;
    /**
     * Mirror of the title text shown in the controls, kept so it can be saved in the bundle and
     * compared against the no_track string.
     */
    private String statusText;

    /**
     * The pending ringtone request: type 1, 2 or 3 stands for ringtone, notification sound or
     * alarm and doubles as the permission request code; track is the playlist position. -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The root view of dialog 2, inflated in onCreateDialog and read by updateTrackInfoViews and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Colors applied to the player controls; applyToolbarTheme overwrites them, first from
     * onCreate and later from onToolbarSwatchReady, and the shuffle and repeat indicators pick
     * between them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Background pass that reconciles the cache service's records for every playlist item with the
     * files on disk and with what the audio service is playing. owner must be set before execute,
     * which cacheConnection does. The Boolean result tells onPostExecute whether any record
     * changed and the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio510409 owner;

        /**
         * Runs off the main thread; it reads owner's fields directly, so a service unbound mid-run
         * is seen only through the null checks made at the start and inside the loops.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both policy answers are read once per run, so a change in policy takes effect
                // only on the next pass.
                final boolean saveAllowed = NetworkPolicy.canAccessFiles();
                final boolean startAllowed = NetworkPolicy.canDownload();
                // With a bound audio service the pass also corrects playing, streaming and paused
                // states; without one it only checks saved and downloaded files.
                if (owner.audioService != null) {
                    // playingItem becomes AudioItem.empty() when the service plays another list,
                    // so items here are compared against the empty item rather than another list's
                    // current track.
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem playingItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked once per item, so the cancel(true) issued in onStop stops the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.url;
                            final boolean isItemPlaying = audioItem.isSameAs(playingItem);
                            if (owner.audioCacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    // Item is saved
                                    boolean file_exists = false;
                                    // When file access is not allowed or the record has no file
                                    // name, file_exists stays false and the saved flag is cleared,
                                    // the same as for a missing file.
                                    if (saveAllowed && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File fileRef = new File(filePath);
                                        if (fileRef.exists()) {
                                            file_exists = true;
                                        }
                                    }
                                    if (!file_exists) {
                                        owner.audioCacheService.setItemSaved(fromUri, false);
                                        result = true;
                                    }
                                } else {
                                    // A downloaded record not yet marked saved becomes saved when
                                    // its file exists and falls back to NONE when it does not;
                                    // result is true either way so the list redraws.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean file_exists = false;
                                        if (saveAllowed && owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            final String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File fileRef = new File(filePath);
                                            if (fileRef.exists()) {
                                                file_exists = true;
                                            }
                                        }
                                        if (file_exists) {
                                            owner.audioCacheService.setItemSaved(fromUri, true);
                                        } else {
                                            owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                final CacheItem.CacheState currentState = cacheItem.state;
                                // A queued item starts downloading here only when downloads are
                                // allowed and the item is downloadable and not a live stream;
                                // otherwise it stays queued.
                                if (startAllowed && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.url);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylistPlaying || !isItemPlaying) {
                                        owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache already had a record, writing
                            // STREAMING or PLAYING for the current track while the service plays,
                            // or PAUSED while it is paused.
                            if (isPlaylistPlaying && isItemPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks from the branch above are
                    // repeated.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fromUri = audioItem.url;
                            if (owner.audioCacheService.hasItem(fromUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    // Item is saved
                                    boolean file_exists = false;
                                    if (saveAllowed && owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        final String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File fileRef = new File(filePath);
                                        if (fileRef.exists()) {
                                            file_exists = true;
                                        }
                                    }
                                    if (!file_exists) {
                                        owner.audioCacheService.setItemSaved(fromUri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean file_exists = false;
                                        if (saveAllowed && owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            final String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                            File fileRef = new File(filePath);
                                            if (fileRef.exists()) {
                                                file_exists = true;
                                            }
                                        }
                                        if (file_exists) {
                                            owner.audioCacheService.setItemSaved(fromUri, true);
                                        } else {
                                            owner.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can carry it to onPostExecute, which unboxes it with
            // a cast.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(final Object updated) {
            // A cancelled run or a pass that changed nothing leaves the list as drawn.
            if (!isCancelled() && (Boolean)updated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * One task per cache-service connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Second step of the ringtone flow. With storage permission already granted it acts at once
     * and clears the pending pair; otherwise it requests the permission with accessType as request
     * code, so onRequestPermissionsResult maps the answer back. For example accessType 2 on track
     * 5 leads to request code 2 and, once granted, TYPE_NOTIFICATION for track 5.
     */
    private void requestStoragePermissionForSave(final int accessType, final int selectedItem) {
        pendingPermissionType = accessType;
        pendingPermissionTrack = selectedItem;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            == PackageManager.PERMISSION_GRANTED) {
            // The mapping 1 ringtone, 2 notification, 3 alarm matches the context-menu group ids
            // and onRequestPermissionsResult; any other value does nothing here.
            switch (accessType) {
                case 1:
                    setRingtoneFromFile(selectedItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromFile(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromFile(selectedItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else {
            // When the system asks for a rationale, the request is sent only after the user
            // presses OK; cancel or back clears the pending pair so a later grant does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog,
                                                  final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio510409.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    accessType);
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the local list and the indicator, then stores it
     * under REPEAT_MODE, which getSavedRepeatMode reads back. The options menu passes a null
     * message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so a getSavedRepeatMode call straight after this
                // sees the new mode.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local list and the service's list and shuffles each when
     * turning shuffle on, then stores the mode under PLAYLIST_MODE for getSavedShuffleMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service list that isEqualTo the local one was already shuffled above and is
                // not shuffled again here.
                if (playlist == null || !servicePlaylist.isEqualTo(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionRationale(final String rationale,
                                         final DialogInterface.OnClickListener clickListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Tints the play, pause, previous and next buttons and the time and title texts with
     * primaryColor, and the shuffle and repeat indicators with secondaryColor. An argument of -1
     * takes the text color of the toolbar theme; secondaryColor is derived from primaryColor
     * whenever the theme resolves. onCreate calls it with -1 and onToolbarSwatchReady with the
     * swatch's title color.
     */
    private void applyToolbarTheme(int toolbarPrimaryColor) {
        if (toolbarPrimaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, primaryColor keeps whatever value it had
            // before.
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
                final int defaultColor = ThemeUtils.getTextColor(context);
                primaryColor = defaultColor;
            }
        } else {
            primaryColor = toolbarPrimaryColor;
        }
        // Starts equal to primaryColor so it has a value even when the theme lookup below finds
        // nothing.
        secondaryColor = primaryColor;
        int activity_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (activity_theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, activity_theme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(context, primaryColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * null field therefore means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called, serviceBound when the connection arrives;
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
     * all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the one in
     * showTrackInfo, run where views may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; the first of
     * refreshPlaylistAdapter or the player connection to see both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Before API 23 apps need no runtime grant to write system settings, so it returns true; from
     * then on it asks Settings.System.canWrite.
     */
    private static final boolean canWriteSystemSettings(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev794332.app951380.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Last step of the ringtone flow: with external storage mounted, a playlist, a valid index and
     * a non-live track, it sends the item, the playlist's asset folder and the type to
     * SetRingtoneService, whose outcome comes back as broadcasts to SetRingtoneReceiver. Each
     * failure path shows a long toast instead.
     */
    private void setRingtoneFromFile(final int itemPos, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemPos)) {
                    audioItem = playlist.getItem(itemPos);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio510409.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    } else if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent serviceIntent = new Intent(Audio510409.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        serviceIntent.putExtra("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(Audio510409.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    }
                } else {
                    Toast.makeText(Audio510409.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(Audio510409.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio510409.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given age limit; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist from resources instead.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.action.LOAD",
            null,
            Audio510409.this,
            Audio510409_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510409_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a lookup result and shows it. Work is posted to the handler so it runs on the main
     * thread; it drops progress dialog 3, fills the trackInfo fields and opens dialog 2, whose
     * onPrepareDialog then pushes the fields into the views.
     */
    void showTrackInfo(final AudioItem audioItem, final ResultItem info) {
        pendingItem = null;
        pendingTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    trackInfoShoutcast = "";
                    // The comparison is by reference, so only the shared ResultItem.empty()
                    // instance counts as no metadata and leaves the title alone with an empty
                    // stream section.
                    if (info != null && info != ResultItem.empty()) {
                        String songTitle = info.getSongTitle();
                        int songTitleLength = songTitle.length();
                        if (songTitleLength > 0) {
                            // The song title goes two lines below the track title, with a blank
                            // line between them.
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds the stream section as five lines: online or offline (status 0
                        // means offline), current and unique listeners, peak, maximum and bitrate,
                        // joined with the platform line separator.
                        trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are blanked so updateTrackInfoViews hides their
                    // sections; only title, stream data and the item's description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoItem(audioItem.url);
                }
            });
        }
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress shown during a
     * lookup. Both listeners of dialog 2 clear showingTrackInfo so a later save does not reopen
     * it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Kept in a field because updateTrackInfoViews and onSaveInstanceState read its
                // child views after the dialog is built.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress cancels the lookup and removes dialog 3, so the next
                // showDialog(3) builds a fresh dialog and onPrepareDialog starts a new lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
     * Order matters: the controls stub is inflated before the buttons are looked up, state is
     * restored before the playlist source is chosen, and the theme is applied last, once every
     * tinted view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio510409_activity_title);
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // playButton may already be set by updatePlayPauseButtons; it is looked up only when still
        // null.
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
        final View prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final View nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final View indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; the calls below dereference it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean startWithTrackInfo = false;
        if (appNameResId == -1) {
            appNameResId = AppBranding.getAppNameResId(Audio510409.this);
        }
        // startWithTrackInfo becomes true when the dialog was open or a lookup was pending, which
        // makes an expandable playlist load with an age limit of 0 instead of 86400000 ms (24
        // hours).
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startWithTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startWithTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The fromNotification extra is read but its value is not kept.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, an expandable list goes through the manager and
        // a fixed list is built here from the resource arrays; when it is loading, its broadcast
        // will deliver the list.
        if (!Audio510409_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio510409_track_types, R.array.Audio510409_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(startWithTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio510409/playlist_951380_794332_510409";
                // Titles, descriptions and types are read from arrays parallel to the file array;
                // shuffle and repeat modes come from preferences so the list starts in the last
                // chosen modes.
                final Playlist.PlaylistBuilder loadedBuilder = builder.loadTracks(this, R.array.Audio510409_track_files, R.array.Audio510409_track_titles, R.array.Audio510409_track_descriptions, R.array.Audio510409_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getSavedShuffleMode();
                loadedBuilder.repeatMode = getSavedRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the flags were already restored from the bundle; only a fresh start
            // recomputes them, and the refresh spinner is shown again if the manager is still
            // expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio510409_track_types, R.array.Audio510409_track_files);
            }
            if (Audio510409_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Treats a device as having a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager counts as available.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates the adapter on first use and afterwards just swaps its playlist, restores the scroll
     * position stored as listIndex by savePlaylistPosition, then consumes a pending auto-play once
     * a service is bound. Playing starts only when the service is stopped, or paused on another
     * list, so music already playing is not interrupted; for example with autoPlayTrack 4 and the
     * service paused on this same list, nothing starts but the request is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio510409));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's own file, separate from getPrefs, which holds the
        // shuffle and repeat modes.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean inService = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !inService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean inService = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !inService)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Expands the playlist from resources through the manager: an empty list carrying the name and
     * saved modes is handed over with setCurrentPlaylist, then EXPAND carries the resource array
     * ids and asks for a save afterwards. The filled list returns with PLAYLIST_EXPANDED; the
     * spinner shown here is hidden there, on ERROR_EXPANDING, or in onStop.
     */
    private void loadExpandedPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio510409_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio510409/playlist_951380_794332_510409";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio510409_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILES_RES_ID", R.array.Audio510409_track_files);
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio510409_track_titles);
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio510409_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio510409_track_types);
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510409_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * A named private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev794332.app951380.AudioActivity", Context.MODE_PRIVATE);
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePList = audioService.getPlaylist();
            if (servicePList != null) {
                Playlist.checkConsistency();
                // When the service's list isEqualTo the activity's playlist no index mapping is
                // needed; when it is a different playlist altogether the method returns and the
                // service keeps its own list.
                if (!servicePList.isEqualTo(playlist)) {
                    if (!servicePList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while the new list holds the item the
                    // service reports as current there. Otherwise the item is looked up in the new
                    // list, first by identity and then by path, because reloading can reorder or
                    // rebuild items.
                    int trackNr = servicePList.getCurrentIndex();
                    if (trackNr == -1 || !AudioItem.areSame(newPlaylist.getItem(trackNr), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackNr = newPlaylist.indexOf(item);
                            if (trackNr == -1) {
                                trackNr = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            trackNr = -1;
                        }
                    }
                    // An index not valid in the new list is not applied, so the new list keeps
                    // whatever current index it had.
                    if (newPlaylist.isValidIndex(trackNr)) {
                        newPlaylist.setCurrentIndex(trackNr);
                    }
                }
                // Copying the service's playback state lets the adapter show the right state on
                // the new list items.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local one
     * and is offered to the service; a list that could not be loaded triggers expansion from
     * resources; an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                // Computed before playlist is replaced: true when a service is bound and either
                // has no list or holds the same list as the old local one, so the service should
                // receive the new list.
                boolean playlistInService = audioService != null && (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager publishes the result through this static slot rather than in the
                // broadcast extras.
                final Playlist tempPlaylist = Audio510409_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list is written back to the same file right away.
                    savePlaylist();
                    // Hands the list over again even after syncServicePlaylist, which returns
                    // early when the service's list is not the same as the new one.
                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerControls();
                    // A paused service on this list makes the current time blink, as after a state
                    // broadcast.
                    if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                boolean playlistInService = audioService != null && (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                final Playlist tempPlaylist = Audio510409_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playlistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no expanded list could be read back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status name that
                        // PlaylistStatus does not have.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            case ERROR_SAVING:
                                break;
                            case ERROR_LOADING:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPause = isPlaying && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps statusText in step with the label so the title survives recreation and can be compared
     * with no_track.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * True only when a service is bound and its list isSameAs the local one; the play state is not
     * checked.
     */
    private boolean isServicePlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A null url counts as already tried, so a live stream without a url is shown with an empty
     * result.
     */
    private boolean isNewTrackInfoItem(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private Toast toast = null ;

    /**
     * One Toast is reused, so pressing shuffle or repeat repeatedly replaces the text instead of
     * queuing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio510409.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen; if the grant was given and a
     * request is pending, the flow moves on to the storage permission, otherwise the pending pair
     * is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSystemSettings(this)) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStoragePermissionForSave(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the ringtone flow when system settings may not be written: after the
     * rationale, OK opens the system screen for this package with request code 50, which returns
     * to onActivityResult.
     */
    private void requestWriteSettingsPermission(final int accessType, final int selectedItem) {
        pendingPermissionType = accessType;
        pendingPermissionTrack = selectedItem;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev794332.app951380"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Codes 1 to 3 are the access types used as request codes; a grant replays the action for
     * pendingPermissionTrack. The pending pair is cleared after every code, including ones passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromFile(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromFile(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromFile(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so its result is not shown on a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The time label's blinking holds this activity until it is stopped.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Runs each time a managed dialog is shown: dialog 2 gets the current fields when
     * showingTrackInfo is set, and dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            // Each time the progress dialog is shown, a new lookup starts for pendingItem.
            final AudioItem item = pendingItem;
            // With no pending item there is nothing to look up; a runnable is posted to the
            // handler and the dialog setup stops here.
            if (item == null) {
                handler.post(new Audio510409ToastRunnable(this));
                return;
            }
            if (item.type.isLiveStream()) {
                // A live stream whose url equals lastBadHtml is not asked again.
                if (isNewTrackInfoItem(item.url)) {
                    // Live streams are queried by url through ShoutcastInfoLoader; the listener
                    // wraps this activity and the item so the result reaches showTrackInfo.
                    pendingTask = new ShoutcastInfoLoader(new Audio510409TrackInfoResultListener(this, item));
                    pendingTask.execute(item.url);
                } else {
                    showTrackInfo(item, ResultItem.empty());
                }
            } else {
                pendingTask = new TrackInfoTask(new Audio510409TrackInfoCallback(this, item));
                // Files outside the app assets are read from their url; assets are opened as an
                // AssetFileDescriptor inside the playlist's asset folder, for example folder
                // "sounds" and url "a.mp3" give "sounds/a.mp3", while a null or empty folder uses
                // the url alone.
                if (!item.isAsset()) {
                    pendingTask.execute(item.url);
                } else {
                    try {
                        final String assetFolder = playlist.assetFolder;
                        pendingTask.execute(getAssets().openFd(assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + item.url : item.url));
                    } catch (IOException e) {
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(new Audio510409TrackInfoRunnable(this, item));
                    }
                }
            }
        }
    }

    /**
     * Puts the track-info fields into the info dialog's views, showing only the sections that have
     * text.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView tx = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tx != null) {
                final String titleText;
                // An empty title falls back to the track_has_no_title string so the dialog never
                // shows a blank heading.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }
                tx.setText(titleText);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tx = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider line and text are shown or hidden together, based on
            // whether its field holds text.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tx != null) {
                    tx.setText(trackInfoArtist);
                    tx.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tx != null) {
                    tx.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tx = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tx != null) {
                    tx.setText(trackInfoAlbum);
                    tx.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tx != null) {
                    tx.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tx = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tx != null) {
                    tx.setText(trackInfoYear);
                    tx.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tx != null) {
                    tx.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tx = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tx != null) {
                    tx.setText(trackInfoShoutcast);
                    tx.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tx != null) {
                    tx.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tx = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tx != null) {
                    tx.setText(trackInfoDescription);
                    tx.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; scrolling
                    // earlier would be clamped to the old content height.
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tx != null) {
                    tx.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the track-info fields, so that nothing of an earlier track survives.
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
     * Ends the track-info request: no lookup and no item are pending any more.
     */
    void finishTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index; refreshPlaylistAdapter scrolls back to
     * listIndex.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Saving here keeps the list position even when the activity is killed after pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll offset is read from the live dialog and stored only while the dialog is showing;
     * otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services, registers the three local receivers, each only if not
     * already registered, and refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        audioSourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is used as the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent startAudioServiceIntent = new Intent("com.mivorio.dev794332.app951380.audio.action.START", null, Audio510409.this, AudioService.class);
            startAudioServiceIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
            bindService(startAudioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app951380.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * The playlist to save is handed over through the static slot before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app951380.Audio510409.PlaylistManager.action.SAVE",
            null,
            Audio510409.this,
            Audio510409_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951380.PlaylistManager.extra.FILENAME", "Audio510409_playlist.json");
        Audio510409_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist only when the manager is neither saving nor expanding, so a
     * save does not overlap work in progress, then releases everything bound or registered in
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio510409_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still under way is given up too, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged; titleColor goes to
     * applyToolbarTheme, where -1 again means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private TextView trackTitleView;
    /**
     * These view fields are looked up lazily by their setters and cleared in onStop where noted.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private PlayerType audioSourceType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * On connection the activity adopts the service's list when it isSameAs the local one, so both
     * share one object, and otherwise gives the service the local list. A pending auto-play is
     * then started without the stopped-or-paused check that refreshPlaylistAdapter makes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given the local playlist; a
                // non-empty list for a different playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the cache's data file, preloads this screen's cache file and starts a fresh
     * CacheSyncTask on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio510409_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio510409.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackCache = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible; startTitleBlink runs
     * it while paused, and stopTitleBlink ends it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Does nothing while currentTimeView has not been looked up yet.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Active shuffle tints the icon with primaryColor; sequential resets the icon and tints it
     * with secondaryColor, so the two states differ only by color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat all and off share one icon and differ by tint, while repeat one uses its own icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Makes the track current, hands the playlist to the service and asks it to play the given
     * index. The item is read through the adapter, so an index the adapter cannot resolve starts
     * nothing; without a bound service nothing starts either.
     */
    private void playTrackAt(final int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(itemIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            final Intent startAudioServiceIntent = new Intent(audioService.getPlayAction(), null, Audio510409.this, audioService.getClass());
            startAudioServiceIntent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", itemIndex);
            startService(startAudioServiceIntent);
            // Cleared so the next refreshPlayerControls looks the label up and shows the new
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startAudioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Without a menu yet the request is remembered in progressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * When no service holds this playlist the controls are reset to zeros and the no_track title;
     * otherwise the seek bar gets the service's duration and position and a seek listener. A
     * position or duration of -1 shows 0:00.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title has been shown yet
                    // or the title is still no_track, so an error message set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormat.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress updates; progressUpdater keeps
                        // rescheduling itself only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set from code also fires this callback
                        // but is ignored here.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service's position every 1000 ms and stops rescheduling as soon as the service is
     * no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Applies the service's broadcasts to the controls, but only while the service holds this
     * playlist, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app951380.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra is missing or names
                // no PlaybackState.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stop clears the title unless it already shows no_track.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        refreshPlayerControls();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app951380.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int currentPosition = intent.getIntExtra("com.mivorio.dev794332.app951380.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.mivorio.dev794332.app951380.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track; while the service is stopped any other title is
                // blanked unless no_track is already shown.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    newTitle = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitleText(newTitle);
            } else if ("com.mivorio.dev794332.app951380.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app951380.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev794332.app951380.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play asks the service to play the current index, or 0 without a list. Previous and next go
     * through the service when it holds this list and otherwise only move the local cursor and
     * redraw. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, read from preferences,
     * so a saved ONE_TRACK becomes ALL_TRACKS on the next press.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        final Intent startAudioServiceIntent = new Intent(audioService.getPlayAction(), null, Audio510409.this, audioService.getClass());
                        startAudioServiceIntent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startAudioServiceIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
                        startService(startAudioServiceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audio510409.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Audio510409.this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isServicePlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Audio510409.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio510409.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentMode = getSavedRepeatMode();
                    switch (currentMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the list position, which
     * onContextItemSelected reads back; for example choosing the notification sound on row 3
     * arrives as group 2, item 3.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, adds the url for remote
     * items, or uses the url alone when there is no title, and wraps it in the listening_to
     * string. For example title "Song", no album, artist "A" and year "1999" give "Song (A,
     * 1999)".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String title = item.title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean useAlbum = album != null && album.length() > 0;
                final boolean useArtist = artist != null && artist.length() > 0;
                final boolean useYear = year != null && year.length() > 0;
                result = title;
                if (useAlbum || useArtist || useYear) {
                    result += " (";
                    if (useAlbum) {
                        result += album;
                        if (useArtist) {
                            result += ", " + artist;
                        }
                        if (useYear) {
                            result += ", " + year;
                        }
                    } else if (useArtist) {
                        result += artist;
                        if (useYear) {
                            result += ", " + year;
                        }
                    } else if (useYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Dispatches on the group id set when the menu was built; the item id is the playlist
     * position, and -1 goes to super. Groups 1 to 3 first ensure system settings may be written,
     * then storage permission; 4 shares, 6 opens the info lookup, 11 and 12 download, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings(this)) {
                            requestStoragePermissionForSave(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings(this)) {
                            requestStoragePermissionForSave(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings(this)) {
                            requestStoragePermissionForSave(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String shareText = null;
                        if (playlist != null) {
                            AudioItem menuItem = playlist.getItem(itemId);
                            if (menuItem != null) {
                                shareText = buildNowPlayingText(menuItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppBranding.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(itemId);
                        if (menuItem != null) {
                            menuItem.type.isLiveStream();
                            pendingItem = menuItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent from matching an earlier
                            // one from getService, which with flags 0 would return the old one
                            // with its old extras.
                            final int requestCode = IdGenerator.nextId();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev794332.app951380.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app951380.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio510409_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev794332.app951380.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio510409_PlaylistManager.buildLoadIntent(this, "Audio510409_playlist.json");
                            playIntent.putExtra("com.mivorio.dev794332.app951380.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // Downloads with autoplay: the cache service fires onDone when done,
                            // which starts playback of this index; without a bound cache service
                            // the same request goes by intent.
                            final PendingIntent onDone = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (onDone != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, onDone);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY_INTENT", onDone);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev794332.app951380.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final Intent startAudioServiceIntent = new Intent(audioService.getPauseAction(), null, Audio510409.this, audioService.getClass());
                        startService(startAudioServiceIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        final Intent startAudioServiceIntent = new Intent(audioService.getStopAction(), null, Audio510409.this, audioService.getClass());
                        startService(startAudioServiceIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doResetAdapter = false;
                        // For the track the service is currently on, playback seeks to 0 and the
                        // stored progress is reset; for any other track only the stored progress
                        // is reset.
                        boolean restartQueuedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (restartQueuedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemPath(itemId), 0);
                            }
                            doResetAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemPath(itemId), 0);
                            doResetAdapter = true;
                        }
                        if (doResetAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev794332.app951380.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev794332.app951380.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Marks the shuffle and repeat radio items that match the saved modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeSubMenuItem = null;
                final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeSubMenuItem != null) {
                    shuffleModeSubMenuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(subMenuId);
                if (repeatModeSubMenuItem != null) {
                    repeatModeSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored name goes through valueOf, which throws on a name RepeatMode lacks; the playlist,
     * service and OFF fallbacks are reached only when the preferences file is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getSavedRepeatMode, with SEQUENTIAL as the stored default and final fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action with its icon; when disabled it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices, and repeat choices made without a playlist, return false from this switch
     * so super also handles them; refresh saves the list position before expanding again from
     * resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.share:
            {
                String messageText = "";
                // Prefers the service's now-playing text and the remote url of its current item;
                // without a prepared service it describes the local list's current track, and with
                // nothing found it falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0) {
                        if (!currentTitle.equals(getString(R.string.no_track))) {
                            messageText = getString(R.string.listening_to, currentTitle);
                        }
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getResources().getString(R.string.listening_to, AppBranding.getAppName(Audio510409.this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio510409.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistPosition();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent startAudioServiceIntent = new Intent(audioService.getStopAction(), null, Audio510409.this, audioService.getClass());
                    startService(startAudioServiceIntent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        if (!processed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Coming back to an expandable playlist re-expands it when the manager's status is EXPANDED,
     * or reloads the saved file with an 86400000 ms age limit when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio510409_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }
}
