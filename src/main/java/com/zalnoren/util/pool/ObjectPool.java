package com.zalnoren.util.pool;

import java.util.Vector;

/**
 * A pool of reusable objects of one class. getObject hands out a released object, or a new one
 * made with the class's public no-arg constructor; releaseObject keeps an object for reuse, up
 * to the pool's size. The caller resets an object before releasing it. Thread safe.
 */
public class ObjectPool {

	private final Class type;

	private final int maxSize;

	private final Vector free;

	/**
	 * @param type the class of the objects
	 * @param maxSize the most released objects kept
	 * @param preCreated how many objects are made at once
	 */
	public ObjectPool(Class type, int maxSize, int preCreated) {
		this.type = type;
		this.maxSize = maxSize;
		free = new Vector(maxSize);
		for (int i = 0; i < preCreated && i < maxSize; i++) {
			free.addElement(create());
		}
	}

	/** A pooled object, or a new one when none is free; never null. */
	public synchronized Object getObject() {
		int last = free.size() - 1;
		if (last < 0) {
			return create();
		}
		Object object = free.elementAt(last);
		free.removeElementAt(last);
		return object;
	}

	public synchronized void releaseObject(Object object) {
		if (free.size() < maxSize) {
			free.addElement(object);
		}
	}

	/** Drops the free objects. */
	public synchronized void clear() {
		free.removeAllElements();
	}

	private Object create() {
		try {
			return type.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create a " + type.getName() + ": " + e);
		}
	}
}
