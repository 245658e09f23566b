package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.async.ControlUnitASync;
import org.welnetra.services.cu.async.ResultCallback;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Tracks {@link ManagedControlUnit} services: single units, each registered with its type in
 * mbs.control.type and, when it has a parent, the parent in mbs.control.parent.type and
 * mbs.control.parent.id. The units of one type share one provider, which keeps a {@link CUData}
 * per unit. A type already served by a factory is refused.
 */
class ManagedCUTracker extends ManagedObjectsTracker {

	public static final String CAT = "CUADMIN.MANAGED_CU_TRACKER";

	private final Hashtable cuProviders;

	ManagedCUTracker(Hashtable cuProviders, BundleContext bc, Debug debug) {
		super(bc, debug, ManagedControlUnit.class);
		this.cuProviders = cuProviders;
	}

	/**
	 * The first unit of a type makes the type appear; every unit is announced as added (while
	 * active).
	 */
	public Object addingService(ServiceReference reference) {
		String type = getType(reference);
		ManagedControlUnit cu = (ManagedControlUnit) bc.getService(reference);
		if (cu == null) {
			return null;
		}
		String id = cu.getId();
		boolean typeAppeared;
		synchronized (cuProviders) {
			Object provider = cuProviders.get(type);
			if (provider != null && !(provider instanceof ManagedCUProvider)) {
				if (debug.isDebugOn(CAT, 1)) {
					debug.error(CAT, "addingService: unit '" + id + "' refused: type '" + type + "' has a factory");
				}
				bc.ungetService(reference);
				return null;
			}
			typeAppeared = provider == null;
			if (typeAppeared) {
				provider = new ManagedCUProvider(getVersion(reference));
				cuProviders.put(type, provider);
			}
			cu.setControlUnitCallback(cuAdminCallback);
			((ManagedCUProvider) provider).units.put(id, new CUData(cu, property(reference, "mbs.control.parent.type"),
				property(reference, "mbs.control.parent.id")));
		}
		if (debug.isDebugOn(CAT, 4)) {
			debug.debug(CAT, "addingService: " + type + ":" + id + ", active: " + active);
		}
		if (active) {
			if (typeAppeared) {
				cuAdminCallback.controlUnitEvent(3, type, null);
			}
			cuAdminCallback.controlUnitEvent(1, type, id);
		}
		return cu;
	}

	/** Takes over a changed parent; the unit reports the hierarchy change itself. */
	public void modifiedService(ServiceReference reference, Object service) {
		ManagedCUProvider provider = (ManagedCUProvider) cuProviders.get(getType(reference));
		CUData data = provider == null ? null : (CUData) provider.units.get(((ManagedControlUnit) service).getId());
		if (data != null) {
			data.setParent(property(reference, "mbs.control.parent.type"), property(reference, "mbs.control.parent.id"));
		}
	}

	/**
	 * The unit is announced as removed, and the type as gone with its last unit (while active).
	 */
	public void removedService(ServiceReference reference, Object service) {
		String type = getType(reference);
		ManagedControlUnit cu = (ManagedControlUnit) service;
		String id = cu.getId();
		boolean typeDisappeared;
		synchronized (cuProviders) {
			cu.setControlUnitCallback(null);
			bc.ungetService(reference);
			ManagedCUProvider provider = (ManagedCUProvider) cuProviders.get(type);
			provider.units.remove(id);
			typeDisappeared = provider.units.isEmpty();
			if (typeDisappeared) {
				cuProviders.remove(type);
			}
		}
		if (debug.isDebugOn(CAT, 4)) {
			debug.debug(CAT, "removedService: " + type + ":" + id + ", active: " + active);
		}
		if (active) {
			cuAdminCallback.controlUnitEvent(2, type, id);
			if (typeDisappeared) {
				cuAdminCallback.controlUnitEvent(4, type, null);
			}
		}
	}

	private static String property(ServiceReference reference, String key) {
		Object value = reference.getProperty(key);
		return value instanceof String ? (String) value : null;
	}

	/**
	 * Serves the managed units of one type. They cannot be created or destroyed through the
	 * admin, and have no finders.
	 */
	static class ManagedCUProvider implements CUProvider {

		/* unit id: CUData */
		final Hashtable units = new Hashtable();

		private final String version;

		ManagedCUProvider(String version) {
			this.version = version;
		}

		public boolean hasParentOfType(String parentType) {
			synchronized (units) {
				for (Enumeration e = units.elements(); e.hasMoreElements();) {
					if (parentType.equals(((CUData) e.nextElement()).getParentType())) {
						return true;
					}
				}
			}
			return false;
		}

		/** The distinct parent types of the units, or null when none has a parent. */
		public String[] getParentTypes() {
			Vector result = new Vector();
			synchronized (units) {
				for (Enumeration e = units.elements(); e.hasMoreElements();) {
					String parentType = ((CUData) e.nextElement()).getParentType();
					if (parentType != null && !result.contains(parentType)) {
						result.addElement(parentType);
					}
				}
			}
			return toArray(result);
		}

		public String getTypeVersion() {
			return version;
		}

		/** Each unit gets the admin's callback from the tracker. */
		public void setControlUnitCallback(CUAdminCallback callback) {
		}

		public String[] listControlUnits() {
			return getControlUnits(null, null, false);
		}

		public String[] findControlUnits(String finderId, Object arguments) {
			return null;
		}

		public Object queryStateVariable(String cuId, String varId) {
			return unit(cuId).queryStateVariable(varId);
		}

		public Object invokeAction(String cuId, String actionId, Object arguments) throws Exception {
			return unit(cuId).invokeAction(actionId, arguments);
		}

		public String createControlUnit(String constructorId, Object arguments) {
			throw new UnsupportedOperationException("Managed control units cannot be created");
		}

		public void destroyControlUnit(String cuId) {
			throw new UnsupportedOperationException("Managed control units cannot be destroyed");
		}

		/** The units with this parent; null type and id give the units without a parent. */
		public String[] getControlUnits(String parentType, String parentId) {
			return getControlUnits(parentType, parentId, true);
		}

		public String[] getParents(String cuId, String parentType) {
			CUData data = (CUData) units.get(cuId);
			if (data == null || !parentType.equals(data.getParentType()) || data.getParentId() == null) {
				return null;
			}
			return new String[] { data.getParentId() };
		}

		/** The unit itself when it is asynchronous, else null. */
		public ControlUnitASync getControlUnitASync(String cuId) {
			Object cu = unit(cuId);
			return cu instanceof ControlUnitASync ? (ControlUnitASync) cu : null;
		}

		public void invokeAction(String cuId, String actionId, Object arguments, ResultCallback callback) throws Exception {
			ManagedControlUnit cu = unit(cuId);
			if (cu instanceof ControlUnitASync) {
				((ControlUnitASync) cu).invokeAction(actionId, arguments, callback);
				return;
			}
			Object result;
			try {
				result = cu.invokeAction(actionId, arguments);
			} catch (Exception e) {
				callback.setError(e);
				return;
			}
			callback.setResult(result);
		}

		public void createControlUnit(String constructorId, Object arguments, ResultCallback callback) {
			createControlUnit(constructorId, arguments);
		}

		public void destroyControlUnit(String cuId, ResultCallback callback) {
			destroyControlUnit(cuId);
		}

		private ManagedControlUnit unit(String cuId) {
			CUData data = (CUData) units.get(cuId);
			if (data == null) {
				throw new IllegalArgumentException("No managed control unit '" + cuId + "'");
			}
			return (ManagedControlUnit) data.getCU();
		}

		private String[] getControlUnits(String parentType, String parentId, boolean byParent) {
			Vector result = new Vector();
			synchronized (units) {
				for (Enumeration e = units.keys(); e.hasMoreElements();) {
					String cuId = (String) e.nextElement();
					if (!byParent || ((CUData) units.get(cuId)).hasParent(parentType, parentId)) {
						result.addElement(cuId);
					}
				}
			}
			return toArray(result);
		}

		private static String[] toArray(Vector strings) {
			if (strings.isEmpty()) {
				return null;
			}
			String[] result = new String[strings.size()];
			strings.copyInto(result);
			return result;
		}
	}
}
