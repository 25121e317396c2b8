/*
 * Receives JSON notifications from peers for the current session user and replies right away with
 * 200, or with 500 if anything throws before the reply. A content-change notice from another peer
 * starts a background daemon thread running SyncRunnable, so the caller neither waits for that
 * sync nor learns its outcome. A device-list notice refreshes the user's media database devices on
 * the request thread, so its failures do reach the caller. Errors are logged by message only.
 */
package asp.rs.media;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.session.SessionUtil;
import pcloud.sync.MediaDatabase;
import pcloud.sync.PeerRegistry;

@Path("/notification")
public class NotificationService {

    /**
     * Package-visible so SyncRunnable, running on its own thread, logs through this same logger.
     */
    static Logger logger = LoggerFactory.getLogger(NotificationService.class);

    @SuppressWarnings("unused")
    @Path("/contentChanged")
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response contentChanged(final JSONObject jsonRequest, @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse) {

        logger.info("/v1/media/notification/contentChanged (start)");

        try {
            String userId = SessionUtil.getCurrentUserId();
            // PeerId must be present or getString throws and the reply is 500.
            String notifyingPeerId = jsonRequest.getString("PeerId");
            PeerRegistry peerReg = PeerRegistry.getInstance(userId);

            // Notices from the local peer itself start no sync.
            if (!peerReg.isLocalPeer(notifyingPeerId)) {
				// trigger sync in the background

                Thread thr = new Thread(new SyncRunnable(userId, notifyingPeerId, peerReg));
                // The thread is started and not joined, so the 200 below goes out while the sync
                // may still run; as a daemon it does not keep the JVM alive.
                thr.setDaemon(true);
                thr.setName("SyncThread");
                thr.start();
            }

        } catch (Exception e) {
			logger.error(e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.status(Status.OK).build();
    }

    @SuppressWarnings("unused")
    @Path("/deviceListChanged")
    @POST
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public Response deviceListChanged(final JSONObject jsonRequest, @Context HttpServletRequest httpRequest, @Context HttpServletResponse httpResponse) {

        logger.info("/v1/media/notification/deviceListChanged (start)");

        try {
            String userId = SessionUtil.getCurrentUserId();
            MediaDatabase.getInstance(userId).refreshDevices(true);
        } catch (Exception e) {
			logger.error(e.getMessage());
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }

        return Response.status(Status.OK).build();
    }
}
