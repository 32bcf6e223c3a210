/*
 * Stores blocks and transactions in a SQLite file through JDBC, keeping each object as a
 * Java-serialized blob, and keeps an in-memory map from each address to the block ids and
 * transaction hashes that involve it. The connection sits in one static field, so every instance
 * and every static helper uses whichever connection was opened last. Blocks sit in table blocks
 * keyed by id, where a reserved "latest" row holds a copy of the newest block; table c holds
 * transactions keyed by hash with an integer counter. The address map is filled by add, addBlock,
 * addGenesis and hashmap and is read by balance, so on an existing file hashmap must run before
 * balances reflect the stored blocks.
 */
package com.veltevik.blockchain.utils;

import com.veltevik.blockchain.obj.Block;
import com.veltevik.blockchain.obj.Tx;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import org.iq80.leveldb.DBException;

public class SQLiteDB {

	/**
	 * Shared by all instances; each constructor call replaces it, so the file opened last is the
	 * one every instance reads and writes.
	 */
	public static Connection conn;
	
	/**
	 * Chooses by whether the path exists: a new file gets both tables created, while an existing
	 * file is only opened and its tables are assumed to be present.
	 */
	public SQLiteDB(String filedir) {
		File f = new File(filedir);
		if (!f.exists()) {
			createNewDatabase(filedir);
		} else {
			connect(filedir);
		}
	}
	
	public static void createNewDatabase(String fileName) {
		
        String url = "jdbc:sqlite:" + fileName;
 
        try {
            // Opening a SQLite URL for a path that does not exist creates the file, which is why
            // this method also serves as database creation.
            conn = DriverManager.getConnection(url);
            if (conn != null) {
                conn.getMetaData();
                System.out.println("A new database has been created.");
                // Tables are created only on this path; createNewTable chains into
                // createNewTable2, so both tables come from this one call.
                createNewTable();
            }
            
        } catch (SQLException e) {
            // On failure the error is only printed, and conn keeps whatever value it had before,
            // which may be null.
            System.out.println(e.getMessage());
        }
    }
	public static void connect(String fileName) {
		 
        try {
            // db parameters
            String url = "jdbc:sqlite:" + fileName;
            // create a connection to the database
            conn = DriverManager.getConnection(url);
             
            System.out.println("Connection to SQLite has been established.");
             
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }
	
	/**
	 * IF NOT EXISTS makes a repeated call harmless. id is TEXT, so numeric block indices and the
	 * literal "latest" share one column.
	 */
	public static void createNewTable() {
		
        // SQL statement for creating a new table
        String sql = "CREATE TABLE IF NOT EXISTS blocks (\n"
                + "	id TEXT PRIMARY KEY,\n"
                + "	block BLOB NOT NULL\n"
                + ");";
        
        try (Statement stmt = conn.createStatement()) {
            // create a new table
            stmt.execute(sql);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
        createNewTable2();
    }
	/**
	 * Transaction table: hash is the key, con is an integer counter raised by con(), and tx is the
	 * serialized Tx.
	 */
	public static void createNewTable2() {
		
        // SQL statement for creating a new table
        String sql = "CREATE TABLE IF NOT EXISTS c (\n"
                + "	hash TEXT PRIMARY KEY,\n"
                + "	con INTEGER NOT NULL,\n"
                + "	tx BLOB NOT NULL\n"
                + ");";
         
        try (Statement stmt = conn.createStatement()) {
            // create a new table
            stmt.execute(sql);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }
	/**
	 * A duplicate id violates the primary key, so the error is printed and the row is left
	 * unchanged. Callers that may overwrite check get(id) first and call update instead.
	 */
	public void insert(String id, Block block) {
        String sql = "INSERT INTO blocks(id,block) VALUES(?,?)";
 
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, id);
            try {
				pstmt.setBytes(2, toByteArray(block));
			} catch (IOException e) {
				e.printStackTrace();
			}
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }
	
	public void putc(String hash, Tx tx, int con) {
        // The columns are listed as hash, tx, con, so the blob binds to parameter 2 and the
        // counter to parameter 3, not in table order.
        String sql = "INSERT INTO c(hash,tx,con) VALUES(?,?,?)";
 
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, hash);
            try {
				pstmt.setBytes(2, toByteArray(tx));
			} catch (IOException e) {
				e.printStackTrace();
			}
            pstmt.setInt(3, con);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }
	
	/**
	 * Deleting a hash that isn't stored changes no rows and raises no error.
	 */
	public void deletec(String hash) {
		String sql = "DELETE FROM c WHERE hash = ?";
		
		try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, hash);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
	}
	
	/**
	 * Returns false both when the hash is absent and when the query fails, so a caller can't tell
	 * the two cases apart.
	 */
	public boolean containsKey(String hash) {
		String sql = "SELECT con FROM c WHERE hash = ?";
		
		// Since hash is the primary key, the count is 0 or 1.
		int count = 0;
		try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,hash);
            ResultSet rs = pstmt.executeQuery();
            
            while (rs.next()) {
            	count++;
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            return false;
        }
		
		if (count == 0) return false;
		else return true;
	}
	
	/**
	 * Three outcomes: the stored counter, -1 when no row matches, and 0 when the query throws,
	 * which can't be told from a stored counter of 0.
	 */
	public int getc(String hash) {
		String sql = "SELECT con FROM c WHERE hash = ?";
		int cons = -1;
		try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,hash);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
            	cons = rs.getInt("con");
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            return 0;
        }
		return cons;
	}
	
	/**
	 * Returns null when no row matches, when the blob can't be deserialized, or when the query
	 * fails.
	 */
	public Tx gettx(String hash) {
		Tx tx = null;
		String sql = "SELECT tx FROM c WHERE hash = ?";
		
		try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,hash);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
            	try {
					tx = toTx(rs.getBytes("tx"));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
		return tx;
		
	}
	
	public void con(String hash) {
		// The increment happens inside one SQL statement, not as a read followed by a write in
		// Java. A hash with no row updates nothing.
		String sql = "UPDATE c SET con = con+1 WHERE hash= ?";
		
		try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,hash);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
	}
	
/**
 * Updating an id that has no row matches zero rows and changes nothing without error, the reverse
 * of insert, which fails on an existing id.
 */
public void update(String id, Block block) {
        
        String sql = "UPDATE blocks SET block = ? WHERE id = ?";
        
        try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            try {
				pstmt.setBytes(1, toByteArray(block));
			} catch (IOException e) {
				e.printStackTrace();
			}
            pstmt.setString(2, id);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }
	
	// Maps an address to the block ids and transaction hashes that involve it
	private HashMap<String, ArrayList<DbRecord>> addressIndex = new HashMap<String, ArrayList<DbRecord>>();

    /**
     * Stores one transaction under block id string. When no block is stored there it builds a
     * one-transaction block from the transaction's own index, hash and timestamp; otherwise it
     * appends to the stored block unless checkTxExist reports the transaction present. Sender and
     * receiver get index records only when the transaction is actually added, so replaying a known
     * transaction leaves the map alone.
     */
    public void add(String string, Tx value) {
        try {
        	
            Block block;
            
            // Each get deserializes the row afresh; this result decides between building a new
            // block and extending the stored one.
            if (get(string) == null) {
                block = new Block(value.getIndex(), new String[] { value.getHash() }, value.getTimestamp(), new Tx[] { value });
                
                if (!addressIndex.containsKey(value.getSender())) {
                    ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                    record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()));
                    addressIndex.put(value.getSender(), record);
                } else {
                    ArrayList<DbRecord> record = addressIndex.get(value.getSender());
                    record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()));
                    addressIndex.put(value.getSender(), record);
                }
                if (!addressIndex.containsKey(value.getReceiver())) {
                    ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                    record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()));
                    addressIndex.put(value.getReceiver(), record);
                } else {
                    ArrayList<DbRecord> record = addressIndex.get(value.getReceiver());
                    record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()));
                    addressIndex.put(value.getReceiver(), record);
                }
            } else {
                block = (get(string));
                if (!block.checkTxExist(value)) {
                	System.out.println("exists");
                    block.addTx(value);
                    if (!addressIndex.containsKey(value.getSender())) {
                        ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()));
                        addressIndex.put(value.getSender(), record);
                    } else {
                        ArrayList<DbRecord> record = addressIndex.get(value.getSender());
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()));
                        addressIndex.put(value.getSender(), record);
                    }
                    if (!addressIndex.containsKey(value.getReceiver())) {
                        ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()));
                        addressIndex.put(value.getReceiver(), record);
                    } else {
                        ArrayList<DbRecord> record = addressIndex.get(value.getReceiver());
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()));
                        addressIndex.put(value.getReceiver(), record);
                    }
                }
            }

            // get runs again because nothing has been written yet; a row that existed at the start
            // still exists, so this picks update exactly when the block was read from storage.
            if (get(string) != null) {
                update(string, block);
            } else {
                insert(string, block);
            }
            
            // Equal or higher index moves "latest" to this block. A lower one leaves it as is, and
            // with no "latest" yet it is created.
            Block bl = get("latest");
            if (bl == null) {
                insert("latest", block);
                return;
            }
            if (bl.getIndex() > block.getIndex()) return;
            update("latest", block);
            
        } catch (DBException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes a whole block and indexes every transaction in it. Unlike add, it indexes even when
     * the block was already stored, so calling it twice for one block puts duplicate records in
     * the map; balance drops duplicates by hash, so sums stay the same.
     */
    public void addBlock(String string, Block value) {
        try {
        	
            if (get(string) != null) {
                update(string, value);
            } else {
                insert(string, value);
            }

            for (Tx t : value.getTx()) {
                if (!addressIndex.containsKey(t.getSender())) {
                    ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                    record.add(new DbRecord(this,Long.toString(value.getIndex()), t.getHash()));
                    addressIndex.put(t.getSender(), record);
                } else {
                    ArrayList<DbRecord> record = addressIndex.get(t.getSender());
                    record.add(new DbRecord(this,Long.toString(value.getIndex()), t.getHash()));
                    addressIndex.put(t.getSender(), record);
                }
                if (!addressIndex.containsKey(t.getReceiver())) {
                    ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                    record.add(new DbRecord(this,Long.toString(value.getIndex()), t.getHash()));
                    addressIndex.put(t.getReceiver(), record);
                } else {
                    ArrayList<DbRecord> record = addressIndex.get(t.getReceiver());
                    record.add(new DbRecord(this,Long.toString(value.getIndex()), t.getHash()));
                    addressIndex.put(t.getReceiver(), record);
                }
            }

            // Here "latest" moves only on a strictly higher index, while add also moves it on an
            // equal one: with latest at 5, a block at 5 leaves the old copy in place.
            Block bl = get("latest");
            if (bl == null) insert("latest", value);
            else if (bl.getIndex() < value.getIndex()) update("latest", value);
            
        } catch (DBException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the block carries a genesis string, read as entries split on ';', each
     * with an address before ':'; for example "A:100;B:50" indexes A and B. Every genesis address
     * is recorded against the block's first hash.
     */
    public void addGenesis(String string, Block value) {
        try {
        	if (value.getGenesis() != null) {
                if (get(string) != null) {
                    update(string, value);
                    // Replacing a stored genesis clears the whole address map, records for later
                    // blocks included, so only the genesis entries added below remain.
                    addressIndex.clear();
                } else {
                    insert(string, value);
                }

                for (String t : value.getGenesis().split(";")) {
                    if (!addressIndex.containsKey(t.split(":")[0])) {
                        ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()[0]));
                        addressIndex.put(t.split(":")[0], record);
                    } else {
                        ArrayList<DbRecord> record = addressIndex.get(t.split(":")[0]);
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()[0]));
                        addressIndex.put(t.split(":")[0], record);
                    }
                }
                // latest is overwritten with the genesis block whatever its index, unlike in add
                // and addBlock.
                if (get("latest") != null) update("latest", value);
                else insert("latest", value);
                
            }
        } catch (DBException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds the address map from every stored block except "latest". Ordinary blocks contribute
     * their transactions, and genesis blocks contribute the addresses in their genesis string. It
     * appends to the current map without clearing it, so only on an empty map does the result
     * match the stored blocks exactly; repeat calls add duplicate records that balance collapses
     * by hash.
     */
    public void hashmap()
    {
        for (Block value : (ArrayList<Block>) getall()) {
            if (value.getGenesis() == null) {
                for (Tx t : value.getTx()) {
                    if (!addressIndex.containsKey(t.getSender())) {
                        ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), t.getHash()));
                        addressIndex.put(t.getSender(), record);
                    } else {
                        ArrayList<DbRecord> record = addressIndex.get(t.getSender());
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), t.getHash()));
                        addressIndex.put(t.getSender(), record);
                    }
                    if (!addressIndex.containsKey(t.getReceiver())) {
                        ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), t.getHash()));
                        addressIndex.put(t.getReceiver(), record);
                    } else {
                        ArrayList<DbRecord> record = addressIndex.get(t.getReceiver());
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), t.getHash()));
                        addressIndex.put(t.getReceiver(), record);
                    }
                }
            } else {
                for (String t : value.getGenesis().split(";")) {
                    if (!addressIndex.containsKey(t.split(":")[0])) {
                        ArrayList<DbRecord> record = new ArrayList<DbRecord>();
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()[0]));
                        addressIndex.put(t.split(":")[0], record);
                    } else {
                        ArrayList<DbRecord> record = addressIndex.get(t.split(":")[0]);
                        record.add(new DbRecord(this,Long.toString(value.getIndex()), value.getHash()[0]));
                        addressIndex.put(t.split(":")[0], record);
                    }
                }
            }
        }
    }
	
	/**
	 * Returns null for an absent id or for a blob that fails to deserialize; SQL errors are
	 * printed and also yield null.
	 */
	public Block get(String id) {
		Block block = null;
		String sql = "SELECT id, block FROM blocks WHERE id = ?";
		
		try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            pstmt.setString(1,id);
            ResultSet rs = pstmt.executeQuery();
            
            if (rs.next()) {
            	try {
					block = toBlock(rs.getBytes("block"));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
		
		return block;
	}
	
	/**
	 * Fetches several blocks in one query. Rows come back in SQLite's order, not the list's, and
	 * an id listed twice still matches its row once. Empty input returns an empty list and a SQL
	 * error returns null.
	 */
	public ArrayList get(ArrayList id) {
		ArrayList<Block> l = new ArrayList<Block>();
		
		if (id.size() == 0) return l;
		
		// Adds one placeholder per id, joined by OR; for three ids the clause is " id = ? OR id =
		// ? OR id = ? ".
		String nargs = " ";
		int i = 0;
		for (Object s : id) {
			if (i == 0) {
				nargs += "id = ? ";
			} else {
				nargs += "OR id = ? ";
			}
			i++;
		}
		String sql = "SELECT id, block FROM blocks WHERE " + nargs;
		
		try {
            PreparedStatement pstmt = conn.prepareStatement(sql);
            // JDBC parameters count from 1, so parameter ii takes list element ii - 1. Elements
            // must be Strings or the cast throws.
            for (int ii = 1; ii <= id.size(); ii++) {
            	pstmt.setString(ii,(String) id.get(ii - 1));
            }
            ResultSet rs = pstmt.executeQuery();
            
          while (rs.next()) {
          	try {
				l.add(toBlock(rs.getBytes("block")));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
          }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
            return null;
        }
		
		return l;
        
    }

    /**
     * Reads the copy kept under the reserved id rather than scanning for the highest index.
     */
    public Block getlatest() {
        return get("latest");
    }

    /**
     * Returns null when no block is stored under id i or its hash array differs from the caller's.
     * Otherwise it returns the blocks whose ids, read as numbers, are above i, in index order.
     */
    public synchronized ArrayList getNext(long i, String[] hash) {
        
        ArrayList<Block> answer = new ArrayList<Block>();
        Block k;
        
        // Blocks after i are returned only when the block stored at i has the same hash array as
        // the caller's copy.
        if ((k = get(Long.toString(i))) != null) {
            if (Arrays.equals(k.getHash(), hash)) 
            {
                // CAST makes the comparison and the ordering numeric: as text "10" sorts before
                // "9", as integers 9 comes first. The explicit 'latest' exclusion matters because
                // SQLite casts non-numeric text to 0, which would pass the test for a negative i.
                String sql = "SELECT id, block FROM blocks WHERE id <> 'latest' AND CAST(id AS INTEGER) > ? ORDER BY CAST(id AS INTEGER)";
        		
        		try {
                    PreparedStatement pstmt = conn.prepareStatement(sql);
                    pstmt.setLong(1,i);
                    ResultSet rs = pstmt.executeQuery();
                    while (rs.next()) {
            			Block b = null;
            			
                    	try {
        					b = toBlock(rs.getBytes("block"));
        				} catch (ClassNotFoundException e) {
        					e.printStackTrace();
        				} catch (IOException e) {
        					e.printStackTrace();
        				}
                    	
                    	
                    	// A row that fails to deserialize is still added, as null, so the list
                    	// holds one entry per matching row.
                    	answer.add(b);
                    }
                } catch (SQLException e) {
                    System.out.println(e.getMessage());
                    return null;
                }
                
            } else {
                return null;
            }

            return answer;
        }
        return null;
    }
    
    /**
     * Works only from the in-memory address map, so an address missing from it gives 0 even if
     * stored blocks mention it. The address's records are cut down to distinct transaction hashes
     * and block ids, those blocks are loaded in one query, and matching transactions are summed.
     * Example: receiving 30 and later sending 10 gives assets 30, liabilities 10, result 20.
     */
    public long balance(String address)
    {

        long assets = 0;
        long liabilities = 0;
        
        if (addressIndex.containsKey(address)) {
            ArrayList<String> txHashs = new ArrayList<>();
            ArrayList<String> blockIDs = new ArrayList<>();
            for (DbRecord rec : addressIndex.get(address)) {
                // The contains checks drop repeats, so a transaction indexed twice, for example by
                // addBlock run twice, counts once.
                if (!txHashs.contains(rec.txHash)) {
                    txHashs.add(rec.txHash);
                }
                if (!blockIDs.contains(rec.blockId)) {
                    blockIDs.add(rec.blockId);
                }
            }
            
            for (Block b : (ArrayList<Block>) get(blockIDs)) {
                if (b.getGenesis() == null) {
                    for (Tx t : b.getTx()) {
                        if (txHashs.contains(t.getHash())) {
                            // A transfer whose sender and receiver are both this address
                            // counts on both sides and leaves the balance as it was.
                            if (t.getSender().equals(address)) liabilities += t.getAmount();
                            if (t.getReceiver().equals(address)) assets += t.getAmount();
                        }
                    }
                } else {
                    // Splits the genesis string at this address followed by ':' and cuts the
                    // second piece at the next ';'. For "A:100;B:50" and address B the pieces are
                    // "A:100;" and "50", giving 50.
                    assets += Long.parseLong(b.getGenesis().split(address + ":")[1].split(";")[0]);
                }
            }               
        }
        
        return assets - liabilities;
    }
	
	/**
	 * Returns all blocks except the "latest" row, since that row repeats a numbered block. Rows
	 * that fail to deserialize are left out after a stack trace. Order is whatever SQLite returns.
	 */
	public ArrayList getall() {
		ArrayList<Block> list = new ArrayList<Block>();
		String sql = "SELECT id, block FROM blocks";
		
        try {
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            
            // loop through the result set
            while (rs.next()) {
            	
            	
            	if (rs.getString("id").equals("latest")) continue;
            	try {
					list.add(toBlock(rs.getBytes("block")));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
		return list;
	}
	
	/**
	 * Prints index and transaction count for ordinary blocks only; genesis blocks are skipped.
	 */
	public void printall() {
		for (Block b : (ArrayList<Block>) getall()) {
			if (b.getGenesis() == null)
            System.out.println("block" + b.getIndex() + " : " + b.getTx().length);
		}
	}
	
	/**
	 * Writes every stored block as one JSON line to a new file in the working directory, named by
	 * the current time in yyyyMMdd_HHmmss form.
	 */
	public void printall2() {
		BufferedWriter writer = null;
		try
		{
		    String timeLog = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
		    File logFile = new File(timeLog);		    
		    // This will output the full path where the file will be written to...
		    System.out.println(logFile.getCanonicalPath());
		    
		    writer = new BufferedWriter(new FileWriter(logFile));
		    for (Block b : (ArrayList<Block>) getall()) {
		    	
				// Without braces the if governs only the println below it; the JSON line is
				// written for genesis and ordinary blocks alike.
				if (b.getGenesis() == null)
		        System.out.println("block" + b.getIndex() + " : " + b.getTx().length);
		        String s = b.toJSON().toJSONString() + "\n";
		        writer.write(s);
			}
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}  finally {
		     try {
		         // If the file could not be opened, writer is still null, and the resulting
		         // exception is caught and dropped here.
		         writer.close();
		     } catch (Exception e) {
		     }
		  }
	}
	
	/**
	 * Uses Java serialization, so Block and every object it references must be Serializable or
	 * writeObject throws NotSerializableException.
	 */
	public static byte[] toByteArray(Block b) throws IOException {
		ByteArrayOutputStream bos = null;
		    ObjectOutput out = null;
		    byte[] bytes;
		    try {
		      bos = new ByteArrayOutputStream();
		      out = new ObjectOutputStream(bos);
		      out.writeObject(b);
		      // ObjectOutputStream buffers its own output; flushing before toByteArray puts the
		      // whole object into the returned bytes.
		      out.flush();
		      bytes = bos.toByteArray();
		    } finally {
		      if (out != null) {
		        out.close();
		      }
		      if (bos != null) {
		        bos.close();
		      }
		    }
		    return bytes;
	}
	
	/**
	 * Works like the Block overload, which lets insert and putc share one name and be resolved by
	 * argument type.
	 */
	public static byte[] toByteArray(Tx b) throws IOException {
		ByteArrayOutputStream bos = null;
		    ObjectOutput out = null;
		    byte[] bytes;
		    try {
		      bos = new ByteArrayOutputStream();
		      out = new ObjectOutputStream(bos);
		      out.writeObject(b);
		      out.flush();
		      bytes = bos.toByteArray();
		    } finally {
		      if (out != null) {
		        out.close();
		      }
		      if (bos != null) {
		        bos.close();
		      }
		    }
		    return bytes;
	}
	
	/**
	 * Serializes a whole list the same way; toArray reverses it.
	 */
	public static byte[] toByte(ArrayList b) throws IOException {
		ByteArrayOutputStream bos = null;
		ObjectOutput out = null;
		byte[] bytes;
		try
		{
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(b);
			out.flush();
			bytes = bos.toByteArray();
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
			if (bos != null)
			{
				bos.close();
			}
		}
		return bytes;
	}
	
	/**
	 * Null input returns null instead of throwing; otherwise the bytes must hold a serialized
	 * ArrayList or the cast throws ClassCastException.
	 */
	public static ArrayList toArray(byte[] bytes) throws IOException, ClassNotFoundException {
		
		ByteArrayInputStream bis = null;
		    ObjectInput in = null;
		    ArrayList o;
		    
		    if (bytes != null) {
		    	try {
			      bis = new ByteArrayInputStream(bytes);
			      in = new ObjectInputStream(bis);
			      o = (ArrayList) in.readObject(); 
			    } finally {
			      if (bis != null) {
			        bis.close();
			      }
			      if (in != null) {
			        in.close();
			      }
			    }
			    return o;
		    } 
		    return null;
	}
	
	/**
	 * Every block read in this class passes through here; null bytes give null, and bytes holding
	 * another type make the cast throw.
	 */
	public static Block toBlock(byte[] bytes) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = null;
	    ObjectInput in = null;
	    Block o;
	    
	    if (bytes != null) {
	    	try {
		      bis = new ByteArrayInputStream(bytes);
		      in = new ObjectInputStream(bis);
		      o = (Block) in.readObject(); 
		    } finally {
		      if (bis != null) {
		        bis.close();
		      }
		      if (in != null) {
		        in.close();
		      }
		    }
		    return o;
	    } 
	    return null;
	}
	
	/**
	 * Reverses toByteArray(Tx) for gettx; null bytes give null, and bytes holding another type
	 * make the cast throw.
	 */
	public static Tx toTx(byte[] bytes) throws IOException, ClassNotFoundException {
		
		ByteArrayInputStream bis = null;
	    ObjectInput in = null;
	    Tx o;
	    
	    if (bytes != null) {
	    	try {
		      bis = new ByteArrayInputStream(bytes);
		      in = new ObjectInputStream(bis);
		      o = (Tx) in.readObject(); 
		    } finally {
		      if (bis != null) {
		        bis.close();
		      }
		      if (in != null) {
		        in.close();
		      }
		    }
		    return o;
	    } 
	    return null;
	}
	
}
