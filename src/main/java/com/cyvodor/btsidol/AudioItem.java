/*
 * Holds one playlist track. Its identity is uri, title and source, and the uri's form decides how
 * the track is played: a bundled asset, a remote file that can be cached, or a live stream. The
 * artist, album and year fields stay mutable so that tags found later can be filled in. The item
 * travels between components as a Parcelable.
 */
package com.cyvodor.btsidol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder for a bundled
 * track, or an http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Its uri is null, so matches() is false for it against every item, itself included; only
	 * areSame's identity check pairs it with itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, AudioSource.FILE);

	public final String uri;
	public final String title;
	public final String description;
	public final AudioSource source;
	/**
	 * These three fields take no part in matches(), so filling them in later does not change which
	 * track an item is.
	 */
	public String artist;
	public String album;
	public String year;

	AudioItem(String uri, String title, String description, AudioSource source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** @return the item that stands for "no item": it matches no real item */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** @return true when both are null or the same track */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// a == b covers two nulls and the same object. Otherwise a must be non-null and match b
		// field by field.
		return a == b || (a != null && a.matches(b));
	}

	/** @return true when other is the same track: same uri, title and source */
	public boolean matches(AudioItem other) {
		// description, artist, album and year are ignored. A null title matches only a null title.
		return other != null && uri != null && uri.equals(other.uri)
				&& source == other.source && (title == null ? other.title == null : title.equals(other.title));
	}

	/** @return true for a track bundled in the app's assets */
	public boolean isAsset() {
		return uri != null && !uri.contains("://");
	}

	/** @return true when the uri is a link on the network, shared along with the title */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** @return true for a remote file that can be downloaded into the cache */
	public boolean isCacheable() {
		// A remote STREAM item is never cacheable, while remote FILE and FEED items are.
		return isRemote() && !source.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel exactly. source must be
		// non-null, because its name() is written.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					AudioSource.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
