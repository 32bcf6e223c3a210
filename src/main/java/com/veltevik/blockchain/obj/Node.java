package com.veltevik.blockchain.obj;

/**
 * Host and port of a full node.
 */
public class Node {
    private String ip;
    private int port;

    public Node(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
