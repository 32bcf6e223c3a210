/*
 * Two storage tests. The leveldb test stores a genesis and one transaction, checks the balance,
 * checks that storing block 1 again leaves it unchanged, and checks that printall2's export file
 * parses back into the stored blocks. The SQLiteDB test checks which block is latest and that
 * getNext hands on the following blocks in index order.
 */
package com.veltevik.blockchain.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltevik.blockchain.node.Main_Server;
import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Tx;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LevelDbStorageTest {

    /**
     * Export files are found by name, eight digits, an underscore and six digits, in the working
     * folder.
     */
    private static Set<Path> exports() throws Exception {
        try (Stream<Path> files = Files.list(Path.of(""))) {
            return files.filter(f -> f.getFileName().toString().matches("\\d{8}_\\d{6}")).collect(Collectors.toSet());
        }
    }

    @Test
    void printall2WritesOneJsonLinePerBlock(@TempDir Path dir) throws Exception {
        KeyPair keys = new KeyPair(dir.resolve("keys").toString());
        String receiver = new KeyPair(dir.resolve("other").toString()).wallet;
        leveldb db = new leveldb(new File(dir.toFile(), "chain"));
        Block genesis = new Block(keys.wallet + ":1000");
        db.addGenesis("0", genesis);
        long time = System.currentTimeMillis();
        byte[] sig = Main_Server.signtx(keys.getPrivateKey(), (receiver + 10 + time).getBytes());
        db.add("1", new Tx(1, genesis.getHash()[0], keys.wallet, receiver, 10, sig, keys.getPublicKey().getEncoded(), time));
        // The genesis gives 1000 units and the transaction sends 10, so 990 remain.
        assertEquals(990, db.balance2(keys.wallet));
        // a block stored again under its index counts once
        db.addBlock("1", db.get("1"));
        assertEquals(990, db.balance2(keys.wallet));

        Set<Path> before = exports();
        db.printall2();
        Set<Path> written = exports();
        // Removing the files that existed before leaves only the one printall2 just wrote.
        written.removeAll(before);
        assertEquals(1, written.size());
        Path file = written.iterator().next();
        List<String> lines = Files.readAllLines(file);
        // The file is deleted so exports do not pile up in the working folder.
        Files.delete(file);

        // getall runs before closeDB so the comparison uses the same stored blocks.
        ArrayList<Block> stored = db.getall();
        db.closeDB();
        assertEquals(stored.size(), lines.size());
        for (int i = 0; i < lines.size(); i++) {
            Block read = new Block((JSONObject) new JSONParser().parse(lines.get(i)));
            assertEquals(stored.get(i).toString(), read.toString());
            assertArrayEquals(stored.get(i).getHash(), read.getHash());
        }
        // The genesis plus block 1 make two lines.
        assertEquals(2, lines.size());
    }

    @Test
    void sqliteKeepsLatestAndHandsOnTheNextBlocksInOrder(@TempDir Path dir) {
        SQLiteDB db = new SQLiteDB(dir.resolve("chain.db").toString());
        long time = System.currentTimeMillis();
        // a transaction stored before any block becomes the latest
        db.add("1", new Tx(1, "0", "A", "B", 5, new byte[] {1}, new byte[] {2}, time));
        // A transaction added at key "1" becomes a block of index 1 and the latest block.
        assertEquals(1, db.getlatest().getIndex());
        // Adds ten blocks, indexes 2 to 11, each holding one transaction of 1 unit.
        for (long i = 2; i <= 11; i++) {
            Tx tx = new Tx(i, "h", "A", "B", 1, new byte[] {1}, new byte[] {2}, time);
            db.addBlock(Long.toString(i), new Block(i, new String[] {tx.getHash()}, time, new Tx[] {tx}));
        }
        // Starting from index 1 and its hash, getNext returns all ten later blocks in ascending
        // order.
        ArrayList<Block> next = db.getNext(1, db.get("1").getHash());
        assertEquals(List.of(2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L), next.stream().map(Block::getIndex).collect(Collectors.toList()));
    }
}
