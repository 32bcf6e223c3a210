/*
 * Represents one transfer of an amount from sender to receiver, with signature and public key
 * bytes and a link to the previous transaction's hash. The two value constructors derive the hash
 * as the lowercase hex SHA3-256 of the fields concatenated in a fixed order, while the JSON
 * constructor takes the stored hash as given. toJSON writes numbers as decimal strings and byte
 * arrays as hex, the same forms the JSON constructor parses back, and Block nests transactions
 * through these two methods.
 */
package com.veltevik.blockchain.obj;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.json.simple.JSONObject;

import uk.org.bobulous.java.crypto.keccak.FIPS202;

public class Tx implements Serializable {
    private static final long serialVersionUID = 1L;
    private long index;
    /**
     * Boxed and left null when JSON lacks a timestamp; getTimestamp and hashCode then throw
     * NullPointerException.
     */
    private Long timestamp;
    private String hash;
    private String previousHash;
    private String sender;
    private String receiver;
    private long amount;
    private byte[] sigData;
    private byte[] pubkey;


    @Override
    public String toString() {
        // Branches on sender: when it is null, key and signature are left out of the text.
        if (this.sender == null) {
            return "Tx{" +
                    "index=" + index +
                    ", timestamp=" + timestamp +
                    ", hash='" + hash + '\'' +
                    ", previousHash='" + previousHash + '\'' +
                    '}';
        } else {

            return "Tx{" +
                    "index=" + index +
                    ", timestamp=" + timestamp +
                    ", hash='" + hash + '\'' +
                    ", previousHash='" + previousHash + '\'' +
                    ", pubkey='" + FIPS202.hexFromBytes(pubkey) + '\'' +
                    ", sig='" + FIPS202.hexFromBytes(sigData) + '\'' +
                    '}';
        }
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        Tx tx = (Tx) o;
        if(index == tx.index && Objects.equals(timestamp, tx.timestamp) && Objects.equals(hash, tx.hash) && Objects.equals(previousHash, tx.previousHash) && Objects.equals(sender, tx.sender) && Objects.equals(receiver, tx.receiver) && amount == tx.amount && Arrays.equals(sigData, tx.sigData) && Arrays.equals(pubkey, tx.pubkey)) return true;
        return false;
    }

    /**
     * Uses a subset of the fields equals checks, which keeps equal objects at equal codes;
     * timestamp, hash and previousHash must be non-null here.
     */
    @Override
    public int hashCode() {
        int result = 31 * Long.valueOf(index).hashCode() + timestamp.hashCode();
        result = 31 * result + hash.hashCode();
        result = 31 * result + previousHash.hashCode();
        return result;
    }

    public Tx(long index, String previousHash, String sender, String receiver, long amount, byte[] sigData, byte[] pubkey, long timestamp) {
        this.index = index;
        this.previousHash = previousHash;
        this.sender = sender;
        this.receiver = receiver;
        this.amount = amount;
        this.sigData = sigData;
        this.pubkey = pubkey;
        this.timestamp = timestamp;
        // Order is index, previousHash, timestamp, sender, amount, receiver, pubkey hex, signature
        // hex, with no separators; changing it changes every hash.
        String txData = String.valueOf(index) + this.previousHash + String.valueOf(timestamp) + sender + amount + receiver + FIPS202.hexFromBytes(pubkey) + FIPS202.hexFromBytes(sigData);

        // getBytes uses the platform default charset, so non-ASCII names can hash differently on
        // machines with other defaults.
        byte[] txHash = txData.getBytes();

        txHash = FIPS202.HashFunction.SHA3_256.apply(txHash);
        String txHashStr = FIPS202.hexFromBytes(txHash);
        txHashStr = txHashStr.toLowerCase();
        this.hash = txHashStr;
    }

    /**
     * Key and signature are hashed as the strings given rather than via FIPS202.hexFromBytes.
     * Hashes match the other constructor only when those strings equal what hexFromBytes yields.
     */
    public Tx(long index, String previousHash, String sender, String receiver, long amount, String sigData, String pubkey, String timestamp) {
        this.index = index;
        this.previousHash = previousHash;
        this.sender = sender;
        this.receiver = receiver;
        this.amount = amount;
        this.sigData = FIPS202.bytesFromHex(sigData);
        this.pubkey = FIPS202.bytesFromHex(pubkey);
        this.timestamp = Long.parseLong(timestamp);
        // The timestamp enters as the given string while the field holds its parsed value: "007"
        // stores 7 but hashes the text "007", whereas the other constructor would hash "7".
        String txData = String.valueOf(index) + this.previousHash + timestamp + sender + amount + receiver + pubkey + sigData;

        byte[] txHash = txData.getBytes();

        txHash = FIPS202.HashFunction.SHA3_256.apply(txHash);
        String txHashStr = FIPS202.hexFromBytes(txHash);
        txHashStr = txHashStr.toLowerCase();
        this.hash = txHashStr;
    }

    /**
     * Each key is optional and unset fields keep defaults; index, timestamp and amount must be
     * decimal strings, and sigData and pubkey hex strings, as toJSON writes them.
     */
    public Tx(JSONObject json) {
        if (json.containsKey("index")) {

            this.index = Long.parseLong((String) json.get("index"));

        }
        if (json.containsKey("timestamp")) {

            this.timestamp = Long.parseLong((String) json.get("timestamp"));

        }
        // Stored as given and not recomputed from the other fields, so it can differ from what the
        // value constructors would derive.
        if (json.containsKey("hash")) {
            this.hash = (String) json.get("hash");
        }
        // The previous hash travels under the key "prev", matching toJSON.
        if (json.containsKey("prev")) {
            this.previousHash = (String) json.get("prev");
        }
        if (json.containsKey("sender")) {
            this.sender = (String) json.get("sender");
        }
        if (json.containsKey("receiver")) {
            this.receiver = (String) json.get("receiver");
        }
        if (json.containsKey("amount")) {
            this.amount = Long.parseLong((String) json.get("amount"));

        }
        if (json.containsKey("sigData")) {
            this.sigData = FIPS202.bytesFromHex((String) json.get("sigData"));
        }

        if (json.containsKey("pubkey")) {
            this.pubkey = FIPS202.bytesFromHex((String) json.get("pubkey"));
        }

    }

    /**
     * Leaves out only null object fields; index and amount are primitives and so always written.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if (Long.valueOf(index) != null) {
            json.put("index", Long.toString(index));
        }
        if (this.timestamp != null) {
            json.put("timestamp", Long.toString(this.timestamp));
        }
        if (this.hash != null) {
            json.put("hash", hash);
        }
        if (this.previousHash != null) {
            json.put("prev", previousHash);
        }
        if (this.sender != null) {
            json.put("sender", sender);
        }
        if (this.receiver != null) {
            json.put("receiver", receiver);
        }
        if (Long.valueOf(amount) != null) {
            json.put("amount", Long.toString(amount));
        }
        if (this.sigData != null) {
            json.put("sigData", FIPS202.hexFromBytes(sigData));
        }
        if (this.pubkey != null) {
            json.put("pubkey", FIPS202.hexFromBytes(pubkey));
        }

        return json;

    }

    public long getIndex() {
        return index;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getHash() {
        return hash;
    }

    public String getPreviousHash() {
        return previousHash;
    }

    public byte[] getPubKey() {
        return pubkey;
    }

    public byte[] getSigData() {
        return sigData;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public long getAmount() {
        return amount;
    }

    /**
     * Returns the lowercase hex SHA3-256 of the text's default-charset bytes, the same steps both
     * value constructors perform inline.
     */
    private static String sha3Hex(String text) {
        byte[] result = text.getBytes();
        result = FIPS202.HashFunction.SHA3_256.apply(result);
        String resultHash = FIPS202.hexFromBytes(result);
        return resultHash.toLowerCase();
    }



}
