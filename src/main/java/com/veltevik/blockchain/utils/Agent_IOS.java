/*
 * Writes text to one JSON client as UTF-8 followed by a newline, so the reader splits messages by
 * line; a text that holds a newline of its own arrives as several lines.
 */
package com.veltevik.blockchain.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * One connected JSON client: each message goes out as one UTF-8 line.
 */
public class Agent_IOS {
    public int id;
    private Socket socket;

    public Agent_IOS(Socket socket, int id) {
        this.socket = socket;
        this.id = id;
    }

    /**
     * Synchronized so two threads writing to one client cannot interleave their lines; a
     * SocketException goes back to the caller, and any other I/O error is only printed.
     */
    public synchronized void write(String text) throws SocketException {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (SocketException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
