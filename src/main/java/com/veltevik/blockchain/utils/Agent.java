package com.veltevik.blockchain.utils;

import com.veltevik.blockchain.obj.CBCMessage;
import com.veltevik.blockchain.obj.Message;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;

/**
 * One connected Java peer. Every message goes out on a new ObjectOutputStream, as the readers
 * open a new ObjectInputStream for each one: wrapped in a CBCMessage, or plain when
 * plainMessages is on (the SQLite programs).
 */
public class Agent {
    public static boolean plainMessages = false;

    public int id;
    private Socket socket;

    public Agent(Socket socket, int id) {
        this.socket = socket;
        this.id = id;
    }

    public synchronized void write(Message message) throws SocketException {
        try {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            if (plainMessages) {
                out.writeObject(message);
            } else {
                out.writeObject(new CBCMessage(CBC.encrypt(message, "PLACEHOLDER")));
            }
            out.flush();
        } catch (SocketException e) {
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }
    }
}
