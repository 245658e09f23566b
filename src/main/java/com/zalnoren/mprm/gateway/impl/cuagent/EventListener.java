package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.match.CU;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.ControlUnitListenerTS;
import org.welnetra.services.cu.HierarchyListenerTS;
import org.welnetra.services.cu.StateVariableListenerTS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Receives control unit, hierarchy and state variable events, filters them by managed type and
 * event policy, and stores them for sending. While suspended, non-sync events are queued and
 * delivered later in arrival order.
 */
public class EventListener implements ControlUnitListenerTS, StateVariableListenerTS, HierarchyListenerTS {
	public static final String CAT = "CUAGENT.EVENT_LISTENER";
	/**
	 * Read once at class load. It is true only when the system property equals "true", ignoring
	 * case.
	 */
	public static final boolean DONT_SEND_SKIP_EVENTS_ON_SYNC = Boolean.getBoolean("mprm.ccu.dontSendSkipEventsOnSync"); //$NON-NLS-1$

	// * service regs
	private final ServiceRegistration cuReg;
	private final ServiceRegistration hReg;
	private final ServiceRegistration svReg;

	private final Agent agent;
	/**
	 * A non-null queue means non-sync events are being queued. It stays non-null until a resume
	 * has drained it.
	 */
	private LinkedList suspendQueue;
	private boolean suspended;
	/**
	 * True while a drainer task is scheduled or running, so only one runs at a time.
	 */
	private boolean processing;

	EventListener(Agent agent) {
		this.agent = agent;
		BundleContext bc = agent.getBC();
		Dictionary props = new Hashtable(2);
		props.put("mbs.control.event.sync", "true"); //$NON-NLS-1$
		cuReg = bc.registerService(ControlUnitListenerTS.class.getName(), this, props);
		hReg = bc.registerService(HierarchyListenerTS.class.getName(), this, props);
		svReg = bc.registerService(StateVariableListenerTS.class.getName(), this, props);
	}

	void close() {
		// Unregistered in the reverse order of registration.
		svReg.unregister();
		hReg.unregister();
		cuReg.unregister();
	}

	/* (non-Javadoc)
	 * @see org.welnetra.services.cu.ControlUnitListenerTS#controlUnitEvent(int, java.lang.String, java.lang.String, long)
	 */
	public void controlUnitEvent(int eventType, String cuType, String cuId, long timestamp) {
		// Calls from the service registry are always treated as non-sync.
		controlUnitEvent(eventType, cuType, cuId, timestamp, false);
	}

	/**
	 * Notify providers for control unit event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param eventType the control unit event type
	 * @param cuType short type
	 * @param cuId short id
	 * @param sync true if from sync, false otherwise
	 */
	void controlUnitEvent(int eventType, String cuType, String cuId, boolean sync) {
		// Sync-path events are stamped with the current time.
		controlUnitEvent(eventType, cuType, cuId, System.currentTimeMillis(), sync);
	}

	/**
	 * Notify providers for control unit event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param eventType the control unit event type
	 * @param cuType short type
	 * @param cuId short id
	 * @param timestamp the timestamp
	 * @param sync true if from sync, false otherwise
	 */
	private void controlUnitEvent(int eventType, String cuType, String cuId, long timestamp, boolean sync) {
		if (agent.isDebugOn(CAT, 4))
			agent.debug(CAT, " controlUnitEvent: " + eventType + ", cu: " + cuType + ':' + cuId + " (ts: " + timestamp + "), sync: " + sync); //$NON-NLS-1$

		if (agent.isFWStopping()) {
			agent.debug(CAT, "   FW is stopping. skip event!"); //$NON-NLS-1$
			return;
		}

		if (!agent.getConfig().isManagedType(cuType)) {
			agent.debug(CAT, "   Not a managed type."); //$NON-NLS-1$
			return;
		}

		int eventPolicy = agent.getConfig().eventPolicy(
				cuType, 
				cuId, 
				cuId != null && agent.getConfig().getEventsCUSVSupport() ? new CUImpl(cuType, cuId) : null);
		// For sync events, ONLINE_ONLY does not require a connection. SKIP is honoured only when
		// DONT_SEND_SKIP_EVENTS_ON_SYNC is set.
		if (!sync) {
			if (eventPolicy == Config.EVENT_POLICY_SKIP) {
				agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip."); //$NON-NLS-1$
				return;
			} else if (eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY) {
				if (agent.getConnection() == null) {
					agent.debug(CAT, "   Config.EVENT_POLICY_ONLINE_ONLY, no connection - skip."); //$NON-NLS-1$
					return;
				}
			}
		} else if (DONT_SEND_SKIP_EVENTS_ON_SYNC && eventPolicy == Config.EVENT_POLICY_SKIP) {
			agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip."); //$NON-NLS-1$
			return;
		}

		// Sync events bypass the suspend queue and are delivered immediately even while suspended.
		if (!sync) {
			synchronized (this) {
				if (suspendQueue != null) {
					agent.debug(CAT, " Add to suspendQueue"); //$NON-NLS-1$
					// Queued control unit events carry no version, parents or state. Those are
					// read when the queue is drained, so they reflect the unit at that time.
					suspendQueue.add(new CUEventInfo(eventType, cuType, null, cuId, null, null, timestamp));
					return;
				}
			}
		}
		controlUnitEvent0(eventType, cuType, cuId, timestamp, eventPolicy);
	}

	/**
	 * Notify providers for control unit event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param eventType the control unit event type
	 * @param cuType short type
	 * @param cuId short id
	 * @param timestamp the timestamp
	 * @param eventPolicy the event policy
	 */
	private void controlUnitEvent0(int eventType, String cuType, String cuId, long timestamp, int eventPolicy) {
		String cuTypeVersion = null;
		String[][] parents = null;
		Dictionary state = null;
		// 3 - type appeared, 1 - control unit available
		if (eventType == 3) {
			try {
				cuTypeVersion = agent.getCUAdmin().getControlUnitTypeVersion(cuType);
			} catch (Exception e) {
				// On failure the type event is dropped, and so are the unit events that would
				// follow it.
				agent.error(CAT, "Error while receiving TYPE APPEARED event. Event will not be delivered.", e); //$NON-NLS-1$
				return;
			}
		} else if (eventType == 1) {
			try {
				ControlUnit providedUnit = agent.getCUAdmin().getControlUnit(cuType, cuId);
				String[] stateInterface = agent.getStateInterface(cuType, cuId, false);
				// A load factor of 2 lets the table hold twice its initial capacity before
				// rehashing.
				state = new Hashtable(stateInterface.length, 2);
				for (int i = 0; i < stateInterface.length; i++) {
					Object value = providedUnit.queryStateVariable(stateInterface[i]);
					// Null values are wrapped because Hashtable rejects null.
					state.put(stateInterface[i], CUProtocol.wrapNull(value));
				}

				if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4))
					agent.debug(CAT, " Filling parent info for " + cuType + ':' + cuId); //$NON-NLS-1$

				String[] parentTypes = agent.getCUAdmin().getParentControlUnitTypes(cuType);
				if (parentTypes == null || parentTypes.length == 0) {
					if (Debug.TRACE_LISTEN)
						agent.debug(CAT, "   No parents types returned!"); //$NON-NLS-1$
				} else {
					List parentsList = new ArrayList(parentTypes.length);
					// Both loops run backwards, so parents are listed from the last type and last
					// id first.
					for (int i = parentTypes.length; i-- > 0;) {
						if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4))
							agent.debug(CAT, "   Setting parents of type: " + parentTypes[i]); //$NON-NLS-1$
						String[] parentIds = agent.getCUAdmin().getParentControlUnits(cuType, cuId, parentTypes[i]);
						if (parentIds != null) {
							for (int j = parentIds.length; j-- > 0;) {
								parentsList.add(new String[]{parentTypes[i], parentIds[j]});
							}
						}
					}

					if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4)) {
						agent.debug(CAT, "   Total parents count: " + parentsList.size()); //$NON-NLS-1$
					}

					// parents stays null, not an empty array, when no parent ids were found.
					if (!parentsList.isEmpty()) {
						parents = (String[][])parentsList.toArray(new String[parentsList.size()][]);
					}
				}
			} catch (Exception e) {
				// Any failure while reading state or parents drops the whole event.
				agent.error(CAT, e);
				return;
			}
		}
		CUEventInfo cuEventInfo = new CUEventInfo(eventType, cuType, cuTypeVersion, cuId, parents, state, timestamp);

		try {
			fillEvent(cuEventInfo, eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY);
			
			// The type event is stored first. Then each existing unit of the type gets an
			// "available" event through the public path, so policy checks and the suspend queue
			// apply to them too.
			if (eventType == 3) {
				String[] cuIds = agent.getCUAdmin().findControlUnits(cuType, null, null);
				if (cuIds != null) {
					for (int i = 0; i < cuIds.length; i++) {
						controlUnitEvent(
								1, cuType, 
								cuIds[i], 
								System.currentTimeMillis());
					}
				}
			}
		} catch (Exception e) {
			agent.error(CAT, e);
		}
	}

	/* (non-Javadoc)
	 * @see org.welnetra.services.cu.HierarchyListenerTS#hierarchyChanged(int, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
	 */
	public void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp) {
		hierarchyChanged(eventType, cuType, cuId, parentType, parentId, timestamp, false);
	}

	/**
	 * Notify providers for hierarchy change event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param eventType
	 * @param cuType
	 * @param cuId
	 * @param parentType
	 * @param parentId
	 * @param sync
	 */
	void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId, boolean sync) {
		hierarchyChanged(eventType, cuType, cuId, parentType, parentId, System.currentTimeMillis(), sync);
	}

	/**
	 * Notify providers for hierarchy change event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param eventType
	 * @param cuType
	 * @param cuId
	 * @param parentType
	 * @param parentId
	 * @param timestamp
	 * @param sync
	 */
	private void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp, boolean sync) {
		if (agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "  hierarchyChanged: " + eventType + ", cu: " + cuType + ':' + cuId //$NON-NLS-1$ //$NON-NLS-2$
					+ ", parentCU: " + parentType + ':' + parentId + " (ts: " + timestamp + "), sync: " + sync); //$NON-NLS-1$ //$NON-NLS-2$

		if (agent.isFWStopping()) {
			agent.debug(CAT, "   FW is stopping. skip event!"); //$NON-NLS-1$
			return;
		}

		if (!agent.getConfig().isManagedType(cuType)) {
			agent.debug(CAT, "   Not a managed type."); //$NON-NLS-1$
			return;
		}

		int eventPolicy = agent.getConfig().eventPolicy(
				cuType, 
				cuId, 
				agent.getConfig().getEventsCUSVSupport() ? new CUImpl(cuType, cuId) : null);
		if (!sync) {
			if (eventPolicy == Config.EVENT_POLICY_SKIP) {
				agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip."); //$NON-NLS-1$
				return;
			} else if (eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY) {
				if (agent.getConnection() == null) {
					agent.debug(CAT, "   Config.EVENT_POLICY_ONLINE_ONLY, no connection - skip."); //$NON-NLS-1$
					return;
				}
			}
		} else if (DONT_SEND_SKIP_EVENTS_ON_SYNC && eventPolicy == Config.EVENT_POLICY_SKIP) {
			agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip."); //$NON-NLS-1$
			return;
		}

		if (!sync) {
			synchronized (this) {
				if (suspendQueue != null) {
					agent.debug(CAT, " Add to suspendQueue"); //$NON-NLS-1$
					suspendQueue.add(new CUEventInfo(eventType, cuType, cuId, parentType, parentId, timestamp));
					return;
				}
			}
		}
		hierarchyChanged0(eventType, cuType, cuId, parentType, parentId, timestamp, eventPolicy);
	}

	/**
	 * Notify providers for hierarchy change event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param eventType
	 * @param cuType
	 * @param cuId
	 * @param parentType
	 * @param parentId
	 * @param timestamp
	 * @param eventPolicy
	 */
	private void hierarchyChanged0(int eventType, String cuType, String cuId, String parentType, String parentId, long timestamp, int eventPolicy) {
		CUEventInfo cuEventInfo = new CUEventInfo(eventType, cuType, cuId, parentType, parentId, timestamp);

		try {
			fillEvent(cuEventInfo, eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY);
		} catch (Exception e) {
			agent.error(CAT, e);
		}
	}

	/* (non-Javadoc)
	 * @see org.welnetra.services.cu.StateVariableListenerTS#stateVariableChanged(java.lang.String, java.lang.String, java.lang.String, java.lang.Object, long)
	 */
	public void stateVariableChanged(String cuType, String cuId, String varId, Object value, long timestamp) {
		stateVariableChanged(cuType, cuId, varId, value, timestamp, false);
	}

	/**
	 * Notify providers for state variable change event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param cuType
	 * @param cuId
	 * @param varId
	 * @param value
	 * @param sync
	 */
	void stateVariableChanged(String cuType, String cuId, String varId, Object value, boolean sync) {
		stateVariableChanged(cuType, cuId, varId, value, System.currentTimeMillis() , sync);
	}

	/**
	 * Notify providers for state variable change event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param cuType
	 * @param cuId
	 * @param varId
	 * @param value
	 * @param timestamp
	 * @param sync
	 */
	private void stateVariableChanged(String cuType, String cuId, String varId, Object value, long timestamp, boolean sync) {
		if (agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "  stateVariableChanged: cuType: " + cuType + ':' + cuId + //$NON-NLS-1$
					", var: " + varId + "->" + value + " (ts: " + timestamp + "), sync: " + sync); //$NON-NLS-1$ //$NON-NLS-2$

		if (agent.isFWStopping()) {
			agent.debug(CAT, "   FW is stopping. skip event!"); //$NON-NLS-1$
			return;
		}

		if (!agent.getConfig().isManagedType(cuType)) {
			agent.debug(CAT, "   Not a managed type."); //$NON-NLS-1$
			return;
		}

		// Sync state variable events are forced to ONLINE_ONLY, so the SKIP check below never
		// drops them and they are stored as online-only.
		int eventPolicy = sync ? 
				Config.EVENT_POLICY_ONLINE_ONLY : 
					agent.getConfig().eventPolicy(
							cuType, 
							cuId, 
							varId, 
							agent.getConfig().getEventsVarSVSupport() ? new CUImpl(cuType, cuId) : null);

		if (!sync) {
			if (eventPolicy == Config.EVENT_POLICY_SKIP) {
				agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip."); //$NON-NLS-1$
				return;
			} else if (eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY) {
				if (agent.getConnection() == null) {
					agent.debug(CAT, "   Config.EVENT_POLICY_ONLINE_ONLY, no connection - skip."); //$NON-NLS-1$
					return;
				}
			}
		} else if (DONT_SEND_SKIP_EVENTS_ON_SYNC && eventPolicy == Config.EVENT_POLICY_SKIP) {
			agent.debug(CAT, "   Config.EVENT_POLICY_SKIP - skip."); //$NON-NLS-1$
			return;
		}

		if (!sync) {
			synchronized (this) {
				if (suspendQueue != null) {
					agent.debug(CAT, " Add to suspendQueue"); //$NON-NLS-1$
					suspendQueue.add(new CUEventInfo(cuType, cuId, varId, value, timestamp));
					return;
				}
			}
		}
		stateVariableChanged0(cuType, cuId, varId, value, timestamp, eventPolicy);
	}

	/**
	 * Notify providers for state variable change event. CU must be a
	 * 'live' one (i.e. delivered via sync call).
	 * @param cuType
	 * @param cuId
	 * @param varId
	 * @param value
	 * @param timestamp
	 * @param eventPolicy
	 */
	private void stateVariableChanged0(String cuType, String cuId, String varId, Object value, long timestamp, int eventPolicy) {
		CUEventInfo cuEventInfo = new CUEventInfo(cuType, cuId, varId, value, timestamp);

		try {
			fillEvent(cuEventInfo, eventPolicy == Config.EVENT_POLICY_ONLINE_ONLY);
		} catch (Exception e) {
			agent.error(CAT, e);
		}
	}

	/**
	 * Callback invoked during state sync.
	 * @param cuType the CU type
	 * @param cuIds the CU ids for the type
	 */
	public void cuIDs(String cuType, String[] cuIds) {
		if (Debug.TRACE_SYNC && agent.isDebugOn(CAT, 4)) {
			agent.debug(CAT, " cuIDs: cu: " + cuType + ':'); //$NON-NLS-1$
			if (cuIds == null) {
				agent.debug(CAT, "   null"); //$NON-NLS-1$
			} else {
				for (int i = 0; i < cuIds.length; i++) {
					agent.debug(CAT, "   [" + i + "]: " + cuIds[i]); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		if (agent.isFWStopping()) {
			agent.debug(CAT, "   FW is stopping. skip event!"); //$NON-NLS-1$
			return;
		}

		CUEventInfo cuEventInfo = new CUEventInfo(cuType, cuIds);

		try {
			// State sync ids are always stored as online-only. They skip the managed-type and
			// policy checks and are never queued on suspend.
			fillEvent(cuEventInfo, true);
		} catch (Exception e) {
			agent.error(CAT, e);
		}
	}

	/**
	 * Notify providers for task exec result or error.
	 * @param eventType
	 * @param correlator
	 * @param value
	 * @param error
	 */
	public void result(byte eventType, String correlator, Object value, Exception error) {
		if (agent.isDebugOn(CAT, 4))
			agent.debug(CAT, " Result: eventType: " + eventType + ", correlator: " + correlator); //$NON-NLS-1$ //$NON-NLS-2$

		CUEventInfo cuEventInfo;
		if (error == null) {
			cuEventInfo = new CUEventInfo(eventType, correlator, value, null);
		} else {
			cuEventInfo = new CUEventInfo(eventType, correlator, null, error);
		}

		try {
			// Results are stored without the framework-stopping, managed-type or policy checks and
			// are never queued.
			fillEvent(cuEventInfo, false);
		} catch (Exception e) {
			agent.error(CAT, e);
		}
	}

	/**
	 * Suspend/Resume event delivery. Non-sync events are queued between
	 * suspend/resume and processed when resume is executed.
	 * @param suspend or resume.
	 */
	synchronized void suspend(boolean suspend) {
		if (suspend) {
			if (!suspended) {
				suspended = true;
				if (suspendQueue == null) {
					suspendQueue = new LinkedList();
				}
			}
		} else {
			if (suspended) {
				suspended = false;
				// If a drainer is already running, no second one is started. The running one
				// simply continues because suspended is now false.
				if (!processing && suspendQueue != null) {
					if (suspendQueue.isEmpty()) {
						suspendQueue = null;
					} else {
						processing = true;
						agent.execute(new Runnable() {
							public void run() {
								while (true) {
									CUEventInfo cuEvent;
									synchronized (EventListener.this) {
										// If delivery was suspended again while draining, the rest
										// stays queued for the next resume. The queue is nulled
										// only when it is empty and not suspended.
										if (suspended || suspendQueue.isEmpty()) {
											processing = false;
											if (!suspended) {
												suspendQueue = null;
											}
											return;
										}
										// Events are removed under the lock but delivered outside
										// it, so listener threads are not blocked. Because
										// suspendQueue stays non-null while draining, new non-sync
										// events still queue behind older ones and keep their
										// arrival order.
										cuEvent = (CUEventInfo)suspendQueue.removeFirst();
									}

									try {
										switch (cuEvent.getEventType()) {
										// control unit events
										case CUEventInfo.CU_TYPE_APPEARED:
										case CUEventInfo.CU_TYPE_DISAPPEARED:
										case CUEventInfo.CU_ADDED:
										case CUEventInfo.CU_REMOVED:
											// Queued events are delivered with EVENT_POLICY_ALL rather
											// than the policy resolved when they arrived. The
											// stored event type is converted back to the
											// listener's event code.
											controlUnitEvent0(
													CUEventInfo.toCUEventType(cuEvent.getEventType()), 
													cuEvent.getCUType(), 
													cuEvent.getCUId(),
													cuEvent.getTimestamp(), Config.EVENT_POLICY_ALL);
											break;

										// hierarchy events
										case CUEventInfo.CU_ATTACHED:
										case CUEventInfo.CU_DETACHED:
											hierarchyChanged0( 
													CUEventInfo.toHEventType(cuEvent.getEventType()), 
													cuEvent.getCUType(), cuEvent.getCUId(),  
													cuEvent.getParentType(), cuEvent.getParentId(),
													cuEvent.getTimestamp(), Config.EVENT_POLICY_ALL);
											break;

										// state variable change
										case CUEventInfo.CU_VAR_CHANGED:
											stateVariableChanged0(
													cuEvent.getCUType(), 
													cuEvent.getCUId(), 
													cuEvent.getVarId(),
													cuEvent.getValue(),
													cuEvent.getTimestamp(), Config.EVENT_POLICY_ALL);
											break;
										}
									} catch (Throwable t) {
										agent.error(CAT, t);
									}
								}
							}
						}, "CU Agent - Suspended Events Processor Thread"); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Fill the complete info for current event.
	 * @param cuEventInfo
	 */
	private void fillEvent(CUEventInfo cuEventInfo, boolean onlineOnly) throws Exception {
		if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4))
			agent.debug(CAT, " Fill event: " + cuEventInfo); //$NON-NLS-1$

		int searchKey;
		switch (cuEventInfo.getEventType()) {
		// state variable change
		case CUEventInfo.CU_VAR_CHANGED:
			int frequentSkipPeriod = agent.getConfig().getSkipFrequentPeriod(
					cuEventInfo.getCUType(),
					cuEventInfo.getCUId(),
					cuEventInfo.getVarId(),
					agent.getConfig().getEventsVarSkipFrequentSVSupport() ? new CUImpl(cuEventInfo.getCUType(), cuEventInfo.getCUId()) : null);
			if (frequentSkipPeriod > 0) {
				if (Debug.TRACE_LISTEN && agent.isDebugOn(CAT, 4))
					agent.debug(CAT, "  frequentSkipPeriod: " + frequentSkipPeriod); //$NON-NLS-1$

				searchKey = getSearchKey(cuEventInfo, frequentSkipPeriod);
				// This runs before addEvent, so the earlier stored event with the same window key
				// is invalidated while the new one is not yet stored.
				agent.getStorage().invalidateLastMatchingEvent(searchKey, cuEventInfo);
			} else {
				searchKey = getSearchKey(cuEventInfo, 0);
			}
			break;

		default:
			searchKey = getSearchKey(cuEventInfo, 0); 
			break;
		}

		if (agent.isDebugOn(CAT, 4))
			agent.debug(CAT, "  < event: " + cuEventInfo + ", onlineOnly: " + onlineOnly); //$NON-NLS-1$ //$NON-NLS-2$

		// add to storage.
		agent.getStorage().addEvent(searchKey, cuEventInfo, onlineOnly);

		// flush asynchronously
		agent.getEventSender().flushAsync();
	}

	/**
	 * Return the search key for the specific event info.
	 * @param cuEventInfo
	 * @return event search key
	 */
	private int getSearchKey(CUEventInfo cuEventInfo, int frequencyPeriod) {
		int result;
		switch (cuEventInfo.getEventType()) {
		// state variable change
		case CUEventInfo.CU_VAR_CHANGED:
			result = cuEventInfo.getEventType();
			// getCUType, getCUId and getVarId must be non-null here, or hashCode throws.
			result += 31 * (result) + cuEventInfo.getCUType().hashCode();
			result += 31 * (result) + cuEventInfo.getCUId().hashCode();
			result += 31 * (result) + cuEventInfo.getVarId().hashCode();

			if (frequencyPeriod > 0) {
				// The timestamp is rounded down to the start of its window. With a period of 1000
				// and a timestamp of 12345 the term is 12000, so changes of the same variable
				// within one window share a key. The long sum is narrowed back to int by the
				// compound assignment.
				result += 31 * (result) + (cuEventInfo.getTimestamp() / frequencyPeriod) * frequencyPeriod;
			}
			break;

		default:
			// only state variable change events are grouped
			result = 0;
			break;
		}

		return result;
	}

	private class CUImpl implements CU{
		private final String cuType;
		private final String cuId;
		private volatile String[] stateInterface;

		private CUImpl(String cuType, String cuId) {
			super();
			this.cuType = cuType;
			this.cuId = cuId;
		}

		public String[] getInterface() {
			// The interface is fetched lazily and cached; volatile makes the cached array visible
			// to other threads. A failed fetch is not cached, so the next call tries again.
			if (stateInterface == null) {
				try {
					stateInterface = agent.getStateInterface(cuType, cuId, false);
				} catch (Exception e) {
					agent.error(CAT, e);
					return new String[0];
				}
			}
			return stateInterface;
		}

		public Object queryStateVar(String varid) {
			return agent.getCUAdmin().queryStateVariable(cuType, cuId, varid);
		}

	}
}
