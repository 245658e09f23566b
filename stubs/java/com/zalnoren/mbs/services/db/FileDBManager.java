// Stand-in for the platform's DBManager service: one FileDB per name, each in a file under one directory.
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Hands out a FileDB per name, kept in the file NAME.db under the directory given at
 * construction; the same name gives the same instance.
 */
public class FileDBManager implements DBManager {
	private final File directory;
	private final Hashtable dbs = new Hashtable();

	public FileDBManager(File directory) {
		this.directory = directory;
	}

	public synchronized DB getCustomDB(String name) throws IOException {
		DB db = (DB) dbs.get(name);
		if (db == null) {
			db = new FileDB(new File(directory, name + ".db"));
			dbs.put(name, db);
		}
		return db;
	}
}
