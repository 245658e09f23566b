/*
 * Adapts one factory service to the provider calls the admin makes for a type. The parent types
 * and version are fixed when the provider is built. The listing, finder, query and synchronous
 * calls go straight to the factory. Each of the three callback forms either passes its callback to
 * an asynchronous factory, which then owns it, or runs the matching synchronous call here and
 * reports exactly one of setError or setResult.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import org.welnetra.services.cu.async.ControlUnitASync;
import org.welnetra.services.cu.async.ResultCallback;
import org.welnetra.services.cu.async.spi.ControlUnitFactoryASync;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;

/**
 * The provider of a type served by a {@link ControlUnitFactory} service. The asynchronous calls go
 * to the factory when it is a {@link ControlUnitFactoryASync}; otherwise the synchronous call runs
 * on the caller's thread and its outcome, result or error, is reported through the result callback.
 */
class FactoryCUProvider implements CUProvider {

	private final ControlUnitFactory factory;
	private final String[] parentTypes;
	private final String version;

	FactoryCUProvider(ControlUnitFactory factory, String[] parentTypes, String version) {
		this.factory = factory;
		this.parentTypes = parentTypes;
		this.version = version;
	}

	/**
	 * Entries are compared with equals, so each entry must be non-null; a null parentTypes array
	 * means the type has no parents, and the result is false.
	 */
	public boolean hasParentOfType(String parentType) {
		if (parentTypes != null) {
			for (int i = 0; i < parentTypes.length; i++) {
				if (parentTypes[i].equals(parentType)) {
					return true;
				}
			}
		}
		return false;
	}

	public String[] getParentTypes() {
		// Returns the same array the constructor was given, or null when none was given.
		return parentTypes;
	}

	public String getTypeVersion() {
		return version;
	}

	public void setControlUnitCallback(CUAdminCallback callback) {
		factory.setControlUnitCallback(callback);
	}

	public String[] listControlUnits() {
		return factory.listControlUnits();
	}

	public String[] findControlUnits(String finderId, Object arguments) throws Exception {
		return factory.findControlUnits(finderId, arguments);
	}

	public Object queryStateVariable(String cuId, String varId) {
		return factory.queryStateVariable(cuId, varId);
	}

	public Object invokeAction(String cuId, String actionId, Object arguments) throws Exception {
		return factory.invokeAction(cuId, actionId, arguments);
	}

	public String createControlUnit(String constructorId, Object arguments) throws Exception {
		return factory.createControlUnit(constructorId, arguments);
	}

	public void destroyControlUnit(String cuId) throws Exception {
		factory.destroyControlUnit(cuId);
	}

	public String[] getControlUnits(String parentType, String parentId) {
		return factory.getControlUnits(parentType, parentId);
	}

	public String[] getParents(String cuId, String parentType) {
		return factory.getParents(cuId, parentType);
	}

	/** Null when the factory is not asynchronous. */
	public ControlUnitASync getControlUnitASync(String cuId) {
		return factory instanceof ControlUnitFactoryASync ? ((ControlUnitFactoryASync) factory).getControlUnitASync(cuId) : null;
	}

	/**
	 * The factory type is checked on every call. Only an Exception thrown by the factory becomes
	 * setError; an Error still propagates to the caller.
	 */
	public void invokeAction(String cuId, String actionId, Object arguments, ResultCallback callback) throws Exception {
		if (factory instanceof ControlUnitFactoryASync) {
			((ControlUnitFactoryASync) factory).invokeAction(cuId, actionId, arguments, callback);
			return;
		}
		// The result is declared before the try so that setResult runs outside it. An exception
		// thrown by the callback's own setResult then reaches the caller instead of being reported
		// back through setError.
		Object result;
		try {
			result = factory.invokeAction(cuId, actionId, arguments);
		} catch (Exception e) {
			callback.setError(e);
			return;
		}
		callback.setResult(result);
	}

	public void createControlUnit(String constructorId, Object arguments, ResultCallback callback) throws Exception {
		if (factory instanceof ControlUnitFactoryASync) {
			((ControlUnitFactoryASync) factory).createControlUnit(constructorId, arguments, callback);
			return;
		}
		String cuId;
		try {
			cuId = factory.createControlUnit(constructorId, arguments);
		} catch (Exception e) {
			callback.setError(e);
			return;
		}
		// The id the factory returns for the new unit is the callback's result.
		callback.setResult(cuId);
	}

	public void destroyControlUnit(String cuId, ResultCallback callback) throws Exception {
		if (factory instanceof ControlUnitFactoryASync) {
			((ControlUnitFactoryASync) factory).destroyControlUnit(cuId, callback);
			return;
		}
		try {
			factory.destroyControlUnit(cuId);
		} catch (Exception e) {
			callback.setError(e);
			return;
		}
		// Destroying has no value, so a null result is what signals success to the callback.
		callback.setResult(null);
	}
}
