/*
 * Wraps a byte payload as a serializable object; the array is held by reference.
 */
package com.veltevik.blockchain.obj;

import java.io.Serializable;

//class for CBC protocol
public class CBCMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public byte[] data;
    public CBCMessage(byte[] data) {
        this.data = data;
    }
}
