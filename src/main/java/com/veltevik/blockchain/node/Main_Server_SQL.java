/*
 * Runs a blockchain node that keeps its chain in a SQLite-backed store, starts a signaling thread
 * and two socket-acceptor threads, then reads console commands on the main thread. Messages from
 * connected parties arrive at processMsg, which syncs blocks, answers chain requests and handles
 * single-transaction announcements. Those announcements pass through validateTx, collect votes in
 * countVote and are written by storeTx once a majority is reached. Parties live in three static
 * lists chosen by an integer type (0 Java clients, 1 iOS clients, 2 peers), and iOS clients
 * receive JSON strings instead of Message objects. The lists, the store, the recent-hash window
 * and roundNumber are shared across threads, and the vote and hash-window methods are synchronized
 * on the class.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.obj.Tx;
import com.veltevik.blockchain.utils.Agent;
import com.veltevik.blockchain.utils.Agent_IOS;
import com.veltevik.blockchain.utils.KeyPair;
import com.veltevik.blockchain.utils.SQLiteDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.org.bobulous.java.crypto.keccak.FIPS202;

/**
 * All state is static, so every acceptor thread and the console loop work on the same lists and
 * store.
 */
public class Main_Server_SQL {
    /**
     * Written to the store only when it has no "latest" entry, which marks a fresh database.
     */
    private static final Block genesisBlock = new Block("");
    private static KeyPair keyPair = new KeyPair();//이 노드가 가지고 있는 지갑 정보

    /**
     * Copy-on-write lists let acceptor threads add or remove parties while a broadcast iterates,
     * with no ConcurrentModificationException. They are raw lists, so each loop casts to Agent or
     * Agent_IOS.
     */
    private static List peers = new CopyOnWriteArrayList();
    static List clients = new CopyOnWriteArrayList();
    static List iosClients = new CopyOnWriteArrayList();

    static int  nextClientId = 0;
    static int  nextIosClientId = 0;
    /**
     * Advances each time the number of votes for a hash reaches every connected party plus this
     * node.
     */
    private static int roundNumber = 1;
    static String logPrefix = "Main_Server : ";
    public static int lastindex=0;
    private static SQLiteDB database;
    /**
     * Sliding window of the 40 most recently accepted transaction hashes. Index 0 holds the oldest
     * and index 39 the newest, and slots stay null until 40 hashes have been added.
     */
    private static String[] recentHashes = new String[40];

    public static void main(String[] args) {
        Agent.plainMessages = true;
        start(args);
    }

    public static void start(String[] args) {
        // The store must be open before the network threads start, because every message handler
        // reads it. If it already exists, hashmap() is called on it instead of adding a genesis
        // block.
        database = new SQLiteDB("chaindata/server.db");
        if(database.get("latest")==null){
            System.out.println("no latest");
            database.addGenesis(Long.toString(genesisBlock.getIndex()), genesisBlock);
        }else{
            database.hashmap();
        }

        // Networking threads start before the blocking console loop, so they keep serving while
        // the main thread waits on stdin.
        SignalingStartThread signalingStart = new SignalingStartThread(args);
        signalingStart.start();

        JsonSocketAcceptor jsonAcceptor = new JsonSocketAcceptor();
        jsonAcceptor.start();

        SqlSocketAcceptor sqlAcceptor = new SqlSocketAcceptor();
        sqlAcceptor.start();

        String input="";
        BufferedReader sc = new BufferedReader(new InputStreamReader(System.in));
        // A null from readLine means stdin has closed and ends the loop. After an IOException,
        // input keeps its previous value. Only "aa" (total connection count) and "last" (latest
        // block) do anything; every other line is ignored.
        while (true) {
            try {
                input=sc.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (input == null) {
                break;
            }
            if (input.equals("aa")) {
                System.out.println("Connection : " + (peers.size() + clients.size() + iosClients.size()));

            }
            if(input.equals("last")){
                System.out.println("latest block : "+ database.getlatest().toString());
            }
        }
    }

    /**
     * Recomputes SHA3-256 hex over index, timestamp and genesis text joined as one string, and
     * compares it with the block's first hash. For example, index 0, timestamp 1000 and genesis
     * "g" hash the string "01000g". It is used only for blocks whose genesis is non-null.
     */
    private static boolean checkBlockHash(Block block) {
        String temp = sha3Hex(String.valueOf(block.getIndex()) + String.valueOf(block.getTimestamp()) + block.getGenesis());
        if(temp.equals(block.getHash()[0]))
            return true;
        return false;
    }

    /**
     * Delivers to the one party in the list picked by type whose id matches: 1 is iOS clients and
     * 2 is peers. If no id matches, or type is another value, nothing is sent. A failed write is
     * printed and the loop goes on.
     */
    public static void sendTo(int id, Message msg, int type){//type 0 = /java/client


        if (type == 0) {
            for (Agent c : (List<Agent>) clients) {
                if (c.id == id) {
                    try {
                        c.write(msg);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        else if(type==1){
            // iOS clients take text, so the message is rendered to JSON once, before the loop
            // looks for the id.
            StringWriter sendin = new StringWriter();
            try {
                msg.toJSON().writeJSONString(sendin);
            } catch (IOException e) {
                e.printStackTrace();
            }
                String so = sendin.toString();
                for (Agent_IOS c : (List<Agent_IOS>) iosClients) {
                    if (c.id == id) {
                    try {
                        c.write(so);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else if(type == 2){
            for (Agent c : (List<Agent>) peers) {
                if (c.id == id) {
                    try {
                        c.write(msg);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }}
        }
    }

    /**
     * Broadcasts to every peer, Java client and iOS client, except the party with the given id in
     * the list named by type (0 clients, 1 iOS clients, 2 peers). An equal id in one of the other
     * lists still receives the message.
     */
    public static void sendToExcept(int id, Message msg, int type){

        if (type == 0) {
            for (Agent c : (List<Agent>) peers) {
                try {
                    c.write(msg);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            for (Agent c : (List<Agent>) clients) {
                if (c.id != id) {
                    try {
                        c.write(msg);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            }
            // JSON for iOS clients is built once and reused for every one of them.
            StringWriter sendin = new StringWriter();
            try {
                msg.toJSON().writeJSONString(sendin);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String so = sendin.toString();

            for (Agent_IOS c : (List<Agent_IOS>) iosClients) {
                try {
                    c.write(so);
                } catch (SocketException e) {
                    e.printStackTrace();
                }

            }

        }
        else if (type == 1){
            for(Agent c : (List<Agent>) peers) {
                try {
                    c.write(msg);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            for (Agent c : (List<Agent>) clients) {
                try {
                    c.write(msg);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
            StringWriter sendin = new StringWriter();
            try {
                msg.toJSON().writeJSONString(sendin);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String so = sendin.toString();
            for(Agent_IOS c : (List<Agent_IOS>) iosClients){
                if(c.id != id){
                    try {
                        c.write(so);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        else if (type == 2){
            for(Agent c : (List<Agent>) peers) {
                if (c.id != id) {
                    try {
                        c.write(msg);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                }
            }
            StringWriter sendin = new StringWriter();
            try {
                msg.toJSON().writeJSONString(sendin);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String so = sendin.toString();

            for (Agent_IOS c : (List<Agent_IOS>) iosClients) {
                try {
                    c.write(so);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }

            for(Agent c : (List<Agent>) clients){
                try {
                    c.write(msg);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends to every connected party with no exclusion, with the same Message-or-JSON split as
     * sendToExcept.
     */
    public static void sendToAll(Message msg){

        for(Agent c : (List<Agent>) peers){
            try {
                c.write(msg);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        for( Agent c : (List<Agent>) clients){
            try {
                c.write(msg);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        StringWriter sendin = new StringWriter();
        try {
            msg.toJSON().writeJSONString(sendin);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String so = sendin.toString();

        for(Agent_IOS c : (List<Agent_IOS>) iosClients){
            try {
                c.write(so);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when the block stored at the transaction's index exists and already holds that
     * transaction. A missing block gives false.
     */
    public static boolean containstx(Tx newTx) {
        Block temp = database.get(Long.toString(newTx.getIndex()));

        if(temp != null) {
            if (temp.checkTxExist(newTx)) {
                System.out.println(logPrefix + "contains same tx");
                return true;
            }
            return false;
        }
        else{
            return false;
        }
    }

    /**
     * Shifts every slot one place left, which drops the oldest hash at index 0, then writes the
     * new hash at the end. After 41 additions, the first hash is gone.
     */
    private static synchronized void addRecentHash(String hash){
        for(int hashIdx = 0; hashIdx  < recentHashes.length - 1; hashIdx++) {
            recentHashes[hashIdx] = recentHashes[hashIdx + 1];
        }
        recentHashes[recentHashes.length - 1] = hash;

    }
    /**
     * Linear scan that skips unfilled null slots. Because it is synchronized on the class like
     * addRecentHash, it never sees the array halfway through a shift.
     */
    private static synchronized boolean containsRecentHash(String hash){
        boolean ret = false;
        for(String tmp : recentHashes){
            if(tmp == null) continue;
            if(tmp.equals(hash)){
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Result codes: 1 is valid and newly recorded, 3 is already in the recent window, 2 is a bad
     * signature or bad transaction hash, and 0 is any other rejection. The recent-window test
     * comes first, so a repeated hash returns 3 before any other check. Sync paths accept only 1
     * or 3, while the new-transaction handler also acts on 2 and 3.
     */
    private static int validateTx(Tx newTx){
        String newHash = newTx.getHash();
        if(containsRecentHash(newHash)) return 3;

        Block lastBlock = database.getlatest();
        // The block one index below the transaction; it is null when the store has none. It is
        // consulted only after the wallet check passes.
        Block prevBlock = database.get(Long.toString(newTx.getIndex() - 1));

        // A transaction aimed at an index below the latest block is rejected if that block already
        // holds it or if the block's validtime rejects it.
        if(lastBlock.getIndex() > newTx.getIndex()) {
            Block tmp = database.get(Long.toString(newTx.getIndex()));
            boolean result;
            if ((result = tmp.checkTxExist(newTx))) {
                System.out.println(logPrefix + "contains same tx");
                return 0;
            } else {
                result = tmp.validtime(newTx);
                if (!result) {
                    System.out.println(logPrefix + "invalid timestamp");
                    return 0;
                }
            }
        }
        try {
            // The signature covers receiver, amount and timestamp concatenated as text and turned
            // into bytes with the platform charset. The signer must build the same string for
            // verification to pass.
            if (!verifytx(getKey(newTx.getPubKey()), newTx.getSigData(), (newTx.getReceiver() + newTx.getAmount() + Long.toString(newTx.getTimestamp())).getBytes())) {
                System.out.println(logPrefix + "Invalid signature");
                return 2;
            }
        } catch (GeneralSecurityException e) {

            e.printStackTrace();
            return 0;
        }
        // The sender field must equal the wallet that keyPair derives from the attached public
        // key; otherwise the result is 0.
        if (newTx.getSender().equals(keyPair.getWallet(newTx.getPubKey()))) {
            // The sender's balance in the store must cover the amount.
            if(database.balance(newTx.getSender())<newTx.getAmount()){
                System.out.println(logPrefix + "Invalid Block Recieved : not enough coin");
                return 0;
            }
            // The stored previous block must contain the hash the transaction names as its
            // predecessor.
            if(prevBlock == null || !prevBlock.containsHash(newTx.getPreviousHash())){
                System.out.println("Unmatched hash code");
                return 0;
            }
            // Recomputes the transaction hash over index, previous hash, timestamp, sender,
            // amount, receiver, then public key and signature as hex, in that order. Changing the
            // order or a field breaks every existing hash. On a mismatch, both values are printed
            // and 2 is returned.
            if(!(sha3Hex(String.valueOf(newTx.getIndex())+newTx.getPreviousHash()+ String.valueOf(newTx.getTimestamp()) + newTx.getSender() +newTx.getAmount()+newTx.getReceiver()+FIPS202.hexFromBytes(newTx.getPubKey())+ FIPS202.hexFromBytes(newTx.getSigData()))).equals(newTx.getHash())){
                System.out.println("Invalid hash code");
                System.out.println(sha3Hex(String.valueOf(newTx.getIndex())+newTx.getPreviousHash()+ String.valueOf(newTx.getTimestamp()) + newTx.getSender() +newTx.getAmount()+newTx.getReceiver()+FIPS202.hexFromBytes(newTx.getPubKey())+ FIPS202.hexFromBytes(newTx.getSigData())));
                System.out.println(newTx.getHash());
                return 2;
            }
        }else{
            System.out.println(logPrefix + "Invalid Wallet");
            return 0;
        }
        // Only transactions that pass every check enter the window, so a later copy of the same
        // hash returns 3 without being checked again.
        addRecentHash(newHash);
        return 1;
    }

    /**
     * con counts connected parties, and con + 1 adds this node. A hash is counted only if the
     * store has a pending entry for it. The stored count is read, raised by one, and con(hash) is
     * called on the store. With con = 3 the threshold is (3+1)/2 = 2, so counts 3 and 4 each call
     * storeTx. At 4, which equals con + 1, the entry is deleted and the round advances.
     */
    private static synchronized void countVote(String hash){
        int con = clients.size() + iosClients.size() + peers.size();
        if(database.containsKey(hash)) {
            int tmpCount = database.getc(hash);
            tmpCount += 1;
            database.con(hash);
            if(tmpCount > ((con+1)/2)){ //validator의 과반 이상 투표
                storeTx(database.gettx(hash));
            }
            if(tmpCount == (con+ 1)) {
                database.deletec(hash);
                System.out.println("k " + roundNumber);
                roundNumber+=1;
            }

        }
    }

    /**
     * Both branches add the transaction to the store under its index as a string key. Being
     * synchronized keeps it in step with countVote.
     */
    private static synchronized void storeTx(Tx newTx){
        Block lastBlock = database.getlatest();
        Block tmp;
        boolean result;
        if(lastBlock.getIndex() > newTx.getIndex()){
            tmp = database.get(Long.toString(newTx.getIndex()));
            result = tmp.checkTxExist(newTx);
            database.add(Long.toString(newTx.getIndex()), newTx);
        }
        else{
            database.add(Long.toString(newTx.getIndex()), newTx);
        }
    }

    /**
     * SHA3-256 of the text's platform-charset bytes, returned as 64 lowercase hex characters.
     * Every hash comparison in this class relies on that lowercase form.
     */
    private static String sha3Hex(String text) {
        return FIPS202.hexFromBytes(FIPS202.HashFunction.SHA3_256.apply(text.getBytes())).toLowerCase();
    }

    /**
     * Produces an ECDSA signature over SHA-256, in the DER encoding that the standard provider
     * returns, so verifytx can check it.
     */
    public static byte[] signtx(PrivateKey key, byte[] plainText)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature dsa = Signature.getInstance("SHA256withECDSA");
        dsa.initSign(key);
        dsa.update(plainText);

        byte[] sigByte = dsa.sign();

        return sigByte;
    }

    /**
     * Returns false when the signature does not match. It throws when the key or the signature
     * encoding is invalid.
     */
    public static boolean verifytx(PublicKey key, byte[] sigByte, byte[] plainText)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature dsa = Signature.getInstance("SHA256withECDSA");

        dsa.initVerify(key);
        dsa.update(plainText);

        return dsa.verify(sigByte);
    }

    /**
     * Parses X.509 SubjectPublicKeyInfo bytes into an EC public key. Any failure is printed and
     * gives null.
     */
    public static PublicKey getKey(byte[] keyArray){

        try{
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyArray);

            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey key = keyFactory.generatePublic(x509KeySpec);
            return key;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Dispatches on msg.type. type names the sender's list (0 Java client, 1 iOS client, 2 peer).
     * For type 1, replies use clientios; otherwise they use client.
     */
    public static void processMsg(Message msg, int type, Agent client, Socket clientsocket, Agent_IOS clientios){

        // Full-chain sync. A block with null genesis is a normal block and is stored only if every
        // transaction validates as 1 or 3. A genesis block is stored only if its hash recomputes
        // and its genesis text equals that of stored block "0".
        if(Message.MESSAGE_TYPE.RSP_ALL_BLOCKS == msg.type) {
            if (msg.blocks.isEmpty()) {
            } else {
                long startTime = System.currentTimeMillis();
                for (Block current : msg.blocks) {
                    if (current.getGenesis()==null) {
                        boolean flag = true;
                        for (Tx tx : current.getTx()) {
                            // Every transaction is validated, even after one has failed. Each one
                            // that passes enters the recent window, so later copies return 3.
                            int state = validateTx(tx);
                            if (state != 1 && state != 3) {
                                flag = false;
                            }
                        }
                        if (flag)
                            database.addBlock(Long.toString(current.getIndex()), current);
                    } else {
                        if (checkBlockHash(current) && current.getGenesis().equals(database.get("0").getGenesis())) {
                            database.addGenesis(Long.toString(current.getIndex()), current);
                        } else {
                            System.out.println("Wrong block");
                        }
                    }
                }
                long endTime   = System.currentTimeMillis();
                System.out.println("synced blockchain in " + (endTime-startTime) + "ms");

            }

        }else if(msg.type==Message.MESSAGE_TYPE.REQ_ALL_BLOCKS){
            // Replies only to the requester, with the whole stored chain from getall.
            ArrayList CheckChain = database.getall();
            if(type == 1) {

                sendTo(clientios.id,
                        new Message.MessageBuilder()
                                .withType(Message.MESSAGE_TYPE.RSP_ALL_BLOCKS)
                                .withBlocks(CheckChain)
                                .build(), type);
            }
            else{
                sendTo(client.id,
                        new Message.MessageBuilder()
                                .withType(Message.MESSAGE_TYPE.RSP_ALL_BLOCKS)
                                .withBlocks(CheckChain)
                                .build(), type);
            }
        }  else if(msg.type == Message.MESSAGE_TYPE.INFO_NEW_BLOCK) {
            // An announcement must carry exactly one transaction; an empty or larger list is
            // logged and dropped.
            if (msg.txs.isEmpty() || msg.txs.size() > 1) {

                System.err.println(logPrefix  + "Invalid block received: " + msg.txs  );

            } else {
                Tx newTx = msg.txs.get(0);




                boolean result1 = containstx(newTx);
                // Full validation runs only for a transaction that is not yet in its block and has
                // no pending vote entry (getc returns -1). The entry is created before validation;
                // results 0 and 2 delete it again, so only accepted transactions keep collecting
                // votes.
                if(!result1 && database.getc(newTx.getHash()) == -1)
                {
                    database.putc(newTx.getHash(),newTx,1);
                    int result2 = validateTx(newTx);
                    if (result2 == 0 || result2 == 2) database.deletec(newTx.getHash());
                    // Accepted: count this vote, acknowledge the sender with the hash, and relay
                    // the original message to everyone except the sender.
                    if(result2 == 1){
                        countVote(newTx.getHash()); // 투표권 + 1.

                        if(type == 1) {
                            sendTo(clientios.id,
                                    new Message.MessageBuilder()
                                            .withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK)
                                            .withHash(newTx.getHash())
                                            .build(), type);
                            sendToExcept(clientios.id, msg, type);
                        }
                        else{
                            sendTo(client.id,
                                    new Message.MessageBuilder()
                                            .withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK)
                                            .withHash(newTx.getHash())
                                            .build(), type);
                            sendToExcept(client.id, msg, type);
                        }
                    } else if (result2 == 2) {
                        try {
                            clientsocket.close();
                            if (type == 0) {
                                clients.remove(client);
                            } else if (type == 1) {
                                iosClients.remove(clientios);
                            } else if (type == 2) {
                                peers.remove(client);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else if(result2 == 3){
                        countVote(newTx.getHash());
                        if (type == 1) {
                            sendTo(clientios.id,
                                    new Message.MessageBuilder()
                                            .withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK)
                                            .withHash(newTx.getHash())
                                            .build(), type);
                        } else {
                            sendTo(client.id,
                                    new Message.MessageBuilder()
                                            .withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK)
                                            .withHash(newTx.getHash())
                                            .build(), type);
                        }
                    }
                }else{
                    // The transaction is already stored or already pending, so only the vote and
                    // the acknowledgement are sent, with no validation or relay.
                    countVote(newTx.getHash()); // 투표권 + 1.

                    if (type == 1) {
                        sendTo(clientios.id,
                                new Message.MessageBuilder()
                                        .withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK)
                                        .withHash(newTx.getHash())
                                        .build(), type);
                    } else {
                        sendTo(client.id,
                                new Message.MessageBuilder()
                                        .withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK)
                                        .withHash(newTx.getHash())
                                        .build(), type);
                    }
                }
            }
        }else if (msg.type == Message.MESSAGE_TYPE.REQ_CHECK){

            // The first block in the message is the requester's reference point. CheckChain is
            // asked of the store with that block's index and hash.
            ArrayList CheckChain = database.getNext(msg.blocks.get(0).getIndex(),msg.blocks.get(0).getHash());

            // If the reference is a genesis block, the node replies only when that genesis is
            // newer than the stored one. The reply is stored block "0" followed by getNext's
            // blocks; otherwise nothing is sent.
            if(msg.blocks.get(0).getGenesis()!=null){
                if(msg.blocks.get(0).getTimestamp()>database.get("0").getTimestamp()) {
                    ArrayList Chain = new ArrayList();
                    Chain.add(database.get("0"));
                    Chain.addAll(database.getNext(msg.blocks.get(0).getIndex(), msg.blocks.get(0).getHash()));
                    if (type ==1){
                        sendTo(clientios.id,
                                new Message.MessageBuilder()
                                        .withType(Message.MESSAGE_TYPE.RSP_CHECK)
                                        .withBlocks(Chain)
                                        .build(), type);
                    }
                    else {
                        sendTo(client.id,
                                new Message.MessageBuilder()
                                        .withType(Message.MESSAGE_TYPE.RSP_CHECK)
                                        .withBlocks(Chain)
                                        .build(), type);
                    }
                }
            }
            else if(database.get(Long.toString(msg.blocks.get(0).getIndex())) != null&&database.get(Long.toString(msg.blocks.get(0).getIndex())).equalHash(msg.blocks.get(0).getHash())) {
                if (type ==1){
                    sendTo(clientios.id,
                            new Message.MessageBuilder()
                                    .withType(Message.MESSAGE_TYPE.RSP_CHECK)
                                    .withBlocks(CheckChain)
                                    .build(), type);
                }
                else {
                    sendTo(client.id,
                            new Message.MessageBuilder()
                                    .withType(Message.MESSAGE_TYPE.RSP_CHECK)
                                    .withBlocks(CheckChain)
                                    .build(), type);
                }
            }else{
                if(type ==0){
                    clients.remove(client);
                }
                else if(type ==1){
                    iosClients.remove(clientios);
                }
                else if(type ==2){
                    peers.remove(client);
                }
                System.out.println("remove client id:"+client.id+" reason:invalid chain");
                try {
                    clientsocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        // A second dispatch chain; since msg.type holds one value, at most one branch across both
        // chains runs.
        if(Message.MESSAGE_TYPE.RSP_CHECK ==msg.type){
            // An empty response means the requester had nothing newer, so only the current latest
            // block is printed.
            if(msg.blocks.isEmpty()){
                System.out.println("synced blockchain in 0ms");
                System.out.println(logPrefix  + String.format("latest block = %s", database.getlatest().toString()));

            } else{
                System.out.println("RSP_CHECK : "+msg.blocks.get(0).toString());
                long startTime = System.currentTimeMillis();

                // Same acceptance rules as the full-chain sync, with the genesis case tested
                // first.
                for(Block current : msg.blocks){
                    if(current.getGenesis()!=null){
                        if(checkBlockHash(current) && current.getGenesis().equals(database.get("0").getGenesis())){
                            database.addGenesis(Long.toString(current.getIndex()), current);
                            System.out.println("add genesis "+current.toString());

                        }else{
                            System.out.println("Wrong block");
                        }
                    }else{
                        boolean flag = true;
                        for(Tx tx : current.getTx()) {
                            int state = validateTx(tx);
                            if(state!=1 && state!=3){
                                flag = false;
                            }
                        }
                        if(flag)
                            database.addBlock(Long.toString(current.getIndex()), current);
                    }
                }
                long endTime   = System.currentTimeMillis();
                System.out.println("synced blockchain in " + (endTime-startTime) + "ms");
                System.out.println(logPrefix  + String.format("latest block = %s", database.getlatest().toString()));

            }
        }else if(msg.type==Message.MESSAGE_TYPE.RSP_NEW_BLOCK) {

            // An acknowledgement from another party counts as one vote for its hash. countVote
            // ignores hashes with no pending entry.
            System.err.println(logPrefix  + "rsp Tx received");
            String hash = msg.hash;
            countVote(hash);
        }
    }

}
