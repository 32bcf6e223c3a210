/*
 * Runs SignalingServer.start on its own thread, passing Main_Server.signalingPort as the only
 * string argument.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.webrtc.SignalingServer;

final class SignalingServerThread extends Thread {
    public void run() {
        String[] args = {Integer.toString(Main_Server.signalingPort)};
        SignalingServer.start(args);
    }
}
