/*
 * Holds each user's media items, a journal of their changes and a device list, with one cached
 * instance per user. The media file is loaded into memory once at construction and rewritten in
 * full by save after every change. Every public method synchronizes on the instance, so reads and
 * updates for one user never interleave. updatePeerItems merges a peer's media list into Items and
 * appends Add, Update and Delete entries to Journal. The count and page methods then serve these
 * by media class and journal id.
 */
package pcloud.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.core.media.JournalEntry;
import pcloud.core.media.MediaClass;
import pcloud.core.media.MediaItem;
import pcloud.core.media.MediaRecord;
import pcloud.core.store.UserStore;

/**
 * A user's media items and the journal of their changes, kept in <data>/<user>/media.json, and the
 * user's device list, read from <data>/<user>/devices.json.
 */
public class MediaDatabase {

    private static final Map<String, MediaDatabase> instances = new HashMap<String, MediaDatabase>();

    private final String userId;
    private final File file;
    /**
     * The parsed media file, with keys DbKey, Items and Journal. All reads use this in-memory
     * copy, so changes made to the file after construction are not seen.
     */
    private final JSONObject content;
    /**
     * Null until the first refreshDevices call.
     */
    private JSONObject devices;

    private MediaDatabase(String userId) {
        this.userId = userId;
        this.file = UserStore.dataFile(userId, "media.json");
        if (file.exists()) {
            content = new JSONObject(UserStore.readText(file));
        } else {
            // A new database takes its creation time in millis as DbKey, so a key issued by a
            // database created at another moment fails countItems' check. The object is saved at
            // once so the key is on disk from the start.
            content = new JSONObject().put("DbKey", String.valueOf(System.currentTimeMillis()))
                    .put("Items", new JSONArray()).put("Journal", new JSONArray());
            save();
        }
    }

    public static synchronized MediaDatabase getInstance(String userId) {
        // Building an instance reads or creates the user's file while holding the class lock.
        return instances.computeIfAbsent(userId, MediaDatabase::new);
    }

    public synchronized String getDbKey() {
        return content.getString("DbKey");
    }

    /**
     * @return up to max items of the class, in id order, from the one after position clientCount
     */
    public synchronized ArrayList<MediaRecord> getItems(MediaClass cls, int clientCount, int max) {
        // Filters and sorts on every call, because the stored Items order is simply the order
        // updatePeerItems built.
        ArrayList<MediaRecord> items = new ArrayList<MediaRecord>();
        for (Object item : content.getJSONArray("Items")) {
            MediaRecord record = new MediaRecord((JSONObject) item);
            if (record.getMediaClass() == cls) {
                items.add(record);
            }
        }
        items.sort(Comparator.comparingInt(MediaRecord::getId));
        // clientCount is the position of the last item the client already has, so -1 starts at the
        // first. Clamping keeps subList in range. With 3 items, clientCount 5 gives from 3 and an
        // empty page, while clientCount 0 with max 2 gives the items at positions 1 and 2.
        int from = Math.min(clientCount + 1, items.size());
        return new ArrayList<MediaRecord>(items.subList(from, Math.min(from + max, items.size())));
    }

    /**
     * @return the journal id of the item's newest entry, or -1 when it has none
     */
    public synchronized int getJournalId(int itemId) {
        // Starts at -1 so an item with no entry is reported as such. The result is the highest id
        // among that item's entries, not the last one in order.
        int journalId = -1;
        for (Object item : content.getJSONArray("Journal")) {
            JournalEntry entry = new JournalEntry((JSONObject) item);
            if (entry.getId() == itemId) {
                journalId = Math.max(journalId, entry.getJournalId());
            }
        }
        return journalId;
    }

    public synchronized JournalEntry getJournalEntry(MediaClass cls, int journalId) {
        ArrayList<JournalEntry> entries = getJournalEntries(cls, journalId, 1);
        // getJournalEntries returns the first entry of the class at or after journalId. That entry
        // counts only if it has exactly this id, so the result is null when that id belongs to
        // another class or does not exist.
        return entries.isEmpty() || entries.get(0).getJournalId() != journalId ? null : entries.get(0);
    }

    /**
     * @return up to max entries of the class, from the journal id fromJournalId on
     */
    public synchronized ArrayList<JournalEntry> getJournalEntries(MediaClass cls, int fromJournalId, int max) {
        ArrayList<JournalEntry> entries = new ArrayList<JournalEntry>();
        for (Object item : content.getJSONArray("Journal")) {
            JournalEntry entry = new JournalEntry((JSONObject) item);
            // Entries come in stored order, which journal() keeps ascending by journalId. Once max
            // is reached, the remaining entries are still scanned but skipped.
            if (entries.size() < max && entry.getMediaClass() == cls && entry.getJournalId() >= fromJournalId) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * @return the number of items of the class, or 0 when dbKey is not this database's key
     */
    public synchronized int countItems(MediaClass cls, String dbKey, String filterKey, String filterValue) {
        // A null dbKey gives 0 rather than throwing, because equals is called on the stored key.
        return getDbKey().equals(dbKey) ? getItems(cls, -1, Integer.MAX_VALUE).size() : 0;
    }

    /**
     * @return the number of entries of the class whose journal id is from fromJournalId to toJournalId
     */
    public synchronized int countJournalEntries(MediaClass cls, int fromJournalId, int toJournalId) {
        int count = 0;
        // The range is inclusive: entries 3, 4 and 5 of the class with range 4..5 give 2.
        for (JournalEntry entry : getJournalEntries(cls, fromJournalId, Integer.MAX_VALUE)) {
            if (entry.getJournalId() <= toJournalId) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the user's device list when forced or not read yet.
     */
    public synchronized void refreshDevices(boolean force) {
        if (force || devices == null) {
            File devicesFile = UserStore.dataFile(userId, "devices.json");
            // A missing devices.json gives an empty list, so getDevice returns null for every peer
            // until the list is reread.
            devices = devicesFile.exists() ? new JSONObject(UserStore.readText(devicesFile)) : new JSONObject();
        }
    }

    /**
     * @return the details of the device in the user's device list, or null when the list lacks it
     */
    public synchronized JSONObject getDevice(String peerId) {
        refreshDevices(false);
        // The list is read once and kept, so a devices.json written later is seen only after
        // refreshDevices(true).
        return devices.optJSONObject(peerId);
    }

    /**
     * Makes the peer's stored items those of its media list, matched by uri, and journals each new
     * item as Add, each changed one as Update and each gone one as Delete.
     */
    public synchronized void updatePeerItems(String peerId, JSONArray media) {
        JSONArray items = new JSONArray();
        Map<String, JSONObject> stored = new HashMap<String, JSONObject>();
        // New ids start one past the highest id in both Items and Journal, so the id of a deleted
        // item is never reused. For example, items 0 and 1 plus a journaled delete of 2 make the
        // next new item 3.
        int nextId = 0;
        for (String list : new String[] { "Items", "Journal" }) {
            for (Object item : content.getJSONArray(list)) {
                nextId = Math.max(nextId, new MediaItem((JSONObject) item).getId() + 1);
            }
        }
        // Items of other peers pass through unchanged; this peer's items are indexed by uri so the
        // new list can be matched against them.
        for (Object item : content.getJSONArray("Items")) {
            MediaItem mediaItem = new MediaItem((JSONObject) item);
            if (peerId.equals(mediaItem.getPeerId())) {
                // If two stored items share a uri, only the later one stays in the map.
                stored.put(mediaItem.getUri(), (JSONObject) item);
            } else {
                items.put(item);
            }
        }
        for (Object peerItem : media) {
            // Copied through its text so the caller's array is left unchanged, then tagged with
            // this peer, which overwrites any peerId it carried.
            JSONObject item = new JSONObject(peerItem.toString()).put("peerId", peerId);
            JSONObject old = stored.remove(new MediaItem(item).getUri());
            // A matched uri keeps its old id, so the change reaches clients as the same item; a
            // new uri takes the next free id.
            item.put("id", old == null ? nextId++ : old.getInt("id"));
            if (old == null) {
                journal("Add", item);
            } else if (!item.similar(old)) {
                journal("Update", item);
            }
            items.put(item);
        }
        // Items still in the map were absent from the new list. Each is journaled as Delete in its
        // last stored form and is left out of Items. HashMap order decides the order of these
        // entries.
        for (JSONObject gone : stored.values()) {
            journal("Delete", gone);
        }
        // Replaces the whole Items list. The journal entries were appended in place, so one save
        // writes both.
        content.put("Items", items);
        save();
    }

    private void journal(String command, JSONObject item) {
        JSONArray journal = content.getJSONArray("Journal");
        // The next id is the last entry's id plus one, which holds because entries are only ever
        // appended here; an empty journal starts at 0.
        int journalId = journal.isEmpty() ? 0 : new JournalEntry(journal.getJSONObject(journal.length() - 1)).getJournalId() + 1;
        // Copied so that later changes to the item cannot alter the entry. The entry holds every
        // field of the item plus command and journalId.
        journal.put(new JSONObject(item.toString()).put("command", command).put("journalId", journalId));
    }

    private void save() {
        UserStore.writeText(file, content.toString(2));
    }
}
