/*
 * Answers questions about a user's peer devices and starts a peer's media sync. An instance holds
 * only the user id, and every call goes through that user's cached MediaDatabase. Each new
 * registry that getInstance returns therefore shares all its state with earlier ones.
 */
package pcloud.sync;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.peer.client.PeerClient;

/**
 * A user's peer devices.
 */
public class PeerRegistry {

    public static final String LOCAL_PEER = "local";

    private static Logger logger = LoggerFactory.getLogger(PeerRegistry.class);

    private final String userId;

    private PeerRegistry(String userId) {
        this.userId = userId;
    }

    public static PeerRegistry getInstance(String userId) {
        return new PeerRegistry(userId);
    }

    public boolean isLocalPeer(String peerId) {
        return LOCAL_PEER.equals(peerId);
    }

    /**
     * @return the device's details from the user's device list, or null when the list lacks it
     */
    public JSONObject getPeerDetails(String peerId) {
        // Reads from the device list that MediaDatabase has cached; the list is not reread here.
        return MediaDatabase.getInstance(userId).getDevice(peerId);
    }

    /**
     * Takes the peer's media list into the user's media database.
     */
    public void triggerSync(String userId, String peerId, String version) {
        logger.info(new StringBuilder("triggerSync peer:").append(peerId).append(" version:").append(version).toString());
        // Uses the userId argument, not the field. The merge runs on the caller's thread and
        // returns only after the media file is saved, and version is only logged.
        MediaDatabase.getInstance(userId).updatePeerItems(peerId, PeerClient.getMedia(userId, peerId));
    }
}
