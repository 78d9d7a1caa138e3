/*
 * A parcelable track description. The type decides how the player opens the track, whether it can
 * be downloaded, and how it counts as remote. The url both locates the track and identifies it in
 * isSameAs and the cache. A shared EMPTY item with a null url stands for "no track" and never
 * counts as the same as anything under isSameAs.
 */
package com.mivorio.dev794332.app951380;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is the asset-relative path of an asset track and the address
 * of any other, and serves as the cache key.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Kinds of track, written in the screens' track type arrays by their names in lower case.
	 */
	public enum TrackType
	{
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/**
		 * An unknown or missing type string counts as a remote file.
		 */
		static TrackType parse(String name)
		{
			// The match ignores case, so "Stream" and "STREAM" both give STREAM. A null name
			// matches nothing and falls through to FILE.
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	/**
	 * Its url is null, so isSameAs fails for it even apart from the explicit EMPTY checks.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	AudioItem(String url, String title, String description, TrackType type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isRemote()
	{
		// STREAM and PLAYLIST count as remote too.
		return type != TrackType.ASSET;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable()
	{
		// Only FILE tracks can be downloaded. Streams, playlists and assets cannot.
		return type == TrackType.FILE;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two identical references, including two nulls or EMPTY with itself, count as the same.
		// Otherwise the urls must be equal.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other)
	{
		return other != null && other != EMPTY && this != EMPTY && url != null && url.equals(other.url);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in createFromParcel exactly, because a parcel
		// holds no field names.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The type is written by name, so type must not be null here.
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// The constructor's arguments are evaluated left to right, which reads url, title and
			// description in their written order. The type is filled in later, after the three
			// optional strings.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
