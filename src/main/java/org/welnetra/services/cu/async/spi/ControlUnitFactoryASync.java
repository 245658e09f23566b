package org.welnetra.services.cu.async.spi;

import org.welnetra.services.cu.async.ControlUnitASync;
import org.welnetra.services.cu.async.ResultCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;

/**
 * An extension of the ControlUnitFactory API with asynchronous operations.
 */
public interface ControlUnitFactoryASync extends ControlUnitFactory {

    /**
     * Gets a control unit with the specified id.
     * 
     * @param id
     *            The id of the control unit.
     * 
     * @return The control unit.
     */
    public ControlUnitASync getControlUnitASync(
            String id);

    /**
     * Invokes the provided action with specified arguments on the control unit
     * with the specified id.
     * 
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
    public void invokeAction(String id, String actionName, Object inputArgs,
	    ResultCallback callback) throws Exception;

    /**
     * Creates a new ControlUnit.
     * 
     * @param constructorId
     *            The id of the constructor.
     * @param config
     *            The control unit config.
     * @param callback
     *            Result callback.
     * 
     * @throws Exception
     *             If the control unit is not created.
     */
    public void createControlUnit(String constructorId, Object config,
	    ResultCallback callback) throws Exception;

    /**
     * Destroys a ControlUnit.
     * 
     * @param id
     *            The id of control unit.
     * @param callback
     *            Result callback.
     * 
     * @throws Exception
     *             If the control unit is not destroyed.
     */
    public void destroyControlUnit(String id, ResultCallback callback)
	    throws Exception;
}
