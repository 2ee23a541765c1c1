/*
 * A playlist track, passed between components as a Parcelable. The source type and the URL decide
 * whether a track can be cached: only a non-stream track with an http or https URL qualifies.
 * Identity is by URL, so two items with the same URL are the same track even if their titles
 * differ.
 */
package com.dev.app.nawal.zoghbi;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: where it is, what it is called and what kind of source it is. */
public class AudioItem implements Parcelable {

	/** The kind of a track, named by its token in the _track_types arrays. */
	public enum SourceType {
		ASSET, URL, STREAM;

		public boolean isLive() {
			return this == STREAM;
		}

		/** The type of a token such as "asset", "url" or "stream". */
		static SourceType fromToken(String token) {
			// Locale.US keeps the upper-casing independent of the device locale. For example, "
			// stream " gives STREAM, and an unknown token makes valueOf throw
			// IllegalArgumentException.
			return valueOf(token.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * The shared empty item has a null URL, so it is never the same track as anything. It is also
	 * an asset, so it is never cacheable.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", SourceType.ASSET);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public SourceType source;

	AudioItem(String url, String title, String description, SourceType source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		// A null first item is never the same track, and neither is a pair whose URLs are null.
		return a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && url != null && url.equals(other.url);
	}

	public boolean isRemote() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isCacheable() {
		// For example, a URL track at an https address is cacheable, and a STREAM at the same
		// address is not. An ASSET with a relative path is not remote, so it is not cacheable
		// either.
		return !source.isLive() && isRemote();
	}

	public boolean isAsset() {
		return source == SourceType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The source is written last, as its name, and createFromParcel must read the fields in
		// this same order.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String url = in.readString();
			String title = in.readString();
			String description = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			// The source is read after the six strings and passed to the constructor. Artist,
			// album and year are set afterwards because the constructor has no parameters for
			// them.
			AudioItem item = new AudioItem(url, title, description, SourceType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
