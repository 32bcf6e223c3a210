/*
 * Runs the SQLite full node and the console wallet as separate processes through Program and
 * checks what they print and what the node answers on its sockets. Each test calls folders()
 * first, because startNode, startWallet, walletWithCoins and address all read nodeDir and
 * walletDir. walletWithCoins writes a genesis into the node's database before startNode, so the
 * node starts on that chain. The node gets a free port as its argument, but the tests reach it on
 * the fixed ports 8146 and 8147. Try-with-resources closes the wallet and then the node, killing
 * both processes even when an assertion fails.
 */
package com.veltevik.blockchain.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.obj.Tx;
import com.veltevik.blockchain.utils.KeyPair;
import com.veltevik.blockchain.utils.SQLiteDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.Timeout;

/** The SQLite full node and the console wallet, each in a JVM of its own, on the fixed ports. */
@Timeout(180)
class SqlProgramsTest {
    private Path nodeDir;
    private Path walletDir;

    /**
     * Each test method gets its own folder under it/, emptied by Program.folder, so an earlier run
     * leaves no database or keys behind.
     */
    private void folders(TestInfo info) throws Exception {
        Path dir = Program.folder("sql-" + info.getTestMethod().get().getName());
        // createDirectories returns the chaindata path, so getParent gives back the program's own
        // folder, which becomes its working folder.
        nodeDir = Files.createDirectories(dir.resolve("node/chaindata")).getParent();
        walletDir = Files.createDirectories(dir.resolve("wallet/chaindata")).getParent();
    }

    private Program startNode() throws Exception {
        Program node = new Program(nodeDir, "com.veltevik.blockchain.node.Main_Server_SQL",
                Integer.toString(Program.freePort()));
        // Waits for the start line, then for port 8146 to accept a connection, then reads past the
        // "remove client id:" line so later searches begin after it.
        node.next("Server started on port");
        Program.awaitPort(8146);
        node.next("remove client id:");
        return node;
    }

    private Program startWallet() throws Exception {
        // -Dfullnode points the wallet at this machine; commands are typed only after "synced
        // blockchain", so they run on a synced chain.
        Program wallet = new Program(walletDir, "-Dfullnode=127.0.0.1", "com.veltevik.blockchain.node.Main_Client_SQL");
        wallet.next("synced blockchain");
        return wallet;
    }

    /** A node whose stored genesis gives the wallet 100 coin; returns the wallet's address. */
    private String walletWithCoins() {
        // The key pair in walletDir/clientkey supplies the address that the genesis funds.
        String wallet = new KeyPair(walletDir.resolve("clientkey").toString()).wallet;
        // The genesis text is "address:amount"; 10000000000 units show as 100.0coin, so one coin
        // is 100000000 units.
        new SQLiteDB(nodeDir.resolve("chaindata/server.db").toString())
                .addGenesis("0", new Block(wallet + ":10000000000"));
        return wallet;
    }

    private String address() {
        // A second key folder gives an address that holds no coin.
        return new KeyPair(walletDir.resolve("other").toString()).wallet;
    }

    @Test
    void aNewNodeAndWalletShareTheGenesis(TestInfo info) throws Exception {
        folders(info);
        try (Program node = startNode(); Program wallet = startWallet()) {
            assertTrue(Files.exists(nodeDir.resolve("chaindata/server.db")));
            assertTrue(Files.exists(walletDir.resolve("chaindata/client.db")));
            String genesis = node.ask("last", "latest block :");
            assertTrue(genesis.contains("GENESIS Block{index=0"), genesis);
            // The node prefixes its line with "latest block : ", and the wallet's line carries the
            // same text without it, so both hold the same genesis.
            assertEquals("latest block : " + wallet.ask("last", "GENESIS"), genesis);
            // The fresh genesis funds no one, so a new wallet has nothing.
            assertEquals("0.0coin", wallet.ask("getbalance", "coin"));
        }
    }

    @Test
    void sendMovesCoinsOnNodeAndWallet(TestInfo info) throws Exception {
        folders(info);
        String me = walletWithCoins();
        String other = address();
        try (Program node = startNode(); Program wallet = startWallet()) {
            assertEquals("100.0coin", wallet.ask("getbalance", "coin"));
            wallet.type("send:" + other + ":1");
            // The "k =1" line is awaited as the sign that the send has finished before the chain
            // is read.
            wallet.next("k =1");
            String block = wallet.ask("last", "TX Block");
            assertTrue(block.contains("index=1"), block);
            // Node and wallet both report block 1 as their latest block.
            assertEquals("latest block : " + block, node.ask("last", "latest block :"));
            assertEquals("99.0coin", wallet.ask("getbalance", "coin"));
            // 100 minus the 1 sent leaves 99 in the wallet and 1 at the other address.
            assertEquals("1.0coin", wallet.ask("getbalance:" + other, "coin"));

            char last = other.charAt(35);
            // Changes the last of the 36 characters, to 3 if it was 2 and otherwise to 2, so the
            // address differs in exactly one place.
            String broken = other.substring(0, 35) + (last == '2' ? '3' : '2');
            assertEquals("invalid wallet address", wallet.ask("send:" + broken + ":1", "invalid"));
            // 100 coin is more than the 99 left.
            assertEquals("not enough coin", wallet.ask("send:" + other + ":100", "coin"));
            // An empty amount, a non-number and a missing amount all get "Check amount".
            assertEquals("Check amount", wallet.ask("send:" + other + ":", "amount"));
            assertEquals("Check amount", wallet.ask("send:" + other + ":abc", "amount"));
            assertEquals("Check amount", wallet.ask("send:" + other, "amount"));
            // None of the refused sends changed the balance.
            assertEquals("99.0coin", wallet.ask("getbalance", "coin"));

            // a transaction refused for want of coin stays refused when it comes again, and one
            // ahead of the chain is refused without ending the connection
            KeyPair poor = new KeyPair(walletDir.resolve("other").toString());
            KeyPair rich = new KeyPair(walletDir.resolve("clientkey").toString());
            long time = System.currentTimeMillis();
            // The signature covers receiver, amount and time joined as text; 500000000 units are 5
            // coin, more than the 1 coin the other address holds.
            byte[] signed = Main_Server.signtx(poor.getPrivateKey(), (me + 500000000 + time).getBytes());
            Tx unaffordable = new Tx(2, "0", poor.wallet, me, 500000000, signed, poor.getPublicKey().getEncoded(), time);
            signed = Main_Server.signtx(rich.getPrivateKey(), (other + 1 + time).getBytes());
            // Index 9 is far past the chain's latest index of 1, and the node reports "Unmatched
            // hash code".
            Tx ahead = new Tx(9, "0", me, other, 1, signed, rich.getPublicKey().getEncoded(), time);
            try (Socket socket = Program.connect(8146)) {
                // The unaffordable transaction goes twice to show it is refused again, and the
                // third message on the same socket shows the node still reads it.
                for (Tx tx : List.of(unaffordable, unaffordable, ahead)) {
                    // A new ObjectOutputStream for each message writes a fresh stream header in
                    // front of each object.
                    new ObjectOutputStream(socket.getOutputStream()).writeObject(new Message.MessageBuilder()
                            .withType(Message.MESSAGE_TYPE.INFO_NEW_BLOCK).withTxs(List.of(tx)).build());
                    // Each refusal is awaited before the next message goes out.
                    node.next(tx == ahead ? "Unmatched hash code" : "not enough coin");
                }
            }
            // No refused transaction added a block.
            assertEquals("latest block : " + block, node.ask("last", "latest block :"));
        }
    }

    @Test
    void getlatestblockKeepsTheLinkToTheNode(TestInfo info) throws Exception {
        folders(info);
        walletWithCoins();
        String other = address();
        try (Program node = startNode(); Program wallet = startWallet()) {
            // getlatestblock is typed just before a send, and the send still finishes and reaches
            // the node as block 1.
            wallet.type("getlatestblock");
            wallet.type("send:" + other + ":3");
            wallet.next("k =1");
            String block = node.ask("last", "latest block :");
            assertTrue(block.contains("TX Block{index=1"), block);
        }
    }

    @Test
    void jsonClientsGetTheBlocks(TestInfo info) throws Exception {
        folders(info);
        try (Program node = startNode(); Socket socket = Program.connect(8147)) {
            // On port 8147, one JSON line with MESSAGE_TYPE 2 gets back one JSON line with
            // MESSAGE_TYPE 3 and a blocks array.
            socket.getOutputStream().write("{\"type\":\"msg\",\"MESSAGE_TYPE\":2}\n".getBytes(StandardCharsets.UTF_8));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            JSONObject all = (JSONObject) new JSONParser().parse(in.readLine());
            // The JSON parser reads whole numbers as Long, hence 3L, while the block index arrives
            // as the text "0".
            assertEquals(3L, all.get("MESSAGE_TYPE"));
            assertEquals("0", ((JSONObject) ((JSONArray) all.get("blocks")).get(0)).get("index"));
        }
    }
}
