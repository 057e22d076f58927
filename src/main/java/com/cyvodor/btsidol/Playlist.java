/*
 * Holds a playlist's tracks and decides what plays next. items keeps the list's own order, while
 * order holds the play order as positions into items, sorted in SEQUENTIAL mode and shuffled once
 * in SHUFFLE mode. currentIndex always points into items. PlaylistBuilder makes a list from a
 * screen's parallel resource arrays. PlaylistExpander does the same on a worker thread, replacing
 * each feed entry with the episodes of its RSS document. PlaylistLoader writes a list as JSON to
 * the app's private files and reads it back. The static sourceOf turns a track type string into an
 * AudioSource for all three.
 */
package com.cyvodor.btsidol;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes that decide which
 * track comes next, and the state of its playback.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** why the list moves on: the user asked for the next track, or the playing one ended */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum ExpansionMode { AUTOMATIC }

	/** the owning screen's class name */
	public String id;
	/** the list's key, which is also the asset folder of its bundled tracks */
	public String name;
	public String folder;
	/** details of the list that the expander keeps as they are */
	public String title, description, author, coverUrl, genre, source, category, version, scheduleJSON, shoutcastData;
	public String storageDir, cacheDir, tempDir, thumbnailDir;
	public long lastUpdatedMillisecs;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * PlaylistAdapter reads this to choose a row's status text and menu entries. This class only
	 * stores the value.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Only add appends here, so an index into items keeps naming the same track for the life of
	 * the list.
	 */
	private final List<AudioItem> items = new ArrayList<>();
	/** play order: positions into items, shuffled in SHUFFLE mode */
	private final List<Integer> order = new ArrayList<>();
	/** true while order holds a shuffle that SHUFFLE mode plays */
	private boolean shuffled;
	/**
	 * Stays -1 until advance picks a first track or setCurrentIndex gets a valid index. It is an
	 * index into items, never a position in order.
	 */
	private int currentIndex = -1;

	/**
	 * The new item's position goes at the end of order, so order always holds each of 0 to size-1
	 * exactly once. Both sorting and shuffling rely on that.
	 */
	private void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	/** @return the item at index, or null for an index out of range */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** @return the uri of the item at index, or null */
	public String getFileName(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** @return true when the other playlist has the same id */
	public boolean matches(Playlist other) {
		// Two lists whose ids are both null count as matching.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** @return true for this object, or a playlist with the same id and the same tracks */
	public boolean isSame(Object other) {
		if (other == this) return true;
		if (!(other instanceof Playlist) || !matches((Playlist) other)) return false;
		List<AudioItem> otherItems = ((Playlist) other).items;
		if (otherItems.size() != items.size()) return false;
		for (int i = 0; i < items.size(); i++) {
			// Compares with AudioItem.matches, so distinct objects describing the same tracks in
			// the same order count as the same list.
			if (!items.get(i).matches(otherItems.get(i))) return false;
		}
		return true;
	}

	public boolean isSameInstance(Playlist other) {
		return this == other;
	}

	/** @return true when index is the current track */
	public boolean isCurrentIndex(int index) {
		// The -1 check keeps an argument of -1 from matching a list that has no current track.
		return index != -1 && index == currentIndex;
	}

	/** @return the current index, -1 for none */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index is ignored and the current track stays, so this method never makes
		// currentIndex invalid.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order. A track that ended is played again with ONE_TRACK;
	 * past the last track the list starts over with ALL_TRACKS and stops otherwise.
	 *
	 * @return false when there is no next track
	 */
	public boolean advance(AdvanceReason reason) {
		// An empty list has no next track, and order.get(0) below would throw on it.
		if (items.isEmpty()) return false;
		// Aligns order with the mode first, so a mode change since the last call takes effect on
		// this move.
		followShuffleMode();
		if (currentIndex == -1) {
			// With no current track, the first track in play order starts, whatever the repeat
			// mode.
			currentIndex = order.get(0);
			return true;
		}
		// Under ONE_TRACK a track that ended stays current to be played again. A MANUAL advance
		// still moves on.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) return true;
		// Works on the play order. For example, order [2,0,1] with currentIndex 0 finds position
		// 1, adds 1 to get 2, and makes track 1 current.
		int position = order.indexOf(currentIndex) + 1;
		// Going past the end, say order [2,0,1] with current track 1, gives position 3, which
		// equals size. That wraps to position 0 (track 2) only with ALL_TRACKS. Otherwise the
		// method returns false and currentIndex stays as it was.
		if (position == order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first, to the last with ALL_TRACKS. */
	public void previous() {
		if (items.isEmpty()) return;
		followShuffleMode();
		// With no current track, indexOf returns -1, so position becomes -2. That falls to the
		// last track with ALL_TRACKS and to the first track otherwise.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			// Without ALL_TRACKS the first track in play order stays current instead of wrapping.
			position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		currentIndex = order.get(position);
	}

	/** Puts the play order in a new random sequence; the list itself keeps its order. */
	public void shuffle() {
		// Shuffles positions, not items, so indexes into items and currentIndex keep their
		// meaning.
		Collections.shuffle(order);
		shuffled = true;
	}

	/** Puts the play order back in the list's order in SEQUENTIAL mode, or shuffles it once in SHUFFLE mode. */
	private void followShuffleMode() {
		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
			// Sorting restores 0 to size-1 because order holds each position exactly once.
			Collections.sort(order);
			shuffled = false;
		} else if (!shuffled) {
			shuffle();
		}
	}

	/** @return the index of the same object or an equal item, or -1 */
	public int indexOf(AudioItem item) {
		// items.indexOf goes by AudioItem.equals. The loop falls back to matches only when that
		// finds nothing.
		int index = items.indexOf(item);
		for (int i = 0; index == -1 && i < items.size(); i++) {
			if (items.get(i).matches(item)) index = i;
		}
		return index;
	}

	/** @return the index of the first item with this uri, or -1 */
	public int indexOfUrl(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items without a uri are skipped, and a null argument finds nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** Called before a loaded list is compared with the service's; nothing is kept between calls. */
	public static void prepare() {
	}

	/** @return true when a track list holds a feed, which is expanded into its episodes at run time */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(trackFilesResId);
		// Only as many entries as both arrays hold are checked.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (sourceOf(types[i]) == AudioSource.FEED) return true;
		}
		return false;
	}

	private static AudioSource sourceOf(String type) {
		// Type strings are trimmed and upper-cased, so " feed " and "Feed" both map to FEED. A
		// name with no AudioSource constant throws IllegalArgumentException.
		return AudioSource.valueOf(type.trim().toUpperCase(Locale.US));
	}

	/** Builds a playlist from a screen's track arrays, or an empty one as a template. */
	public static class PlaylistBuilder {
		/** the list's key (its name and asset folder) */
		public String playlistKey;
		/** the owning screen's class name (the list's id) */
		public String playlistId;
		public ExpansionMode expansionMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		final List<AudioItem> items = new ArrayList<>();

		/**
		 * The context is not used.
		 */
		public PlaylistBuilder(Context context) {
		}

		/**
		 * The constructor PlaylistExpander's constructors use implicitly.
		 */
		PlaylistBuilder() {
		}

		/** Adds one item per entry of the four parallel arrays, feeds as they are. */
		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] types = resources.getStringArray(trackTypesResId);
			// The loop runs over files, so titles, descriptions and types need at least as many
			// entries, or the index throws.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
			}
			return this;
		}

		/**
		 * The key serves as both name and folder. Items are appended in order, so the new list's
		 * play order starts sequential.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = playlistKey;
			playlist.folder = playlistKey;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem item : items) {
				playlist.add(item);
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from track arrays on a worker thread, replacing each feed by the episodes
	 * it lists. {@link #cancel()} may be called from another thread.
	 */
	public static class PlaylistExpander extends PlaylistBuilder {
		/** the details the expanded list keeps */
		public String title, description, author, coverUrl, genre, source, category, version, scheduleJSON, shoutcastData;
		public String storageDir, cacheDir, tempDir, thumbnailDir;
		public long lastUpdatedMillisecs;
		/**
		 * These three are volatile because another thread polls them or sets cancelled while
		 * expand runs. failed is set only inside expand.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(String id, String name) {
			playlistId = id;
			playlistKey = name;
		}

		/**
		 * Appends to the inherited items, so calling it a second time adds every track again.
		 * pending is cleared and running is set for as long as the loop runs.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			pending = false;
			try {
				// cancelled is checked between entries, and tracks already added are kept.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioSource source = sourceOf(trackTypes[i]);
					if (source == AudioSource.FEED) {
						// A feed's own title and description are not used, because each episode
						// brings its own.
						readFeed(files[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				failed = true;
			} finally {
				// running is cleared on success and on failure alike.
				running = false;
			}
			return this;
		}

		/** Adds an item for each feed entry that has an enclosure. */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the document itself.
				parser.setInput(in, null);
				String feedTitle = null;
				String itemTitle = null;
				String itemDescription = null;
				String enclosure = null;
				// inItem separates an episode's title from the channel's. The channel title
				// becomes an episode's album only if it appears before that item.
				boolean inItem = false;
				// cancelled is checked on every event, so a cancel stops parsing partway through a
				// document.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						inItem = true;
						// Fields are reset for each item, so a field missing from one episode is
						// not carried over from the previous one.
						itemTitle = itemDescription = enclosure = null;
					} else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
						// nextText moves the parser to the end tag, so the loop's next call
						// continues after the element.
						if (inItem) itemTitle = parser.nextText(); else feedTitle = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && "description".equals(tag) && inItem) {
						itemDescription = parser.nextText();
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						// Entries without an enclosure url add no track.
						if (enclosure != null) {
							// Episodes become FILE tracks, with the channel title as their album.
							AudioItem item = new AudioItem(enclosure, itemTitle, itemDescription, AudioSource.FILE);
							item.album = feedTitle;
							items.add(item);
						}
					}
				}
			} finally {
				// Disconnects even when reading or parsing throws.
				connection.disconnect();
			}
		}

		/** @return the expanded playlist, or null when the expansion failed */
		@Override
		public Playlist build() {
			// A failed expansion gives null, not a partial list. A cancelled one still builds from
			// the tracks read so far.
			if (failed) return null;
			Playlist playlist = super.build();
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.coverUrl = coverUrl;
			playlist.genre = genre;
			playlist.source = source;
			playlist.category = category;
			playlist.version = version;
			playlist.scheduleJSON = scheduleJSON;
			playlist.shoutcastData = shoutcastData;
			playlist.storageDir = storageDir;
			playlist.cacheDir = cacheDir;
			playlist.tempDir = tempDir;
			playlist.thumbnailDir = thumbnailDir;
			playlist.lastUpdatedMillisecs = lastUpdatedMillisecs;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** @return true until the expansion starts */
		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's private files: {@link #open} finds the file
	 * and its time, {@link #read} parses it, {@link #save} writes one.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** set to CANCELLED from another thread to stop the loader */
		public volatile LoaderState state = LoaderState.PENDING;
		/** when the opened file was last written, in ms since the epoch */
		public long timestamp;
		private final Playlist playlist;
		/**
		 * Set by open. read needs a successful open first, because it reads this file.
		 */
		private File file;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void open(Context context, String filename) throws IOException {
			// A loader cancelled before open does nothing and leaves file unset.
			if (state == LoaderState.CANCELLED) return;
			file = context.getFileStreamPath(filename);
			// A missing file is reported as FileNotFoundException with its path, and state stays
			// PENDING.
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			timestamp = file.lastModified();
			state = LoaderState.RUNNING;
		}

		public Playlist read(Context context) throws IOException {
			try (Scanner scanner = new Scanner(file, "UTF-8")) {
				// The \A delimiter matches only at the start of input, so next returns the whole
				// file as one token.
				JSONObject json = new JSONObject(scanner.useDelimiter("\\A").next());
				Playlist loaded = new Playlist();
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.folder = json.optString("folder", null);
				// Both modes are required. A missing key throws JSONException, and an unknown name
				// throws IllegalArgumentException; both end in FAILED.
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
							entry.optString("description", null), AudioSource.valueOf(entry.getString("source")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					// add rebuilds the play order as sequential positions. The saved file holds no
					// shuffle, so SHUFFLE mode reshuffles on the next move.
					loaded.add(item);
				}
				// Applied after the items so setCurrentIndex can check the index. An index out of
				// range leaves -1.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				state = LoaderState.DONE;
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * Needs a loader created with a playlist. The no-argument constructor stores none.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				// Android's JSONObject.put removes the key when the value is null, so read's
				// optString later returns its null default for that field.
				JSONObject json = new JSONObject()
						.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("source", item.source.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", array);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
