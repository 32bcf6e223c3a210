/*
 * Runs a light blockchain client. It opens a SQLite store, connects to one full node through
 * SqlClientHandler, asks that node for blocks, then reads commands from the console. A console
 * send signs the payload receiver+amount+timestamp with ECDSA, builds a tx on the latest block,
 * stores it as pending with one vote and broadcasts it. Incoming messages reach processMsg, which
 * syncs blocks, checks txs with checkTx and tallies votes in countVote. countVote adds a tx to the
 * chain once more than half of the peers plus this client agree. All state is static and shared:
 * the database, the agents list, the 40-entry recent-hash window and the timing counters.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Message;
import com.veltevik.blockchain.obj.Message.MESSAGE_TYPE;
import com.veltevik.blockchain.obj.Message.MessageBuilder;
import com.veltevik.blockchain.obj.Tx;
import com.veltevik.blockchain.utils.Agent;
import com.veltevik.blockchain.utils.KeyPair;
import com.veltevik.blockchain.utils.SQLiteDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.List;

import uk.org.bobulous.java.crypto.keccak.FIPS202;
import uk.org.bobulous.java.crypto.keccak.FIPS202.HashFunction;

public class Main_Client_SQL {

    /**
     * Prefix put in front of the client's log lines.
     */
    public static String logname = "Client : ";

    /**
     * Set only in start; every other method reads it, so start must run before any message is
     * processed.
     */
    private static SQLiteDB database;

    /**
     * Connected peers. The send helpers iterate over this list, and processMsg removes a peer
     * whose chain or signature is rejected.
     */
    static ArrayList<Agent> agents = new ArrayList<Agent>();

    /**
     * Key pair loaded under the name "clientkey"; its wallet is the sender of every tx this client
     * creates.
     */
    private static KeyPair clientKeyPair = new KeyPair("clientkey");

    static int nextAgentId=0;

    /**
     * Sliding window of the last 40 tx hashes that passed checkTx. Unfilled slots stay null.
     */
    private static String recentHashes []= new String[40];

    /**
     * Counts txs whose vote reached every peer plus this client.
     */
    private static int roundCount = 1;

	/**
	 * Set when a console send starts; countVote prints the time elapsed since then.
	 */
	private static long sendStartTime = 0;

    public static void main(String[] args) {
        // Set before start, so it is in place before any agent is created.
        Agent.plainMessages = true;
        start();
    }

    /**
     * Connect to a full node, sync the chain and read console commands
     */
    public static void start(){
    		// Any exception from startup or the command loop is printed, and start then returns,
    		// which ends the console.
    		try{
    			// The path is relative to the working directory.
    			database = new SQLiteDB("chaindata/client.db");

	        database.printall();

	        	BufferedReader br;
	        	Socket fullnode=null;
			
				// If the connection fails, the trace is printed and startup goes on with fullnode
				// still null.
				try {
					 // The host comes from the "fullnode" system property, with a default if it is
					 // not set; the port is fixed at 8146.
					 fullnode = new Socket(System.getProperty("fullnode", "203.0.113.10"),8146);
					 (new SqlClientHandler(fullnode)).start();
		    	}catch(IOException e){ 
		    		e.printStackTrace();  
		    	}
	        

			// No "latest" key means the local chain is empty, so every block is requested.
			// Otherwise the latest block is sent in REQ_CHECK so the peer replies with the blocks
			// that follow it.
			if (database.get("latest") == null){
	            System.out.println("no latest");
	            agents.get(0).write(new MessageBuilder().withType(MESSAGE_TYPE.REQ_ALL_BLOCKS).build());
	        } else {
	        	System.out.println("do have latest");
	        	ArrayList<Block> blocks = new ArrayList<Block>();
	        	blocks.add(database.getlatest());
	        	agents.get(0).write(new MessageBuilder().withType(MESSAGE_TYPE.REQ_CHECK).withBlocks(blocks).build());
                database.hashmap();
	        }

	        	br = new BufferedReader(new InputStreamReader(System.in));
            while (true)
            {
                // Each console line is one command.
                String input = br.readLine();
                if(input.equals("QUIT"))
                {
                    System.exit(0);
                }
                else if(input.startsWith("send"))
                {
                	// The -1 limit keeps trailing empty fields. "send:ADDR:1.5" gives
                	// ["send","ADDR","1.5"], and a missing field becomes "".
                	String[] fields=input.split(":", -1);
                	String amount=fields.length > 2 ? fields[2] : "";
                	String reciever=fields.length > 1 ? fields[1] : "";
                	
                	if(KeyPair.validate(reciever))
                	{
                    		if(!amount.equals("") && Main_Client.isAmount(amount))
                    		{
                    			// Amounts are converted to whole units, where 1 coin is 100000000
                    			// units; 1.5 becomes 150000000. The balance is compared in the
                    			// same units.
                    			if(database.balance(clientKeyPair.wallet)>=Double.parseDouble(amount)*100000000)
                    			{
                    				// Anything below one unit is rejected: 0.000000001 coin gives
                    				// 0.1 units.
                    				if(Double.parseDouble(amount)*100000000>=1)
                    				{
                    					// The receiver is upper-cased both for the self-send check
                    					// and for the tx, so the case typed at the console does
                    					// not matter.
                    					if(!reciever.toUpperCase().equals(clientKeyPair.wallet))
                    					{
                    						sendStartTime=System.currentTimeMillis();
                            				// Math.round turns the floating product into whole
                            				// units; 0.29 coin can multiply to 28999999.99…, which
                            				// rounds to 29000000.
                            				send(Math.round(Double.parseDouble(amount)*100000000), reciever.toUpperCase());
                    					}
                    					else
                    					{
                    						System.out.println("do not send to yourself");
                    					}
                    				}
                    				else
                    				{
                    					System.out.println("Amount should be more than 0.00000001");
                    				}
                    			}
                                else {
                                    System.out.println("not enough coin");
                                }
                    		}
                    		else
                    		{
                    			System.out.println("Check amount");
                    		}
                	}
                	else
                	{
                		System.out.println("invalid wallet address");
                	}
                	
                }
                else if(input.startsWith("getbalance"))
                {
                	// "getbalance:ADDR" reads that address, and a plain "getbalance" reads the own
                	// wallet. Units are divided by 1e8 to show coins.
                	if(input.contains(":"))
                	{
                		System.out.println(database.balance(input.split(":")[1])/100000000d+"coin");
                	}
                	else
                	{
                		System.out.println(database.balance(clientKeyPair.wallet)/100000000d+"coin");
                	}
                	
                }
                else if(input.equals("getlatestblock"))
                {
                	// Sends the same REQ_CHECK as startup, to pull any blocks newer than the local
                	// latest.
                	ArrayList<Block> blocks = new ArrayList<Block>();
                	blocks.add(database.getlatest());
                	agents.get(0).write(new MessageBuilder().withType(MESSAGE_TYPE.REQ_CHECK).withBlocks(blocks).build());
                }
                else if(input.equals("last"))
                {
	                System.out.println(getLastBlock().toString());
                }
                else if(input.equals("bb"))
                {
                	
                }
            }
            	
    		}catch (Exception e){
	        		e.printStackTrace();
	        	}
    }

    /**
     * Create a tx on top of the latest block and broadcast it
     * @param amount - Should be positive
     * @return Created tx, or null if there is no latest block
     */
    public static Tx createTx(String sender, long amount , String receiver, byte[] sigData, byte[] publickey, long timestamp) {
    		// Returns null when the store has no latest block. With latest index 7, the tx gets
    		// index 8 and the first hash of block 7 as its previous hash. It is stored pending
    		// with a count of 1, which is this client's own vote and is what countVote later reads
    		// back through getc.
    		Block lastBlock = database.getlatest();
        if (lastBlock == null){
            return null;
        }

        long nextIndex = lastBlock.getIndex() + 1;

        Tx tx = new Tx(nextIndex, lastBlock.getHash()[0], sender, receiver, amount,sigData,publickey,timestamp);

        database.putc(tx.getHash(), tx, 1);
        
        System.out.println(logname + String.format("%s created new tx %s", "this", tx.toString()));

        sendToAll(new Message.MessageBuilder().withType(MESSAGE_TYPE.INFO_NEW_BLOCK).withTxs(Arrays.asList(tx)).build());
        
        return tx;
    }

    /**
     * Check the block is valid or not
     * @param block - Block to inspect
     * @return the validity of the block
     */
    private static boolean isBlockValid(Block block){
        // Used only for genesis blocks. It recomputes SHA3-256 over index, timestamp and genesis
        // text and compares the result with the block's first hash.
        String hashValue = sha3Hex(String.valueOf(block.getIndex()) + String.valueOf(block.getTimestamp()) + block.getGenesis());
        if (!hashValue.equals(block.getHash()[0])){
            return false;
        }
        return true;
    }

    /**
     * Shifts every entry left by one, dropping slot 0, and writes the newest hash at the end. It
     * is synchronized together with containsRecentHash, so a scan never sees a half-shifted array.
     */
    private static synchronized void addRecentHash(String hash){
        for(int i=0; i<recentHashes.length-1; i++){
            recentHashes[i] = recentHashes[i+1];
        }
        recentHashes[recentHashes.length-1] = hash;
    }

    /**
     * Scans all 40 slots and skips nulls, so the result is true if any slot matches.
     */
    private static synchronized boolean containsRecentHash(String hash){
        boolean flag = false;

        for(String h : recentHashes){
            if (h != null && h.equals(hash)){
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Validate a received tx
     * @param tx - Tx to check
     * @return 1 = valid tx, 0 = invalid tx, 2 = invalid signature or hash, 3 = found valid recently
     */
    private static int checkTx(Tx tx){
        //Check recently received or not
    		
        String hash = tx.getHash();
        // A hash accepted recently returns 3 at once, skipping the signature, balance and chain
        // checks.
        if(containsRecentHash(hash)) {
        		return 3;
        }
        
        //count execution time
        long startTime=System.currentTimeMillis();
        
        Block lastBlock= database.getlatest();
        // The block just before the tx index, whose hashes must include the tx's previous hash.
        Block lastconfirmedBlock = database.get(Long.toString((tx.getIndex()-1)));
        
        // When the tx index is below the latest index, that block already exists locally. The tx
        // is rejected if the block already holds it or if validtime returns false for it.
        if(lastBlock.getIndex()>tx.getIndex())
        {
        		Block targetblock= database.get(Long.toString(tx.getIndex()));
        		//check the tx is already exist or not
            boolean containstx = targetblock.checkTxExist(tx);
            
            if(containstx)
            {
            		System.out.println(logname+"contains same tx");
            		return 0;
            }
            else if(!(targetblock.validtime(tx)))
            {
            		System.out.println(logname+"invalid timestamp");
        			return 0;
            }
        }
        
        

        try {
			// The signed bytes are receiver+amount+timestamp, in the same order send builds them;
			// changing the order in either place makes every signature fail. A bad signature
			// returns 2, and processMsg then drops the peer.
			if(!verifytx(getKey(tx.getPubKey()), tx.getSigData(), (tx.getReceiver()+tx.getAmount()+Long.toString(tx.getTimestamp())).getBytes()))
			{
				System.out.println(logname+"Invalid signature");
				return 2;
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return 0;
		}

        //check tx data
        if(!tx.getSender().equals(clientKeyPair.getWallet(tx.getPubKey())))
        {
        		System.out.println(logname+"Invalid Wallet");
        		return 0;
        }
        else if(database.balance(tx.getSender()) < tx.getAmount())
        {
        		System.out.println(logname+"Invalid Block Recieved : not enough coin");
        		return 0;
        }
        
       
        // A missing previous block or an unknown previous hash rejects the tx.
        if(lastconfirmedBlock == null || !lastconfirmedBlock.containsHash(tx.getPreviousHash()))
        {
        		System.out.println("Unmatched hash code");
        		return 0;
        }
        
        // The hash is recomputed over the fields in a fixed order, with key and signature as hex.
        // A mismatch returns 2, like a bad signature.
        if(!sha3Hex(String.valueOf(tx.getIndex())+tx.getPreviousHash()+String.valueOf(tx.getTimestamp())+tx.getSender()+tx.getAmount()+tx.getReceiver()+FIPS202.hexFromBytes(tx.getPubKey())+FIPS202.hexFromBytes(tx.getSigData())).equals(tx.getHash()))
        {
        		System.out.println("Invalid hash code");
        		
        		return 2;
        }
        
        long endTime=System.currentTimeMillis();
        
        System.out.println("time taken = "+(endTime-startTime)+"ms");
        
        // Only fully valid txs enter the window, so later copies of them return 3.
        addRecentHash(hash);
        return 1;
    }

    /**
     * The tally is stored in the database, and votes for hashes that have no stored entry are
     * ignored. The threshold counts this client as well: with 3 agents, (3+1)/2 = 2, so flag must
     * reach 3; with 4 agents, 5/2 = 2 by integer division, so 3 votes also suffice.
     */
    private static synchronized void countVote(String hash){
        int flag = 0;
        int numAgents = agents.size();
        
        if(database.containsKey(hash)) 
        {	
            flag=database.getc(hash);//vote count

            flag++;//vote

            database.con(hash); //update vote count

            if(flag > (numAgents+1)/2){
                Tx tx = database.gettx(hash);
                // Time since the last console send, printed when the majority is reached.
                System.out.println(System.currentTimeMillis()-sendStartTime+"ms");
                boolean checkTxExist;
                
                //add to database
                Block lastBlock= database.getlatest();
                
                if(lastBlock.getIndex()>tx.getIndex())
                {
                	Block targetblock= database.get(Long.toString(tx.getIndex()));
                	checkTxExist = targetblock.checkTxExist(tx);
                	
                	if(!checkTxExist)
                	{
                		database.add(Long.toString(tx.getIndex()),tx);
                	}
                	else
                	{
                		database.add(Long.toString(tx.getIndex()),tx);
                	}
                }
                else
                {
                	database.add(Long.toString(tx.getIndex()),tx);
                }	
                
                // Equal to numAgents+1 once every peer and this client have voted. Deleting the
                // entry makes later votes for the hash fall outside the containsKey check.
                if(flag==numAgents+1)
                {
                	database.deletec(hash);
                	System.out.println("k ="+roundCount);
                	roundCount++;
                }
                
            }	

        }
    }

    public static Block getLastBlock()
    {
    		// Reads the latest block directly from the store.
    		return database.getlatest();
    }

    //check the block contains the tx
    public static boolean containstx(Tx tx)
    {
    		// Returns true only when a block exists at the tx index and already contains the tx;
    		// an absent block gives false.
    		Block targetblock= database.get(Long.toString(tx.getIndex()));
    		
    		if(targetblock!=null)
    		{
    			boolean containstx = targetblock.checkTxExist(tx);
    			
    			if(containstx)
    			{
    				System.out.println(logname+"contains same tx");
    				return true;
    			}
    		
    		}
    		else
    		{
    			return false;
    		}
    		
    	return false;
    }

    private static String sha3Hex(String str){
        // SHA3-256 over the platform-default bytes of the string, as lowercase hex. Both hash
        // checks compare against this lowercase form.
        return FIPS202.hexFromBytes(HashFunction.SHA3_256.apply(str.getBytes())).toLowerCase();
    }

    public static void send(long am,String receiver){
        // One timestamp goes into both the signed payload and the tx, so checkTx can rebuild the
        // identical payload. If signing fails, no tx is created.
        long timestamp=System.currentTimeMillis();
        
        String dtx=receiver+am+Long.toString(timestamp);
        byte[] sigData;
		try {
			sigData = signtx(clientKeyPair.getPrivateKey(), dtx.getBytes());
			createTx(clientKeyPair.wallet, am, receiver,sigData,clientKeyPair.getPublicKey().getEncoded(),timestamp);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
        
    }

    
    //make signature
    public static byte[] signtx(PrivateKey privatekey,byte[] tx) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
    		
		// SHA256withECDSA requires an EC private key.
		Signature ecSign = Signature.getInstance("SHA256withECDSA");
		ecSign.initSign(privatekey);
		ecSign.update(tx);
		
		byte[] sigData = ecSign.sign();
		return sigData;
		
	}
    
    //verify the signature
    public static boolean verifytx(PublicKey pbkey, byte[] sigData,byte[] tx) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
	    
        Signature ecSign = Signature.getInstance("SHA256withECDSA");
		
		ecSign.initVerify(pbkey);
		ecSign.update(tx);
		
		return ecSign.verify(sigData);
		
	}
    
    public static PublicKey getKey(byte [] publickey){
		
		try {
			
	    		// Decodes X.509 SubjectPublicKeyInfo bytes as an EC key. On any failure it prints
	    		// the trace and returns null.
	    		X509EncodedKeySpec ks = new X509EncodedKeySpec(publickey);
	    		KeyFactory kf= KeyFactory.getInstance("EC");
	    		PublicKey pbk = kf.generatePublic(ks);
	    		
	    		return pbk;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
       
        
	}
    
    //get the client's wallet address 
    public static String getWallet(byte [] publickey)
    {
    		// Wallet derivation is delegated to the key pair.
    		return clientKeyPair.getWallet(publickey);
    	
    }
    
    
    /**
     * Writes to each agent whose id matches; net is not read. A SocketException is printed and the
     * loop continues.
     */
    public static void sendTo(int id, Message message, int net){
        for (Agent agent : agents){
        	if(agent.id==id)
        	{
        		try{
        			agent.write(message);
        		}catch(SocketException e){
        			e.printStackTrace();
        		}
        	}
        }
    }
    
    public static void sendToExcept(int id, Message message, int net){
    		// Only net 0 sends anything: the message is relayed to every agent except the one it
    		// came from.
    		if(net==0)
    		{
    	        for (Agent agent : agents){
    	        	if(agent.id!=id)
    	        	{
    	        		try{
    	        			agent.write(message);
    	        		}catch(SocketException e){
    	        			e.printStackTrace();
    	        		}
    	        	}
    	        }
    		}
    }

    /**
     * Send message to all connected agents
     * @param message - Message to send
     */
    public static void sendToAll(Message message){
        // A write failure on one agent is printed and does not stop delivery to the rest.
        for (Agent agent : agents){
        	try{
        		agent.write(message);
        	}catch(SocketException e){
        		e.printStackTrace();
        	}
            
        }
    }

    /**
     * Process received message
     * @param message - Received message
     */
    public static void processMsg(Message message, Agent agent, Socket node){
        //Synchronize block info
        //When receiving all blocks
        if (MESSAGE_TYPE.RSP_ALL_BLOCKS == message.type) {
        	// Blocks are sorted with BlockIndexComparator before storing, since checking each tx
        	// reads the block before it from the database.
        	if (!message.blocks.isEmpty()) {
        		long startTime=System.currentTimeMillis();
        		
        		Collections.sort(message.blocks, new BlockIndexComparator());
                	
                	for (Block block : message.blocks) {
                		// Genesis blocks are checked by hash only. Any other block is stored only
                		// if every tx returns 1 or 3, so a single bad tx drops the whole block.
                		if(block.getGenesis()!=null) {
                			if (isBlockValid(block)){
                				database.addGenesis(Long.toString(block.getIndex()), block);
                			}
                			else {
                				System.out.println("Wrong block : "+block.toJSON());
                			}
                		}
                		else {
                			boolean txsValid = true;
                			
                			for(Tx tx : block.getTx()) {
                				int state = checkTx(tx);
                				if(state != 1 && state != 3) {
                					txsValid = false;
                				}
                			}
                			if(txsValid)
                				database.addBlock(Long.toString(block.getIndex()), block);
                		}
                		
                	}
                	long endTime=System.currentTimeMillis();
        	
        	
        		System.out.println("synced blockchain in "+(endTime-startTime)+"ms");
        	}
        }
        else if(message.type== MESSAGE_TYPE.REQ_ALL_BLOCKS){
        		// Replies to the requester with the whole local chain.
        		ArrayList allblocks = database.getall();
        		sendTo(agent.id, new MessageBuilder().withType(MESSAGE_TYPE.RSP_ALL_BLOCKS).withBlocks(allblocks).build(),0);
        }
        else if(message.type== MESSAGE_TYPE.INFO_NEW_BLOCK) {
        	// Only a message carrying exactly one tx is handled.
        	if(!message.txs.isEmpty() && !(message.txs.size()>1)) {
        		Tx tx = message.txs.get(0);
        		
        		// A tx not in any block and with no pending entry (getc gives -1) is stored
        		// pending and validated. Otherwise it is already known, and the message only
        		// counts as a vote.
        		if(!containstx(tx) && database.getc(tx.getHash())==-1) {
        			database.putc(tx.getHash(),tx,1);
        			int state = checkTx(tx);
        			// The pending entry is removed again for an invalid tx, so a later copy is
        			// checked afresh.
        			if(state==0 || state==2) database.deletec(tx.getHash());
            		// For a valid tx, this client votes, replies with RSP_NEW_BLOCK so the sender
            		// counts this client's vote, and relays the tx to every other peer.
            		if(state==1) {
                		countVote(tx.getHash());
                		sendTo(agent.id, new MessageBuilder().withType(MESSAGE_TYPE.RSP_NEW_BLOCK).withHash(tx.getHash()).build(),0);
                		sendToExcept(agent.id, message,0);
            		}else if(state==2){
            			try {
                			node.close();
                			agents.remove(agent);
                			
            			} catch (IOException e) {
            				e.printStackTrace();
            			}
            		}else if(state==3) {
            			countVote(tx.getHash());
            			sendTo(agent.id, new MessageBuilder().withType(MESSAGE_TYPE.RSP_NEW_BLOCK).withHash(tx.getHash()).build(),0);
            		}
        		}else {
        			countVote(tx.getHash());
        			sendTo(agent.id, new MessageBuilder().withType(MESSAGE_TYPE.RSP_NEW_BLOCK).withHash(tx.getHash()).build(),0);
        		}
        		
        	}
        	else {
        		System.err.println(logname + "Invalid block received: " + message.txs);
        	}
        }
        else if(message.type == MESSAGE_TYPE.REQ_CHECK) {
        	// getNext returns the local blocks after the peer's block.
        	ArrayList blocks=database.getNext(message.blocks.get(0).getIndex(), message.blocks.get(0).getHash());
        	
        	// A genesis block from the peer gets a reply only if its timestamp is later than the
        	// local block "0". Otherwise the peer's block must match the local block at the same
        	// index.
        	if(message.blocks.get(0).getGenesis() != null){
        		if(message.blocks.get(0).getTimestamp() > database.get("0").getTimestamp())
        			sendTo(agent.id, new MessageBuilder().withType(MESSAGE_TYPE.RSP_CHECK).withBlocks(blocks).build(),0);
        	}
        	//check block exist
        	else if(database.get(Long.toString(message.blocks.get(0).getIndex()))!=null && Arrays.equals(database.get(Long.toString(message.blocks.get(0).getIndex())).getHash(), message.blocks.get(0).getHash())) 
        	{
        		
        		sendTo(agent.id, new MessageBuilder().withType(MESSAGE_TYPE.RSP_CHECK).withBlocks(blocks).build(),0);
        	}
        	else 
        	{
        		// A peer whose block matches nothing locally is treated as being on a different
        		// chain and is disconnected.
        		agents.remove(agent);
        		System.out.println("remove client id:"+agent.id+" reason:invalid chain");
        		
        		try {
        			node.close();
        			agents.remove(agent);
        			
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	}
        }
        //When receiving the chain data
        if (MESSAGE_TYPE.RSP_CHECK == message.type) {
        	// Handles RSP_CHECK with the same per-block rules as a full sync, but processes blocks
        	// in the order they arrived.
        	if (message.blocks != null) {
        		if (!message.blocks.isEmpty()) {
        			long startTime=System.currentTimeMillis();
        			
        			int count = 0;
        			
        			for (Block block : message.blocks) {
                		if(block.getGenesis()!=null) {
                			if (isBlockValid(block)){
                				database.addGenesis(Long.toString(block.getIndex()), block);
                			}
                			else {
                				System.out.println("Wrong block : "+block.toJSON());
                			}
                		}
                		else {
                			// The flag is reset to 1 for each non-genesis block, and any tx not
                			// returning 1 or 3 clears it.
                			count=1;
                			
                			for(Tx tx : block.getTx()) {
	        					int state = checkTx(tx);
		        				if(!(state==1 || state==3)) {
		        					count=0;
		        				}
	        				}
                			if(count==1)
                				database.addBlock(Long.toString(block.getIndex()), block);
                		}
                	}
                	long endTime=System.currentTimeMillis();
                	
                	System.out.println("synced blockchain in "+(endTime-startTime)+"ms");
                	
        		}else {
        			// A null or empty block list stores nothing and is logged as a 0ms sync.
        			System.out.println("synced blockchain in "+0+"ms");
        		}
        	}else {
        		System.out.println("synced blockchain in "+0+"ms");
        	}
        }
        else if(message.type== MESSAGE_TYPE.RSP_NEW_BLOCK) {
        	// The reply carries only the tx hash, which counts as that peer's vote for the pending
        	// tx.
        	String hash = message.hash;
        	countVote(hash);
        }
    }
}
