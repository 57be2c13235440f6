/*
 * Describes one playlist track and classifies it from its uri and type. A uri counts as remote by
 * its http or https prefix, and only a remote item that is not LIVE can be cached. Items compare
 * by uri and type through matches and isSame, with a shared EMPTY item that never matches. Items
 * are Parcelable: the constructor and writeToParcel use the same field order, with the type stored
 * as its ordinal.
 */
package com.prirodex.walii;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file of the playlist's folder, a remote file, a live stream
 * or a feed that the playlist expands into its entries.
 */
public class AudioItem implements Parcelable {

    /**
     * The track kinds, named by the tokens of the R.array.*_track_types resources.
     */
    public enum Type {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Case and surrounding spaces are ignored, so " live " gives LIVE. An unknown token, or
         * null (through the NullPointerException of trim), falls back to ASSET.
         */
        public static Type fromToken(String token) {
            try {
                return valueOf(token.trim().toUpperCase(java.util.Locale.US));
            } catch (RuntimeException e) {
                return ASSET;
            }
        }
    }

    /**
     * One shared instance; its fields are public, so changing them changes every empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        // An ASSET whose uri starts with http is treated as remote, not as an asset.
        return this.type == Type.ASSET && !isRemote();
    }

    public boolean isRemote() {
        return this.uri != null && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
    }

    /**
     * A remote file can be downloaded into the audio cache; a live stream has no end to download.
     */
    public boolean isCacheable() {
        return isRemote() && !this.type.isLiveStream();
    }

    /**
     * The same track: same uri and kind. The empty item matches no real one.
     */
    public boolean matches(AudioItem other) {
        // EMPTY is excluded by identity, so even EMPTY compared with itself is false here; a null
        // uri never matches.
        return other != null && this != EMPTY && other != EMPTY && this.type == other.type && this.uri != null && this.uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same reference including EMPTY, count as the same; otherwise matches
        // decides.
        return a == b || (a != null && a.matches(b));
    }

    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        // The type travels as its ordinal, so writer and reader must share the same enum order.
        this.type = Type.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeInt(this.type.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
