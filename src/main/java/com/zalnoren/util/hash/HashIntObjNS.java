package com.zalnoren.util.hash;

/**
 * A hash from int keys to object values, open addressing, not synchronized. The slot arrays are
 * public for iteration: a null in {@link #values} is an empty slot, otherwise {@link #keys} at
 * the same index holds its key. Null values are not stored.
 */
public class HashIntObjNS {

	/** Keys by slot, valid where the value is not null. */
	public int[] keys;

	/** Values by slot; null marks an empty slot. */
	public Object[] values;

	private final double loadFactor;

	private int size;

	/** loadFactor is the fullest the table gets before it grows (at most 3/4). */
	public HashIntObjNS(int initialCapacity, double loadFactor) {
		this.loadFactor = Math.min(loadFactor, 0.75);
		keys = new int[Math.max(initialCapacity, 2)];
		values = new Object[keys.length];
	}

	public void put(int key, Object value) {
		int slot = slot(key);
		if (values[slot] == null) {
			if (size + 1 > keys.length * loadFactor) {
				grow();
				slot = slot(key);
			}
			size++;
		}
		keys[slot] = key;
		values[slot] = value;
	}

	/** The value of the key, null when absent. */
	public Object get(int key) {
		return values[slot(key)];
	}

	public int size() {
		return size;
	}

	/** The slot holding the key, or the empty slot where it would go. */
	private int slot(int key) {
		int slot = (key & 0x7fffffff) % keys.length;
		while (values[slot] != null && keys[slot] != key) {
			slot = (slot + 1) % keys.length;
		}
		return slot;
	}

	private void grow() {
		int[] oldKeys = keys;
		Object[] oldValues = values;
		keys = new int[oldKeys.length * 2 + 1];
		values = new Object[keys.length];
		for (int i = 0; i < oldKeys.length; i++) {
			if (oldValues[i] != null) {
				int slot = slot(oldKeys[i]);
				keys[slot] = oldKeys[i];
				values[slot] = oldValues[i];
			}
		}
	}
}
