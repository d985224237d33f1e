package com.ixranix.oumkaltoum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset file name relative to the playlist's folder, or a
 * remote URL.
 */
public class AudioItem implements Parcelable {

    public final String url;
    public final String title;
    public final String description;
    public final AudioStreamSource source;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String url, String title, String description, AudioStreamSource source,
            String artist, String album, String year) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A placeholder that is never the same as a real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", AudioStreamSource.REMOTE, null, null, null);
    }

    /** The tags of an asset track are read from assets/folder/url. */
    public boolean isAsset() {
        return source == AudioStreamSource.ASSET;
    }

    /** A remote http(s) track or live stream. */
    public boolean isRemote() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /** Same url and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && (other == this || (url.equals(other.url) && source == other.source));
    }

    /** Either may be null; two nulls are not the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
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
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioStreamSource.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
