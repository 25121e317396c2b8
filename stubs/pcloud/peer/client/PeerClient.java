// Stand-in for the client of the peer devices: a peer is the file <data>/peers/<peerId>.json,
// {"status":1,"media":[...items...]}.
package pcloud.peer.client;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.msc.seclib.PeerInfo;

import pcloud.core.store.UserStore;

public class PeerClient {

    private static final PeerClient instance = new PeerClient();

    public static PeerClient getInstance() {
        return instance;
    }

    /**
     * Fills peerInfo with the peer's status, 0 when there is no such peer.
     */
    public static void queryPeer(String userId, String peerId, String clientKey, PeerInfo peerInfo) {
        File file = UserStore.dataFile("peers", peerId + ".json");
        peerInfo.setPeer_status((short) (file.exists() ? new JSONObject(UserStore.readText(file)).getInt("status") : 0));
    }

    /**
     * @return the peer's media list
     */
    public static JSONArray getMedia(String userId, String peerId) {
        return new JSONObject(UserStore.readText(UserStore.dataFile("peers", peerId + ".json"))).getJSONArray("media");
    }
}
