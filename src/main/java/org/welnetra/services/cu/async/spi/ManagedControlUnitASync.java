package org.welnetra.services.cu.async.spi;

import org.welnetra.services.cu.async.ControlUnitASync;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;

/**
 * A managed control unit that also supports asynchronous action invocation.
 */
public interface ManagedControlUnitASync extends ManagedControlUnit, ControlUnitASync {

	/**
	 * Sets the callback through which this CU reports state variable and
	 * hierarchy changes.
	 * 
	 * @param callback
	 *            The callback
	 */
	@Override
	void setControlUnitCallback(CUAdminCallback callback);
}
