/*
 * Routes control unit requests and events between callers and per-type providers held in a shared
 * Hashtable keyed by control unit type, which both provider trackers receive at construction.
 * Synchronous request methods wrap their asynchronous counterparts with a blocking callback, while
 * the asynchronous ones resolve the provider by type and delegate to it. Provider callbacks for
 * unit, hierarchy and state variable events are validated, queued on a background notifier thread,
 * and then delivered directly in the caller's thread to any synchronous listeners through a pooled
 * EventData. The constructor must run before use and finish() stops everything in reverse order.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.ControlUnitListener;
import org.welnetra.services.cu.ControlUnitListenerTS;
import org.welnetra.services.cu.HierarchyListener;
import org.welnetra.services.cu.HierarchyListenerTS;
import org.welnetra.services.cu.StateVariableListener;
import org.welnetra.services.cu.StateVariableListenerTS;
import org.welnetra.services.cu.async.ControlUnitASync;
import org.welnetra.services.cu.async.ControlUnitAdminASync;
import org.welnetra.services.cu.async.ResultCallback;
import org.welnetra.services.cu.async.spi.ControlUnitFactoryASync;
import org.welnetra.services.cu.async.spi.ResultCallbackFactory;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.welnetra.services.metatype.MetaDataPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The service implements the <tt>ControlUnitAdminASync</tt> and internally uses <tt>CUProvider</tt> 
 * to find the appropriate <tt>ControlUnitFactory</tt> that will handle a particular request.
 */
public class ControlUnitAdminImpl implements ControlUnitAdminASync, CUAdminCallback, MetaDataPlugin {
	/**
	 * Debug category used for every log and error message written by this class.
	 */
	public static final String CAT = "CUADMIN";
	/**
	 * System property read by processed(); metadata is reported as processed only when it is set
	 * to "true", ignoring case.
	 */
	private static final String STORE_METATYPE_ON = "mbs.cuadmin.metatype.store";
	private static final String NO_CONTROL_UNIT_TYPE_PROVIDED = "No control unit type provided";
	private static final String NO_CONTROL_UNIT_ID_PROVIDED = "No control unit ID provided";

	private static final String NO_PARENT_CONTROL_UNIT_TYPE_PROVIDED = "No parent control unit type provided";
	private static final String NO_PARENT_CONTROL_UNIT_ID_PROVIDED = "No parent control unit id provided";
	private static final String NO_CHILD_CONTROL_UNIT_TYPE_PROVIDED = "No child control unit type provided";
	private static final String NO_CHILD_CONTROL_UNIT_ID_PROVIDED = "No child control unit ID provided";
	private static final String NO_STATE_VARIABLE_ID_PROVIDED = "No state variable ID provided";
	private static final String NO_NEW_VALUES_PROVIDED = "No new values provided";
	
	/* providers trackers */		
	private final CUFactoryTracker cuFactoryTracker;
	/**
	 * Both provider trackers receive cuProviders and this object as their callback, so events from
	 * providers arrive through the CUAdminCallback methods below.
	 */
	private final ManagedCUTracker managedCUTracker;
	
	/* listeners trackers */
	private final ListenersTracker cuListenersTracker;	
	private final ListenersTracker hierarchyListenersTracker;
	private final ListenersTracker svListenersTracker;
	
	/*
	 * providers by control unit type
	 * name of the control unit type: CUProvider
	 */
	private final Hashtable cuProviders = new Hashtable();
	
	/**
	 * Receives every event before synchronous delivery, so asynchronous listeners see events even
	 * when no synchronous listener exists.
	 */
	private final NotifyListenersThread notifyAsyncListenersThread;
	/**
	 * Reusable EventData holders, borrowed and released around each synchronous notification.
	 */
	private final EventDataPool eventDataPool = new EventDataPool(); 

	/**
	 * Tracks ResultCallbackFactory services consulted by getResultCallback.
	 */
	private final ServiceTracker resCallbackFactoryTracker;

	private final Debug debug;
	
	public ControlUnitAdminImpl(BundleContext bc, Debug debug){	
		this.debug = debug;
		
		resCallbackFactoryTracker = new ServiceTracker(bc, ResultCallbackFactory.class.getName(), null);
		resCallbackFactoryTracker.open();
		
		cuFactoryTracker = new CUFactoryTracker(cuProviders, bc, debug);
		managedCUTracker = new ManagedCUTracker(cuProviders, bc, debug);
		
		// Each listener tracker follows a plain and a TS variant of one listener interface and can
		// tell whether synchronous listeners are present.
		cuListenersTracker = new ListenersTracker(bc, debug, new Class []{ControlUnitListener.class, ControlUnitListenerTS.class}, "CUADMIN.CU_LISTENERS_TRACKER");
		hierarchyListenersTracker = new ListenersTracker(bc, debug, new Class []{HierarchyListener.class, HierarchyListenerTS.class}, "CUADMIN.H_LISTENERS_TRACKER");
		svListenersTracker = new ListenersTracker(bc, debug, new Class []{StateVariableListener.class, StateVariableListenerTS.class}, "CUADMIN.SV_LISTENERS_TRACKER");
		notifyAsyncListenersThread = new NotifyListenersThread(eventDataPool, cuListenersTracker, svListenersTracker, hierarchyListenersTracker);
	
		// Listener trackers and the notifier thread are started before the provider trackers, so
		// any provider event raised while providers are being tracked finds its delivery path
		// already running.
		cuListenersTracker.init();
		hierarchyListenersTracker.init();
		svListenersTracker.init();
		notifyAsyncListenersThread.init();
		
		cuFactoryTracker.init(this);
		managedCUTracker.init(this);
	}
	
	/**
	 * Closes in the opposite order from construction: providers first so no new events arrive,
	 * then the notifier and listener trackers, then the pool.
	 */
	public void finish() {
		managedCUTracker.close();
		cuFactoryTracker.close();
		
		notifyAsyncListenersThread.close();
		svListenersTracker.close();
		hierarchyListenersTracker.close();
		cuListenersTracker.close();
		
		eventDataPool.clear();
		
		resCallbackFactoryTracker.close();
	}
	
	/* from MetaDataPlugin */
	public final boolean processed(String category_id) {
		return Boolean.getBoolean(STORE_METATYPE_ON);
    }
	
	/*
	 *  To implement CUAdminCallback
	 */		
	public void controlUnitEvent(int eventType, String cu_type, String cu_id) {
		// Timestamps the event with the current wall-clock time in milliseconds.
		controlUnitEvent(eventType, cu_type, cu_id, System.currentTimeMillis());
	}
	
    public void controlUnitEvent(int eventType, String cu_type, String cu_id, long timestamp){
    	// Accepts only types 1 to 4; any other value throws IllegalArgumentException before
    	// anything is queued.
    	chekIsValidCUEventType(eventType);    	
    	checkArgument(cu_type, NO_CONTROL_UNIT_TYPE_PROVIDED);
    	// event types 3 and 4 may come without a control unit ID
    	if (cu_id == null && eventType != 3 && eventType != 4) {
    		throw new NullPointerException(NO_CONTROL_UNIT_ID_PROVIDED);
    	}    	
    	
    	// The level check keeps the message string from being built when debugging is off.
    	if (debug.isDebugOn(CAT, 4)) {
    		debug.debug(CAT, "controlUnitEvent: "+eventType+", cu: "+cu_type+":"+cu_id+" (ts: "+timestamp+")");
    	}
    	notifyAsyncListenersThread.addCUEvent(eventType, cu_type, cu_id, timestamp);
    	// Synchronous listeners are called in the provider's own thread, after the asynchronous
    	// copy has been queued.
    	if (cuListenersTracker.hasSyncListeners()) {
    	    EventData eventData = eventDataPool.getEventData(eventType, cu_type, cu_id, timestamp);
    	    cuListenersTracker.notifySyncListeners(eventData);
	    	eventDataPool.releaseEventData(eventData);
	    }
    }

    public void hierarchyChanged(int eventType,
            String cuType, String cuId,
            String parentType, String parentId) {
    	hierarchyChanged(eventType, cuType, cuId, parentType, parentId, System.currentTimeMillis());
    }

    public void hierarchyChanged(int eventType,
            String cuType, String cuId,
            String parentType, String parentId, long timestamp) {
    	// Only event types 1 and 2 are accepted, and all four identifiers must be non-null,
    	// otherwise NullPointerException names the missing one.
    	checkIsValidHierarchyEventType(eventType);
    	checkArgument(cuType, NO_CHILD_CONTROL_UNIT_TYPE_PROVIDED);
    	checkArgument(cuId, NO_CHILD_CONTROL_UNIT_ID_PROVIDED);
    	checkArgument(parentType, NO_PARENT_CONTROL_UNIT_TYPE_PROVIDED);
    	checkArgument(parentId, NO_PARENT_CONTROL_UNIT_ID_PROVIDED);
    	
    	if (debug.isDebugOn(CAT, 4)) {
    		debug.debug(CAT, "hierarchyChangedEvent: "+eventType+", cu: "+cuType+":"+cuId+", parent: "+parentType+":"+parentId+" (ts: "+timestamp+")");
    	}
    	
    	notifyAsyncListenersThread.addHierachyEvent(eventType, cuType, cuId, parentType, parentId, timestamp);
    	if (hierarchyListenersTracker.hasSyncListeners()) {
    	    EventData eventData = eventDataPool.getEventData(eventType, cuType, cuId, parentType, parentId, timestamp);
	    	hierarchyListenersTracker.notifySyncListeners(eventData);
	    	eventDataPool.releaseEventData(eventData);
	    }
    }

	public void stateVariableChanged(String cu_type, String cu_id,
			String svar_id, Object value) {
		stateVariableChanged(cu_type, cu_id, svar_id, value, System.currentTimeMillis());
	}

	/**
	 * State variable ID is required but the value may be null and is passed on unchanged.
	 */
	public void stateVariableChanged(String cu_type, String cu_id,
			String svar_id, Object value, long timestamp) {
		checkArgument(cu_type, NO_CONTROL_UNIT_TYPE_PROVIDED);
    	checkArgument(cu_id, NO_CONTROL_UNIT_ID_PROVIDED);
    	checkArgument(svar_id, NO_STATE_VARIABLE_ID_PROVIDED);
	
    	if (debug.isDebugOn(CAT, 4)) {
    		debug.debug(CAT, "stateVariableChangedEvent: cu: "+cu_type+":"+cu_id+", varId: "+svar_id+"->"+value+" (ts: "+timestamp+")");
    	}
		notifyAsyncListenersThread.addSVEvent(cu_type, cu_id, svar_id, value, timestamp);
		if (svListenersTracker.hasSyncListeners()) {
			EventData eventData = eventDataPool.getEventData(cu_type, cu_id, svar_id, value, timestamp);
	    	svListenersTracker.notifySyncListeners(eventData);
	    	eventDataPool.releaseEventData(eventData);
	    }
	}
	
	public void stateVariablesChanged(String cuType, String cuID, Dictionary values) {
		stateVariablesChanged(cuType, cuID, values, System.currentTimeMillis());
	}
	
	/**
	 * Same flow as the single-variable form but carries a whole Dictionary of new values in one
	 * event; no debug message is written here.
	 */
	public void stateVariablesChanged(String cuType, String cuID, Dictionary values, long timestamp) {
		checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
    	checkArgument(cuID, NO_CONTROL_UNIT_ID_PROVIDED);
    	checkArgument(values, NO_NEW_VALUES_PROVIDED);
		
		notifyAsyncListenersThread.addSVEvent(cuType, cuID, values, timestamp);
		if (svListenersTracker.hasSyncListeners()) {
			EventData eventData = eventDataPool.getEventData(cuType, cuID, values, timestamp);
	    	svListenersTracker.notifySyncListeners(eventData);
	    	eventDataPool.releaseEventData(eventData);
	    }	    
	}
			
	/*
	 * To implement ControlUnitAdminASync
	 */
	
	/* Root level control units */				
	public String[] getControlUnitTypes() {
		// Size and key enumeration are taken under the Hashtable's own lock so the array length
		// matches the keys copied.
		synchronized(cuProviders){
			if (cuProviders.size() == 0) {
				// An empty registry yields null rather than an empty array.
				return null;
			}
			String [] result = new String [cuProviders.size()];
			Enumeration types = cuProviders.keys();
			int index = 0;
			while (types.hasMoreElements()) {
				result[index++] = (String)types.nextElement();
			}
			return result;
		}
	}
	
	/**
	 * Unlike findControlUnits, an unknown type here throws IllegalArgumentException instead of
	 * returning null.
	 */
	public String getControlUnitTypeVersion(String cuType) {
		checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
		CUProvider provider = (CUProvider)cuProviders.get(cuType);
		if (provider == null) {
			throw new IllegalArgumentException("There is no type '"+cuType+"' exported in the framework!");
		}
		return provider.getTypeVersion();
	}

	/**
	 * With both finderID and arguments null the provider's full list is returned; if only one is
	 * null the finder is still called.
	 */
	public String [] findControlUnits(String cuType, String finderID, Object arguments) throws Exception {
		checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
		// The stored provider is used here through its synchronous ControlUnitFactory interface.
		ControlUnitFactory provider = (ControlUnitFactory)cuProviders.get(cuType);
		if (provider == null) {
			return null;
		}
		if(finderID == null && arguments == null) {
			return provider.listControlUnits();
		}
		return provider.findControlUnits(finderID, arguments);
	}

	/**
	 * Returns a lightweight view rather than a provider-side object; an unknown type yields null.
	 */
	public ControlUnit getControlUnit(String cuType, String cuId) {
		checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
		checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
		
		final ControlUnitFactory provider = (ControlUnitFactory)cuProviders.get(cuType);
		if (provider == null) {
			return null;
		}
		// State queries go to the provider captured now, while invokeAction looks the type up
		// again on every call, so a replaced provider is seen only by actions.
		return new ControlUnit() {
			public Object queryStateVariable(String stateVariableID) {
				return provider.queryStateVariable(cuId, stateVariableID);
			}
			
			public String getType() {
				return cuType;
			}
			
			public String getId() {
				return cuId;
			}

			public Object invokeAction(String actionId, Object arguments) throws Exception {
				return ControlUnitAdminImpl.this.invokeAction(cuType, cuId, actionId, arguments);
			}
		};
	}
	
	/**
	 * Same view as getControlUnit, but actions are asynchronous and report through the given
	 * ResultCallback.
	 */
	public ControlUnitASync getControlUnitASync(String cuType, String cuId) {
		checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
		checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
		
		final ControlUnitFactory provider = (ControlUnitFactory)cuProviders.get(cuType);
		if (provider == null) {
			return null;
		}
		return new ControlUnitASync() {
			public Object queryStateVariable(String stateVariableID) {
				return provider.queryStateVariable(cuId, stateVariableID);
			}
			
			public String getType() {
				return cuType;
			}
			
			public String getId() {
				return cuId;
			}

			public void invokeAction(String actionId, Object arguments, ResultCallback resultCallback) throws Exception {
				ControlUnitAdminImpl.this.invokeAction(cuType, cuId, actionId, arguments, resultCallback);
			}
			
			// The blocking form is not offered on the asynchronous view and always throws.
			public Object invokeAction(String actionID, Object arguments) throws Exception {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/**
	 * A null or unknown type is rejected inside provider(), after the ID checks here.
	 */
	public Object queryStateVariable(String cuType, String cuId, String varId){
		checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
		checkArgument(varId, NO_STATE_VARIABLE_ID_PROVIDED);

		return provider(cuType).queryStateVariable(cuId, varId);
	}
		
	/**
	 * Blocks the calling thread until the provider calls setResult or setError on the callback; if
	 * neither is ever called the caller waits indefinitely.
	 */
	public Object invokeAction(String cuType, String cuId, String actionId, Object arguments) throws Exception {
		ResultCallbackImpl rc = new ResultCallbackImpl();
		invokeAction(cuType, cuId, actionId, arguments, rc);
		return rc.result();
	}
	
	public String createControlUnit(String cuType, String constructorId, Object arguments) throws Exception {
		ResultCallbackImpl rc = new ResultCallbackImpl();
		createControlUnit(cuType, constructorId, arguments, rc);
		// The value delivered through setResult is cast to String, the new control unit's ID.
		return (String)rc.result();
	}
	
	public void destroyControlUnit(String cuType, String cuId) throws Exception {
		ResultCallbackImpl rc = new ResultCallbackImpl();
		destroyControlUnit(cuType, cuId, rc);
		// The result is discarded, but result() is still called to wait for completion and rethrow
		// any reported error.
		rc.result();
	}
	
	public void invokeAction(String cuType, String cuId, String actionId, Object arguments, ResultCallback resultCallback) throws Exception {
		checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
		checkArgument(actionId, "No action ID provided");
		
		if (debug.isDebugOn(CAT, 4)) {
			// Object arrays are logged as lists; any other argument is logged with its class name,
			// for example "5 / java.lang.Integer".
			debug.debug(CAT, "invokeAction: <"+cuType+">.<"+cuId+">."+actionId+"("+(arguments == null ? null : (arguments instanceof Object[] ? Arrays.asList((Object[])arguments) : String.valueOf(arguments)+" / "+arguments.getClass().getName()) )+")");
		}
		
		provider(cuType).invokeAction(cuId, actionId, arguments, resultCallback);
	}
		
	/**
	 * Only the type is checked; constructorId and arguments are passed to the provider as given,
	 * including null.
	 */
	public void createControlUnit(String cuType, String constructorId, Object arguments, ResultCallback resultCallback) throws Exception {
		if (debug.isDebugOn(CAT, 4)) {
			debug.debug(CAT, "createControlUnit: <"+cuType+">."+constructorId+"("+(arguments == null ? null : (arguments instanceof Object[] ? Arrays.asList((Object[])arguments) : String.valueOf(arguments)+" / "+arguments.getClass().getName()) )+")");
		}
		
		provider(cuType).createControlUnit(constructorId, arguments, resultCallback);		
	}

	public void destroyControlUnit(String cuType, String cuId, ResultCallback resultCallback) throws Exception {
		checkArgument(cuId, NO_CONTROL_UNIT_ID_PROVIDED);
		
		if (debug.isDebugOn(CAT, 4)) {
			debug.debug(CAT, "destroyControlUnit: <"+cuType+">.<"+cuId+">");
		}
		
		provider(cuType).destroyControlUnit(cuId, resultCallback);		
	}
	
	/* Hierarchical devices support */
	/*
	 * Returns the known control unit types whose provider has a parent
	 * of the specified parentCUType, or null if there are none
	 */
	public String[] getSubControlUnitTypes(String parentCUType) {
		// The list is sized from the registry before locking, so the size is only a capacity hint.
		checkArgument(parentCUType, NO_PARENT_CONTROL_UNIT_TYPE_PROVIDED);
		List result = new ArrayList(cuProviders.size());
		synchronized(cuProviders) {
			Enumeration types = cuProviders.keys();
			while (types.hasMoreElements()) {
				String type = (String)types.nextElement();
				CUProvider provider = (CUProvider)cuProviders.get(type);
				if (provider.hasParentOfType(parentCUType)) {
					result.add(type);
				}
			}
		}
		// Returns null rather than an empty array when no provider reports a parent of that type.
		return result.size() > 0 ? (String[])result.toArray(new String[result.size()]) : null;
	}
	
	/*
	 * Returns the ids of the control units of type subCUType
	 * for the specified parentCUType and parentCUId
	 */
	public String[] getSubControlUnits(String parentCUType, String parentCUId, String subCUType) {
		// Parent type and ID are not checked here; they go straight to the provider of the child
		// type.
		checkArgument(subCUType, NO_CHILD_CONTROL_UNIT_TYPE_PROVIDED);
		CUProvider provider = (CUProvider)cuProviders.get(subCUType);
		return provider != null ? provider.getControlUnits(parentCUType, parentCUId) : null;
	}

	/*
	 * Returns array of parent cu types
	 */
	public String[] getParentControlUnitTypes(String subCUType) {
		checkArgument(subCUType, NO_CONTROL_UNIT_TYPE_PROVIDED);
		CUProvider provider = (CUProvider)cuProviders.get(subCUType);
		return provider != null ? provider.getParentTypes() : null;
	}
	
	/*
	 * Returns the parent ids of the specified subCUType and subCUId
	 * for the specified parentType
	 */
	public String[] getParentControlUnits(String subCUType, String subCUId, String parentType) {
		checkArgument(subCUType, NO_CHILD_CONTROL_UNIT_TYPE_PROVIDED);
		checkArgument(subCUId, NO_CHILD_CONTROL_UNIT_ID_PROVIDED);
		checkArgument(parentType, NO_PARENT_CONTROL_UNIT_TYPE_PROVIDED);
		CUProvider provider = (CUProvider)cuProviders.get(subCUType);
		return provider != null ? provider.getParents(subCUId, parentType) : null;
	}

	/**
	 * Builds ResultCallback object which is to be used for ASync ControlUnit calls
	 * @param id - id passed to the registered ResultCallbackFactory services
	 * @return the result callback to be used by ControlUnit implementor to notify for action execution result,
	 *         or <b>null</b> if no factory provides one
	 */
	public ResultCallback getResultCallback(String id) {
		// getServices returns null when no factory is tracked, in which case the method returns
		// null.
		Object[] services = resCallbackFactoryTracker.getServices();
		if(services != null) {
			for (int i = 0; i < services.length; i++) {
				try {
					// Factories are asked in the tracker's order and the first non-null callback
					// wins; a factory that throws is logged and skipped.
					ResultCallback rc = ((ResultCallbackFactory) services[i]).getResultCallback(id);
					if(rc != null) {
						return rc;
					}
				}catch (Exception e) {
					debug.error(CAT, e);
				}
			}
		}
		return null;
	}
	
	/* helper methods */
	private static void checkIsValidHierarchyEventType(int eventType) {
		// Hierarchy events accept only the values 1 and 2.
		if (eventType != 2 && eventType != 1) {
    		throw new IllegalArgumentException("Invalid hierarchy change event type : "+Integer.toString(eventType));
    	}
	}
    
	private static void chekIsValidCUEventType(int eventType) {
		if (eventType != 1 &&
    		eventType != 2  &&
    		eventType != 3  &&
    		eventType != 4) {
    		throw new IllegalArgumentException("Invalid control unit event type :" +Integer.toString(eventType));
    	}
	}
	
	/**
	 * Every missing-argument case is reported as NullPointerException carrying the given message.
	 */
	private static void checkArgument(Object argument, String msg) {
		if(argument == null) {
			throw new NullPointerException(msg);
		}
	}
	
	/**
	 * Shared lookup for the asynchronous operations; unlike the lookup methods above, an unknown
	 * type is an IllegalArgumentException instead of null.
	 */
	private ControlUnitFactoryASync provider(String cuType) {
		checkArgument(cuType, NO_CONTROL_UNIT_TYPE_PROVIDED);
		ControlUnitFactoryASync provider = (ControlUnitFactoryASync)cuProviders.get(cuType);
		if (provider == null) {
			throw new IllegalArgumentException("No factory for control unit type '"+cuType+"' found!");
		}
		return provider;
	}
	
	/**
	 * One-shot blocking callback used by the synchronous wrappers; the provider completes it from
	 * any thread and the caller waits in result().
	 */
	private static class ResultCallbackImpl implements ResultCallback {
		
		/**
		 * These callbacks carry no ID, unlike the ones from getResultCallback.
		 */
		public String getId() {
			return null;
		}

		/**
		 * Guarded by this object's monitor; set once either outcome arrives and never reset.
		 */
		private boolean finished;
		private Object result;
		private Exception error;
		
		public synchronized void setResult(Object result) {
			this.result = result;
			finished = true;
			notifyAll();
		}
		
		public synchronized void setError(Exception error) {
			this.error = error;
			finished = true;
			notifyAll();
		}
		
		/**
		 * The loop repeats after spurious wakeups and after interrupts, which are swallowed so the
		 * wait continues until an outcome arrives.
		 */
		private synchronized Object result() throws Exception { 
			while(!finished) {
				try {
					wait();
				}catch (InterruptedException e) {
					// continue
				}
			}
			// An error takes precedence: if setResult("x") is followed by setError(e), result()
			// throws e rather than returning "x".
			if(error == null) {
				return result;
			}
			throw error;
		}
	}
}
