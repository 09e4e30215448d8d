package com.belrato.newlaguthomasaryaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: asset tracks from the playlist's folder, local
 * files and http URLs. Clients bind to it and start it with the play, pause, stop, previous and
 * next actions; it reports its state, the now-playing text, seeks, track changes and errors as
 * local broadcasts, and stays in the foreground with a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PACKAGE = "com.belrato.newlaguthomasaryaoffline.";
	static final String ACTION_START = PACKAGE + "audio.action.START";
	static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
	static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
	static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
	static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PACKAGE + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";

	/** A track the player fails on is prepared again this many times before ERROR is broadcast. */
	static final int MAX_RETRIES = 2;

	private static final String CHANNEL_ID = "audio_playback";

	/** The running service, for the playlist managers' static calls. */
	static volatile AudioService running;

	/** Player errors retried so far; a track that ends and clients starting a track reset it. */
	public int retryCount;

	/** Whether a play request for the paused track resumes it rather than starting it over. */
	private boolean resumePlayback;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int notificationId = NotificationIds.nextId();
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private String nowPlayingText = "";
	private int playerType;

	/**
	 * A loaded playlist that the running service holds another version of takes the service's
	 * state and the track it plays; any other loaded playlist is not playing.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		AudioService service = running;
		if (loaded != null) {
			if (service != null && loaded.matches(service.playlist)) {
				int index = loaded.indexOfItem(service.currentItem);
				if (index != -1) {
					loaded.setCurrentIndex(index);
				}
				loaded.playerState = service.state;
			} else {
				loaded.playerState = State.Stopped;
			}
		}
	}

	/**
	 * Told with the expanded playlist. A stopped service that holds an outdated version of it
	 * takes the expanded one; a playing or paused service keeps its list until a client swaps it.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = running;
		if (service != null && expanded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (service.state == State.Stopped && expanded.matches(service.playlist)) {
						service.setPlaylist(expanded);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (intent != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playTrack(playlist.previous());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
		}
		return START_NOT_STICKY;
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

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist the service holds carries the service's state; one it lets go of is stopped. */
	public void setPlaylist(Playlist playlist) {
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.playerState = State.Stopped;
		}
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public void setResumePlayback(boolean resumePlayback) {
		this.resumePlayback = resumePlayback;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** Whether the current track comes over the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isShareableLink();
	}

	/** Whether the player holds a prepared track, playing or paused. */
	public boolean isTrackLoaded() {
		return state == State.Playing || state == State.Paused;
	}

	/** In milliseconds; -1 without a loaded track. */
	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 without a loaded track. */
	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (isTrackLoaded()) {
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	/** The current track's title (its uri when untitled); empty when stopped. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The track being played, null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Resumes the paused track when asked for it and resuming is allowed; otherwise starts the
	 * track at the index, or the first in play order when the index is out of bounds.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(-1);
			index = playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		if (state == State.Paused && resumePlayback && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(State.Playing);
		} else {
			playTrack(index);
		}
	}

	private void playTrack(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		resumePlayback = false;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						player.setDataSource(fd);
					} else {
						player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					}
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			fail();
		}
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			resumePlayback = true;
			setState(State.Paused);
		}
	}

	private void stop() {
		if (player != null) {
			player.reset();
		}
		currentItem = null;
		setNowPlayingText("");
		setState(State.Stopped);
		stopSelf();
	}

	/** Stops, then reports that the track could not be played. */
	private void fail() {
		String message = getString(R.string.error_playing_track, nowPlayingText);
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.Playing);
	}

	/** Moves on by the playlist's repeat and shuffle modes, or stops at the end. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		retryCount = 0;
		int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
		if (next != -1) {
			playTrack(next);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (retryCount < MAX_RETRIES && playlist != null) {
			retryCount++;
			playTrack(playlist.getCurrentIndex());
		} else {
			fail();
		}
		return true;
	}

	private void setNowPlayingText(String text) {
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
		}
	}

	private void setState(State state) {
		this.state = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		if (state == State.Stopped) {
			stopForeground(true);
		} else {
			startForeground(notificationId, buildNotification());
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows what plays; a tap brings back the playlist's owner screen, or else the app's launcher screen. */
	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Intent intent = playlist != null && playlist.ownerClassName != null
				? new Intent().setClassName(this, playlist.ownerClassName)
				: getPackageManager().getLaunchIntentForPackage(getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOngoing(true);
		if (intent != null) {
			intent.putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
}
