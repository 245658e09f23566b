package org.welnetra.services.cu.async;

import org.welnetra.services.cu.ControlUnitAdmin;

/**
 * An extension of the ControlUnitAdmin API with asynchronous operations.
 * 
 */
public interface ControlUnitAdminASync extends ControlUnitAdmin {

	/**
	 * Gets the reference to a control unit with the specified name.
	 * 
	 * @param ownerId
	 *            The id of the owner.
	 * @param id
	 *            The name of the control unit.
	 * 
	 * @return reference to the control unit with the specified name.
	 * 
	 * @throws Exception
	 *             Exception of getting the control unit.
	 */
	ControlUnitASync getControlUnitASync(String ownerId, String id)
	        throws Exception;

	/**
	 * Invokes the provided action with specified arguments on the control unit
	 * with the specified id; the result is delivered through the given
	 * callback.
	 * 
	 * @param ownerId
	 *            The id of the control unit's owner.
	 * @param id
	 *            The id of the control unit.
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
	void invokeAction(String ownerId, String id, String actionName,
	        Object inputArgs, ResultCallback callback) throws Exception;

	/**
	 * Creates a new ControlUnit.
	 * 
	 * @param ownerId
	 *            The id of the control unit's owner.
	 * @param constructorId
	 *            The id of the constructor.
	 * @param config
	 *            The control unit config.
	 * @param callback
	 *            Result callback.
	 * 
	 * @throws Exception
	 *             the create exception
	 */
	void createControlUnit(String ownerId, String constructorId, Object config,
	        ResultCallback callback) throws Exception;

	/**
	 * Destroys a ControlUnit.
	 * 
	 * @param ownerId
	 *            The id of the control unit's owner.
	 * @param id
	 *            The id of the control unit.
	 * @param callback
	 *            Result callback.
	 * @throws Exception
	 *             the destroy exception
	 */
	void destroyControlUnit(String ownerId, String id, ResultCallback callback)
	        throws Exception;
}
