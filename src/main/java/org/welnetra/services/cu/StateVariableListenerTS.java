package org.welnetra.services.cu;

/**
 * Limited version of API
 * {@link org.welnetra.services.cu.StateVariableListener} with additional timestamp
 * parameter which describes the time in ms when the event occurred.
 * 
 */
public interface StateVariableListenerTS {
	/**
	 * Fired when the value of a state variable changes.
	 * 
	 * @param ownerId
	 *            The id of the control unit owner.
	 * @param id
	 *            The id of the control unit.
	 * @param variable
	 *            The id of the control unit changed state variable.
	 * @param newValue
	 *            The new value.
	 * @param timestamp
	 *            The specific timestamp in ms when the event occurred.
	 */
	void stateVariableChanged(String ownerId, String id, String variable,
			Object newValue, long timestamp);
}
