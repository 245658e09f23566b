package org.welnetra.services.cu;

import java.util.Dictionary;

/**
 * Receives several changed state variables of one control unit at once.
 */
public interface StateVariableBatchListener extends StateVariableListener {

	void stateVariablesChanged(String cuType, String cuId, Dictionary values);
}
