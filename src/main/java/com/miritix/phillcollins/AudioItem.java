package com.miritix.phillcollins;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: where its audio is and what to show for it. */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from, parsed from the track type strings of the resources. */
    public enum Source {
        /** A file packaged in the playlist's assets folder. */
        ASSET,
        /** A remote audio file. */
        URL,
        /** A live stream. */
        STREAM,
        /** A remote .m3u or .pls playlist, replaced by its entries when the playlist is expanded. */
        PLAYLIST;

        /** Only a live stream has no end and no length. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** Parses a track type string such as "asset" or "Stream". */
        public static Source parse(String type) {
            // Case and surrounding spaces are ignored, so " Stream " gives STREAM; an unknown type
            // throws IllegalArgumentException and a null one NullPointerException.
            return Source.valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** File name inside the playlist folder for an asset, otherwise the URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item with no uri, which matches no real item. */
    public static AudioItem empty() {
        // Its null uri makes matches false against every item, itself included.
        return new AudioItem(null, "", "", Source.URL);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only a remote file can be saved to the download cache. */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    /** The uri of a remote item means something to the user; an asset's file name does not. */
    public boolean showsUri() {
        return source != Source.ASSET;
    }

    /** True when the other item is the same track: same source and same uri. */
    public boolean matches(AudioItem other) {
        // The uri alone is not enough: an asset's file name and a URL may be the same string.
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    /** Null-safe {@link #matches}: false when either item is null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /**
     * Fields are read in the order writeToParcel writes them; the two must change together.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // source must be set: its name is what is written, and a null source throws here.
        dest.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
