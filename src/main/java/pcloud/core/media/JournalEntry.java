/*
 * Wraps one journal record, which holds the item's fields plus command and journalId; a missing
 * key reads as an empty string or 0.
 */
package pcloud.core.media;

import org.json.JSONObject;

/**
 * An item as it stood when it was added, updated or deleted.
 */
public class JournalEntry extends MediaItem {

    public JournalEntry(JSONObject json) {
        super(json);
    }

    public String getCommand() {
        return json.optString("command");
    }

    public int getJournalId() {
        return json.optInt("journalId");
    }
}
