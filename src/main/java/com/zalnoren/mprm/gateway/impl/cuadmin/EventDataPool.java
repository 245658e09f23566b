package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.util.pool.ObjectPool;

import java.util.Dictionary;

/**
 * A thread-safe pool of {@link EventData}, with one getter for each kind of event.
 */
class EventDataPool {

	private final ObjectPool free = new ObjectPool(EventData.class, 64, 0);

	/** A control unit event. */
	EventData getEventData(int eventType, String cuType, String cuId, long timestamp) {
		EventData eventData = take();
		eventData.set(EventData.CU_EVENT, eventType, cuType, cuId, timestamp);
		return eventData;
	}

	/** A hierarchy event. */
	EventData getEventData(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp) {
		EventData eventData = take();
		eventData.set(EventData.H_EVENT, eventType, cuType, cuId, timestamp);
		eventData.parentType = parentType;
		eventData.parentId = parentId;
		return eventData;
	}

	/** A change of one state variable. */
	EventData getEventData(String cuType, String cuId, String varId, Object value, long timestamp) {
		EventData eventData = take();
		eventData.set(EventData.SV_EVENT, 0, cuType, cuId, timestamp);
		eventData.varId = varId;
		eventData.value = value;
		return eventData;
	}

	/** A change of several state variables at once. */
	EventData getEventData(String cuType, String cuId, Dictionary values, long timestamp) {
		EventData eventData = take();
		eventData.set(EventData.SV_BATCH_EVENT, 0, cuType, cuId, timestamp);
		eventData.values = values;
		return eventData;
	}

	void releaseEventData(EventData eventData) {
		eventData.clear();
		free.releaseObject(eventData);
	}

	void clear() {
		free.clear();
	}

	private EventData take() {
		return (EventData) free.getObject();
	}
}
