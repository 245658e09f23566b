package com.zalnoren.util.hash;

/**
 * A hash from object keys to int values, open addressing, not synchronized. The slot arrays are
 * public for iteration: a null in {@link #keys} is an empty slot, otherwise {@link #values} at
 * the same index holds its value.
 */
public class HashObjIntNS {

	/** Keys by slot; null marks an empty slot. */
	public Object[] keys;

	/** Values by slot, valid where the key is not null. */
	public int[] values;

	private int size;

	public HashObjIntNS() {
		this(8);
	}

	public HashObjIntNS(int initialCapacity) {
		keys = new Object[Math.max(initialCapacity, 2)];
		values = new int[keys.length];
	}

	public void put(Object key, int value) {
		int slot = slot(key);
		if (keys[slot] == null) {
			// keep a free slot and the table at most 3/4 full, so probing always ends
			if ((size + 1) * 4 > keys.length * 3) {
				grow();
				slot = slot(key);
			}
			keys[slot] = key;
			size++;
		}
		values[slot] = value;
	}

	/** The value of the key, 0 when absent (see {@link #containsKey}). */
	public int get(Object key) {
		int slot = slot(key);
		return keys[slot] == null ? 0 : values[slot];
	}

	public boolean containsKey(Object key) {
		return keys[slot(key)] != null;
	}

	public int size() {
		return size;
	}

	/** The slot holding the key, or the empty slot where it would go. */
	private int slot(Object key) {
		int slot = (key.hashCode() & 0x7fffffff) % keys.length;
		while (keys[slot] != null && !keys[slot].equals(key)) {
			slot = (slot + 1) % keys.length;
		}
		return slot;
	}

	private void grow() {
		Object[] oldKeys = keys;
		int[] oldValues = values;
		keys = new Object[oldKeys.length * 2 + 1];
		values = new int[keys.length];
		for (int i = 0; i < oldKeys.length; i++) {
			if (oldKeys[i] != null) {
				int slot = slot(oldKeys[i]);
				keys[slot] = oldKeys[i];
				values[slot] = oldValues[i];
			}
		}
	}
}
