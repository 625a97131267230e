package sun.media.mp3;

import javax.microedition.lcdui.Image;

public final class MediaInfo {
    private String path;
    private String name;
    private String artist;
    private String album;
    private String genre;
    private String comment;
    public Image cover;
    private String lyrics;
    public String encoding;
    boolean parsed;
    public boolean trackId = false;
    public boolean big5;
    public boolean fastMode;

    public MediaInfo(String path, boolean big5, boolean fastMode) {
        this.path = path;
        this.name = null;
        this.artist = null;
        this.album = null;
        this.genre = null;
        this.comment = null;
        this.lyrics = null;
        this.parsed = false;
        this.big5 = big5;
        this.fastMode = fastMode;
        if (this.big5) {
            this.encoding = "big5";
        } else {
            this.encoding = "ISO-8859-1";
        }
    }

    public MediaInfo(boolean big5, boolean fastMode) {
        this.path = null;
        this.name = null;
        this.artist = null;
        this.album = null;
        this.genre = null;
        this.comment = null;
        this.lyrics = null;
        this.parsed = false;
        this.big5 = big5;
        this.fastMode = fastMode;
        if (this.big5) {
            this.encoding = "big5";
        } else {
            this.encoding = "ISO-8859-1";
        }
    }

    public final void load() throws Exception {
        Id3TagReader reader = new Id3TagReader(this.big5, this.fastMode, this.path, 0, this.encoding, true);
        this.trackId = reader.imageFailed;
        this.setName(reader.getTitle());
        this.setArtist(reader.getArtist());
        this.setAlbum(reader.getAlbum());
        this.setLyrics(reader.getGenre());
        this.encoding = reader.encoding;
    }

    private boolean parse() {
        try {
            Id3TagReader reader = new Id3TagReader(this.big5, this.fastMode, this.path, 1, this.encoding, true);
            this.trackId = reader.imageFailed;
            if (reader.getTitle() != null && this.name == null) {
                this.setName(reader.getTitle());
            }

            if (reader.getArtist() != null && this.artist == null) {
                this.setArtist(reader.getArtist());
            }

            if (reader.getAlbum() != null && this.album == null) {
                this.setAlbum(reader.getAlbum());
            }

            this.genre = reader.getYear();
            this.comment = reader.getLyrics();
            this.cover = reader.albumArt;
            if (reader.getGenre() != null && this.lyrics == null) {
                this.setLyrics(reader.getGenre());
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final String getLyrics() {
        return this.lyrics;
    }

    public final void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final void setArtist(String artist) {
        this.artist = artist;
    }

    public final String getAlbum() {
        return this.album;
    }

    public final void setAlbum(String album) {
        this.album = album;
    }

    public final String getGenre() {
        if (this.genre == null && !this.parsed) {
            this.parsed = this.parse();
        }

        return this.genre;
    }

    public final String getComment() {
        if (this.comment == null && !this.parsed) {
            this.parsed = this.parse();
        }

        return this.comment;
    }

    public final void setGenre(String genre) {
        this.parsed = false;
        this.genre = genre;
    }

    public final void markUnparsed(String value) {
        this.parsed = false;
    }

    public final void setComment(String comment) {
        this.parsed = false;
        this.comment = comment;
    }

    public final void setCoverData(byte[] data) {
        this.parsed = false;
    }

    public final boolean equals(Object other) {
        return other instanceof MediaInfo ? (this.path == null ? ((MediaInfo)other).getPath() == null : this.path.equals(((MediaInfo)other).getPath())) : false;
    }

    public final String toString() {
        return this.name != null ? this.name : this.path != null ? baseName(this.path) : "";
    }

    private static String baseName(String path) {
        String result = path;
        int index;
        if ((index = path.lastIndexOf('\\')) > 0) {
            result = result.substring(index + 1, result.length());
        }

        if ((index = result.lastIndexOf('/')) > 0) {
            result = result.substring(index + 1, result.length());
        }

        return result;
    }
}
