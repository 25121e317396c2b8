/*
 * Gives typed read access to one media item stored as a JSONObject. The object is held by
 * reference, not copied, so changes made to it elsewhere show up in later getter calls. Every
 * getter uses an opt method, so a missing or unconvertible key never throws. Strings fall back to
 * an empty string, numbers to 0 and mediaClass to UNKNOWN.
 */
package pcloud.core.media;

import org.json.JSONObject;

/**
 * A media item held as its JSON form; each getter reads the key of its own name.
 */
public class MediaItem {

    /**
     * Shared with subclasses and with the array it came from; nothing in this class changes it.
     */
    protected final JSONObject json;

    public MediaItem(JSONObject json) {
        this.json = json;
    }

    public MediaClass getMediaClass() {
        // The stored name must match a constant exactly, case included: "IMAGE" gives IMAGE, while
        // "image" or an absent key gives UNKNOWN.
        return json.optEnum(MediaClass.class, "mediaClass", MediaClass.UNKNOWN);
    }

    public int getId() {
        // An absent id reads as 0, which is the same as the first id MediaDatabase assigns.
        return json.optInt("id");
    }

    public long getDateAdded() {
        return json.optLong("dateAdded");
    }

    public String getFileName() {
        return json.optString("fileName");
    }

    public String getUri() {
        return json.optString("uri");
    }

    public String getThumbUri() {
        return json.optString("thumbUri");
    }

    public long getDateModified() {
        return json.optLong("dateModified");
    }

    public String getDisplayName() {
        return json.optString("displayName");
    }

    public String getMimeType() {
        return json.optString("mimeType");
    }

    public long getSize() {
        return json.optLong("size");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public int getHeight() {
        return json.optInt("height");
    }

    public int getWidth() {
        return json.optInt("width");
    }

    public String getFolderPath() {
        return json.optString("folderPath");
    }

    public String getFolderName() {
        return json.optString("folderName");
    }

    public long getFolderCreatedDate() {
        return json.optLong("folderCreatedDate");
    }

    public long getFolderModifiedDate() {
        return json.optLong("folderModifiedDate");
    }

    public String getDateTaken() {
        // Kept as text, unlike the other date fields here, which are longs.
        return json.optString("dateTaken");
    }

    public int getOrientation() {
        return json.optInt("orientation");
    }

    public double getLatitude() {
        // The default 0 is given explicitly because optDouble without a default gives NaN.
        return json.optDouble("latitude", 0);
    }

    public double getLongitude() {
        return json.optDouble("longitude", 0);
    }

    public String getAlbum() {
        return json.optString("album");
    }

    public String getAlbumKey() {
        return json.optString("albumKey");
    }

    public String getArtist() {
        return json.optString("artist");
    }

    public String getArtistKey() {
        return json.optString("artistKey");
    }

    public String getGenre() {
        return json.optString("genre");
    }

    public String getGenreKey() {
        return json.optString("genreKey");
    }

    public int getBookmark() {
        return json.optInt("bookmark");
    }

    public String getComposer() {
        return json.optString("composer");
    }

    public int getDuration() {
        return json.optInt("duration");
    }

    public int getTrack() {
        return json.optInt("track");
    }

    public String getYear() {
        return json.optString("year");
    }

    public String getResolution() {
        return json.optString("resolution");
    }

    public String getCaptionUrl() {
        return json.optString("captionUrl");
    }

    public String getCaptionType() {
        return json.optString("captionType");
    }

    public String getCaptionSubIdxUrl() {
        return json.optString("captionSubIdxUrl");
    }

    public String getPeerId() {
        // updatePeerItems sets this to the peer whose list supplied the item and uses it to
        // separate that peer's items from all others.
        return json.optString("peerId");
    }
}
