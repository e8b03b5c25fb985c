package com.selvario.kou.exo;

/**
 * What a MetadataLoadTask found: a live stream's SHOUTcast status and title, or a file's tags.
 */
public class LoadResult {
    // the result with nothing in it, shared so screens can compare with it
    private static final LoadResult EMPTY = new LoadResult("", null, null, null, null);

    // stream status: online is non-zero while the stream is up; bitrate in kbps
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String description;
    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    LoadResult(String description, String title, String artist, String album, String year) {
        this.description = description;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    // the stream's current title, "" for none or for a file
    public String getDescription() {
        return description;
    }

    // a file's title tag, null for none or for a stream
    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
