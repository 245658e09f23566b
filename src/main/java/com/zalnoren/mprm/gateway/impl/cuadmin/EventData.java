package com.zalnoren.mprm.gateway.impl.cuadmin;

import java.util.Dictionary;

/**
 * One control unit, state variable or hierarchy event on its way to the listeners. Instances are
 * taken from and given back to an {@link EventDataPool}, whose ObjectPool makes them with the public
 * no-arg constructor.
 */
public class EventData {

	static final int CU_EVENT = 0;
	static final int SV_EVENT = 1;
	static final int SV_BATCH_EVENT = 2;
	static final int H_EVENT = 3;

	int kind;
	int eventType;
	String cuType;
	String cuId;
	String parentType;
	String parentId;
	String varId;
	Object value;
	Dictionary values;
	long timestamp;

	void set(int kind, int eventType, String cuType, String cuId, long timestamp) {
		this.kind = kind;
		this.eventType = eventType;
		this.cuType = cuType;
		this.cuId = cuId;
		this.timestamp = timestamp;
	}

	/** Drops the references the event holds. */
	void clear() {
		cuType = cuId = parentType = parentId = varId = null;
		value = null;
		values = null;
	}
}
