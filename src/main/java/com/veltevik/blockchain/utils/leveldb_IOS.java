/*
 * Keeps a chain of blocks in a LevelDB store, one serialized Block per index key, plus a copy of
 * the newest block under the extra key "latest", and keeps a running map of address balances in
 * memory. Each write path (add, addBlock, addGenesis) writes the block, updates the balances and
 * may replace the "latest" entry. Balances live only in memory, so after a restart hashmap must
 * rebuild them from the stored blocks. Blocks and lists move to and from bytes through Java object
 * serialization.
 */
package com.veltevik.blockchain.utils;

import static org.fusesource.leveldbjni.JniDBFactory.bytes;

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

import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBException;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;

/**
 * Only add is synchronized; the other methods take no lock on this object.
 */
public class leveldb_IOS
{
	private DB db;
	/**
	 * Mirrors the value under the "latest" key; it is set by the write methods and by hashmap.
	 */
	public Block latest=null;
	private String path;
	/**
	 * Maps an address String to a Long balance; a sender's balance can go below zero because
	 * nothing here checks funds.
	 */
	private HashMap balances=new HashMap();
	
	public leveldb_IOS(String path) 
	{
		this.path=path;
		this.openDB(path);
	}
	
	//leveldb, connect to leveldb, make database if not exist
	public void openDB(String dbPath)
	{
		Options options = new Options();
		options.createIfMissing(true);
        options.compressionType(CompressionType.SNAPPY);
        
        try {
			db = JniDBFactory.factory.open(new File(dbPath), options);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

	}
	
	//Adds a transaction to the block stored under the given index and updates the balances
	public synchronized void add(String index, Tx tx)
	{
        Block tempBlock=null;
        
        try 
        {
        	// With no block at this index, a new one is built from the single transaction, using
        	// the transaction's own index rather than the key.
        	if(this.get(index)==null)
        	{
        		String[] Tx_bytes3 = {tx.getHash()};
    			tempBlock = new Block(tx.getIndex(), Tx_bytes3, tx.getTimestamp(), new Tx[]{tx});
    			
    			// Sender is debited and receiver credited by the same amount: sender 50 paying 20
    			// to a new receiver leaves 30 and 20.
    			if(!this.balances.containsKey(tx.getSender()))
    			{
    				this.balances.put(tx.getSender(), -tx.getAmount());
    			}
    			else
    			{
    				long temp=(long)this.balances.get(tx.getSender());
    				
    				this.balances.put(tx.getSender(), temp-tx.getAmount());
    			}
    			
    			if(!this.balances.containsKey(tx.getReceiver()))
    			{
    				this.balances.put(tx.getReceiver(), tx.getAmount());
    			}
    			else
    			{
    				long temp=(long)this.balances.get(tx.getReceiver());
    				
    				this.balances.put(tx.getReceiver(), temp+tx.getAmount());
    			}
        	}
        	else
        	{
        		tempBlock=this.get(index);
        		// An already recorded transaction skips both addTx and the balance update, so
        		// repeating a call does not count it twice.
        		if(!tempBlock.checkTxExist(tx))
        		{
        			System.out.println("exists");
        			tempBlock.addTx(tx);
        			if(!this.balances.containsKey(tx.getSender()))
        			{
        				this.balances.put(tx.getSender(), -tx.getAmount());
        			}
        			else
        			{
        				long temp=(long)this.balances.get(tx.getSender());
        				
        				this.balances.put(tx.getSender(), temp-tx.getAmount());
        			}
        			
        			if(!this.balances.containsKey(tx.getReceiver()))
        			{
        				this.balances.put(tx.getReceiver(), tx.getAmount());
        			}
        			else
        			{
        				long temp=(long)this.balances.get(tx.getReceiver());
        				
        				this.balances.put(tx.getReceiver(), temp+tx.getAmount());
        			}
        		}
        	}
        	// The old entry is deleted before the new value is put under the same key.
        	if(this.get(index)!=null)
            	db.delete(bytes(index));
            db.put(bytes(index), toByteArray(tempBlock));
            //a block whose index is not lower than the current latest one becomes the latest block
            if(this.get("latest")!=null && this.get("latest").getIndex()>tempBlock.getIndex())
        	{
        		return;
        	}
           latest=tempBlock;
           db.put(bytes("latest"), toByteArray(tempBlock));
           
        } catch (DBException | IOException e)
        {
             e.printStackTrace();
        }		
	}
	
	/**
	 * Replaces any block stored under index, first undoing its transactions from the balances and
	 * then applying those of toadd, so re-adding the same block leaves the balances unchanged.
	 */
	public void addBlock(String index, Block toadd)
	{
        try 
        {
        	Block replaced=this.get(index);
        	if(replaced!=null)
        	{
            	db.delete(bytes(index));
            	//take the replaced block's transactions out of the balances first
            	if(replaced.getTx()!=null) for (Tx tx : replaced.getTx())
            	{
            		// Undo credits the sender back and debits the receiver; both addresses are
            		// expected to be present in the map already.
            		this.balances.put(tx.getSender(), (long)this.balances.get(tx.getSender())+tx.getAmount());
            		this.balances.put(tx.getReceiver(), (long)this.balances.get(tx.getReceiver())-tx.getAmount());
            	}
        	}
            db.put(bytes(index), toByteArray(toadd));
            //update the in-memory balances with every transaction of the block
            for (Tx tx : toadd.getTx())
            {
				if(!this.balances.containsKey(tx.getSender()))
				{
					this.balances.put(tx.getSender(),-tx.getAmount());
				}
				else
				{
					long temp=(long)this.balances.get(tx.getSender());
					
					this.balances.put(tx.getSender(), temp-tx.getAmount());
				}
				
				if(!this.balances.containsKey(tx.getReceiver()))
				{
					this.balances.put(tx.getReceiver(), tx.getAmount());
				}
				else
				{
					long temp=(long)this.balances.get(tx.getReceiver());
					
					this.balances.put(tx.getReceiver(), temp+tx.getAmount());
				}
   		}
            
           //a block with a larger index than the current latest one becomes the latest block
           if(get("latest")==null)
           {
        	   latest=toadd;
               db.put(bytes("latest"), toByteArray(toadd));
        	   
           }
           else if(get("latest").getIndex()<toadd.getIndex())
           {
           	latest=toadd;
               db.put(bytes("latest"), toByteArray(toadd));
           }
           
        } catch (DBException | IOException e)
        {
             e.printStackTrace();
        }		
		
	}

	//genesis is a list of "address:amount" entries separated by ';'
	public void addGenesis(String index, Block toadd)
	{
		// Blocks without a genesis string are ignored and nothing is written.
		if(toadd.getGenesis()==null)
			return;
        
        try 
        {
        	// Replacing an existing genesis block clears every balance, including those from other
        	// blocks.
        	if(this.get(index)!=null)
        	{
        		db.delete(bytes(index));
        		this.balances.clear();
        	}
            db.put(bytes(index), toByteArray(toadd));
            String genesis=toadd.getGenesis();
            
            // Entries with the same address are summed: "a:100;b:50;a:5" gives a=105 and b=50; an
            // entry without ':' or with a non-numeric amount throws out of the method, as only
            // DBException and IOException are caught.
            for(String entry:genesis.split(";"))
			{
				if(!this.balances.containsKey(entry.split(":")[0]))
				{
					this.balances.put(entry.split(":")[0], Long.parseLong(entry.split(":")[1]));
				}
				else
				{
					long temp=(long)this.balances.get(entry.split(":")[0]);
					
					this.balances.put(entry.split(":")[0], temp+Long.parseLong(entry.split(":")[1]));
				}
			}
           latest=toadd;
           db.put(bytes("latest"), toByteArray(toadd));
           
        } catch (DBException | IOException e)
        {
             e.printStackTrace();
        }		
		
	}
	
	//rebuilds the in-memory balances from all stored blocks
	public void hashmap()
	{
		DBIterator iterator = db.iterator();
		
	
        try {
        	 // LevelDB returns keys in byte order, so "10" comes before "2"; the order does not
        	 // matter because balance updates are only additions.
        	 for(iterator.seekToFirst(); iterator.hasNext(); iterator.next()) 
        	 {
        	     String key = new String(iterator.peekNext().getKey());
        	     try
 				{
        	     Block value = toBlock(iterator.peekNext().getValue());
        	     if(!key.equals("latest"))
        	     {
        	    	 // A block with a genesis string is read as allocations only and its
        	    	 // transactions are not applied.
        	    	 if(value.getGenesis()==null)
        	    	 {
        	    		 for (Tx tx : value.getTx())
        	    		 {
        	    				if(!this.balances.containsKey(tx.getSender()))
        	    				{
        	    					this.balances.put(tx.getSender(),-tx.getAmount());
        	    				}
        	    				else
        	    				{
        	    					long temp=(long)this.balances.get(tx.getSender());
        	    					
        	    					this.balances.put(tx.getSender(), temp-tx.getAmount());
        	    				}
        	    				
        	    				if(!this.balances.containsKey(tx.getReceiver()))
        	    				{
        	    					this.balances.put(tx.getReceiver(), tx.getAmount());
        	    				}
        	    				else
        	    				{
        	    					long temp=(long)this.balances.get(tx.getReceiver());
        	    					
        	    					this.balances.put(tx.getReceiver(), temp+tx.getAmount());
        	    				}
        	    		 }
        	    	 }
        	    	 else
        	    	 {
        	    		String genesis=value.getGenesis();
        	            
        	            for(String entry:genesis.split(";"))
        				{
        					if(!this.balances.containsKey(entry.split(":")[0]))
        					{
        						this.balances.put(entry.split(":")[0], Long.parseLong(entry.split(":")[1]));
        					}
        					else
        					{
        						long temp=(long)this.balances.get(entry.split(":")[0]);
        						
        						this.balances.put(entry.split(":")[0], temp+Long.parseLong(entry.split(":")[1]));
        					}
        				}
        	    	 }
        	     }
        	     else
        	     {
        	    	 // The "latest" entry only sets the field; it is not applied to balances,
        	    	 // since its block is also stored under its own index.
        	    	 this.latest=value;
        	     }
        	     
 				}
 				catch (ClassNotFoundException | IOException e)
 				{
 					// A value that fails to deserialize is skipped and the scan continues with the
 					// next key.
 					e.printStackTrace();
 				}
             
                
        	     
        	 }
			} 
        finally
        {
            try {
				iterator.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Returns null both when the key is absent, since toBlock maps null bytes to null, and when
	 * reading fails.
	 */
	public Block get(String index)
	{
        Block temp=null;
		try
		{
	        temp = toBlock(db.get(bytes(index)));
		} 
        catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (DBException e) 
		{
		    e.printStackTrace();
		}
		catch (IOException e) 
		{
		     e.printStackTrace();
		}
		return temp;
	}
	
	public Block getlatest()
	{
        Block temp=null;
		try
		{
	        temp = toBlock(db.get(bytes("latest")));
		} 
        catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (DBException e) 
		{
		    e.printStackTrace();
		}
		catch (IOException e) 
		{
		     e.printStackTrace();
		}
		return temp;
	}

	/**
	 * Returns the blocks after index only if the block at index exists and its hash array equals
	 * hash; otherwise an empty list, and null on a read error.
	 */
	public ArrayList getNext(long index, String[] hash)
	{
        ArrayList temp=new ArrayList();
		try
		{
			if(db.get(bytes(Long.toString(index)))==null || !Arrays.equals(toBlock(db.get(bytes(Long.toString(index)))).getHash(), hash))
			{
				return temp;
			}
			
			// Collects consecutive indexes until the first gap: with blocks 0 to 5 stored,
			// getNext(3, hash of block 3) returns blocks 4 and 5.
			while(db.get(bytes(Long.toString(index+1)))!=null)
			{
				index++;
				temp.add(toBlock(db.get(bytes(Long.toString(index)))));
			}
		
		} 
        catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return null;
		} 
		catch (DBException e) 
		{
		    e.printStackTrace();
		    return null;
		}
		catch (IOException e) 
		{
		     e.printStackTrace();
		     return null;
		}
		return temp;
	}
	
	
	/**
	 * Unknown addresses report 0.
	 */
	public long balance2(String key)
	{
		long balance=0;
		
		if(balances.containsKey(key))
		{
			balance=(long)balances.get(key);
		}	
		
		return balance;	
	}
	
	/**
	 * Returns every stored block except the "latest" copy, in key byte order.
	 */
	public ArrayList getall()
	{
		ArrayList result=new ArrayList();
		
		DBIterator iterator = db.iterator();
		
        try {
        	 for(iterator.seekToFirst(); iterator.hasNext(); iterator.next()) 
        	 {
        	     String key = new String(iterator.peekNext().getKey());
        	     try
 				{
        	     Block value = toBlock(iterator.peekNext().getValue());
        	     if(!key.equals("latest"))
        	     	result.add(value);
 				}
 				catch (ClassNotFoundException | IOException e) 
 				{
 					e.printStackTrace();
 				}
             
                
        	     
        	 }
			} 
        catch (Throwable e)
		{
			//errors while iterating are ignored, the blocks read so far are returned
		}
        finally
        {
            try {
				iterator.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		return result;
	}
	
	/**
	 * Prints each non-genesis block's index and transaction count.
	 */
	public void printall()
	{
		ArrayList temp=getall();
        
        for(Block iter: ((ArrayList<Block>)temp))
		{
			if(iter.getGenesis() == null)
			{
			System.out.println("block"+iter.getIndex()+" : "+iter.getTx().length);
			}
		}
	}
	
	public void printall2()
	{
        BufferedWriter output = null;
        try {
    		String timeStamp;
    		// The file is named after the current local time to the second and created in the
    		// working directory, so two calls within one second write the same file.
    		timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
    		File file = new File(timeStamp);
    		System.out.println(file.getCanonicalPath());
    	    output = new BufferedWriter(new FileWriter(file));
    	    ArrayList temp=getall();
            for(Block iter: ((ArrayList<Block>)temp))
    		{
    			if(iter.getGenesis() == null)
    			{
    				System.out.println("block"+iter.getIndex()+" : "+iter.getTx().length);
    			}
    			
    			// Every block, genesis included, is written as one JSON line, while only
    			// non-genesis blocks are printed.
    			output.write(iter.toJSON().toJSONString()+"\n");
    		}
        } 
        catch ( Exception e ) 
        {
            e.printStackTrace();
        } 
        finally 
        {
        	try {
        	    // If the file could not be opened, output is still null here and the resulting
        	    // exception is swallowed by the empty catch.
        	    output.close();
        	} catch ( Exception e ) { 
        		
        	}
        }
		
		
	}
	
	public void closeDB()
	{
        try {
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
    /**
     * Serializes a Block with Java object serialization; this is the format that get and toBlock
     * read back.
     */
    public static byte[] toByteArray (Block obj) throws IOException 
    {
        byte[] bytes = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            bytes = bos.toByteArray();
        } 
        finally {
            if (oos != null) {
                oos.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
        return bytes;
    }
    
    public static byte[] toByte (ArrayList obj) throws IOException 
    {
        byte[] bytes = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            bytes = bos.toByteArray();
        } 
        finally {
            if (oos != null) {
                oos.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
        return bytes;
    }	
    
    
    /**
     * Null input gives null, so a missing key passes straight through instead of failing.
     */
    public static ArrayList toArray (byte[] bytes) throws IOException, ClassNotFoundException 
    {
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        
        ArrayList o=null;
        if(bytes!=null)
        {
        try {
            bis = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bis);
            o=(ArrayList) ois.readObject();
        } finally {
        	if (bis != null) {
                bis.close();
            }
            if (ois != null) {
                ois.close();
            }
        }
        return  o;
        }
	return  null;
    }
    
    /**
     * Same as toArray but casts to Block; bytes holding another type throw ClassCastException,
     * which callers do not catch.
     */
    public static Block toBlock (byte[] bytes) throws IOException, ClassNotFoundException 
    {
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        Block o=null;
        if(bytes!=null)
        {
        try {
            bis = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bis);
            o=(Block) ois.readObject();
        } finally {
        	if (bis != null) {
                bis.close();
            }
            if (ois != null) {
                ois.close();
            }
        }
        return  o;
        }
	return  null;
    }
}
