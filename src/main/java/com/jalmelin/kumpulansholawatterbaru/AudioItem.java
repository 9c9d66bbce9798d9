package com.jalmelin.kumpulansholawatterbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote audio file, a live stream,
 * or (before expansion) a remote playlist.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, from its entry in the track-types array. */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by token (any case); an unknown or empty one follows the file. */
        public static TrackType parse(String token, String file) {
            if (token != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(token.trim())) {
                        return type;
                    }
                }
            }
            return file != null && (file.startsWith("http://") || file.startsWith("https://")) ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, "", "", "");

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type,
                     String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The track is on the network (http or https), live streams included. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The track can be downloaded to the audio cache. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameItem(AudioItem other) {
        return areSame(this, other);
    }

    /** Same object, or the same track: equal uri, title and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.type == b.type && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            TrackType type = TrackType.valueOf(in.readString());
            return new AudioItem(uri, title, description, type, in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
