/*
 * Holds a playlist's metadata as plain public fields, with the source, shuffle and repeat modes
 * starting as automatic, sequential and off. copyDetails lets one holder take over all of
 * another's values.
 */
package com.selvario.kou.exo;

/**
 * What a playlist holds besides its tracks, and what a playlist manager hands on from a playlist
 * to its expansion.
 */
class PlaylistDetails {
    public String name;
    public String title;
    // class name of the screen that shows the playlist
    public String activityClassName;
    public Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public String description;
    public String author;
    public String category;
    public String image;
    public String website;
    public String genre;
    public String version;
    public String info;
    public String annotation;
    public String comment;
    public boolean requiresPro;
    public boolean downloadOverWifi;
    public String exportDirectory;
    public String importDirectory;

    /**
     * Assigns all twenty fields from the source and shares its strings and enum values. A field
     * added to the class is not copied until a line is added here, and a null source throws.
     */
    void copyDetails(PlaylistDetails from) {
        name = from.name;
        title = from.title;
        activityClassName = from.activityClassName;
        source = from.source;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        description = from.description;
        author = from.author;
        category = from.category;
        image = from.image;
        website = from.website;
        genre = from.genre;
        version = from.version;
        info = from.info;
        annotation = from.annotation;
        comment = from.comment;
        requiresPro = from.requiresPro;
        downloadOverWifi = from.downloadOverWifi;
        exportDirectory = from.exportDirectory;
        importDirectory = from.importDirectory;
    }
}
