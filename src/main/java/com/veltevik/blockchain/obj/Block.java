/*
 * Represents one chain block as either a genesis block, built from a seed string and hashed with
 * SHA3-256, or a transaction block holding Tx entries and the list of their hashes. Blocks convert
 * to and from json-simple objects, with every number written as a decimal string and transactions
 * nested through Tx.toJSON and the Tx JSON constructor. Ordering by compareTo uses only the index,
 * while equals and hashCode use every field. addTx keeps the hash array parallel to the tx array,
 * and the lookup methods scan those arrays linearly.
 */
package com.veltevik.blockchain.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import uk.org.bobulous.java.crypto.keccak.FIPS202;

/**
 * Comparable is raw, so the compareTo(Object) bridge at the end casts its argument to Block and
 * throws ClassCastException for anything else.
 */
public class Block implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;
    private long index;
    /**
     * Boxed so a block parsed from JSON without a timestamp keeps null; getTimestamp then throws
     * NullPointerException when it unboxes.
     */
    private Long timestamp;
    /**
     * A genesis block holds its single computed hash here; after addTx this holds exactly the
     * hashes of tx, in the same order.
     */
    private String[] hash;
    private Tx[] tx;
    /**
     * Non-null only for genesis blocks, and toString and toJSON branch on it.
     */
    private String genesis;

    @Override
    public String toString() {
        if (genesis != null) {
            return "GENESIS Block{" +
                    "index=" + index +
                    ", timestamp=" + timestamp +
                    ", hash='" + Arrays.toString(hash) + '\'' +
                    ", genesis='" + genesis + '\'' +
                    '}';
        } else {
            return "TX Block{" +
                    "index=" + index +
                    ", timestamp=" + timestamp +
                    ", hash='" + Arrays.toString(hash) + '\'' +
                    ", tx='" + Arrays.toString(tx) + '\'' +
                    '}';
        }
    }

    /**
     * Orders by index alone, so two different blocks with equal index compare as 0 while equals
     * still returns false.
     */
    public int compareTo(Block obj) {
        long compareIndex = obj.getIndex();
        if(this.index < compareIndex) {
            return -1;
        } else if (this.index > compareIndex) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        Block block = (Block) o;
        if(index == block.index && Objects.equals(timestamp, block.timestamp) && Arrays.equals(hash, block.hash) && Arrays.equals(tx, block.tx) && Objects.equals(genesis, block.genesis)) return true;
        return false;
    }
    /**
     * Counts every matching pair across both arrays and succeeds when that count equals this
     * block's hash length. A duplicate in comp counts twice, so hash {a,b} against comp {a,a}
     * gives 2 and true; entries in comp that match nothing are ignored.
     */
    public boolean equalHash(String[] comp) {
        int length = 0;
        for(String h : this.hash) {
            for(String hh : comp) {
                if(h.equals(hh)) {
                    length++;
                }
            }
        }
        if(length == this.hash.length) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public int hashCode() {
        // Combines the same fields equals compares, so equal blocks get equal codes.
        int result = 31 * Long.valueOf(index).hashCode() + Objects.hashCode(timestamp);
        result = 31 * result + Arrays.hashCode(hash);
        result = 31 * result + Arrays.hashCode(tx);
        result = 31 * result + Objects.hashCode(genesis);
        return result;
    }

    /**
     * Genesis constructor: tx stays null, so addTx, checkTxExist and other tx scans need a block
     * built with transactions.
     */
    public Block(String genesisHash) {
        this.index = 0;
        this.timestamp = System.currentTimeMillis();
        this.genesis = genesisHash;
        // Concatenates without separators; with index 0 and timestamp 5 the input is "05" followed
        // by the genesis string.
        String blockData = String.valueOf(index) + String.valueOf(timestamp) + genesis;
        byte[] blockHash = blockData.getBytes();

        // Hashes the platform-default-charset bytes, and the lowercase hex digest becomes the
        // block's only hash entry.
        blockHash = FIPS202.HashFunction.SHA3_256.apply(blockHash);
        String blockHashStr = FIPS202.hexFromBytes(blockHash);
        blockHashStr = blockHashStr.toLowerCase();
        String[] hashArray = {blockHashStr};

        this.hash = hashArray;
    }


    /**
     * Stores both arrays by reference, so a caller that keeps them shares them with the block;
     * genesis stays null.
     */
    public Block(long index, String[] hash, long timestamp, Tx[] tx) {
        this.index = index;
        this.timestamp = timestamp;
        this.hash = hash;
        this.tx = tx;
    }


    /**
     * Every key is optional and missing ones keep their defaults; index and timestamp are cast to
     * String before parsing, so they must arrive as decimal strings, as toJSON writes them.
     */
    public Block(JSONObject json) {
        if (json.containsKey("genesis")) {
            this.genesis = (String) json.get("genesis");
        }
        if (json.containsKey("index")) {

            this.index = Long.parseLong((String) json.get("index"));

        }
        if (json.containsKey("timestamp")) {

            this.timestamp = Long.parseLong((String) json.get("timestamp"));

        }

        if (json.containsKey("hash")) {
            JSONArray hashArray = (JSONArray) json.get("hash");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < hashArray.size(); i++) {
                list.add((String) hashArray.get(i));
            }
            this.hash = list.toArray(new String[0]);
        }
        if (json.containsKey("tx")) {
            JSONArray txArray = (JSONArray) json.get("tx");
            List<Tx> list = new ArrayList<>();
            for (int i = 0; i < txArray.size(); i++) {
                list.add(new Tx((JSONObject) txArray.get(i)));
            }
            this.tx = list.toArray(new Tx[0]);
        }
    }

    /**
     * Mirrors the JSON constructor's keys; index is always written and null fields are left out.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if (this.genesis != null) {
            json.put("genesis", this.genesis);
        }


        if (Long.valueOf(index) != null) {
            json.put("index", Long.toString(index));
        }
        if (this.timestamp != null) {
            json.put("timestamp", Long.toString(this.timestamp));
        }

        if (this.hash != null) {
            JSONArray jsonArray = new JSONArray();
            for (String hashEach : this.hash) {
                jsonArray.add(hashEach);
            }
            json.put("hash", jsonArray);
        }
        if (this.tx != null) {
            JSONArray jsonArray = new JSONArray();
            for (Tx txEach : this.tx) {
                jsonArray.add(txEach.toJSON());
            }
            json.put("tx", jsonArray);
        }
        return json;
    }

    public String getGenesis() {
        return genesis;
    }

    public long getIndex() {
        return index;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String[] getHash() {
        return hash;
    }

    public Tx[] getTx() {
        return tx;
    }

    //check whether a tx with the same hash already exists in this block
    public boolean checkTxExist(Tx tx) {
        boolean result = false;
        // Scans every entry without stopping early; tx must be non-null.
        for (Tx txx : this.tx) {
            if (txx.getHash().equals(tx.getHash())) {
                result = true;
            }
        }
        return result;


    }

    /**
     * Rebuilds both arrays from tx, so hash entries that belong to no transaction are dropped; tx
     * must be non-null.
     */
    public void addTx(Tx tx) {
        List<String> hashList = new ArrayList<>();
        List<Tx> txList = new ArrayList<>();
        for (Tx txx : this.tx) {
            txList.add(txx);
            hashList.add(txx.getHash());
        }

        txList.add(tx);
        hashList.add(tx.getHash());
        this.tx = txList.toArray(new Tx[0]);
        this.hash = hashList.toArray(new String[0]);
    }

    //check time is valid
    public boolean validtime(Tx tx) {
        /*this transaction timestamp, new block generated and received time should less than 3mins diff*/
        boolean result = false;
        long txTime = tx.getTimestamp();
        // Both gaps must be strictly under 180000 ms, three minutes: a tx at 100000 against block
        // timestamp 250000 gives 150000 and passes, provided the current clock is also within
        // range.
        if (Math.abs(txTime - this.timestamp) < 180000 && Math.abs(txTime - System.currentTimeMillis()) < 180000L) {
            result = true;
        }
        return result;
    }


    //check if this hash exist in this block
    public boolean containsHash(String txhash) {
        boolean result = false;
        // hash must be non-null; equals is case-sensitive, so the argument must be lowercase hex
        // like the hashes produced here.
        for (String hash : this.hash) {
            if (hash.equals(txhash)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int compareTo(Object o) {
        return compareTo((Block)o);
    }
}
