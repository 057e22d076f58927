/*
 * Plays a Playlist with one MediaPlayer at a time. The path runs PLAY (or a bound call) to play(),
 * then playCurrent() picks the data source and calls prepareAsync. onPrepared then starts playback
 * and the foreground notification, and onCompletion advances or stops. Each state change is stored
 * in the service, copied into the playlist and broadcast locally. A PLAY for a playlist not yet
 * loaded is parked in pendingPlaylistId/pendingIndex until a playlist manager calls
 * onPlaylistLoaded. That static hook reaches the service through the static instance field and
 * moves the work onto the main thread.
 */
package com.cyvodor.btsidol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given with a MediaPlayer: bundled tracks from the assets, remote files
 * (from the cache once downloaded) and live streams. The screens bind to it (see {@link ServiceBinder}), send it
 * the actions below and follow its local broadcasts. A notification shows while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing covers the time between prepareAsync and onPrepared; the player's position and
	 * duration are read only in Playing or Paused.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.example.btsidol";
	private static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
	private static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + ".extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + ".extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
	/** the cache map the screens make current, whose downloaded files are played */
	static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** the running service, for the static hooks the playlist managers call */
	private static volatile AudioService instance;
	/**
	 * Lets the static hooks, which run on playlist managers' worker threads, change service fields
	 * on the main thread only.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** where the next start begins, in ms, when resuming on start */
	public int startIndex;
	private boolean resumeOnStart;
	/**
	 * These are volatile because bound screens may read them from threads other than the main
	 * thread.
	 */
	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile boolean streaming;
	private MediaPlayer player;
	private String nowPlayingText = "";
	/** a playlist asked for by a PLAY intent before it is loaded, and the track to play then */
	private String pendingPlaylistId;
	/**
	 * -1 means no TRACK_INDEX was given.
	 */
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action and falls through to START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous() is followed by playCurrent() in every case, so the current track starts
			// again even if the index did not move.
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			// The current track keeps playing when advance refuses to move.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		// The system does not recreate the service after killing it; playback starts again only on
		// a new command.
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the playlist, or resumes the paused track. A PLAY for another playlist
	 * (PLAYLIST_ID) first loads that playlist through PLAYLIST_LOAD_INTENT and plays once it is
	 * loaded, showing TITLE meanwhile.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only a PLAYLIST_ID that differs from the held playlist, or any PLAYLIST_ID when none is
		// held, defers playback. A PLAY for the same id falls through and plays at once.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			if (intent.hasExtra(EXTRA_TITLE)) {
				setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
			}
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			try {
				// Without a load intent nothing loads the playlist, and the pending request waits
				// until a matching onPlaylistLoaded call.
				if (loadIntent != null) loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			return;
		}
		if (playlist == null) return;
		// Resumes the same player from where it paused, without preparing it again. For example,
		// when track 3 is paused, a PLAY with no index or with index 3 resumes it, while index 4
		// rebuilds the player for track 4.
		if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		// An index of -1, or one the playlist did not take, leaves no current track, so advance
		// picks one before playCurrent.
		if (playlist.getCurrentIndex() == -1) {
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		playCurrent();
	}

	/**
	 * Picks the data source in a fixed order: a bundled asset, then the downloaded copy in the
	 * cache, then the network. Only the network case sets streaming. The old player is released
	 * first, so there is never more than one MediaPlayer.
	 */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) return;
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		String downloaded = downloadedPath(item);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// For example, folder "songs" and uri "a.mp3" give the asset path "songs/a.mp3". A
				// null or empty folder uses the uri as it is.
				String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
				// openFd works only on assets stored uncompressed. A compressed asset throws
				// IOException, which ends in error().
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has already taken the range, so the descriptor is closed right
				// away.
				fd.close();
				streaming = false;
			} else if (downloaded != null) {
				player.setDataSource(downloaded);
				streaming = false;
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
		} catch (IOException e) {
			// error() stops playback, which also releases the player that was just built.
			error(e.getMessage());
			return;
		}
		// The text, Preparing and TRACK_CHANGED broadcasts go out before prepareAsync, so screens
		// update while the track is still loading.
		setNowPlayingText(item.title);
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		player.prepareAsync();
	}

	/** @return the item's file in the cache, or null when it is not downloaded */
	static String downloadedPath(AudioItem item) {
		// Reads only the map registered under CACHE_FILE. The item's uri is the key, and the path
		// must still name an existing file; otherwise the result is null and the track is
		// streamed.
		AudioCacheMap cache = AudioCacheService.findMap(CACHE_FILE);
		String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
		return path != null && new File(path).isFile() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (resumeOnStart && startIndex > 0) {
			// The seek happens before start(), so playback begins at the saved position rather
			// than jumping there.
			mediaPlayer.seekTo(startIndex);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		// Called on every prepared track, so the notification's title follows the current
		// nowPlayingText.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	/** Goes on as the playlist's modes say, or stops after the last track. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// stop() is called when there is no playlist or when advance returns false.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		error(getString(R.string.error_unable_to_play, what));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, which would try the next track.
		return true;
	}

	private void error(String message) {
		// Stopping comes first, so receivers get STATE_CHANGED Stopped before the ERROR broadcast
		// with its message.
		stop();
		broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void pause() {
		// Ignored in every state but Playing, so a PAUSE while preparing does nothing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// false keeps the notification on screen while the service leaves the foreground.
			stopForeground(false);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// true removes the notification as well.
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Copying the state into the playlist lets code that holds only the playlist see the
			// player's state. EXTRA_PLAYER_TYPE is always 0.
			playlist.playerState = newState;
		}
		broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void setNowPlayingText(String text) {
		// null becomes "", so getNowPlayingText and the broadcast never carry null.
		nowPlayingText = text != null ? text : "";
		broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
	}

	private static Intent broadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** The notification shown while playing; tapping it opens the playlist's screen. */
	private android.app.Notification buildNotification() {
		// Notification channels exist only from API 26 on; each build registers the channel again
		// under the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// playlist.id is used as the class name of the activity to open. It is reached only from
		// onPrepared, after playCurrent has run with a non-null playlist.
		Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
	}

	/** Called by a playlist manager's worker thread when it has loaded a playlist. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The check runs inside the posted task, so a service destroyed meanwhile (instance null)
		// or a load for another id is ignored.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					// The parked index is applied as it is; unlike play(), no advance follows when
					// it is -1.
					loaded.setCurrentIndex(service.pendingIndex);
					service.playCurrent();
				}
			}
		});
	}

	/**
	 * Called by a playlist manager's worker thread with the playlist it has just expanded. The
	 * service keeps playing the list it holds until a screen hands it the expanded one.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumeOnStart(boolean resumeOnStart) {
		this.resumeOnStart = resumeOnStart;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getState() {
		return state;
	}

	/** @return true once a track is loaded, so that its position and duration are known */
	public boolean isPrepared() {
		// Preparing and Stopped are excluded, so getPosition, getDuration and seekTo never touch a
		// null or still-preparing player.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** @return the position in ms, or -1 when no track is loaded */
	public int getPosition() {
		// For example, this returns -1 while Preparing, and the player's position once Playing or
		// Paused.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** @return the duration in ms, or -1 when no track is loaded */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			// POSITION_CHANGED is broadcast only when a seek really happened.
			broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public AudioItem getCurrentItem() {
		// A local copy is taken so that a concurrent setPlaylist cannot change the field between
		// the null check and the call.
		Playlist current = playlist;
		return current != null ? current.getCurrentItem() : null;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** @return true when the current track plays from the network rather than a local file */
	public boolean isStreaming() {
		// streaming keeps its last value after stop(), so it counts only while the state is not
		// Stopped.
		return streaming && state != PlaybackState.Stopped;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Without a playlist these report sequential and no repeat, and setRepeatMode does
		// nothing.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}
}
