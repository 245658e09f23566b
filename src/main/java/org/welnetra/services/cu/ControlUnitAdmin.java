package org.welnetra.services.cu;

/**
 * The control unit admin: the one entry point to the control units of every registered type.
 */
public interface ControlUnitAdmin {

	/** Returns the known types, or null when there are none. */
	String[] getControlUnitTypes();

	/** Throws IllegalArgumentException for an unknown type. */
	String getControlUnitTypeVersion(String cuType);

	/** With a null finder and null arguments, lists every unit of the type. */
	String[] findControlUnits(String cuType, String finderId, Object arguments) throws Exception;

	ControlUnit getControlUnit(String cuType, String cuId);

	Object queryStateVariable(String cuType, String cuId, String varId);

	Object invokeAction(String cuType, String cuId, String actionId, Object arguments) throws Exception;

	/** Returns the id of the new unit. */
	String createControlUnit(String cuType, String constructorId, Object arguments) throws Exception;

	void destroyControlUnit(String cuType, String cuId) throws Exception;

	String[] getSubControlUnits(String parentCUType, String parentCUId, String subCUType);

	String[] getParentControlUnitTypes(String subCUType);

	String[] getParentControlUnits(String subCUType, String subCUId, String parentType);
}
