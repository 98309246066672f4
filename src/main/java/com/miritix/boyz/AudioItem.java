/*
 * Holds one playlist track's text fields, its uri and the kind of source it plays from, and
 * carries it between components as a Parcelable. For playback, an item's identity is only its uri
 * and source: isSameAs compares those two fields, and areSame wraps it so that either argument may
 * be null.
 */
package com.miritix.boyz;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset, a downloadable file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, FILE, STREAM;

        /**
         * Only STREAM counts as live; FILE items are the ones that isCacheable reports as
         * downloadable.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title, description, album, artist, year, uri;
    public Source source;

    public AudioItem() {
    }

    AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** A shared item with no uri, so that no real item counts as the same. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isCacheable() {
        return source == Source.FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Files and streams have a URL worth sharing; an asset path has not. */
    public boolean isShareableUrl() {
        return source == Source.FILE || source == Source.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null uris as equal, so titles and tags never affect the
        // result, only uri and source do.
        return other != null && TextUtils.equals(uri, other.uri) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The reference check makes areSame(null, null) true; a null first argument with a
        // non-null second gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        // The source is written as its enum name, or as null, and createFromParcel must read the
        // seven strings back in exactly this order.
        out.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            String source = in.readString();
            // Source.valueOf throws IllegalArgumentException for a name that is not a current
            // constant, so renaming a Source constant stops older parcels from being read.
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
