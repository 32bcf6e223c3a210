/*
 * Persists serialized Block objects in a LevelDB database under string keys, keeps a copy of the
 * highest-index block under the key "latest", and tracks address balances in an in-memory map. add
 * files single transactions into a block under a caller-given key, while addBlock and addGenesis
 * store whole blocks. Each of the three also updates balances: for a transaction the sender loses
 * the amount and the receiver gains it, and a genesis block credits fixed amounts. balances is not
 * persisted; a new instance starts with it empty, and hashmap must run over the stored blocks
 * before balance2 reflects existing data. get, getlatest, getNext and getall read blocks back
 * through Java deserialization.
 */
package com.veltevik.blockchain.utils;

import static org.fusesource.leveldbjni.JniDBFactory.bytes;
import static org.fusesource.leveldbjni.JniDBFactory.factory;

import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Tx;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;

public class leveldb {
	private DB db;
	private String path;
	/**
	 * Cache of the block under "latest"; while it is null, getlatest reads the database instead.
	 */
	private Block latest=null;
	/**
	 * Address to balance, holding only values put by add, addBlock, addGenesis and hashmap; it
	 * lives only in memory.
	 */
	private HashMap balances=new HashMap();

	public leveldb(String path) {
		this.path=path;
		open(path);
	}

	public leveldb(File file) {
		this.path=file.getPath();
		open(this.path);
	}

	/**
	 * Creates the database when missing. One that cannot be opened throws IllegalStateException.
	 */
	private void open(String path){
		Options options = new Options();
		// A new path gets an empty database; stored blocks are Snappy-compressed.
		options.createIfMissing(true);
		options.compressionType(CompressionType.SNAPPY);
		try {
			db = factory.open(new File(path), options);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * synchronized covers only this method; addBlock, addGenesis and hashmap change the same
	 * database and balances without it.
	 */
	public synchronized void add(String address, Tx tx){
		try{
			Block value_block=null;
			// With no block under address yet, a new block is built from this transaction alone,
			// taking its index, hash and timestamp.
			if(this.get(address)==null) {
				value_block = new Block(tx.getIndex(), new String[]{tx.getHash()}, tx.getTimestamp(), new Tx[]{tx});
				// The sender goes down and the receiver up by the amount, and an address seen for
				// the first time starts at the signed amount; e.g. a transfer of 5 from a new A to
				// a new B gives A = -5, B = 5.
				if(!balances.containsKey(tx.getSender())) balances.put(tx.getSender(),-tx.getAmount());
				else balances.put(tx.getSender(),(long)balances.get(tx.getSender())-tx.getAmount());
				if(!balances.containsKey(tx.getReceiver())) balances.put(tx.getReceiver(),tx.getAmount());
				else balances.put(tx.getReceiver(),(long)balances.get(tx.getReceiver())+tx.getAmount());
			}
			else{
				value_block=this.get(address);
				// The transaction is appended and counted in balances only when checkTxExist
				// returns false; otherwise the block is written back unchanged.
				if(!(value_block.checkTxExist(tx))){
					System.out.println("exists");
					value_block.addTx(tx);
					if(!balances.containsKey(tx.getSender())) balances.put(tx.getSender(),-tx.getAmount());
					else balances.put(tx.getSender(),(long)balances.get(tx.getSender())-tx.getAmount());
					if(!balances.containsKey(tx.getReceiver())) balances.put(tx.getReceiver(),tx.getAmount());
					else balances.put(tx.getReceiver(),(long)balances.get(tx.getReceiver())+tx.getAmount());
				}
			}

			if(this.get(address)!=null) this.db.delete(bytes(address));
			this.db.put(bytes(address), serialize(value_block));

			Block latest_value=this.get("latest");

			// The stored latest is kept only when its index is strictly greater; a block with an
			// equal index overwrites it.
			if(latest_value!=null && latest_value.getIndex()>value_block.getIndex()) return;

			this.latest=value_block;
			this.db.put(bytes("latest"), serialize(value_block)); //latest 업데이트
		} catch(DBException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-adding a block under an existing index replaces it, and the replaced block's
	 * transactions are taken out of balances first.
	 */
	public void addBlock(String index, Block value_block) {
		try {
			Block old_block=this.get(index);
			if(old_block!=null) {
				this.db.delete(bytes(index));
				// The old block's transfers are reversed, with the sender getting the amount back
				// and the receiver losing it; this requires both addresses to already be in
				// balances.
				if(old_block.getTx()!=null) for(Tx tx:old_block.getTx()) {
					balances.put(tx.getSender(), (long) balances.get(tx.getSender()) + tx.getAmount());
					balances.put(tx.getReceiver(), (long) balances.get(tx.getReceiver()) - tx.getAmount());
				}
			}
			this.db.put(bytes(index), serialize(value_block));

			// getTx must be non-null here, unlike for the old block above.
			for(Tx tx:value_block.getTx()) {
				if (!balances.containsKey(tx.getSender()))
					balances.put(tx.getSender(), -tx.getAmount());
				else
					balances.put(tx.getSender(), (long) balances.get(tx.getSender()) - tx.getAmount());

				if (!balances.containsKey(tx.getReceiver()))
					balances.put(tx.getReceiver(), tx.getAmount());
				else
					balances.put(tx.getReceiver(), (long) balances.get(tx.getReceiver()) + tx.getAmount());
			}

		    Block latest_value=this.get("latest");
		    if(latest_value==null){
				this.latest=value_block;
			    this.db.put(bytes("latest"), serialize(value_block));
			    return;
			}
		    // Unlike add, an equal index does not replace latest; only a strictly greater one
		    // does.
		    if(latest_value.getIndex()<value_block.getIndex()){
			    this.latest=value_block;
			    this.db.put(bytes("latest"), serialize(value_block));
			} //latest 업데이트
		} catch (DBException | IOException e) {
			e.printStackTrace();
		}
	}

	public void addGenesis(String index, Block value_block) {
		try {
			// A block without a genesis string is ignored entirely: nothing is stored and balances
			// are untouched.
			if(value_block.getGenesis()==null) return;
			if(this.get(index)!=null) {
				this.db.delete(bytes(index));
				// Replacing a stored genesis clears every balance, not only earlier genesis
				// credits, before the new credits are applied.
				balances.clear();
			}
			this.db.put(bytes(index), serialize(value_block));

			String[] gens;
			// The string is split on ';' into "address:amount" entries, and repeated addresses add
			// up; e.g. "A:100;B:50;A:10" gives A = 110 and B = 50. An entry without ':' or with a
			// non-numeric amount throws a runtime exception that the catch below does not handle.
			gens = value_block.getGenesis().split(";");
			for(String txx:gens) {
				if (!balances.containsKey(txx.split(":")[0]))
					balances.put(txx.split(":")[0], Long.parseLong(txx.split(":")[1]));
				else
					balances.put(txx.split(":")[0], (long) balances.get(txx.split(":")[0]) + Long.parseLong(txx.split(":")[1]));
			}
			// latest becomes the genesis block whatever index was stored before.
			this.latest=value_block;
			this.db.put(bytes("latest"), serialize(value_block));
		} catch (DBException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds balances by replaying every stored block in key order; balances is not cleared
	 * first, so these totals are added onto whatever the map already holds.
	 */
	public void hashmap(){
		DBIterator iterator = this.db.iterator();
		try {
			for(iterator.seekToFirst(); iterator.hasNext(); iterator.next()) {
				String key = new String(iterator.peekNext().getKey());
				try {
					Block value_block=deserialize(iterator.peekNext().getValue());
					// The "latest" entry duplicates another block, so it only refreshes the cache
					// and is not counted again.
					if(key.equals("latest")){
						latest=value_block;
					}else {
						if (value_block.getGenesis() == null){
							for(Tx tx:value_block.getTx()) {
								if (!balances.containsKey(tx.getSender()))
									balances.put(tx.getSender(), -tx.getAmount());
								else
									balances.put(tx.getSender(), (long) balances.get(tx.getSender()) - tx.getAmount());

								if (!balances.containsKey(tx.getReceiver()))
									balances.put(tx.getReceiver(), tx.getAmount());
								else
									balances.put(tx.getReceiver(), (long) balances.get(tx.getReceiver()) + tx.getAmount());
							}
						} else {
							String[] gens;
							gens = value_block.getGenesis().split(";");
							for(String txx:gens) {
								if (!balances.containsKey(txx.split(":")[0]))
									balances.put(txx.split(":")[0], Long.parseLong(txx.split(":")[1]));
								else
									balances.put(txx.split(":")[0], (long) balances.get(txx.split(":")[0]) + Long.parseLong(txx.split(":")[1]));
							}
						}
					}
				} catch (ClassNotFoundException | IOException e) {
					// A record that fails to deserialize is printed and skipped, and the scan
					// continues.
					e.printStackTrace();
				}
			}
		}  finally {
			try {
				iterator.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a missing key, since deserialize maps null bytes to null, and also after
	 * any read or deserialization error.
	 */
	public Block get(String index) {
		try{
			return deserialize(this.db.get(bytes(index)));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch(DBException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the database on every call while the cache is empty; the result is not stored in
	 * latest.
	 */
	public Block getlatest() {
		if(this.latest==null){
			try{
				return deserialize(this.db.get(bytes("latest")));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch(DBException e){
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		return this.latest;
	}

	/**
	 * Returns the blocks at index+1, index+2, and so on, only when the block at index has a hash
	 * array equal to merkleRoot. Scanning stops at the first missing key, so for index 3 with keys
	 * 4, 5 and 7 present, blocks 4 and 5 are returned. An empty list means index is absent or the
	 * hash differs; null means an error.
	 */
	public ArrayList getNext(long index, String[] merkleRoot) {
		ArrayList list = new ArrayList();
		try{
			if(this.db.get(bytes(Long.toString(index)))==null) return list;
			Block getBlock=deserialize(this.db.get(bytes(Long.toString(index))));
			if(!Arrays.equals(getBlock.getHash(), merkleRoot)) return list;

			for(long i=index+1;this.db.get(bytes(Long.toString(i)))!=null;i++)
				list.add(deserialize(this.db.get(bytes(Long.toString(i)))));

			return list;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch(DBException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only the in-memory map is consulted, and an unknown address reads as 0.
	 */
	public long balance2(String address){
		if(balances.containsKey(address)) return (long)this.balances.get(address);
		else return 0;
	}

	/**
	 * LevelDB iterates keys in byte order, so index keys come as "1", "10", "2", with any address
	 * keys written by add mixed in; only "latest" is left out.
	 */
	public ArrayList getall() {
		ArrayList list = new ArrayList();
		DBIterator iterator = this.db.iterator();
		try {
			for(iterator.seekToFirst(); iterator.hasNext(); iterator.next()) {
				String key = new String(iterator.peekNext().getKey());
				try {
					Block value_block=deserialize(iterator.peekNext().getValue());

					if(!key.equals("latest")){
						list.add(value_block);
					}
				} catch (ClassNotFoundException | IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			// iteration failures are ignored; the blocks collected so far are returned
		} finally {
			try {
				iterator.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	public void printall() {
		ArrayList list = this.getall();
		for(int i=0;i<list.size();i++){
			Block tmpBlock = (Block)list.get(i);
			if(tmpBlock.getGenesis()==null) System.out.println("block"+tmpBlock.getIndex()+" : "+tmpBlock.getTx().length);
		}
	}
	/**
	 * Writes one JSON line per block, in getall order, to a new file in the working directory
	 * named after the current local time in yyyyMMdd_HHmmss form.
	 */
	public void printall2() {
		BufferedWriter fw = null;
		try
		{
			SimpleDateFormat sdfCurrent = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Calendar currentCalendar = Calendar.getInstance();
			String strCurrentTime = sdfCurrent.format(currentCalendar.getTime());

			File file = new File(strCurrentTime);
			System.out.println(file.getCanonicalPath());
			fw = new BufferedWriter(new FileWriter(file));

			ArrayList list = this.getall();
			Block tmpBlock;
			Iterator listiter = list.iterator();
			while(listiter.hasNext())
			{
				tmpBlock=((Block) listiter.next());
				if(tmpBlock.getGenesis()==null) System.out.println("block"+tmpBlock.getIndex()+" : "+tmpBlock.getTx().length);
				fw.write(tmpBlock.toJSON().toJSONString()+"\n");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			try{fw.close();}
			catch(Exception e){}
		}

	}


	public void closeDB(){
		try {
			this.db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses standard Java serialization of the whole Block object graph, so Block and everything it
	 * references must be Serializable.
	 */
	private static byte[] serialize(Block obj) throws IOException {
		ByteArrayOutputStream b = null;
		ObjectOutputStream o = null;
		try {
			b = new ByteArrayOutputStream();
			o = new ObjectOutputStream(b);
			o.writeObject(obj);
			o.flush();
			return b.toByteArray();
		}finally {
			if(o != null)
				o.close();
			if(b != null)
				b.close();
		}
	}

	/**
	 * null input, which is what LevelDB returns for a missing key, gives null instead of an
	 * exception; a stored object that is not a Block makes the cast throw ClassCastException.
	 */
	private static Block deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream b = null;
		ObjectInputStream o = null;
		if(bytes!=null) {
			Object obj;
			try {
				b = new ByteArrayInputStream(bytes);
				o = new ObjectInputStream(b);
				obj= o.readObject();
			} finally {
				if (b != null)
					b.close();
				if (o != null)
					o.close();
			}
			return (Block) obj;
		} else return null;
	}
}
