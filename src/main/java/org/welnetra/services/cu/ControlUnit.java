package org.welnetra.services.cu;

/**
 * A control unit: a typed, identified device part with state variables and actions.
 */
public interface ControlUnit {

	String getType();

	String getId();

	Object queryStateVariable(String stateVariableId);

	Object invokeAction(String actionId, Object arguments) throws Exception;
}
