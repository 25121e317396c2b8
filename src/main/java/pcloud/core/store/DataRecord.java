package pcloud.core.store;

import org.json.JSONObject;

/**
 * A record kept in a user's store.
 */
public class DataRecord extends JSONObject {
}
