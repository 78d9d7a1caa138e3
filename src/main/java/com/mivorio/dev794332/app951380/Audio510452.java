/*
 * Shows a playlist in a RecyclerView and, on request from the context menu, looks up and shows
 * info for one track. On creation it sends Audio510452_PlaylistManager a LOAD request. A
 * PLAYLIST_NOT_LOADED broadcast makes it set an empty skeleton playlist and send EXPAND with the
 * track resource arrays, while LOADED or EXPANDED broadcasts refresh the adapter. Choosing the
 * menu entry stores the item and shows progress dialog 3, and preparing that dialog starts a
 * lookup. The result paths fill the trackInfo fields and show dialog 2, whose view
 * showTrackInfoViews fills. pendingItem and pendingTask hold the single request in flight.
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
import android.widget.TextView;

import java.io.IOException;

/**
 * Lists the tracks its playlist manager loads or expands, and shows track info from the context
 * menu. It has no player controls.
 */
public class Audio510452 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener {

    /**
     * Action and broadcast names are built from this prefix both in the intents and in the
     * receiver's filter, so any change must keep the two in step.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app951380.Audio510452.PlaylistManager.";
    /**
     * Extras use a shared prefix without the activity name, unlike the actions.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app951380.PlaylistManager.extra.";
    /**
     * The same file name goes with both the LOAD and the EXPAND request.
     */
    private static final String PLAYLIST_FILE = "Audio510452_playlist.json";
    /** The views of each info section: heading, line and text. */
    static final int[][] SECTIONS = {
        { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
        { R.id.album_heading, R.id.album_line, R.id.album_text },
        { R.id.year_heading, R.id.year_line, R.id.year_text },
        { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
        { R.id.description_heading, R.id.description_line, R.id.description_text } };

    /**
     * True from just before dialog 2 is shown until its OK button is pressed.
     */
    boolean showingTrackInfo;
    /**
     * Set back to 0 by clearTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * The six texts below are what dialog 2 shows, and they survive recreation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last stream reported as bad. A live-stream item with this URL skips the Shoutcast
     * lookup and shows an empty result instead. It is volatile, so a write made on any thread is
     * seen when onPrepareDialog reads it.
     */
    volatile String lastBadHtml;
    /**
     * The item chosen from the context menu. It is read when dialog 3 is prepared and cleared by
     * finishTrackInfoRequest.
     */
    private AudioItem pendingItem;
    /**
     * The lookup in flight, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    private LoadTask pendingTask;
    /**
     * View of the most recently created dialog 2. It stays null until then, and while it is null
     * updateTrackInfoViews does nothing.
     */
    private View trackInfoView;
    /**
     * Built with the no-argument constructor while the activity is being constructed, so runnables
     * posted to it run on the main thread's looper.
     */
    private final Handler handler = new Handler();
    private PlaylistAdapter adapter;

    /**
     * Any action other than PLAYLIST_NOT_LOADED, which under the onStart filter means LOADED or
     * EXPANDED, hands the manager's current playlist to the adapter.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.setPlaylist(Audio510452_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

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
        return getString(R.string.Audio510452_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return new MivorioActivity.ParentChecker().isReachable(this, "material");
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio510452_activity_title);
        // The texts of the info dialog come back with it after a recreation.
        if (savedInstanceState != null) {
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the manager's current playlist and is given a new one on each
        // LOADED or EXPANDED broadcast.
        adapter = new PlaylistAdapter(this, null, this, Audio510452_PlaylistManager.getCurrentPlaylist(),
            R.layout.audio_list_row_audio510452);
        recyclerView.setAdapter(adapter);
        // LOAD is sent only when the manager is neither loading nor expanding, so a recreation
        // while a request is running doesn't start a second one.
        if (!Audio510452_PlaylistManager.isLoadingOrExpanding(this)) {
            final Intent load = new Intent(PREFIX + "action.LOAD", null, this, Audio510452_PlaylistManager.class);
            load.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
            // 86,400,000 ms is 24 hours.
            load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
            startService(load);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the six texts are saved; showingTrackInfo, the scroll position and the pending
        // request are not.
        super.onSaveInstanceState(outState);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only from onStart to onStop, so broadcasts sent while the
        // activity is stopped are not received.
        final IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy() {
        // A lookup that is still running is cancelled before the activity goes, and the reference
        // is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        super.onDestroy();
    }

    /**
     * The skeleton playlist is handed to the manager before it expands the track arrays into it.
     */
    private void expandPlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio510452/playlist_951380_794332_510452";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // The skeleton is set as current before EXPAND is sent.
        Audio510452_PlaylistManager.setCurrentPlaylist(builder.build());
        final Intent expand = new Intent(PREFIX + "action.EXPAND", null, this, Audio510452_PlaylistManager.class);
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio510452_track_files);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio510452_track_titles);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio510452_track_descriptions);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio510452_track_types);
        expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group 6 marks the track-info entry, and its item id carries the adapter position that
        // onContextItemSelected reads back.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // Stored before showDialog(3) because onPrepareDialog reads the item from this field, not
        // from the menu.
        pendingItem = (AudioItem) adapter.getItem(item.getItemId());
        showDialog(3);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Kept so that later updates can fill the dialog's views after it is built.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only clears the flag; the texts stay for the next showing or a
                        // recreation.
                        showingTrackInfo = false;
                    }
                })
                .create();
        }
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // pendingTask is null when no lookup was started, for example for a null item
                    // or a stream URL already recorded as bad.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                    }
                    finishTrackInfoRequest(Audio510452.this);
                    // Removed rather than dismissed, so the next showDialog(3) builds a fresh
                    // dialog.
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled here as well, because on its first showing the update in
            // showTrackInfo finds trackInfoView still null, before onCreateDialog(2) has run.
            updateTrackInfoViews(this);
        } else if (id == 3) {
            // Each showing of dialog 3 starts at most one lookup, for the item stored in
            // pendingItem.
            final AudioItem item = pendingItem;
            if (item == null) {
                // With no item there is nothing to look up, so TrackInfoErrorToast is posted to
                // run after this prepare step returns.
                handler.post(new TrackInfoErrorToast(this));
            } else if (item.type.isLiveStream()) {
                // item.url must not be null here. For example, once URL X has been stored in
                // lastBadHtml, asking again about X shows only the title and description, with no
                // network lookup.
                if (!item.url.equals(lastBadHtml)) {
                    pendingTask = new ShoutcastInfoLoader(new MetadataResultListener(this, item));
                    pendingTask.execute(item.url);
                } else {
                    showTrackInfo(this, item, ResultItem.empty());
                }
            } else {
                pendingTask = new TrackInfoTask(new TrackInfoLoadCallback(this, item));
                // Asset items are opened as a file descriptor; all other items pass their URL
                // string.
                if (!item.isAsset()) {
                    pendingTask.execute(item.url);
                } else {
                    try {
                        pendingTask.execute(getAssets().openFd(item.url));
                    } catch (IOException e) {
                        finishTrackInfoRequest(this);
                        handler.post(new TrackInfoFallback(this, item));
                    }
                }
            }
        }
    }

    /**
     * Shows the stream's status under the item's title and description; an empty result shows
     * the item alone.
     */
    static void showTrackInfo(final Audio510452 owner, final AudioItem item, final ResultItem result) {
        // Posted, so the dialog work runs on the handler's thread whichever thread delivers the
        // result.
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                owner.removeDialog(3);
                // Clearing first leaves artist, album and year empty, so those sections hide; only
                // title, description and status are set below.
                clearTrackInfo(owner);
                finishTrackInfoRequest(owner);
                owner.trackInfoTitle = item.title;
                owner.trackInfoDescription = item.description;
                // Compared by reference, so only the exact object ResultItem.empty() returns skips
                // the status.
                if (result != ResultItem.empty()) {
                    final String nl = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        // A song title goes under the item title after a blank line. For example,
                        // item title T and song S give T, an empty line, then S.
                        owner.trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                    }
                    owner.trackInfoShoutcast = statusText(owner, result);
                }
                updateTrackInfoViews(owner);
                // Set before showDialog(2), matching the OK button that clears it.
                owner.showingTrackInfo = true;
                owner.showDialog(2);
            }
        });
    }

    /**
     * Clears the track info fields, so that nothing from a previous track survives.
     */
    static void clearTrackInfo(Audio510452 owner) {
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = "";
        owner.trackInfoScrollY = 0;
    }

    /**
     * The status lines of a stream: online or offline, listeners, peak, maximum and bitrate.
     */
    static String statusText(Context context, ResultItem result) {
        final String nl = System.getProperty("line.separator");
        // A nonzero status reads as online, so status 0 gives the offline line. Four lines built
        // from the listener counts and the bitrate follow, joined by the platform line separator.
        return context.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
            + nl + context.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
            + nl + context.getString(R.string.metadata_peak_listeners, result.peakListeners)
            + nl + context.getString(R.string.metadata_max_listeners, result.maxListeners)
            + nl + context.getString(R.string.metadata_bitrate, result.bitrate);
    }

    static void updateTrackInfoViews(Audio510452 owner) {
        // The six fields go in the order SECTIONS expects after the title: artist, album, year,
        // stream status, description.
        showTrackInfoViews(owner.trackInfoView, owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
            owner.trackInfoYear, owner.trackInfoShoutcast, owner.trackInfoDescription);
    }

    /**
     * Puts the texts into an info dialog's views, when it has them: the title, then artist, album,
     * year, stream status and description, each section hidden when it has no text.
     */
    static void showTrackInfoViews(View view, String title, String... texts) {
        // A null view means dialog 2 has not been created yet; onPrepareDialog(2) fills it later.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0
            ? title : view.getContext().getString(R.string.track_has_no_title));
        for (int i = 0; i < SECTIONS.length; i++) {
            // texts needs at least SECTIONS.length entries. A section whose text is null or empty
            // has its heading, line and text all set to GONE.
            final int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int viewId : SECTIONS[i]) {
                view.findViewById(viewId).setVisibility(visibility);
            }
            ((TextView) view.findViewById(SECTIONS[i][2])).setText(texts[i]);
        }
    }

    /**
     * Ends the track info request: no lookup and no item are pending any more.
     */
    static void finishTrackInfoRequest(Audio510452 owner) {
        // Only the references are dropped and the task is not cancelled here, so a caller that
        // needs cancelling does it first, as the dialog 3 cancel listener does.
        owner.pendingTask = null;
        owner.pendingItem = null;
    }
}
