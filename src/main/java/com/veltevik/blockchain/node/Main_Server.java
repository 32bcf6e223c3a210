/*
 * Runs a peer node of a transaction chain: start reads a key="value" config file, opens the block
 * store, connects to the configured peers, starts the listener threads and then serves console
 * commands until input ends. Messages from peer nodes, plain clients and JSON clients all arrive
 * at processMsg, which answers chain sync requests and runs a vote count on each new transaction.
 * validateTx checks a transaction and parks it in pendingTxs, and tallyTx commits it to the store
 * once its count in hashVoteCounts passes the majority threshold. In sendTo and processMsg, which
 * = 0, 1 or 2 selects plain clients, JSON clients or nodes.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.obj.Message.MessageBuilder;
import com.veltevik.blockchain.obj.Node;
import com.veltevik.blockchain.obj.Tx;
import com.veltevik.blockchain.utils.Agent;
import com.veltevik.blockchain.utils.Agent_IOS;
import com.veltevik.blockchain.utils.KeyPair;
import com.veltevik.blockchain.utils.leveldb;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.org.bobulous.java.crypto.keccak.FIPS202;

public class Main_Server {
	private static Block genesisBlock;
	private static KeyPair keyPair;
	/**
	 * Maps a transaction hash to its Integer vote count while the transaction is being tallied;
	 * the entry is removed once the transaction is committed.
	 */
	private static Map hashVoteCounts = Collections.synchronizedMap(new HashMap());
	/**
	 * Maps a transaction hash to a Tx that passed validateTx but is not yet committed; validateTx
	 * also accepts a previous hash found here when the previous block is not stored.
	 */
	private static Map pendingTxs = Collections.synchronizedMap(new HashMap());
	/**
	 * Copy-on-write lists, so the send loops iterate over a snapshot and never throw
	 * ConcurrentModificationException while agents are added or removed.
	 */
	static List nodeAgents = new CopyOnWriteArrayList();
	static List clientAgents = new CopyOnWriteArrayList();
	static List ioClientAgents = new CopyOnWriteArrayList();
	/**
	 * Holds the 40 most recently validated hashes, oldest at index 0; pushRecentHash shifts
	 * entries left to make room.
	 */
	private static String[] recentHashes = new String[40];
	static int nextClientId = 0;
	static int nextIosClientId = 0;
	static int nextNodeId = 0;
	/**
	 * Starts at 1 and grows by one for each transaction that tallyTx commits; it is only printed.
	 */
	private static int blockCounter = 1;
	static String logPrefix = "Main_Server : ";
	public static int lastindex = 0;
	private static leveldb chainDb;


	private static String configFile = "";
	private static String dataPath = "chaindata";
	private static String keyPath = "keys";
	
	static int port = 8146;
	static int jsonPort = 8147;
	static int signalingPort = 8888;
	private static String genesisData="";
	private static ArrayList nodeList = new ArrayList();
	static ArrayList nodeHosts = new ArrayList();
	
	public static void main(String[] args) {
		start(args);
	}

	/**
	 * An empty or missing first argument falls back to default.conf, so start("") and start()
	 * behave alike.
	 */
	public static void start(String[] args) {

		if (args.length == 0) {
			configFile = "default.conf";
		} else {
			if(args[0].equals("")) {
				configFile = "default.conf";
			}else {
				configFile = args[0];
			}

		}
		
		try(BufferedReader br = new BufferedReader(new FileReader(configFile))) {
		    for(String line; (line = br.readLine()) != null; ) {
		    	// A usable line holds '=' and exactly one quoted value: port="9000" splits on the
		    	// quote into "port=" and "9000", giving two parts because the trailing empty
		    	// string is dropped. The key is the text before the first '=', so a line such as
		    	// port = "9000" yields the key "port " and is ignored.
		    	if(line.contains("=") && line.split("\"").length==2) {
		    		String key = line.split("=")[0];
		    		String value = line.split("\"")[1];
		    		if(key.equals("datapath") && !value.trim().equals("")) {
		    			dataPath = value;
		    		}
		    		if(key.equals("keypath") && !value.trim().equals("")) {
		    			keyPath = value;
		    		}
		    		if(key.equals("port") && !value.trim().equals("")) {
		    			port = Integer.parseInt(value);
		    		}
		    		if(key.equals("jsonport") && !value.trim().equals("")) {
		    			jsonPort = Integer.parseInt(value);
		    		}
		    		if(key.equals("signalingport") && !value.trim().equals("")) {
		    			signalingPort = Integer.parseInt(value);
		    		}
		    		if(key.equals("genesis") && !value.trim().equals("")) {
		    			genesisData =value;
		    		}
		    		if(key.equals("node")&& !value.trim().equals("")) {
		    			if(value.contains(",")) {
			    			for(String temp : value.split(",")) {
			    				nodeList.add(new Node(temp.split(":")[0],Integer.parseInt(temp.split(":")[1])));
			    				nodeHosts.add(temp.split(":")[0]);
			    			}
		    			}else {
			    			nodeList.add(new Node(value.split(":")[0],Integer.parseInt(value.split(":")[1])));
			    			nodeHosts.add(value.split(":")[0]);
		    			}
		    		
		    		}
		    	}
		    }
		} catch (IOException e) {
		    // An unreadable config file is only logged, so the node goes on with the default
		    // paths, ports and an empty genesis text.
		    e.printStackTrace();
		}

		genesisBlock = new Block(genesisData);
		keyPair = new KeyPair(keyPath);
		
		chainDb = new leveldb(dataPath);
		// A store with no "latest" entry gets the configured genesis block. Otherwise block "0" is
		// replaced whenever its genesis text differs from the config.
		if(chainDb.get("latest")==null) {
			chainDb.addGenesis(Long.toString(genesisBlock.getIndex()),genesisBlock);
		}else {
			if(!chainDb.get("0").getGenesis().equals(genesisData)) {
				chainDb.addGenesis("0", new Block(genesisData));
			}
			chainDb.hashmap();
		}

			String ip = "127.0.0.1";

			try {
				URL whatismyip = new URL("http://checkip.amazonaws.com");
				try (BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()))) {
					ip = in.readLine();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			for (Node n : (ArrayList<Node>) nodeList) {
				if (!ip.equals(n.getIp())) {
					try {
						Socket socket = new Socket(n.getIp(),n.getPort() );
						ServerClientHandler tt = new ServerClientHandler(socket);
						tt.start();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
					}
				}
			}

			
			// The sync request goes only to the first node agent present at this point, if there
			// is one.
			if (nodeAgents.size() != 0) {
				// send a msg for latest blocks

				ArrayList finalblocks = new ArrayList();
				Block blks = chainDb.getlatest();

				try {
					// If the newest stored block is the genesis block, the whole chain is
					// requested; otherwise the newest block is sent with REQ_CHECK so the peer can
					// reply with what follows it.
					if (blks.getGenesis() != null) {
						((Agent) nodeAgents.get(0)).write(new MessageBuilder()
								.withType(Message.MESSAGE_TYPE.REQ_ALL_BLOCKS).build());
					} else {
						finalblocks.add(blks);
						((Agent) nodeAgents.get(0)).write(
								new MessageBuilder().withType(Message.MESSAGE_TYPE.REQ_CHECK).withBlocks(finalblocks)
										.build());
					}
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}



			SignalingServerThread ssthread = new SignalingServerThread();
			ssthread.start();

			JsonClientAcceptor jsonAcceptor = new JsonClientAcceptor();
			jsonAcceptor.start();

			ServerConnectionAcceptor connectionAcceptor = new ServerConnectionAcceptor();
			connectionAcceptor.start();
			
			
			String inputLine = "";

			BufferedReader inFromUser = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				// just keep node active

				try {
					inputLine = inFromUser.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// End of console input ends the loop and start returns; any other unknown line is
				// ignored.
				if (inputLine == null)
					break;
				if (inputLine.equals("connection"))
					System.out.println("Connection : " + (nodeAgents.size() + clientAgents.size()+ ioClientAgents.size()));
				if (inputLine.equals("nodes"))
					System.out.println("nodes : " + (nodeAgents.size()));
				if (inputLine.equals("clients"))
					System.out.println("clients : " + (clientAgents.size()+ ioClientAgents.size()));
				if (inputLine.equals("hashmap"))
					System.out.println("hashmap : " + hashVoteCounts.size());
				if (inputLine.equals("last"))
					System.out.println("latest block : " + chainDb.getlatest().toString());
				if (inputLine.equals("wallet"))
					System.out.println("wallet : " + keyPair.wallet);
				


			}

	}

	/**
	 * Recomputes SHA3-256 over index, timestamp and genesis text and compares it with the first
	 * entry of getHash().
	 */
	private static boolean verifyBlockHash(Block b) {
		String blockKey = sha3Hex(String.valueOf(b.getIndex()) + b.getTimestamp() + b.getGenesis());
		if (blockKey.equals(b.getHash()[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Serializes to JSON once before the loop for which = 1; every agent in the chosen list whose
	 * id matches gets the message, and any other which value sends nothing. A failed write is
	 * logged and does not stop the loop.
	 */
	public static synchronized void sendTo(int id, Message m, int which) {

		if (which == 0) { // regular clients
			Iterator it = clientAgents.iterator();
			while (it.hasNext()) {
				Agent agent = (Agent) it.next();
				if (agent.id == id) {
					try {
						agent.write(m);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}

			}

		} else if (which == 1) { // iOS clients, sent as JSON text
			
			 StringWriter out = new StringWriter();
		        try {
					m.toJSON().writeJSONString(out);
				} catch (IOException e) {
					e.printStackTrace();
				}
		        String jsonText = out.toString();
			Iterator it = ioClientAgents.iterator();
			while (it.hasNext()) {
				Agent_IOS agent_sec = (Agent_IOS) it.next();
				
				if (agent_sec.id == id) {
					try {
						agent_sec.write(jsonText);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}

			}

		} else if (which == 2) { // nodes
			Iterator it = nodeAgents.iterator();
			while (it.hasNext()) {
				Agent agent = (Agent) it.next();
				if (agent.id == id) {
					try {
						agent.write(m);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * For which 0 and 1 every node agent gets the message and id is not consulted; only which 2
	 * skips the node whose id equals id.
	 */
	public static synchronized void sendToNodeExcept(int id, Message m, int which) {
		System.out.println("test id"+id+"which"+which);
		if (which == 0) {
			Iterator it = nodeAgents.iterator();
			while (it.hasNext()) {
				Agent agent = (Agent) it.next();
					try {
						agent.write(m);
					} catch (SocketException e) {
						e.printStackTrace();
					}
			}
		} else if (which == 1) {
			Iterator it = nodeAgents.iterator();
			while (it.hasNext()) {
				Agent agent = (Agent) it.next();
					try {
						agent.write(m);
					} catch (SocketException e) {
						e.printStackTrace();
					}
			}
		} else if (which == 2) {
			Iterator it = nodeAgents.iterator();
			while (it.hasNext()) {
				Agent agent = (Agent) it.next();
				if (agent.id != id) {
					try {
						agent.write(m);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes to nodes, then plain clients, then JSON clients. This method is not synchronized,
	 * unlike sendTo.
	 */
	public static void sendToAll(Message m) {
		Iterator it = nodeAgents.iterator();
		while (it.hasNext()) {
			Agent agent = (Agent) it.next();
			try {
				agent.write(m);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		it = clientAgents.iterator();
		while (it.hasNext()) {
			Agent agent = (Agent) it.next();
			try {
				agent.write(m);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		StringWriter out = new StringWriter();
        try {
			m.toJSON().writeJSONString(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
        String jsonText = out.toString();
		Iterator it2 = ioClientAgents.iterator();
		
		while (it2.hasNext()) {
			Agent_IOS agent = (Agent_IOS) it2.next();
			try {
				agent.write(jsonText);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as sendToAll but leaves the node agents out.
	 */
	public static void sendToClients(Message m) {
		Iterator it = clientAgents.iterator();
		while (it.hasNext()) {
			Agent agent = (Agent) it.next();
			try {
				agent.write(m);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		
		StringWriter out = new StringWriter();
        try {
			m.toJSON().writeJSONString(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
        String jsonText = out.toString();
		Iterator it2 = ioClientAgents.iterator();
		
		while (it2.hasNext()) {
			Agent_IOS agent = (Agent_IOS) it2.next();
			try {
				agent.write(jsonText);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	private static synchronized void pushRecentHash(String hash) {
		for (int i = 0; i < recentHashes.length - 1; i++) {
			recentHashes[i] = recentHashes[i + 1];
		}
		recentHashes[recentHashes.length - 1] = hash;
	}

	/**
	 * Scans all 40 slots without stopping early, skipping empty ones.
	 */
	private static synchronized boolean hasRecentHash(String hash) {
		boolean result = false;
		for (String s : recentHashes) {
			if (s != null && s.equals(hash)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True only when a block is stored under the transaction's own index and that block reports
	 * the transaction; a missing block gives false.
	 */
	public static boolean containstx(Tx tx) {
		Block b;
			b = chainDb.get(Long.toString(tx.getIndex()));

			if (b != null) {

				if (b.checkTxExist(tx)) {
					System.out.println(logPrefix + "contains same tx");
					return true;
				}
				return false;
			}
			
			return false;
	}

	// Returns 1 if the tx is valid, 2 on a bad signature or hash, 3 if it was found valid recently, 0 otherwise
	private static synchronized int validateTx(Tx tx) {

		String msgHash = tx.getHash();

		// Remember recent valid tx hashes in case we get the same tx from
		// multiple sources
		if (hasRecentHash(msgHash)) {
			return 3;
		}

		long start = System.currentTimeMillis();
		Block last = chainDb.getlatest();
		Block prevBlock = chainDb.get(Long.toString(tx.getIndex() - 1));

		// find Tx in past chain and check it's status using it's index

		if (last.getIndex() > tx.getIndex()) {

			Block b = chainDb.get(Long.toString(tx.getIndex()));
			if (b.checkTxExist(tx)) {
				System.out.println(logPrefix + "contains same tx");
				return 0;
			} else {
				if (!b.validtime(tx)) {
					System.out.println(logPrefix + "invalid timestamp");
					return 0;
				}
			}

		}
		try {
			// The signed bytes are receiver, amount and timestamp concatenated as text, encoded
			// with the platform's default charset.
			if (!verifytx(getKey(tx.getPubKey()), tx.getSigData(),
					(tx.getReceiver() + tx.getAmount() + Long.toString(tx.getTimestamp())).getBytes())) {
				System.out.println(logPrefix + "Invalid signature");

				return 2;
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return 0;
		}

		// The sender field must equal the wallet that keyPair derives from the transaction's
		// public key.
		if (tx.getSender().equals(keyPair.getWallet(tx.getPubKey()))) {
			
		} else {

			System.out.println(logPrefix + "Invalid Wallet");
			return 0;
		}
		
		if (chainDb.balance2(tx.getSender()) < tx.getAmount()) { // not enough coin
			System.out.println(logPrefix + "Invalid Block Recieved : not enough coin");
			return 0;
		}
		// If no block exists at index - 1, the previous hash must name a pending transaction. For
		// example, a transaction at index 5 with no block "4" is only accepted if its previous
		// hash is a key in pendingTxs.
		if (prevBlock == null) {

			if (pendingTxs.get(tx.getPreviousHash()) == null) {
				System.out.println("Unmatched hash code");;
				return 0;
			}
		} else if (!prevBlock.containsHash(tx.getPreviousHash())) {
			System.out.println("Unmatched hash code");
			return 0;
		}
		// The hash covers every field, the key and signature as hex, so any altered field gives 2
		// and makes processMsg drop the sender.
		if (!sha3Hex(tx.getIndex() + tx.getPreviousHash() + tx.getTimestamp() + tx.getSender() + tx.getAmount()
				+ tx.getReceiver() + FIPS202.hexFromBytes(tx.getPubKey()) + FIPS202.hexFromBytes(tx.getSigData())).equals(tx.getHash())) {
			System.out.println("Invalid hash code");
			return 2;
		}

		pendingTxs.put(tx.getHash(), tx);
		pushRecentHash(msgHash);
		System.out.println("in " + (System.currentTimeMillis() - start) + "ms");

		return 1;
	}

	/**
	 * Majority rule, where num_nodes counts connected nodes plus this one: the first call for an
	 * unknown hash records 1 vote and returns, and each later call adds one. A commit needs votes
	 * > (num_nodes + 1) / 2; with two peers, num_nodes = 3, so the third vote commits. Alone,
	 * num_nodes = 1, so the second vote commits.
	 */
	private static synchronized void tallyTx(Tx tx) {
		int num_nodes = nodeAgents.size() + 1;
		String hash = tx.getHash();
		if (containstx(tx) || hashVoteCounts.containsKey(tx.getHash())) {
		} else {
			hashVoteCounts.put(tx.getHash(), 1);
			return;
		}
		// A hash that is already on the chain is not counted again.
		if (!containstx(tx)) {
			int votes = ((Integer) hashVoteCounts.get(hash)).intValue();
			hashVoteCounts.put(hash, ++votes);

			if (votes > (num_nodes + 1) / 2) {

				// Clients hear of the transaction only on the exact vote that first passes the
				// threshold, so later votes do not repeat the broadcast.
				if (votes == (num_nodes + 1) / 2 + 1) {

					List txs = Arrays.asList(tx);
					sendToClients(new MessageBuilder()
							.withType(Message.MESSAGE_TYPE.INFO_NEW_BLOCK)
							.withTxs(txs)
							.build());
				}
				// Only a hash still held in pendingTxs is written, so a transaction that was
				// counted but never validated here is not stored even with a majority.
				if (containstx(tx) || pendingTxs.get(hash) == null) {

				} else {
					Tx newTx = (Tx) pendingTxs.get(hash);
					Block last = chainDb.getlatest();
					// Each branch adds the transaction to the store under its own index.
					if (last.getIndex() > newTx.getIndex()) {

						Block b = chainDb.get(Long.toString(newTx.getIndex()));
						if (b.checkTxExist(newTx)) {

							chainDb.add(Long.toString(newTx.getIndex()), newTx);
						} else {

							chainDb.add(Long.toString(newTx.getIndex()), newTx);
						}

					} else {
						chainDb.add(Long.toString(newTx.getIndex()), newTx);

					}
					// Dropping both entries ends the tally for this hash.
					pendingTxs.remove(hash);
					hashVoteCounts.remove(hash);
					System.out.println("c" + votes + "co" + (num_nodes + 1));
					System.out.println("k =" + blockCounter);
					blockCounter++;
				}

			}

		}
	}

	/**
	 * Hashes the text's default-charset bytes with SHA3-256 and returns lowercase hex.
	 */
	private static String sha3Hex(String txt) {

		byte[] bytes = txt.getBytes();

		// Generate a SHA3-256 message digest:
		byte[] digest = FIPS202.HashFunction.SHA3_256.apply(bytes);
		String hex = FIPS202.hexFromBytes(digest);
		hex = hex.toLowerCase();
		return hex;
	}

	/**
	 * Signs with ECDSA over SHA-256; the key must be an EC private key or initSign throws.
	 */
	public static byte[] signtx(PrivateKey pk, byte[] input)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Signature privSignature = Signature.getInstance("SHA256withECDSA");
		privSignature.initSign(pk);
		privSignature.update(input);

		byte[] signature = privSignature.sign();
		return signature;
	}

	public static boolean verifytx(PublicKey publicKey, byte[] signature, byte[] secretMessageBytes)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		Signature publicSignature = Signature.getInstance("SHA256withECDSA");

		publicSignature.initVerify(publicKey);

		publicSignature.update(secretMessageBytes);

		return publicSignature.verify(signature);

	}

	/**
	 * Expects an X.509 DER encoded EC public key; any failure is printed and null is returned.
	 */
	public static PublicKey getKey(byte[] key) {

		try {
			// Get Public Key
			X509EncodedKeySpec ks = new X509EncodedKeySpec(key);
			KeyFactory kf = KeyFactory.getInstance("EC");
			PublicKey pubKey = kf.generatePublic(ks);
			return pubKey;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replies go to agent_ios when which is 1 and to agent otherwise, so the matching agent must
	 * be non-null; socket is the connection that is closed when a peer is dropped.
	 */
	public static void processMsg(Message msg, int which, Agent agent, Socket socket,Agent_IOS agent_ios) {
		if (Message.MESSAGE_TYPE.RSP_ALL_BLOCKS == msg.type) {

			if (!msg.blocks.isEmpty()) {
			long start = System.currentTimeMillis();
			// Blocks are processed in Block's natural order; genesis blocks are kept only when
			// their hash checks out and their text equals the configured genesis.
			Collections.sort(msg.blocks);
			for (Block b : msg.blocks) {
				if (b.getGenesis() != null) {
					if (verifyBlockHash(b) && b.getGenesis().equals(genesisData)) {
						chainDb.addGenesis(Long.toString(b.getIndex()), b);
					} else {
						System.out.println("Wrong block");
					}
				} else {

					boolean valid = true;
					// The loop does not stop at a failed transaction, so later valid ones still
					// enter pendingTxs even when the block is rejected.
					for (Tx t : b.getTx()) {

						int state = validateTx(t);
						if (!(state == 1 || state == 3)) {

							valid = false;
							
						}

					}
					if (valid) {

						chainDb.addBlock( Long.toString(b.getIndex()), b);	
					
					}
				}
			}
			long end = System.currentTimeMillis();
			System.out.println("synced blockchain in " + (end - start) + "ms");

			}
		} else if (msg.type == (Message.MESSAGE_TYPE.REQ_PRE_BLOCK)) {
			System.out.println("req");
			Tx t = msg.txs.get(0);
			long index = msg.index;
			ArrayList Preblock = new ArrayList();
			// Sends back the stored block at msg.index - 1, which may be null, with the first
			// transaction echoed so the asker can retry it.
			Preblock.add(chainDb.get(Long.toString(index-1)));
			List tx2 = new ArrayList();
			tx2.add(t);
			if(which ==1) {
				
				sendTo(agent_ios.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_PRE_BLOCK).withTxs(tx2).withBlocks(Preblock).build(),which);
			}else {
				sendTo(agent.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_PRE_BLOCK).withTxs(tx2).withBlocks(Preblock).build(),which);
			}


		} else if (msg.type == (Message.MESSAGE_TYPE.REQ_ALL_BLOCKS)) {
			ArrayList allBlocks = chainDb.getall();

			if(which ==1) {
				sendTo(agent_ios.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_ALL_BLOCKS).withBlocks(allBlocks).build(),which);
			}else {
				sendTo(agent.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_ALL_BLOCKS).withBlocks(allBlocks).build(),which);
			}
			
		}
		else if (msg.type == (Message.MESSAGE_TYPE.INFO_NEW_BLOCK)) {	

			// Exactly one transaction is accepted per message.
			if ((!msg.txs.isEmpty())&&(msg.txs.size()<=1)) {
				// Process block -- these should always be tallied through the consensus
				// procedure
				
				Tx tx = msg.txs.get(0);
				// A transaction already on the chain or under tally counts as one more vote and is
				// acknowledged without revalidation.
				if (containstx(tx) || hashVoteCounts.containsKey(tx.getHash())) {
					
					tallyTx(tx);

					if (which ==1) {
					
						sendTo(agent_ios.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),which);
					}else {
						sendTo(agent.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),which);
					}
					

				} else {
					int valid = validateTx(tx);
					// Result 1: vote twice, acknowledge and forward to the nodes; 2: close the
					// sender's socket and drop its agent; 3: vote once and acknowledge without
					// forwarding; 0: no reply.
					if (valid == 1) {
						// the first tally enters the transaction, the second is this node's vote
						tallyTx(tx);
						tallyTx(tx);
						if (which==1) {
							sendTo(agent_ios.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),which);

							//push to node
							sendToNodeExcept(agent_ios.id,msg,which);
							
					
						}else {
                          sendTo(agent.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),which);
							//push to node
							sendToNodeExcept(agent.id,msg,which);
						
					
						} 

					} else if(valid ==2) {
						try {
							socket.close();
							if (which == 0) {
								clientAgents.remove(agent);
							} else if (which == 1) {
								ioClientAgents.remove(agent_ios);
							} else if (which == 2) {
								nodeAgents.remove(agent);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else if(valid ==3) {
						tallyTx(tx);
						if (which==1) {
							sendTo(agent_ios.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),which);
					
						}else {
	                          sendTo(agent.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),which);
						} 
					
			
					}
				}

			} else {
				System.err.println(logPrefix + "Invalid block received: " + msg.txs);
			}

		} else if (msg.type==(Message.MESSAGE_TYPE.REQ_CHECK)) {
			// The blocks after the requester's newest block, computed before the branch and used
			// only when the hashes match.
			ArrayList check = chainDb.getNext(msg.blocks.get(0).getIndex(), msg.blocks.get(0).getHash());
		
			// For a genesis block the reply comes only if the requester's genesis is newer than
			// ours; it then gets our genesis plus the following blocks, and otherwise no reply.
			if (msg.blocks.get(0).getGenesis() != null) {

				if (msg.blocks.get(0).getTimestamp() > chainDb.get("0").getTimestamp()) {
					ArrayList diff = new ArrayList();

					diff.add(chainDb.get("0"));

					diff.addAll(
							chainDb.getNext(msg.blocks.get(0).getIndex(), msg.blocks.get(0).getHash()));

					if(which ==1) {
						sendTo(agent_ios.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_CHECK).withBlocks(diff).build(),which);
					}else {
						sendTo(agent.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_CHECK).withBlocks(diff).build(),which);
					}
					

				}

			} else if (chainDb.get(Long.toString(msg.blocks.get(0).getIndex())) != null
					&& chainDb.get(Long.toString(msg.blocks.get(0).getIndex()))
							.equalHash(msg.blocks.get(0).getHash())) {
				// block exists with the same hash: send difference

				if(which ==1) {
					sendTo(agent_ios.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_CHECK).withBlocks(check).build(),which);
				}else {
					sendTo(agent.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_CHECK).withBlocks(check).build(),which);
				}
			
			} else {
				// unknown or mismatching block: drop the connection
				if (which == 0) {
					clientAgents.remove(agent);
				} else if (which == 1) {
					ioClientAgents.remove(agent_ios);
				} else if (which == 2) {
					nodeAgents.remove(agent);
				}
				// For an iOS client, agent is the argument passed in, not agent_ios.
				System.out.println("remove client id:" + agent.id + " reason:invalid chain");
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
		}
		// Opens a second if chain; a message has one type, so at most one branch across both
		// chains runs.
		if (Message.MESSAGE_TYPE.RSP_CHECK == msg.type) {

			// Handled like RSP_ALL_BLOCKS, then the newest stored block is logged; an empty list
			// means the peer had nothing newer.
			if (!msg.blocks.isEmpty()) {
			System.out.println("RSP_CHECK : " + msg.blocks.get(0).toString());
			long start = System.currentTimeMillis();
			Collections.sort(msg.blocks);
			for (Block b : msg.blocks) {
				if (b.getGenesis() != null) {
					if (verifyBlockHash(b) && b.getGenesis().equals(genesisData)) {
						chainDb.addGenesis(Long.toString(b.getIndex()), b);

						System.out.println("add genesis "+b.toString());
					} else {
						System.out.println("Wrong block");
					}
				} else {
                    
					boolean valid = true;
					for (Tx t : b.getTx()) {

						int state = validateTx(t);
						if (!(state == 1 || state == 3)) {

							valid = false;
							
						}
					}
				
					if (valid) {

						chainDb.addBlock( Long.toString(b.getIndex()), b);
					}
				}
			}
			long end = System.currentTimeMillis();
			System.out.println("synced blockchain in " + (end - start) + "ms");
			System.out.println(logPrefix+String.format("latest block = %s",chainDb.getlatest().toString()));
			
			} else {
				System.out.println("synced blockchain in " + 0 + "ms");
				System.out.println(logPrefix+String.format("latest block = %s",chainDb.getlatest().toString()));
			}

		} else if (msg.type==(Message.MESSAGE_TYPE.RSP_NEW_BLOCK)) {//RSP_NEW_BLOCK

			// A peer's acknowledgement counts as its vote for the transaction.
			System.err.println(logPrefix + "rsp Tx received");
			Tx tx = msg.txs.get(0);
			tallyTx(tx);

		} else if (msg.type==(Message.MESSAGE_TYPE.RSP_PRE_BLOCK)) {
			System.out.println("rsp");
			// The first block is the predecessor asked for by REQ_PRE_BLOCK; it is stored only if
			// the index is free and all its transactions validate, so the retried transaction can
			// then find its previous hash.
			if (!msg.blocks.isEmpty()) {
				Block b = msg.blocks.get(0);
				if (b.getGenesis() != null) {
					if (verifyBlockHash(b) && b.getGenesis().equals(genesisData)) {
						chainDb.addGenesis(Long.toString(b.getIndex()), b);
					} else {
						System.out.println("Wrong block");
					}
				} else {
					if(chainDb.get(Long.toString(b.getIndex()))==null) {
					
						boolean blockValid = true;
						for (Tx t : b.getTx()) {

							int state = validateTx(t);
							if (!(state == 1 || state == 3)) {

								blockValid = false;
							}
						}

						if (blockValid) {

							chainDb.addBlock(Long.toString(b.getIndex()), b);
						}
					}
                    
				}
					// Runs only when the reply carried a block; unlike INFO_NEW_BLOCK, a result of
					// 1 acknowledges and forwards without voting here.
					Tx tx = msg.txs.get(0);
				int valid =validateTx(tx);

					 if(valid==1){
						if (which == 1) {

							sendTo(agent_ios.id,
									new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),
									which);
							sendToNodeExcept(agent_ios.id,msg,which);
						} else {
							sendTo(agent.id,
									new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),
									which);
							sendToNodeExcept(agent.id,msg,which);
						}
					 }else if (valid==2) {

							try {
								socket.close();
								if (which == 0) {
									clientAgents.remove(agent);
								} else if (which == 1) {
									ioClientAgents.remove(agent_ios);
								} else if (which == 2) {
									nodeAgents.remove(agent);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}else if(valid==3) {
							if (which==1) {
								sendTo(agent_ios.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),which);
						
							}else {
		                          sendTo(agent.id,new MessageBuilder().withType(Message.MESSAGE_TYPE.RSP_NEW_BLOCK).withTxs(msg.txs).build(),which);
							} ;
						
				
								}
			}
		}
	}

}
