// Stand-in for the platform's DB interface (com.zalnoren.mbs.services.db), with only the members the agent's storage calls.
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * A tree of nodes addressed by String[] paths; a node may hold a typed value and has children.
 * Value types: 0 no value, 2 String or String[], 12 byte[], 20 Externalizable (stored through
 * writeObject); ints and longs have their own setters.
 */
public interface DB {

	boolean isPresent(String[] path) throws IOException;

	/** Returns the names of the node's direct children, or null when it has none or is missing. */
	String[] list(String[] path, byte mode) throws IOException;

	/** Returns the node's value, or null when the node is missing or holds none. */
	Object getValue(String[] path) throws IOException;

	/**
	 * Fills the target from the node's stored form through readObject. A missing or valueless node
	 * throws an unchecked exception.
	 */
	void getValue(String[] path, Externalizable target) throws IOException;

	int getIntValue(String[] path) throws IOException;

	long getLongValue(String[] path) throws IOException;

	/** Sets the node's value, creating the node and its missing parents. */
	void setValue(String[] path, Object value, byte type) throws IOException;

	void setValue(String[] path, int value) throws IOException;

	void setValue(String[] path, long value) throws IOException;

	/** Deletes the node with its subtree; a missing path is left alone. */
	void delete(String[] path) throws IOException;

	/** Moves the node, keeping its name, under the new parent. */
	void move(String[] path, String[] newParent) throws IOException;

	/** Writes the tree to its file. */
	void save() throws IOException;
}
