package com.selvario.kou.exo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset, a file on a server or a live stream), its title
 * and description, and the tags read from it.
 */
public class AudioItem implements Parcelable {
    // where a track comes from
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    // An item with no track, for comparisons
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    // Whether the URL is worth sharing: anything not kept inside the app
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    // Whether the track is a file that can be downloaded for offline play
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    // Same track: the same URL and title
    public boolean matches(AudioItem other) {
        return other != null && equal(url, other.url) && equal(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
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
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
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
