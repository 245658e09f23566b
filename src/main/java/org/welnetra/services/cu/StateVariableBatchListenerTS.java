package org.welnetra.services.cu;

import java.util.Dictionary;

/**
 * Limited version of API
 * {@link org.welnetra.services.cu.StateVariableBatchListener} with additional
 * timestamp parameter which describes the time in ms when the event occurred.
 * 
 */
public interface StateVariableBatchListenerTS extends StateVariableListenerTS {

	/**
	 * Fired when the values of state variables change.
	 * 
	 * @param ownerId
	 *            The id of the control unit owner.
	 * @param id
	 *            The id of the control unit.
	 * @param changedVariables
	 *            The changed state variables.
	 * @param timestamp
	 *            The specific timestamp in ms when the event occurred.
	 */
	void stateVariablesChanged(String ownerId, String id,
			Dictionary changedVariables, long timestamp);
}
