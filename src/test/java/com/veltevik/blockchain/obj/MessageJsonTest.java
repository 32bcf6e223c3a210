/*
 * Builds a two-block chain in memory, a genesis giving 500000000 units to one key's address and a
 * block with one signed transaction of 100 units to another address. It turns the chain into a
 * Message, writes it as JSON text and parses it back, much as it would cross a socket. It then
 * checks that the type, indexes, genesis text, hashes, transaction fields and signature bytes
 * survive. It also checks that the blocks and transactions read back are equal to the originals
 * and hash alike.
 */
package com.veltevik.blockchain.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltevik.blockchain.node.Main_Server;
import com.veltevik.blockchain.utils.KeyPair;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageJsonTest {

    @Test
    void allBlocksMessageSurvivesTheJsonWire(@TempDir Path dir) throws Exception {
        KeyPair keys = new KeyPair(dir.resolve("keys").toString());
        Block genesis = new Block(keys.wallet + ":500000000");
        String receiver = new KeyPair(dir.resolve("other").toString()).wallet;
        long time = System.currentTimeMillis();
        // The signed text is receiver, amount and time joined.
        byte[] sig = Main_Server.signtx(keys.getPrivateKey(), (receiver + 100 + time).getBytes());
        // Transaction index 1 links back to the genesis through the first entry of its hash array.
        Tx tx = new Tx(1, genesis.getHash()[0], keys.wallet, receiver, 100, sig, keys.getPublicKey().getEncoded(), time);
        Block block = new Block(1, new String[] {tx.getHash()}, time, new Tx[] {tx});

        Message sent = new Message.MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_ALL_BLOCKS)
                .withBlocks(Arrays.asList(genesis, block)).build();
        // The whole message becomes one JSON string, the form a line on the wire would carry.
        String line = sent.toJSON().toJSONString();
        Message read = new Message((JSONObject) new JSONParser().parse(line));

        assertEquals(Message.MESSAGE_TYPE.RSP_ALL_BLOCKS, read.type);
        List<Block> blocks = read.blocks;
        assertEquals(2, blocks.size());
        assertEquals(0, blocks.get(0).getIndex());
        assertEquals(genesis.getGenesis(), blocks.get(0).getGenesis());
        assertArrayEquals(genesis.getHash(), blocks.get(0).getHash());
        assertEquals(1, blocks.get(1).getIndex());
        // Only the genesis block carries genesis text.
        assertNull(blocks.get(1).getGenesis());
        assertArrayEquals(block.getHash(), blocks.get(1).getHash());
        Tx back = blocks.get(1).getTx()[0];
        assertEquals(tx.getHash(), back.getHash());
        assertEquals(tx.getSender(), back.getSender());
        assertEquals(tx.getReceiver(), back.getReceiver());
        assertEquals(tx.getAmount(), back.getAmount());
        assertArrayEquals(sig, back.getSigData());
        // read back with new arrays, blocks and transactions still equal and hash alike
        assertEquals(tx, back);
        assertEquals(block, blocks.get(1));
        // HashSet finds the originals only if hashCode agrees with equals for blocks read back
        // into new arrays.
        assertTrue(new HashSet<>(blocks).containsAll(Arrays.asList(genesis, block)));
    }
}
