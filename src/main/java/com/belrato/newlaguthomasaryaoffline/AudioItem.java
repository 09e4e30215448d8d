package com.belrato.newlaguthomasaryaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type is one of the strings of the track-types array.
 */
public class AudioItem implements Parcelable {

	/**
	 * A track's kind, by the string the track-types array gives it.
	 */
	public enum Type {
		FILE("file"), REMOTE("remote"), LIVE("live"), PODCAST("podcast");

		public final String name;

		Type(String name) {
			this.name = name;
		}

		public boolean isLive() {
			return this == LIVE;
		}

		/** An unknown or missing name is a file. */
		public static Type fromString(String name) {
			for (Type type : values()) {
				if (type.name.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String uri;
	public String album = "";
	public String artist = "";
	public String year = "";
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.uri = uri != null ? uri : "";
		this.type = type != null ? type : Type.FILE;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** A file that is neither a URL nor a path on the device: it is opened from the assets. */
	public boolean isAsset() {
		return type == Type.FILE && !uri.startsWith("/") && !uri.contains("://");
	}

	public boolean isShareableLink() {
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isDownloadable() {
		return (type == Type.REMOTE || type == Type.PODCAST) && isShareableLink();
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a == null) ? (b == null) : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.fromString(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
