/*
 * Runs SignalingServer.start on its own thread with the argument array supplied at construction.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.webrtc.SignalingServer;

final class SignalingStartThread extends Thread {
    private final String[] args;

    SignalingStartThread(String[] str){
        args = str;
    }

    public void run() {
        SignalingServer.start(args);
    }
}
