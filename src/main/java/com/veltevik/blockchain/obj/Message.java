/*
 * Carries a peer request or response: a type code plus optional blocks, transactions, a hash and
 * an index. MessageBuilder fills one Message field by field, and toJSON and the JSON constructor
 * translate between that object and a json-simple map using codes 0 to 8 for the type. Only type,
 * blocks and hash travel through JSON; txs and index survive only Java serialization, whose
 * incoming classes CLASSES restricts.
 */
package com.veltevik.blockchain.obj;

import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Message implements Serializable {
    /**
     * JSON codes follow declaration order, READY as 0 through RSP_PRE_BLOCK as 8; both conversion
     * methods hard-code this mapping, so adding or reordering constants means updating both.
     */
    public enum MESSAGE_TYPE {READY,INFO_NEW_BLOCK, REQ_ALL_BLOCKS, RSP_ALL_BLOCKS, REQ_CHECK, RSP_CHECK, RSP_NEW_BLOCK,REQ_PRE_BLOCK,RSP_PRE_BLOCK}

    private static final long serialVersionUID = 1L;
    /**
     * The classes a message read from a peer may be built of; any other class is refused before
     * it is built.
     */
    public static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter(
            "com.veltevik.blockchain.obj.*;java.lang.*;java.util.*;!*");
    public MESSAGE_TYPE type;
    public List<Block> blocks;
    public List<Tx> txs;
    public String hash;
    public long index;

    @Override
    public String toString() {
        return String.format(
                "Message {type=%s, blocks=%s}",
                type,blocks);
    }

    public Message() {
    }

    /**
     * Expects a map parsed from JSON text, where json-simple yields whole numbers as Long; an
     * unknown code leaves type null, and txs and index keep their defaults.
     */
    public Message(JSONObject json) {
        if (json.containsKey("MESSAGE_TYPE")) {
            // The cast needs a Long; a map from toJSON passed in directly holds an Integer here
            // and would throw ClassCastException.
            Long type = (Long) (json.get("MESSAGE_TYPE"));
            if (type == 0) {
                this.type = MESSAGE_TYPE.READY;
            } else if (type == 1) {
                this.type = MESSAGE_TYPE.INFO_NEW_BLOCK;
            } else if (type == 2) {
                this.type = MESSAGE_TYPE.REQ_ALL_BLOCKS;
            } else if (type == 3) {
                this.type = MESSAGE_TYPE.RSP_ALL_BLOCKS;
            } else if (type == 4) {
                this.type = MESSAGE_TYPE.REQ_CHECK;
            } else if (type == 5) {
                this.type = MESSAGE_TYPE.RSP_CHECK;
            } else if (type == 6) {
                this.type = MESSAGE_TYPE.RSP_NEW_BLOCK;
            }else if(type == 7) {
                this.type = MESSAGE_TYPE.REQ_PRE_BLOCK;
            }else if(type == 8) {
                this.type = MESSAGE_TYPE.RSP_PRE_BLOCK;
            }
        }
        if (json.containsKey("blocks")) {
            List<Block> blockList = new ArrayList<>();
            JSONArray arrayJson = (JSONArray) json.get("blocks");
            for (int i = 0; i < arrayJson.size(); i++) {
                JSONObject JSONBlock = (JSONObject) arrayJson.get(i);
                blockList.add(new Block(JSONBlock));
            }
            this.blocks = blockList;
        }

        if (json.containsKey("hash")) {
            this.hash = (String) json.get("hash");
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Tags the map as a message; the JSON constructor does not read this key.
        json.put("type", "msg");
        if (type == MESSAGE_TYPE.READY) {
            json.put("MESSAGE_TYPE", 0);
        } else if (type == MESSAGE_TYPE.INFO_NEW_BLOCK) {
            json.put("MESSAGE_TYPE", 1);
        } else if (type == MESSAGE_TYPE.REQ_ALL_BLOCKS) {
            json.put("MESSAGE_TYPE", 2);
        } else if (type == MESSAGE_TYPE.RSP_ALL_BLOCKS) {
            json.put("MESSAGE_TYPE", 3);
        } else if (type == MESSAGE_TYPE.REQ_CHECK) {
            json.put("MESSAGE_TYPE", 4);
        } else if (type == MESSAGE_TYPE.RSP_CHECK) {
            json.put("MESSAGE_TYPE", 5);
        } else if (type == MESSAGE_TYPE.RSP_NEW_BLOCK) {
            json.put("MESSAGE_TYPE", 6);
        } else if(type == MESSAGE_TYPE.REQ_PRE_BLOCK){
            json.put("MESSAGE_TYPE", 7);
        }else if(type == MESSAGE_TYPE.RSP_PRE_BLOCK){
            json.put("MESSAGE_TYPE", 8);
        }
        // Each block is nested through Block.toJSON, which the JSON constructor reverses with the
        // Block JSON constructor.
        if (blocks != null) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < blocks.size(); i++) {
                jsonArray.add(blocks.get(i).toJSON());
            }
            json.put("blocks", jsonArray);
        }
        if (hash != null) {
            json.put("hash", hash);
        }
        return json;
    }

    /**
     * Every with method writes into one shared Message and build returns that same instance, so
     * calling a with method after build changes the message already returned.
     */
    public static class MessageBuilder {
        private final Message msg = new Message();

        public MessageBuilder withType(MESSAGE_TYPE type) {
            this.msg.type = type;
            return this;
        }

        /**
         * Takes a raw List, so element types are not checked here; the list is stored by
         * reference.
         */
        public MessageBuilder withBlocks(List blocks) {
            this.msg.blocks = blocks;
            return this;
        }

        public MessageBuilder withTxs(List txs){
            this.msg.txs = txs;
            return this;
        }
        public MessageBuilder withHash(String hash){
            this.msg.hash = hash;
            return this;
        }
        public MessageBuilder withIndex(long index) {
            this.msg.index = index;
            return this;
        }

        public Message build() {
            return this.msg;
        }
    }

}
