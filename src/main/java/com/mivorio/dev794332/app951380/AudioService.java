/*
 * A bound and started Android service that plays one playlist at a time through a MediaPlayer
 * created anew for each track. Start intents carry the actions. A play request for a playlist that
 * is not loaded records the wanted id and index and fires that playlist's load PendingIntent. The
 * manager then calls the static hooks onPlaylistLoaded or onPlaylistExpanded from its worker
 * thread, and these post to the main handler to install the playlist and play. Every state change
 * goes through setState, which mirrors it into the playlist and broadcasts it locally. MediaPlayer
 * callbacks drive the steps Preparing, Playing and then next track, Stopped or error.
 */
package com.mivorio.dev794332.app951380;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player every screen binds and drives: plays the tracks of the playlist it is given, keeps
 * that playlist's current index and state up to date and tells the screens through local
 * broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev794332.app951380.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	/** The running service, for the playlist managers' hooks. */
	private static volatile AudioService instance;

	public int retryCount;
	/**
	 * Bound to the main looper, so the hooks, which arrive on manager worker threads, do their
	 * playlist and player work on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile boolean prepared;
	private MediaPlayer player;
	/** A playlist to play once its manager has loaded it, and the track to start. */
	private volatile String awaitedPlaylistId;
	private volatile int awaitedIndex = -1;
	/** Its load intent, kept for one more load once the playlist has been expanded. */
	private volatile PendingIntent reloadIntent;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Published for the static hooks, which have no other way to reach the running service.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		// Clears the reference only if it still points here, so a newer instance already created
		// is not unset.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action does nothing and still returns START_NOT_STICKY.
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A different playlist id, or any id while no playlist is set, defers playback until
			// the load. A missing or matching id plays within the current playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				awaitPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				if (ACTION_NEXT.equals(action)) {
					// The playlist moves its own index, and play() then starts whatever index it
					// ends on.
					playlist.next(Playlist.AdvanceReason.MANUAL);
				} else {
					playlist.previous();
				}
				play(playlist.getCurrentIndex());
			}
		}
		// Not sticky, so the system will not recreate the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}

	/**
	 * Asks the playlist's manager to load it; onPlaylistLoaded then plays the track.
	 */
	private void awaitPlaylist(String playlistId, int index, PendingIntent loadIntent)
	{
		// These are set before the request is sent, so a manager that finishes quickly already
		// finds the wait in place when it calls onPlaylistLoaded.
		awaitedPlaylistId = playlistId;
		awaitedIndex = index;
		reloadIntent = loadIntent;
		// Without a load intent the wait stays open until some other load of that playlist calls
		// onPlaylistLoaded.
		if (loadIntent != null) {
			requestLoad(loadIntent);
		}
	}

	private void requestLoad(PendingIntent loadIntent)
	{
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled intent can never deliver, so the wait ends.
			awaitedPlaylistId = null;
		}
	}

	/**
	 * Called by a playlist manager on its worker thread once it has loaded a playlist.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		// Checked on the worker thread and checked again on the main thread, because
		// setAutoResume(false) or a newer awaitPlaylist may change the wait before the posted task
		// runs.
		if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (loaded.id.equals(service.awaitedPlaylistId)) {
						// Cleared before playing, so a second load of the same playlist does not
						// restart it.
						service.awaitedPlaylistId = null;
						service.setPlaylist(loaded);
						// awaitedIndex may be -1, which play() turns into the current or first
						// track.
						service.play(service.awaitedIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager on its worker thread once it has expanded a playlist, before it
	 * saves it. A track waiting for that playlist asks once more for its load, which the manager
	 * runs after the save, and onPlaylistLoaded plays it; a second expansion ends the wait.
	 */
	static void onPlaylistExpanded(Playlist collapsed)
	{
		final AudioService service = instance;
		if (service != null && collapsed != null && collapsed.id != null && collapsed.id.equals(service.awaitedPlaylistId)) {
			// Taken and cleared, so one expansion triggers exactly one reload. A second expansion
			// finds null and ends the wait.
			final PendingIntent loadIntent = service.reloadIntent;
			service.reloadIntent = null;
			if (loadIntent != null) {
				service.requestLoad(loadIntent);
			} else {
				service.awaitedPlaylistId = null;
			}
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		// Preparing counts as playing, so screens show a track as active while it loads.
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		// True for any non-asset track that is preparing or playing, including downloadable files
		// played from their address.
		return isPlaying() && currentItem != null && currentItem.isRemote();
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public String getNowPlayingText()
	{
		final AudioItem item = currentItem;
		if (item == null || state == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		// Falls back to the url when the title is missing or empty.
		return item.title != null && item.title.length() > 0 ? item.title : item.url;
	}

	/**
	 * Milliseconds played, or -1 when nothing is prepared.
	 */
	public int getCurrentPosition()
	{
		return prepared && player != null ? player.getCurrentPosition() : -1;
	}

	/**
	 * Milliseconds of the track, or -1 when unknown, as for a live stream.
	 */
	public int getDuration()
	{
		if (!prepared || player == null || currentItem == null || currentItem.type.isLiveStream()) {
			return -1;
		}
		final int duration = player.getDuration();
		// A zero or negative duration reported by the player is normalized to -1, the same as a
		// live stream.
		return duration > 0 ? duration : -1;
	}

	public void seekTo(int position)
	{
		if (prepared && player != null) {
			// The broadcast carries the requested position, not the position the player reaches.
			player.seekTo(position);
			final Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
			broadcast.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			send(broadcast);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null) {
			// The mode is kept on the playlist, so it travels with the playlist. With none set the
			// request is dropped.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	/**
	 * Clears a pending automatic start, such as a track waiting for its playlist to load.
	 */
	public void setAutoResume(boolean autoResume)
	{
		// Passing true changes nothing.
		if (!autoResume) {
			awaitedPlaylistId = null;
		}
	}

	/**
	 * Plays the track at the index; a paused track resumes when it is asked for again or no
	 * valid index is given, which otherwise starts the current track or the first.
	 */
	private void play(int index)
	{
		// With no playlist or an empty one, the request is ignored and state is not changed.
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		final int current = playlist.getCurrentIndex();
		final AudioItem requested = playlist.getItem(index);
		// The identity check compares the item objects themselves, so resuming the same track
		// keeps its position instead of reopening it.
		if (state == PlaybackState.Paused && player != null && (requested == null || requested == currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// For example, index -1 with current index 3 plays track 3, and if 3 is not valid
			// either, track 0 plays.
			index = playlist.isValidIndex(current) ? current : 0;
		}
		// The old player is released first, which clears prepared, so position and duration read
		// -1 until the new one is ready.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Preparing is broadcast before the text, so screens learn a track is loading before they
		// get its title.
		setState(PlaybackState.Preparing);
		final Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		send(text);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// An asset is opened at folder + "/" + url, for example "music/a.mp3", or at the url
			// alone when no folder is set.
			if (currentItem.isAsset()) {
				final String folder = playlist.assetFolder;
				final AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + currentItem.url : currentItem.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// Closed as soon as it has been handed to the player.
				fd.close();
			} else {
				player.setDataSource(currentItem.url);
			}
			// Prepares without blocking. onPrepared starts playback, and onError or fail() handles
			// a failure.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void pause()
	{
		// Only a playing track pauses. A pause during Preparing is ignored.
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		// Avoids sending a second Stopped broadcast when the player is already stopped.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer()
	{
		// Cleared before release, so the getters stop touching the player at once.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		// Playback starts as soon as preparation ends. TRACK_CHANGED follows the Playing state, so
		// screens can read the new duration.
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		send(broadcast(BROADCAST_TRACK_CHANGED));
	}

	/**
	 * Repeats the track, or moves on; past the last track without repeat the player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if (playlist == null) {
			stop();
			return;
		}
		// ONE_TRACK leaves the index alone, so the same track plays again. Any other mode asks the
		// playlist to advance, and an index that is left invalid stops playback.
		if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
			playlist.next(Playlist.AdvanceReason.COMPLETED);
		}
		if (playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail("Unable to play " + (currentItem != null ? currentItem.title : "") + " (" + what + ", " + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(String message)
	{
		final Intent error = broadcast(BROADCAST_ERROR);
		error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		// The player is released and the Stopped state is broadcast before the error, so receivers
		// see the stop first.
		releasePlayer();
		setState(PlaybackState.Stopped);
		send(error);
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist, so its state stays in step with the player's.
			playlist.playbackState = newState;
		}
		final Intent broadcast = broadcast(BROADCAST_STATE_CHANGED);
		broadcast.putExtra(PREFIX + "extra.STATE", newState.name());
		// This player always reports type 0.
		broadcast.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		send(broadcast);
	}

	private static Intent broadcast(String action)
	{
		final Intent broadcast = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, so receivers whose filters include that
		// category match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast;
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
