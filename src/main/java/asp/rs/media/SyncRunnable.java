/*
 * Background task that asks the peer service for a peer's status and, only when that status is 1,
 * triggers a sync with that peer through the registry, passing the peer's reported version. Any
 * exception ends the task and is logged through NotificationService's logger.
 */
package asp.rs.media;

import com.msc.seclib.PeerInfo;

import org.json.JSONObject;

import pcloud.peer.client.PeerClient;
import pcloud.sync.PeerRegistry;

final class SyncRunnable implements Runnable {

    private String userId;
    private String peerId;
    private PeerRegistry peerRegistry;

    SyncRunnable(String userId, String peerId, PeerRegistry peerRegistry) {
        this.userId = userId;
        this.peerId = peerId;
        this.peerRegistry = peerRegistry;
    }

    @Override
    public final void run() {
        try {
			PeerInfo peerInfo = new PeerInfo();

            PeerClient.getInstance();
            PeerClient.queryPeer(userId, peerId, "c7hc8m4900", peerInfo);

            short peerStatus = peerInfo.getPeer_status();
            // Any status other than 1 cancels the sync without raising an error.
            if (peerStatus != 1) {
				NotificationService.logger.info(new StringBuilder("peerStatus : ").append(peerStatus).append(".. cancel sync").toString());
                return;
            }

            JSONObject peerDetails = peerRegistry.getPeerDetails(peerId);
            String version = "";
            JSONObject phone;
            // The version stays empty unless the peer details hold a phone object with a
            // pCloudVersion key.
            if (peerDetails.has("phone") && (phone = peerDetails.getJSONObject("phone")).has("pCloudVersion")) {
                version = phone.getString("pCloudVersion");
            }

            peerRegistry.triggerSync(userId, peerId, version);
		} catch (Exception e) {
            NotificationService.logger.error(e.getMessage());
        }
    }
}
