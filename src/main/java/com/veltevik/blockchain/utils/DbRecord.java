package com.veltevik.blockchain.utils;

/**
 * Holds one key and value string with the SQLiteDB they belong to.
 */
final class DbRecord {

	private SQLiteDB database;

	String key;
	String value;

	public DbRecord(SQLiteDB database, String key, String value) {
		this.database = database;
		this.key = key;
		this.value = value;
	}
}
