/*
 * Runs a wallet client for a block chain: it keeps a local copy of the chain in a leveldb store,
 * connects to one peer picked at random, and asks that peer for either the whole chain or a check
 * of the newest stored block. Outgoing transfers are checked, signed with ECDSA and broadcast to
 * every connected agent as INFO_NEW_BLOCK. Incoming messages reach processMsg, which validates
 * blocks and single transactions with validateTx before writing them to the store and telling the
 * optional listener about balances and transfers. All state is static and shared, and each
 * constructor must set nodes, keyPair and ldb before it calls start, which reads nodes and ldb.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.obj.Node;
import com.veltevik.blockchain.obj.OnLoadListener;
import com.veltevik.blockchain.obj.Tx;
import com.veltevik.blockchain.utils.Agent;
import com.veltevik.blockchain.utils.KeyPair;
import com.veltevik.blockchain.utils.leveldb;

import java.io.File;
import java.io.IOException;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import uk.org.bobulous.java.crypto.keccak.FIPS202;

/**
 * Every field is static, so all instances share one store, key pair, peer list and listener, and
 * building a second instance replaces them for the first.
 */
public class Main_Client {

    public static String logname = "Client : ";

    /**
     * Keyed by the block index as decimal text, with the extra key "latest" read by start.
     */
    public static leveldb ldb;
    /**
     * Raw list of Agent connections, cast on each read; start writes to entry 0 and the send
     * methods iterate over all of them.
     */
    static ArrayList agents = new ArrayList();
    private static KeyPair keyPair;
    static int nextAgentId = 0;
    /**
     * Starts at 1 so the first "added tx:" log line counts the transaction just stored.
     */
    private static int addedTxCount = 1;
    /**
     * Incremented on every createTx call, including calls that return null.
     */
    private static int createdTxCount = 0;
    /**
     * Raw list of Node peers; start picks one of these to connect to.
     */
    private static ArrayList nodes;
    /**
     * Only the File-based constructors set this and keyFile.
     */
    private static File dbDir;
    private static File keyFile;
    private static OnLoadListener loadListener;

    /**
     * Stores the peers, loads the key pair and opens the store before start, because start reads
     * nodes and ldb.
     */
    public Main_Client(String path, String keyPath, ArrayList peers) {
        nodes = peers;
        keyPair = new KeyPair(keyPath);
        ldb = new leveldb(path);
        start();
    }

    /**
     * Same as the string-path constructor but stores the listener first; processMsg reads it to
     * report balances and transfers.
     */
    public Main_Client(String path, String keyPath, ArrayList peers, OnLoadListener listener) {
        loadListener = listener;
        nodes = peers;
        keyPair = new KeyPair(keyPath);
        ldb = new leveldb(path);
        start();
    }

    /**
     * File variant that also keeps the database directory and key file in the shared static
     * fields.
     */
    public Main_Client(File path, File keyFile, ArrayList peers) {
        dbDir =  path;
        Main_Client.keyFile =  keyFile;
        nodes = peers;
        keyPair = new KeyPair(keyFile);
        ldb = new leveldb(dbDir);
        start();
    }

    public Main_Client(File path, File keyFile, ArrayList peers, OnLoadListener listener) {
        loadListener = listener;
        dbDir =  path;
        Main_Client.keyFile =  keyFile;
        nodes = peers;
        keyPair = new KeyPair(keyFile);
        ldb = new leveldb(dbDir);
        start();
    }

    /**
     * Replaces the shared listener for every instance, since the field is static.
     */
    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Opens a socket to one random peer, starts a ClientHandler on it, then sends the first sync
     * request through agents.get(0), so an Agent must already be in that list.
     */
    public static void start() {

        try {
            try
            {
                // With an empty peer list nextInt(0) throws IllegalArgumentException, which the
                // inner catch does not handle, so the outer catch skips the sync request as well.
                int dest = random(nodes.size());
                Socket socket = new Socket(((Node) nodes.get(dest)).getIp(), ((Node) nodes.get(dest)).getPort());
                ClientHandler ch = new ClientHandler(socket);
                ch.start();
            }
            catch (IOException e)
            {
                // A failed connection is only printed, and the sync request below is still
                // attempted.
                e.printStackTrace();
            }
            // A latest block with index 0 is treated the same as having no chain, and triggers a
            // full download.
            if ((ldb.get("latest") == null) || (ldb.get("latest").getIndex() == 0L))
            {
                // The peer answers with RSP_ALL_BLOCKS, which processMsg handles.
                System.out.println("no latest");

                ((Agent)agents.get(0)).write(new Message.MessageBuilder()
                        .withType(Message.MESSAGE_TYPE.REQ_ALL_BLOCKS)
                        .build());
            }
            else
            {
                System.out.println("do have latest");
                // Only the newest stored block is sent; the reply comes back as RSP_CHECK.
                ArrayList blockList = new ArrayList();
                blockList.add(ldb.getlatest());

                ((Agent)agents.get(0)).write(new Message.MessageBuilder()
                        .withType(Message.MESSAGE_TYPE.REQ_CHECK)
                        .withBlocks(blockList)
                        .build());

                ldb.hashmap();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a value from 0 to n-1 and needs n greater than 0; a new Random is made on each call.
     */
    public static int random(int n)
    {
        Random r = new Random();
        return r.nextInt(n);
    }

    /**
     * Runs its checks in order (address, amount text, balance, minimum, self-send) and returns the
     * message of the first one that fails; amounts are handled in units of 0.00000001, so "0.5"
     * becomes 50000000.
     */
    public String send(String addr, String amount) {
        if (KeyPair.validate(addr)) {
            if (!amount.equals("") && isAmount(amount)) {
                // The balance is compared with the unrounded product, while the stored value is
                // rounded further down.
                if (ldb.balance2(keyPair.wallet) >= Double.parseDouble(amount)*100000000) {
                    // For example, "0.000000005" gives 0.5 units and is refused here.
                    if (Double.parseDouble(amount)*100000000 >= 1) {
                        // Only addr is upper-cased before the comparison; the wallet string is
                        // compared as stored.
                        if (!addr.toUpperCase().equals(keyPair.wallet)) {
                            String receiver = addr.toUpperCase();
                            // Rounds to whole units: "0.1" gives 10000000.
                            long value = Math.round(Double.parseDouble(amount) * 100000000);
                            long trtime = System.currentTimeMillis();
                            // validateTx rebuilds this exact concatenation of receiver, amount and
                            // timestamp to check the signature, so the field order must match on
                            // both sides.
                            String tmp = receiver + value + Long.toString(trtime);

                            try {
                                byte[] signed = signtx(keyPair.getPrivateKey(), tmp.getBytes());

                                createTx(keyPair.wallet, value, receiver, signed, keyPair.getPublicKey().getEncoded(), trtime);
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            }

                            try {
                                Thread.sleep(6L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return "writing success";
                        }
                        return "do not send to yourself";
                    }
                    return "Amount should be more than 0.00000001";
                }
                return "not enough coin";
            }
            return "Check amount";
        }
        return "invalid wallet address";
    }

    // true when the text reads as a number
    static boolean isAmount(String amount) {
        // Accepts any text that Double.parseDouble accepts: "-1" passes here and is refused by the
        // minimum check in send, and "NaN" fails the balance comparison, so send answers "not
        // enough coin".
        try {
            Double.parseDouble(amount);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Converts stored units to coins: 150000000 gives 1.5.
     */
    public static double getBalance()
    {
        return ldb.balance2(keyPair.wallet) / 100000000.0D;
    }

    public static double getBalance(String address)
    {
        return ldb.balance2(address) / 100000000.0D;
    }
    public static String getWalletAddress()
    {
        return keyPair.wallet;
    }

    /**
     * Builds the transaction at the latest index plus one, linked to the first hash of the latest
     * block, and broadcasts it to all agents without storing it locally. Nothing is sent when
     * there is no latest block. The method is synchronized on the class, as storeTx is.
     */
    public static synchronized Tx createTx(String sender, long amount, String receiver, byte[] signature, byte[] publicKey, long trtime) {
        createdTxCount += 1;
        Block lastBlock = ldb.getlatest();
        Tx tx;
        if (lastBlock == null) {
            return null;
        }
        long index = lastBlock.getIndex() + 1L;
        tx = new Tx(index, lastBlock.getHash()[0], sender, receiver, amount, signature, publicKey, trtime);

        System.out.println(logname + String.format("%s created new tx %s", "this", tx.toString()));
        sendToAll(new Message.MessageBuilder()
                .withType(Message.MESSAGE_TYPE.INFO_NEW_BLOCK)
                .withTxs(Arrays.asList(tx))
                .build());
        return tx;
    }

    /**
     * Recomputes the SHA3-256 hex of index, timestamp and genesis text and compares it with the
     * first stored hash; sha3Hex lower-cases its output, so an upper-case stored hash never
     * matches.
     */
    private static boolean isValidBlock(Block b) {
        String sm = sha3Hex(String.valueOf(b.getIndex()) + String.valueOf(b.getTimestamp()) + b.getGenesis());
        if (sm.equals(b.getHash()[0])) {
            return true;
        }
        return false;
    }

    // Returns 1 if valid, 2 for a bad signature or hash, 3 if the previous block is missing, 0 otherwise
    private static int validateTx(Tx tx) {
        Block lastBlock = ldb.getlatest();
        Block prevblock = ldb.get(Long.toString(tx.getIndex() - 1L));
        // The duplicate and timestamp checks run only when the transaction's index is below the
        // latest block's index.
        if (lastBlock.getIndex() > tx.getIndex()) {
            Block b = ldb.get(Long.toString(tx.getIndex()));
            boolean contains = b.checkTxExist(tx);
            if (contains) {
                System.out.println(logname + "contains same tx");
                return 0;
            }
            if (!b.validtime(tx)) {
                System.out.println(logname + "invalid timestamp");
                return 0;
            }
        }
        try {
            // Verifies the signature against the same receiver, amount and timestamp text that
            // send signs.
            boolean verify = verifytx(getKey(tx.getPubKey()), tx.getSigData(), (tx.getReceiver() + tx.getAmount()+Long.toString(tx.getTimestamp())).getBytes());
            if (!verify) {
                System.out.println(logname + "Invalid signature");
                return 2;
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return 0;
        }
        // The sender field must equal the wallet address derived from the attached public key.
        String walletAddr = getWallet(tx.getPubKey());
        if (!tx.getSender().equals(walletAddr)) {
            System.out.println(logname + "Invalid Wallet");
            return 0;
        }
        // Both sides are in units of 0.00000001, taken from the stored balance.
        if (ldb.balance2(tx.getSender()) < tx.getAmount()) {
            System.out.println(logname + "Invalid Block Recieved : not enough coin");
            return 0;
        }
        // Code 3 is returned only after the signature, wallet and balance checks have passed.
        if (prevblock == null) {
            System.out.println("Null last Block");
            return 3;
        }
        if (!prevblock.containsHash(tx.getPreviousHash())) {
            System.out.println("Unmatched hash code");

            return 0;
        }
        // The hash covers index, previous hash, timestamp, sender, amount, receiver and hex forms
        // of the public key and signature, in that order; changing the order invalidates every
        // stored hash.
        if (!sha3Hex(String.valueOf(tx.getIndex()) + tx.getPreviousHash() + String.valueOf(tx.getTimestamp()) + tx.getSender() + tx.getAmount() + tx.getReceiver() + FIPS202.hexFromBytes(tx.getPubKey()) + FIPS202.hexFromBytes(tx.getSigData())).equals(tx.getHash()))
        {
            System.out.println("Invalid hash code"); return 2;
        }
        return 1;
    }

    /**
     * Stores the transaction only when it is not already in the block at its index, and the
     * counter moves only when it is stored.
     */
    private static void addTx(Tx tx)
    {
        if (!containstx(tx)) {
            storeTx(tx);
            System.out.println("added tx:" + addedTxCount);
            addedTxCount += 1;
        }
    }

    /**
     * Writes the transaction under its index key; locking on the class serialises this with
     * createTx.
     */
    private static synchronized void storeTx(Tx tx){
        Block lastBlock = ldb.getlatest();

        if (lastBlock.getIndex() > tx.getIndex()) {
            Block b = ldb.get(Long.toString(tx.getIndex()));
            boolean contains = b.checkTxExist(tx);
            if (!contains) {
                ldb.add(Long.toString(tx.getIndex()), tx);
                return;
            }
        }
        ldb.add(Long.toString(tx.getIndex()), tx);
    }

    public static Block getLastBlock() {
        return ldb.getlatest();
    }

    /**
     * Returns false when no block is stored at the transaction's index.
     */
    public static boolean containstx(Tx txx) {
        Block b = ldb.get(Long.toString(txx.getIndex()));
        if (b != null) {
            if (b.checkTxExist(txx)) {
                System.out.println(logname + "contains same tx");
                return true;
            }
            return false;
        }
        return false;
    }

    private static String sha3Hex(String data) {
        // Hashes the string's bytes in the platform default charset.
        byte[] sm = FIPS202.HashFunction.SHA3_256.apply(data.getBytes());
        String result = FIPS202.hexFromBytes(sm);
        result = result.toLowerCase();
        return result;
    }

    /**
     * Returns the DER-encoded ECDSA signature over the SHA-256 digest of the message.
     */
    public static byte[] signtx(PrivateKey privatekey, byte[] message)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature dsa = Signature.getInstance("SHA256withECDSA");

        dsa.initSign(privatekey);

        dsa.update(message);

        byte[] signature = dsa.sign();
        return signature;
    }

    public static boolean verifytx(PublicKey publickey, byte[] signature, byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature sign = Signature.getInstance("SHA256withECDSA");
        sign.initVerify(publickey);

        sign.update(data);

        return sign.verify(signature);
    }

    /**
     * Parses X.509-encoded bytes as an EC public key, and prints the error and returns null on any
     * failure.
     */
    public static PublicKey getKey(byte[] enckey) {
        try
        {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(enckey);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            return publicKey;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static String getWallet(byte[] data)
    {
        return keyPair.getWallet(data);
    }

    /**
     * Writes to every agent whose id matches, so duplicate ids all receive the message; a failed
     * write is printed and the loop goes on.
     */
    public static synchronized void sendTo(int id, Message msg, int cnt) {
        Iterator iterator = agents.iterator();

        while(iterator.hasNext()) {
            Agent agent = (Agent)iterator.next();
            if (agent.id == id) {
                try {
                    agent.write(msg);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Writes to every agent except those with the given id.
     */
    public static synchronized void sendToExcept(int id, Message msg, int cnt) {
        Iterator iterator = agents.iterator();

        while(iterator.hasNext()) {
            Agent agent = (Agent)iterator.next();
            if (agent.id != id) {
                try {
                    agent.write(msg);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A write failure on one agent is printed and does not stop delivery to the rest.
     */
    public static void sendToAll(Message msg) {
        Iterator iterator = agents.iterator();

        while(iterator.hasNext()) {
            Agent agent = (Agent)iterator.next();

            try {
                agent.write(msg);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Dispatches on message type: full-chain replies, single new transactions, check replies and
     * previous-block replies each update the store.
     */
    public static void processMsg(Message msg, Agent agent, Socket socket) {
        if (Message.MESSAGE_TYPE.RSP_ALL_BLOCKS == msg.type) {
            if (msg.blocks.isEmpty()) {
                ;
            }
            else
            {
                long timestamp1 = System.currentTimeMillis();
                // validateTx needs the block at index minus one already stored, so blocks are
                // applied in the order that Block's compareTo gives.
                Collections.sort(msg.blocks);
                for (Block block : msg.blocks) {
                    // Genesis blocks are checked only by their hash, and a bad one is logged and
                    // skipped.
                    if (block.getGenesis() != null) {
                        if (isValidBlock(block)) {
                            ldb.addGenesis(Long.toString(block.getIndex()), block);
                        } else {
                            System.out.println("Wrong block : " + block.toJSON());
                        }
                        continue;
                    }
                    // A block is stored only if every transaction returns 1, so a single code 3
                    // (previous block missing) drops the whole block.
                    boolean result = true;
                    for (Tx tx : block.getTx()) {
                        System.out.println(tx.toJSON());
                        int validtx = validateTx(tx);
                        if (validtx != 1)
                            result = false;
                    }
                    if (result) {
                        ldb.addBlock(Long.toString(block.getIndex()), block);
                    }
                }
                long timestamp2 = System.currentTimeMillis();
                System.out.println("synced blockchain in " + (timestamp2 - timestamp1) + "ms");
                if(loadListener != null) {
                    // Reports the balance with eight decimals: 250000000 units gives "2.50000000".
                    loadListener.OnBalanceLoadListener(String.format("%.8f", ldb.balance2(keyPair.wallet) / 100000000.0D));
                }
            }
        }
        else if (msg.type != Message.MESSAGE_TYPE.REQ_PRE_BLOCK && msg.type != Message.MESSAGE_TYPE.REQ_ALL_BLOCKS)
        {
            if (msg.type == Message.MESSAGE_TYPE.INFO_NEW_BLOCK) {
                // Exactly one transaction per INFO_NEW_BLOCK is accepted.
                if ((msg.txs.isEmpty()) || (msg.txs.size() > 1)) {
                    System.err.println(logname + "Invalid block received: " + msg.txs);
                }
                else
                {
                    Tx tx = msg.txs.get(0);
                    boolean cont = containstx(tx);
                    if (!cont) {
                        int result = validateTx(tx);
                        if (result == 1) {
                            addTx(tx);
                            // The receiver is tested first, so a transfer to this wallet fires
                            // OnReceiveListener and the sent branch is not reached.
                            if(tx.getReceiver().equals(keyPair.wallet)) {
                                if (loadListener != null) {
                                    loadListener.OnReceiveListener(tx.getAmount() / 100000000.0D);
                                }
                            } else if(tx.getSender().equals(keyPair.wallet)) {
                                if (loadListener != null) {
                                    loadListener.OnSuccessfullySendListener(tx.getAmount() / 100000000.0D, String.format("%.8f", ldb.balance2(keyPair.wallet) / 100000000.0D));
                                }
                            }
                        } else {
                            // Only code 2 is logged here; codes 0 and 3 drop the transaction, with
                            // validateTx printing its own reason.
                            if (result == 2) {
                                System.err.println(logname + "Invalid block received: " + msg.txs.get(0));
                            }
                        }
                    } else {
                        System.err.println(logname + "Already have same tx : " + msg.txs.get(0));
                    }
                }
            }
            else if (Message.MESSAGE_TYPE.REQ_CHECK == msg.type)
            {
            }
        }
        // This chain is separate from the one above, so the type is tested again; RSP_ALL_BLOCKS
        // matches none of these branches.
        if (Message.MESSAGE_TYPE.RSP_CHECK == msg.type) {
            if (!msg.blocks.isEmpty()) {
                long timestamp1 = System.currentTimeMillis();
                Collections.sort(msg.blocks);

                for (Block b : msg.blocks) {
                    if (b.getGenesis() != null) {
                        if (isValidBlock(b)) {
                            ldb.addGenesis(Long.toString(b.getIndex()), b);
                        } else {
                            System.out.println("Wrong block : " + b.toJSON());
                        }
                    } else {
                        // As with full sync, one transaction that is not valid keeps the whole
                        // block out of the store.
                        boolean allValid = true;
                        for (Tx tx : b.getTx()) {
                            int ret = validateTx(tx);
                            if (ret != 1) {
                                allValid = false;
                            }
                        }

                        if (allValid) {
                            ldb.addBlock(Long.toString(b.getIndex()), b);
                        }
                    }
                }
                long timestamp2 = System.currentTimeMillis();
                System.out.println("synced blockchain in " + (timestamp2 - timestamp1) + "ms");
                if(loadListener != null) {
                    loadListener.OnBalanceLoadListener(String.format("%.8f", ldb.balance2(keyPair.wallet) / 100000000.0D));
                }
            }
            else {
                // An empty reply means nothing new arrived, but the balance is still reported.
                System.out.println("synced blockchain in 0ms");
                if(loadListener != null) {
                    loadListener.OnBalanceLoadListener(String.format("%.8f", ldb.balance2(keyPair.wallet) / 100000000.0D));
                }
            }
        } else if (msg.type == Message.MESSAGE_TYPE.RSP_NEW_BLOCK) {
        }
        else if ((msg.type == Message.MESSAGE_TYPE.RSP_PRE_BLOCK) && (!msg.blocks.isEmpty())) {
            // Only the first block of the reply is used.
            Block block = msg.blocks.get(0);
            if (block.getGenesis() != null) {
                if (isValidBlock(block)) {
                    ldb.addGenesis(Long.toString(block.getIndex()), block);
                } else {
                    System.out.println("Wrong block");
                }
            } else if (ldb.get(Long.toString(block.getIndex())) == null) {
                boolean allValid = true;
                Tx[] blockTxs = block.getTx();
                for (int i = 0; i < blockTxs.length; i++) {
                    if (validateTx(blockTxs[i]) != 1) {
                        allValid = false;
                    }
                }
                if (allValid) {
                    ldb.addBlock(Long.toString(block.getIndex()), block);
                }
            }


            // Reads the first transaction whatever the block branch did, so msg.txs must hold at
            // least one entry.
            Tx tx = msg.txs.get(0);
            int ret = validateTx(tx);
            if (ret == 1)
                addTx(tx);
        }
    }
}
