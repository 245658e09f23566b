package org.welnetra.services.cu;

/**
 * Receives state variable changes.
 */
public interface StateVariableListener {

	void stateVariableChanged(String cuType, String cuId, String varId, Object value);
}
