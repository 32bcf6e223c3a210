package com.veltevik.blockchain.utils;

/**
 * Holds one block id and transaction hash with the SQLiteDB they belong to.
 */
final class DbRecord {

	private SQLiteDB database;

	String blockId;
	String txHash;

	public DbRecord(SQLiteDB database, String blockId, String txHash) {
		this.database = database;
		this.blockId = blockId;
		this.txHash = txHash;
	}
}
