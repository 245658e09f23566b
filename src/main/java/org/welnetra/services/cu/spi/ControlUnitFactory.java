package org.welnetra.services.cu.spi;

/**
 * Provides the control units of one type, named by the service property mbs.control.type.
 */
public interface ControlUnitFactory {

	void setControlUnitCallback(CUAdminCallback callback);

	String[] listControlUnits();

	String[] findControlUnits(String finderId, Object arguments) throws Exception;

	Object queryStateVariable(String cuId, String varId);

	Object invokeAction(String cuId, String actionId, Object arguments) throws Exception;

	/** Returns the id of the new unit. */
	String createControlUnit(String constructorId, Object arguments) throws Exception;

	void destroyControlUnit(String cuId) throws Exception;

	String[] getControlUnits(String parentType, String parentId);

	String[] getParents(String cuId, String parentType);
}
