/*
 * Holds the title, artist, album, genre, year, lyrics and cover read from an audio file's tag at a
 * path, choosing big5 or ISO-8859-1 as the text encoding from a constructor flag. load reads the
 * main fields eagerly and replaces them. Year, lyrics and cover are filled lazily by parse the
 * first time getYear or getLyrics finds its field null. The parsed flag keeps that lazy read from
 * repeating, and the year and lyrics setters clear it so a later getter with a null field reads
 * the tag again.
 */
package sun.media.mp3;

import javax.microedition.lcdui.Image;

public final class MediaInfo {
    private String path;
    private String name;
    private String artist;
    private String album;
    private String year;
    private String lyrics;
    public Image cover;
    private String genre;
    public String encoding;
    /**
     * True after a successful parse. A failed parse leaves it false, so the next getYear or
     * getLyrics call with a null field tries again.
     */
    boolean parsed;
    public boolean imageFailed = false;
    public boolean big5;
    public boolean simplifiedChinese;

    public MediaInfo(String path, boolean big5, boolean simplifiedChinese) {
        this.path = path;
        this.name = null;
        this.artist = null;
        this.album = null;
        this.year = null;
        this.lyrics = null;
        this.genre = null;
        this.parsed = false;
        this.big5 = big5;
        this.simplifiedChinese = simplifiedChinese;
        if (this.big5) {
            this.encoding = "big5";
        } else {
            this.encoding = "ISO-8859-1";
        }
    }

    public MediaInfo(boolean big5, boolean simplifiedChinese) {
        this.path = null;
        this.name = null;
        this.artist = null;
        this.album = null;
        this.year = null;
        this.lyrics = null;
        this.genre = null;
        this.parsed = false;
        this.big5 = big5;
        this.simplifiedChinese = simplifiedChinese;
        if (this.big5) {
            this.encoding = "big5";
        } else {
            this.encoding = "ISO-8859-1";
        }
    }

    /**
     * Overwrites name, artist, album and genre with whatever the reader returns, nulls included,
     * and adopts the reader's encoding for later reads.
     */
    public final void load() throws Exception {
        Id3TagReader reader = new Id3TagReader(this.big5, this.simplifiedChinese, this.path, 0, this.encoding, true);
        this.imageFailed = reader.imageFailed;
        this.setName(reader.getTitle());
        this.setArtist(reader.getArtist());
        this.setAlbum(reader.getAlbum());
        this.setGenre(reader.getGenre());
        this.encoding = reader.encoding;
    }

    /**
     * Fills name, artist, album and genre only where they are still null, so values from load or
     * the setters win, but it always replaces year, lyrics and cover. Exceptions are printed and
     * turned into false.
     */
    private boolean parse() {
        try {
            Id3TagReader reader = new Id3TagReader(this.big5, this.simplifiedChinese, this.path, 1, this.encoding, true);
            this.imageFailed = reader.imageFailed;
            if (reader.getTitle() != null && this.name == null) {
                this.setName(reader.getTitle());
            }

            if (reader.getArtist() != null && this.artist == null) {
                this.setArtist(reader.getArtist());
            }

            if (reader.getAlbum() != null && this.album == null) {
                this.setAlbum(reader.getAlbum());
            }

            this.year = reader.getYear();
            this.lyrics = reader.getLyrics();
            this.cover = reader.albumArt;
            if (reader.getGenre() != null && this.genre == null) {
                this.setGenre(reader.getGenre());
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final String getGenre() {
        return this.genre;
    }

    public final void setGenre(String genre) {
        this.genre = genre;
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

    public final String getYear() {
        if (this.year == null && !this.parsed) {
            this.parsed = this.parse();
        }

        return this.year;
    }

    public final String getLyrics() {
        if (this.lyrics == null && !this.parsed) {
            this.parsed = this.parse();
        }

        return this.lyrics;
    }

    public final void setYear(String year) {
        this.parsed = false;
        this.year = year;
    }

    public final void markUnparsed(String value) {
        this.parsed = false;
    }

    /**
     * Clearing parsed means a getYear call with year still null re-reads the tag, and that read
     * replaces lyrics too. For example, setLyrics("x") followed by getYear() ends with the tag's
     * lyrics, not "x".
     */
    public final void setLyrics(String lyrics) {
        this.parsed = false;
        this.lyrics = lyrics;
    }

    public final void setCoverData(byte[] data) {
        this.parsed = false;
    }

    /**
     * Two entries are equal when their paths match, two null paths included; all other fields are
     * ignored.
     */
    public final boolean equals(Object other) {
        return other instanceof MediaInfo ? (this.path == null ? ((MediaInfo)other).getPath() == null : this.path.equals(((MediaInfo)other).getPath())) : false;
    }

    /**
     * Falls back from name to the path's last component, and then to an empty string.
     */
    public final String toString() {
        return this.name != null ? this.name : this.path != null ? baseName(this.path) : "";
    }

    /**
     * Cuts after the last backslash, then after the last slash in what remains, so
     * "C:\music/a.mp3" becomes "a.mp3". A separator at index 0 is not cut, so "/a.mp3" comes back
     * whole.
     */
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
