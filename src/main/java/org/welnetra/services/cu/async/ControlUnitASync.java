package org.welnetra.services.cu.async;

import org.welnetra.services.cu.ControlUnit;

/**
 * An extension of the ControlUnit API with asynchronous action invocation.
 * 
 */
public interface ControlUnitASync extends ControlUnit {

	/**
	 * Invokes the provided action with specified arguments on the control unit;
	 * the result is delivered through the given callback.
	 * 
	 * @param actionName
	 *            The name of the action to be invoked.
	 * @param inputArgs
	 *            The action's input parameters.
	 * @param callback
	 *            Result callback.
	 * 
	 * @throws Exception
	 *             If the action cannot be invoked.
	 */
	void invokeAction(String actionName, Object inputArgs,
	        ResultCallback callback) throws Exception;
}
