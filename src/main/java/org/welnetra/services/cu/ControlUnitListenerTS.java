package org.welnetra.services.cu;

/**
 * Limited version of API
 * {@link org.welnetra.services.cu.ControlUnitListener} with additional timestamp
 * parameter which describes the time in ms when the event occurred.
 * 
 */
public interface ControlUnitListenerTS {

	/**
	 * Fired when the life cycle state of a control unit changes.
	 * 
	 * @param eventType
	 *            The type of the event.
	 * @param ownerId
	 *            The id of the control unit owner.
	 * @param id
	 *            The id of the control unit.
	 * @param timestamp
	 *            The specific timestamp in ms when the event occurred.
	 */
	void controlUnitEvent(int eventType, String ownerId, String id,
			long timestamp);
}
