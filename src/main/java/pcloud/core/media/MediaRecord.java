/*
 * Marks an item read from the database's Items list rather than from its journal; it adds nothing
 * to MediaItem.
 */
package pcloud.core.media;

import org.json.JSONObject;

/**
 * An item as it is stored in the media database.
 */
public class MediaRecord extends MediaItem {

    public MediaRecord(JSONObject json) {
        super(json);
    }
}
