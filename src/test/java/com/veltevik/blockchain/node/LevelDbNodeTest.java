/*
 * Starts full nodes and wallets through the Program helper, each in a JVM of its own under a
 * folder per test method, and drives them with console commands and expected output lines.
 * startNode writes a node.conf with fresh ports and returns once the node prints its start line
 * and the JSON port accepts connections. The key folders that wallet() creates beforehand give the
 * addresses credited in the genesis string, and startWallet later loads those same keys. The tests
 * cover sending, rejected transactions, restarts, peer sync, the JSON line protocol and signaling.
 */
package com.veltevik.blockchain.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.obj.Tx;
import com.veltevik.blockchain.utils.Agent;
import com.veltevik.blockchain.utils.KeyPair;
import com.veltevik.blockchain.webrtc.SignalingServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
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

/** The LevelDB full node and the wallet library, each in a JVM of its own. */
@Timeout(180)
class LevelDbNodeTest {
    /**
     * Genesis amount for each credited address; the wallets print it as 100.00000000, that is,
     * 10000000000 divided by 10^8.
     */
    private static final String COINS = "10000000000";

    private Path dir;
    /**
     * Overwritten by every startNode call, so these always refer to the node started last.
     */
    private int port;
    private int jsonPort;
    private int signalingPort;

    private Program startNode(String name, String genesis, String nodes) throws Exception {
        Path home = dir.resolve(name);
        Files.createDirectories(home);
        port = Program.freePort();
        jsonPort = Program.freePort();
        signalingPort = Program.freePort();
        // genesis holds address:amount entries joined by ";", and node holds host:port entries.
        Files.writeString(home.resolve("node.conf"), "datapath=\"chaindata\"\nkeypath=\"keys\"\nport=\"" + port
                + "\"\njsonport=\"" + jsonPort + "\"\nsignalingport=\"" + signalingPort + "\"\ngenesis=\"" + genesis
                + "\"\nnode=\"" + nodes + "\"\n");
        Program node = new Program(home, "com.veltevik.blockchain.node.Main_Server", "node.conf");
        node.next("Server started on port");
        // The JSON listener runs in its own thread, so the start line alone does not show that
        // this port is open.
        Program.awaitPort(jsonPort);
        return node;
    }

    private Program startWallet(String keys, int nodePort) throws Exception {
        // Runs in dir, so the key folder is the one wallet(keys) filled, and the chain lands in
        // keys + "-chain".
        return new Program(dir, WalletProcess.class.getName(), keys + "-chain", keys, Integer.toString(nodePort));
    }

    private String wallet(String keys) {
        // A missing folder gets a new pair saved into it, so calling this before startWallet fixes
        // the address that the wallet process will later load.
        return new KeyPair(dir.resolve(keys).toString()).wallet;
    }

    private static String last(Program node) throws Exception {
        return node.ask("last", "latest block :");
    }

    /** Types a console command until it answers with the line. */
    private static void awaitLine(Program node, String command, String line) throws Exception {
        String answer = "";
        // Up to 50 tries, 100 ms apart, stopping as soon as the reply matches; the assert then
        // checks the last reply.
        for (int tries = 0; tries < 50 && !answer.equals(line); tries++) {
            Thread.sleep(100);
            answer = node.ask(command, command + " :");
        }
        assertEquals(line, answer);
    }

    private void setUp(TestInfo info) throws Exception {
        // One folder per test method, so tests never share keys or chains.
        dir = Program.folder("leveldb-" + info.getTestMethod().get().getName());
    }

    @Test
    void walletSyncsAndSendsThroughTheNode(TestInfo info) throws Exception {
        setUp(info);
        String me = wallet("me");
        String other = wallet("other");
        try (Program node = startNode("node", me + ":" + COINS, "");
             Program wallet = startWallet("me", port)) {
            wallet.next("balance loaded: 100.00000000");
            // The amount is parsed by the wallet; waiting for "sent: 2.5" makes sure the send
            // completed before the balances are read.
            assertEquals("send: writing success", wallet.ask("send " + other + " 2.5", "send:"));
            wallet.next("sent: 2.5");
            // 100 − 2.5 = 97.5, and the other address holds the 2.5.
            assertEquals("balance: 97.5", wallet.ask("balance", "balance:"));
            assertEquals("balance: 2.5", wallet.ask("balance " + other, "balance:"));
            String block = last(node);
            assertTrue(block.contains("TX Block{index=1"), block);
            // The first 20 characters of the wallet's last block hash must appear in the node's
            // last block, showing that both hold the same block.
            assertTrue(block.contains(wallet.ask("last", "last:").split("hash='")[1].substring(0, 20)), block);
            // An empty amount and a non-numeric one are both refused with the same answer.
            assertEquals("send: Check amount", wallet.ask("send " + other + " ", "send:"));
            assertEquals("send: Check amount", wallet.ask("send " + other + " abc", "send:"));
        }
    }

    @Test
    void aBadSignatureDropsTheConnection(TestInfo info) throws Exception {
        setUp(info);
        KeyPair me = new KeyPair(dir.resolve("me").toString());
        String other = wallet("other");
        try (Program node = startNode("node", me.wallet + ":" + COINS, "");
             Socket socket = Program.connect(port)) {
            // a transaction refused for want of coin is refused again when it comes back, and
            // never put to the vote
            long time = System.currentTimeMillis();
            // One more than the whole genesis balance, so the signature is valid but the coin is
            // missing.
            long tooMuch = Long.parseLong(COINS) + 1;
            byte[] signed = Main_Server.signtx(me.getPrivateKey(), (other + tooMuch + time).getBytes());
            Tx unaffordable = new Tx(1, "0", me.wallet, other, tooMuch, signed, me.getPublicKey().getEncoded(), time);
            // The same transaction is sent twice and refused each time, and the hashmap count of 0
            // shows that nothing was queued.
            for (int i = 0; i < 2; i++) {
                new Agent(socket, 0).write(new Message.MessageBuilder().withType(Message.MESSAGE_TYPE.INFO_NEW_BLOCK)
                        .withTxs(List.of(unaffordable)).build());
                node.next("not enough coin");
            }
            assertEquals("hashmap : 0", node.ask("hashmap", "hashmap :"));

            // The signature covers the amount 99 while the Tx carries 100, so verification fails.
            byte[] signature = Main_Server.signtx(me.getPrivateKey(), (other + 99 + time).getBytes());
            Tx tx = new Tx(1, "0", me.wallet, other, 100, signature, me.getPublicKey().getEncoded(), time);
            new Agent(socket, 0).write(new Message.MessageBuilder().withType(Message.MESSAGE_TYPE.INFO_NEW_BLOCK)
                    .withTxs(List.of(tx)).build());
            // Bounds the wait; read returning -1 means the node closed the connection.
            socket.setSoTimeout(30000);
            assertEquals(-1, socket.getInputStream().read());
            node.next("Invalid signature");
        }
        // an object of a class no message is built of is refused, and the connection dropped
        try (Program node = startNode("node", me.wallet + ":" + COINS, "");
             Socket socket = Program.connect(port)) {
            // A plain serialized File, not a Message, goes to a second node, because the first one
            // dropped this test's connection.
            new ObjectOutputStream(socket.getOutputStream()).writeObject(new File("x"));
            socket.setSoTimeout(30000);
            assertEquals(-1, socket.getInputStream().read());
            node.next("REJECTED");
        }
    }

    @Test
    void aRestartedWalletCatchesUp(TestInfo info) throws Exception {
        setUp(info);
        String me = wallet("me");
        String friend = wallet("friend");
        // Both addresses start with COINS, so either wallet can send.
        try (Program node = startNode("node", me + ":" + COINS + ";" + friend + ":" + COINS, "")) {
            try (Program wallet = startWallet("me", port)) {
                wallet.next("balance loaded: 100.00000000");
                wallet.ask("send " + friend + " 1", "send:");
                wallet.next("sent: 1.0");
            }
            try (Program wallet = startWallet("friend", port)) {
                // 100 + 1 received from me.
                wallet.next("balance loaded: 101.00000000");
                wallet.ask("send " + me + " 2", "send:");
                wallet.next("sent: 2.0");
            }
            try (Program wallet = startWallet("me", port)) {
                // 100 − 1 + 2 = 101, the friend's send to me having been made while this wallet
                // was stopped; its chain folder me-chain is reused.
                wallet.next("balance loaded: 101.00000000");
                String block = wallet.ask("last", "last:");
                // Genesis is index 0, so the two sends end at index 2.
                assertTrue(block.contains("TX Block{index=2"), block);
            }
        }
    }

    @Test
    void aPeerNodeSyncsAndTakesPartInTransactions(TestInfo info) throws Exception {
        setUp(info);
        String me = wallet("me");
        String other = wallet("other");
        String genesis = me + ":" + COINS;
        // Only fills the node entry of the first node; the second node takes its own ports from
        // startNode.
        int secondPort = Program.freePort();
        // The first node lists the second by this machine's address, so it counts connections
        // from here as node connections.
        try (Program first = startNode("first", genesis, "127.0.0.1:" + secondPort);
             Program wallet = startWallet("me", port)) {
            // Kept because startNode for the second node overwrites port.
            int firstPort = port;
            wallet.next("balance loaded: 100.00000000");
            assertEquals("send: writing success", wallet.ask("send " + other + " 1", "send:"));
            first.next("k =1");
            String synced = last(first);
            assertTrue(synced.contains("TX Block{index=1"), synced);
            String nodes;
            try (Program second = startNode("second", genesis, "localhost:" + firstPort)) {
                // The second node must show the same last block as the first before any new
                // transaction is made.
                second.next("synced blockchain");
                assertEquals(synced, last(second));

                // Sent through the wallet attached to the first node; the block must reach the
                // second node, so its last block changes and then matches the first node's.
                assertEquals("send: writing success", wallet.ask("send " + other + " 2", "send:"));
                second.next("k =1");
                first.next("k =2");
                String relayed = last(second);
                assertNotEquals(synced, relayed);
                assertEquals(last(first), relayed);
                nodes = first.ask("nodes", "nodes :");
            }
            // the second node leaves and is no longer counted among the nodes
            int before = Integer.parseInt(nodes.split(": ")[1]);
            // try-with-resources has closed the second node, so the count must drop by one.
            awaitLine(first, "nodes", "nodes : " + (before - 1));
        }
    }

    @Test
    void jsonClientsGetJsonLines(TestInfo info) throws Exception {
        setUp(info);
        try (Program node = startNode("node", wallet("me") + ":" + COINS, "");
             Socket socket = Program.connect(jsonPort)) {
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Type 2 asks for the chain; the reply is type 3 with a blocks array that here holds
            // only the genesis block.
            out.write("{\"type\":\"msg\",\"MESSAGE_TYPE\":2}\n".getBytes(StandardCharsets.UTF_8));
            JSONObject all = (JSONObject) new JSONParser().parse(in.readLine());
            assertEquals(3L, all.get("MESSAGE_TYPE"));
            JSONArray blocks = (JSONArray) all.get("blocks");
            assertEquals(1, blocks.size());
            // Genesis entries start with the wallet prefix BDCE.
            assertTrue(((JSONObject) blocks.get(0)).get("genesis").toString().startsWith("BDCE"));

            // another genesis handed in does not replace the node's own
            String foreign = new Block(wallet("other") + ":" + COINS).toJSON().toJSONString();
            out.write(("{\"type\":\"msg\",\"MESSAGE_TYPE\":3,\"blocks\":[" + foreign + "]}\n").getBytes(StandardCharsets.UTF_8));
            out.write("{\"type\":\"msg\",\"MESSAGE_TYPE\":2}\n".getBytes(StandardCharsets.UTF_8));
            // After the foreign genesis, the same request must return the unchanged chain.
            assertEquals(all, new JSONParser().parse(in.readLine()));

            out.write("not json\n".getBytes(StandardCharsets.UTF_8));
            JSONObject check = (JSONObject) new JSONParser().parse(in.readLine());
            // A line that is not JSON is answered with type 4, with the line itself in hash.
            assertEquals(4L, check.get("MESSAGE_TYPE"));
            assertEquals("not json", check.get("hash"));
            // clients that close, this one and the port check, are no longer counted
            socket.close();
            // The connection that Program.awaitPort opened during startNode is counted too, so 0
            // is reached only after both are gone.
            awaitLine(node, "clients", "clients : 0");
        }
    }

    @Test
    void signalingPairsAnOfferWithAnAnswer(TestInfo info) throws Exception {
        setUp(info);
        try (Program node = startNode("node", wallet("me") + ":" + COINS, "")) {
            // a peer that leaves after its offer takes the offer with it
            try (Socket quitter = Program.connect(signalingPort)) {
                // The server sends Java-serialized strings, while peers answer with plain text
                // lines.
                ObjectInputStream quitterIn = new ObjectInputStream(quitter.getInputStream());
                assertEquals("givemeoffer", quitterIn.readObject());
                quitter.getOutputStream().write("{\"type\":\"offer\",\"sdp\":\"q\"}\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("myId:0", quitterIn.readObject());
            }
            // Gives the server time to notice the quitter has left before the next peer arrives.
            Thread.sleep(500);
            try (Socket offerer = Program.connect(signalingPort)) {
                ObjectInputStream offererIn = new ObjectInputStream(offerer.getInputStream());
                assertEquals("givemeoffer", offererIn.readObject());
                offerer.getOutputStream().write("{\"type\":\"offer\",\"sdp\":\"o\"}\n".getBytes(StandardCharsets.UTF_8));
                // The id is 1 although peer 0 left, so ids are not reused.
                assertEquals("myId:1", offererIn.readObject());
                Socket answerer = Program.connect(signalingPort);
                ObjectInputStream answererIn = new ObjectInputStream(answerer.getInputStream());
                // The answerer gets the offerer's offer, not the quitter's, with 1 matching the
                // offerer's myId:1.
                assertEquals("offer//2//1//{\"type\":\"offer\",\"sdp\":\"o\"}", answererIn.readObject());
                answerer.getOutputStream().write("answer//2//1//the-answer\n".getBytes(StandardCharsets.UTF_8));
                // The answer, sent in the same "//"-separated form, reaches the offerer reduced to
                // its last field.
                assertEquals("the-answer", offererIn.readObject());
                assertThrows(EOFException.class, offererIn::readObject, "the offerer stays connected");
            }
            // a second server on the same port tells why it stopped
            PrintStream err = System.err;
            ByteArrayOutputStream errors = new ByteArrayOutputStream();
            // Autoflush pushes the printed trace into the buffer, and finally restores System.err
            // even if start throws.
            System.setErr(new PrintStream(errors, true));
            try {
                SignalingServer.start(new String[] {Integer.toString(signalingPort)});
            } finally {
                System.setErr(err);
            }
            assertTrue(errors.toString().contains("BindException"), errors.toString());
        }
    }
}
