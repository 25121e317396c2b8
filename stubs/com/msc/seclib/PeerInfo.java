// Stand-in for the peer client library's peer state: only the peer status.
package com.msc.seclib;

public class PeerInfo {

    private short peer_status;

    public short getPeer_status() {
        return peer_status;
    }

    public void setPeer_status(short peer_status) {
        this.peer_status = peer_status;
    }
}
