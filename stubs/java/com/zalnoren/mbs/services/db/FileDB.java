// Stand-in for the platform's database: a small tree store kept in memory and written to one file on save().
package com.zalnoren.mbs.services.db;

import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A tree of nodes held in memory. save() writes the whole tree to the file given at construction
 * (through a temporary file, then a rename), and the constructor reads it back when the file
 * exists. Values of type 20 are stored as the bytes their writeObject produced. In the file each
 * node is its value as ObjectStreamer writes it, its child count, then each child's name and node.
 */
public class FileDB implements DB {
	private final File file;
	private final Node root = new Node();

	public FileDB(File file) throws IOException {
		this.file = file;
		if (file.exists()) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				readNode(in, root);
			} finally {
				in.close();
			}
		}
	}

	public synchronized boolean isPresent(String[] path) {
		return find(path) != null;
	}

	public synchronized String[] list(String[] path, byte mode) {
		Node node = find(path);
		if (node == null || node.children.isEmpty())
			return null;
		String[] names = new String[node.children.size()];
		int i = 0;
		for (Enumeration e = node.children.keys(); e.hasMoreElements();)
			names[i++] = (String) e.nextElement();
		return names;
	}

	public synchronized Object getValue(String[] path) {
		Node node = find(path);
		if (node == null || node.value == null)
			return null;
		if (node.value instanceof String[])
			return ((String[]) node.value).clone();
		if (node.value instanceof byte[])
			return ((byte[]) node.value).clone();
		return node.value;
	}

	public void getValue(String[] path, Externalizable target) throws IOException {
		byte[] bytes;
		synchronized (this) {
			Node node = find(path);
			if (node == null || !(node.value instanceof byte[]))
				throw new IllegalArgumentException("No stored object at " + toString(path));
			bytes = (byte[]) node.value;
		}
		try {
			target.readObject(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public synchronized int getIntValue(String[] path) {
		Node node = find(path);
		if (node == null || !(node.value instanceof Integer))
			throw new IllegalArgumentException("No int value at " + toString(path));
		return ((Integer) node.value).intValue();
	}

	public synchronized long getLongValue(String[] path) {
		Node node = find(path);
		if (node == null || !(node.value instanceof Long))
			throw new IllegalArgumentException("No long value at " + toString(path));
		return ((Long) node.value).longValue();
	}

	public void setValue(String[] path, Object value, byte type) throws IOException {
		Object stored;
		switch (type) {
		case 0:
			stored = null;
			break;
		case 2:
			stored = value instanceof String[] ? ((String[]) value).clone() : (String) value;
			break;
		case 12:
			stored = value == null ? null : ((byte[]) value).clone();
			break;
		case 20:
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				((Externalizable) value).writeObject(bytes);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e.toString());
			}
			stored = bytes.toByteArray();
			break;
		default:
			throw new IllegalArgumentException("Unknown value type " + type);
		}
		synchronized (this) {
			create(path).value = stored;
		}
	}

	public synchronized void setValue(String[] path, int value) {
		create(path).value = new Integer(value);
	}

	public synchronized void setValue(String[] path, long value) {
		create(path).value = new Long(value);
	}

	public synchronized void delete(String[] path) {
		Node parent = find(parent(path));
		if (parent != null)
			parent.children.remove(path[path.length - 1]);
	}

	public synchronized void move(String[] path, String[] newParent) {
		Node parent = find(parent(path));
		if (parent == null)
			return;
		Node node = (Node) parent.children.remove(path[path.length - 1]);
		if (node != null)
			create(newParent).children.put(path[path.length - 1], node);
	}

	public synchronized void save() throws IOException {
		File parentDir = file.getAbsoluteFile().getParentFile();
		parentDir.mkdirs();
		File temp = new File(parentDir, file.getName() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			writeNode(out, root);
		} finally {
			out.close();
		}
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public String toString() {
		return "FileDB[" + file + "]";
	}

	private Node find(String[] path) {
		Node node = root;
		for (int i = 0; node != null && i < path.length; i++)
			node = (Node) node.children.get(path[i]);
		return node;
	}

	private Node create(String[] path) {
		Node node = root;
		for (int i = 0; i < path.length; i++) {
			Node child = (Node) node.children.get(path[i]);
			if (child == null) {
				child = new Node();
				node.children.put(path[i], child);
			}
			node = child;
		}
		return node;
	}

	private static String[] parent(String[] path) {
		String[] parent = new String[path.length - 1];
		System.arraycopy(path, 0, parent, 0, parent.length);
		return parent;
	}

	private static String toString(String[] path) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < path.length; i++)
			sb.append('/').append(path[i]);
		return sb.toString();
	}

	private static void writeNode(DataOutputStream out, Node node) throws IOException {
		ObjectStreamer.writeValue(out, node.value);
		out.writeInt(node.children.size());
		for (Enumeration e = node.children.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			out.writeUTF(name);
			writeNode(out, (Node) node.children.get(name));
		}
	}

	private static void readNode(DataInputStream in, Node node) throws IOException {
		node.value = ObjectStreamer.readValue(in);
		for (int n = in.readInt(); n-- > 0;) {
			String name = in.readUTF();
			Node child = new Node();
			readNode(in, child);
			node.children.put(name, child);
		}
	}

	/** One node: its value (null for none) and its children by name. */
	private static class Node {
		Object value;
		final Hashtable children = new Hashtable();
	}
}
