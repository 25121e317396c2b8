/*
 * Keeps per-user records in a JSON file and computes per-class media stats from MediaDatabase. One
 * instance is cached per user id. save and delete synchronize on that instance and rewrite the
 * whole file each time as a read-modify-write, so each change sees the one before it. The static
 * helpers dataFile, readText and writeText form the file layer that MediaDatabase and the tests
 * also use. They place every file under the folder named by the pcloud.data system property.
 */
package pcloud.core.store;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.core.media.MediaClass;
import pcloud.core.media.MediaRecord;
import pcloud.sync.MediaDatabase;

/**
 * A user's records, kept in <data>/<user>/store.json, and the stats of the user's media.
 */
public class UserStore {

    /**
     * Guarded by getInstance's class lock; entries are never removed.
     */
    private static final Map<String, UserStore> instances = new HashMap<String, UserStore>();

    private final String userId;
    private final File file;

    private UserStore(String userId) {
        this.userId = userId;
        this.file = dataFile(userId, "store.json");
    }

    public static synchronized UserStore getInstance(String userId) {
        // Returning the same object for each user is what lets the instance lock in save and
        // delete order every write to that user's file from this class.
        return instances.computeIfAbsent(userId, UserStore::new);
    }

    /**
     * @return Count and SizeBytes of the items of the class named by mediaType, or null when there are none
     */
    public DataRecord getStats(String dbKey, String mediaType) {
        // mediaType must be a constant name in any letter case, so "image" becomes IMAGE. Any
        // other name makes valueOf throw IllegalArgumentException, and null throws
        // NullPointerException.
        MediaClass cls = MediaClass.valueOf(mediaType.toUpperCase());
        MediaDatabase mediaDB = MediaDatabase.getInstance(userId);
        // countItems returns 0 when dbKey is not the database's key, so a stale key yields null
        // here, the same as an empty class.
        int count = mediaDB.countItems(cls, dbKey, null, null);
        if (count == 0) {
            return null;
        }
        long size = 0;
        // Start position -1 makes getItems begin at the first item, and count as max takes all of
        // them. For example, sizes 100 and 200 give SizeBytes 300.
        for (MediaRecord item : mediaDB.getItems(cls, -1, count)) {
            size += item.getSize();
        }
        DataRecord stats = new DataRecord();
        stats.put("Count", count);
        stats.put("SizeBytes", size);
        return stats;
    }

    /**
     * Appends without looking for an existing peer/type/key, so saving the same key twice leaves
     * two records.
     */
    public synchronized void save(String peer, String type, String key, DataRecord record) {
        JSONArray records = read();
        records.put(new JSONObject().put("peer", peer).put("type", type).put("key", key).put("record", record));
        write(records);
    }

    /**
     * Deletes the records that match; an empty string matches any.
     */
    public synchronized void delete(String type, String peer, String key) {
        JSONArray records = read();
        for (Iterator<Object> it = records.iterator(); it.hasNext();) {
            JSONObject record = (JSONObject) it.next();
            // Each argument is compared with the field of the same name, and an empty argument
            // matches any value, so delete("", "", "") empties the store.
            if (matches(type, record.getString("type")) && matches(peer, record.getString("peer"))
                    && matches(key, record.getString("key"))) {
                // Removing through the iterator keeps the walk valid and takes the record out of
                // the array that is written back.
                it.remove();
            }
        }
        write(records);
    }

    private static boolean matches(String wanted, String value) {
        // Only the empty string is a wildcard; a null wanted throws NullPointerException.
        return wanted.isEmpty() || wanted.equals(value);
    }

    private JSONArray read() {
        // A missing file reads as an empty list, so the first save creates the file.
        return file.exists() ? new JSONArray(readText(file)) : new JSONArray();
    }

    private void write(JSONArray records) {
        writeText(file, records.toString(2));
    }

    /**
     * @return the file name in the folder under the data folder, which the setting pcloud.data names
     */
    public static File dataFile(String folder, String name) {
        // The default "data" is relative, so it resolves against the working directory. For
        // example, with the property unset, dataFile("u1", "store.json") is data/u1/store.json.
        return new File(new File(System.getProperty("pcloud.data", "data"), folder), name);
    }

    public static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped as unchecked so that callers, including constructors and getters, need no
            // throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public static void writeText(File file, String text) {
        try {
            // Creates the user's folder on the first write and ignores the result of mkdirs; a
            // real failure surfaces as the IOException from Files.write, which replaces any
            // previous content.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
