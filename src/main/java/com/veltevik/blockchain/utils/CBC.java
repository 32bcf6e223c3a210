/*
 * Turns an object into bytes for the wire and back. encrypt serializes the object, draws a fresh
 * IV and puts it in front of the ciphertext; decrypt takes the first 16 bytes as that IV, decrypts
 * the rest and deserializes through the Message.CLASSES filter. Both sides must pass the same key
 * string, since each derives the AES key from it with secretKey.
 */
package com.veltevik.blockchain.utils;

import com.veltevik.blockchain.obj.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Java serialization encrypted with AES in CBC mode. The AES key is the SHA-256 of the key
 * string, and the random 16-byte IV leads the encrypted bytes.
 */
public class CBC {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    public static byte[] encrypt(Object obj, String key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so that the bytes ObjectOutputStream still
        // buffers are flushed into bos.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        }
        // A new IV on each call makes the same message encrypt to different bytes every time.
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        // A new Cipher on each call, because Cipher objects hold state and are not meant to be
        // shared between threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to the next multiple of 16, always adding at least one byte: 100
        // serialized bytes become 112, so data is 128 bytes long.
        byte[] encrypted = cipher.doFinal(bos.toByteArray());
        byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
        return data;
    }

    public static Object decrypt(byte[] data, String key)
            throws IOException, GeneralSecurityException, ClassNotFoundException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Input shorter than 16 bytes fails here, before any decryption.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(plain))) {
            // The filter is set before readObject, so classes it refuses are rejected before an
            // object of them is built.
            ois.setObjectInputFilter(Message.CLASSES);
            return ois.readObject();
        }
    }

    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
