package org.welnetra.services.cu.spi;

import org.welnetra.services.cu.ControlUnitListener;
import org.welnetra.services.cu.ControlUnitListenerTS;
import org.welnetra.services.cu.HierarchyListener;
import org.welnetra.services.cu.HierarchyListenerTS;
import org.welnetra.services.cu.StateVariableBatchListener;
import org.welnetra.services.cu.StateVariableBatchListenerTS;

/**
 * Callback combining the plain and the timestamped control unit, state
 * variable and hierarchy listeners.
 */
public interface CUAdminCallback extends ControlUnitListener,
	StateVariableBatchListener, HierarchyListener, ControlUnitListenerTS,
	StateVariableBatchListenerTS, HierarchyListenerTS {

}
