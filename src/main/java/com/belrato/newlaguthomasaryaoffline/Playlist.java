package com.belrato.newlaguthomasaryaoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The settings a playlist shares with the expander that builds it.
 */
class PlaylistSettings {
	/** Equal ids mark versions of the same playlist (see matches). */
	public String id;
	public String name;
	/** The asset folder the playlist's asset tracks are opened from. */
	public String folder;
	/** The activity the playback notification brings back. */
	public String ownerClassName;
	public Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	public int chunkTime;
	public int transitionTime;
	public float volume = 1f;
	public float playbackRate = 1f;
	public String description;
	public String genre;
	public String artist;
	public String coverImage;

	void copySettings(PlaylistSettings from) {
		id = from.id;
		name = from.name;
		folder = from.folder;
		ownerClassName = from.ownerClassName;
		expandMode = from.expandMode;
		shuffleMode = from.shuffleMode;
		repeatMode = from.repeatMode;
		chunkTime = from.chunkTime;
		transitionTime = from.transitionTime;
		volume = from.volume;
		playbackRate = from.playbackRate;
		description = from.description;
		genre = from.genre;
		artist = from.artist;
		coverImage = from.coverImage;
	}

	void writeSettings(JSONObject json) throws JSONException {
		json.put("id", id).put("name", name).put("folder", folder).put("ownerClassName", ownerClassName)
				.put("expandMode", expandMode.name()).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("chunkTime", chunkTime).put("transitionTime", transitionTime).put("volume", volume).put("playbackRate", playbackRate)
				.put("description", description).put("genre", genre).put("artist", artist).put("coverImage", coverImage);
	}

	/** An unknown mode name throws IllegalArgumentException. */
	void readSettings(JSONObject json) {
		id = json.optString("id", null);
		name = json.optString("name", null);
		folder = json.optString("folder", null);
		ownerClassName = json.optString("ownerClassName", null);
		expandMode = Playlist.ExpandMode.valueOf(json.optString("expandMode", expandMode.name()));
		shuffleMode = Playlist.ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
		repeatMode = Playlist.RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		chunkTime = json.optInt("chunkTime");
		transitionTime = json.optInt("transitionTime");
		volume = (float) json.optDouble("volume", 1);
		playbackRate = (float) json.optDouble("playbackRate", 1);
		description = json.optString("description", null);
		genre = json.optString("genre", null);
		artist = json.optString("artist", null);
		coverImage = json.optString("coverImage", null);
	}
}

/**
 * A list of tracks with a current index, a play order (shuffled or not) and a repeat mode.
 */
public class Playlist extends PlaylistSettings {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** When a playlist's feeds are fetched: the screen has its manager expand them by itself. */
	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked for the next track, or the current one ended. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	private static final Random random = new Random();

	/** The service's state while the service holds this playlist, Stopped otherwise. */
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	/** The shuffled play order: order[position] is a track index. Unused while SEQUENTIAL. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * True when a track-types entry is a podcast feed with a URL, so the tracks must be fetched
	 * by expanding the playlist.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Brings the running service's playlist's player state up to the service's state. */
	public static void refreshStatus() {
		AudioService service = AudioService.running;
		if (service != null && service.getPlaylist() != null) {
			service.getPlaylist().playerState = service.getState();
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index out of bounds. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when no track is chosen. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of bounds leaves no track chosen. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, perhaps another version of it: equal ids. */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean isIdentical(Playlist other) {
		if (!matches(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** Draws a new play order for SHUFFLE that starts with the current track. */
	public void shuffle() {
		for (int i = 0; i < order.length; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		for (int i = 1; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/**
	 * Makes the next track in play order current and returns its index. With no current track
	 * that is the first. A track that ended under ONE_TRACK is played again; past the last track
	 * the order starts over, except when a track ended and the mode is not ALL_TRACKS: then -1 is
	 * returned and the current index stays.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return -1;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return currentIndex;
	}

	/** Makes the track before the current one in play order current; before the first comes the last. */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int position = (isValidIndex(currentIndex) ? positionOf(currentIndex) : 0) - 1;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		return currentIndex;
	}

	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
			return index;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
	}

	/**
	 * Builds a playlist from track arrays. The id defaults to the name, and so does the asset
	 * folder.
	 */
	public static class PlaylistExpander extends PlaylistSettings {
		private enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		private final List<AudioItem> items = new ArrayList<>();
		private final AtomicReference<State> state = new AtomicReference<>(State.PENDING);

		public PlaylistExpander(Context context) {
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds every entry of the arrays as a track, as it is. */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], AudioItem.Type.fromString(entry(types, i))));
			}
			return this;
		}

		/**
		 * Keeps plain entries as tracks and turns each podcast entry into the items of its RSS 2.0
		 * feed that have an enclosure. A feed that cannot be fetched or read fails the expansion.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state.compareAndSet(State.PENDING, State.RUNNING);
			for (int i = 0; i < files.length && isRunning(); i++) {
				AudioItem.Type type = AudioItem.Type.fromString(entry(trackTypes, i));
				if (type != AudioItem.Type.PODCAST) {
					items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
				} else if (!readFeed(files[i])) {
					state.compareAndSet(State.RUNNING, State.FAILED);
				}
			}
			state.compareAndSet(State.RUNNING, State.DONE);
			return this;
		}

		private boolean readFeed(String url) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "rss");
				readItems(parser);
				return true;
			} catch (IOException | XmlPullParserException e) {
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/** Each item's title, description and enclosure URL; the channel's title is the album. */
		private void readItems(XmlPullParser parser) throws IOException, XmlPullParserException {
			String album = "";
			AudioItem item = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(tag)) {
						item = new AudioItem("", "", "", AudioItem.Type.REMOTE);
						item.album = album;
					} else if ("title".equals(tag) && item != null) {
						item.title = parser.nextText();
					} else if ("title".equals(tag) && album.isEmpty()) {
						album = parser.nextText();
					} else if ("description".equals(tag) && item != null) {
						item.description = parser.nextText();
					} else if ("enclosure".equals(tag) && item != null) {
						String enclosure = parser.getAttributeValue(null, "url");
						item.uri = enclosure != null ? enclosure : "";
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
					if (item.uri.length() > 0) {
						items.add(item);
					}
					item = null;
				}
			}
		}

		public boolean isPending() {
			return state.get() == State.PENDING;
		}

		public boolean isRunning() {
			return state.get() == State.RUNNING;
		}

		public boolean isCancelled() {
			return state.get() == State.CANCELLED;
		}

		public void cancel() {
			state.set(State.CANCELLED);
		}

		/** Null when expanding failed or was cancelled. */
		public Playlist build() {
			State now = state.get();
			if (now == State.FAILED || now == State.CANCELLED) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.copySettings(this);
			if (playlist.id == null) {
				playlist.id = name != null ? name : "";
			}
			if (playlist.folder == null) {
				playlist.folder = name;
			}
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		private static String entry(String[] array, int index) {
			return index < array.length ? array[index] : null;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files with the time of saving, and loads it back.
	 */
	public static class PlaylistLoader {
		public enum State {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		private static final Charset UTF_8 = Charset.forName("UTF-8");

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile State state = State.IDLE;
		/** When the loaded or saved file was saved. */
		public long savedAtMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** True when the file was read but holds no playlist. */
		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A file that is not a saved
		 * playlist leaves the loader FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
			}
			try {
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title"), track.optString("description"), track.getString("uri"), AudioItem.Type.fromString(track.optString("type")));
					item.album = track.optString("album");
					item.artist = track.optString("artist");
					item.year = track.optString("year");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.readSettings(json);
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
					loaded.shuffle();
				}
				savedAtMillis = json.getLong("savedAt");
				playlist = loaded;
				if (state == State.LOADING) {
					state = State.LOADED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				if (state == State.LOADING) {
					state = State.FAILED;
				}
			}
		}

		/** The loaded playlist. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				playlist.writeSettings(json);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
							.put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.type.name));
				}
				savedAtMillis = System.currentTimeMillis();
				json.put("tracks", tracks).put("currentIndex", playlist.currentIndex).put("savedAt", savedAtMillis);
				out.write(json.toString().getBytes(UTF_8));
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			state = State.SAVED;
		}
	}
}
