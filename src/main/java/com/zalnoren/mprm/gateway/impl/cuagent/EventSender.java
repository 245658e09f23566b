/*
 * Drains queued control-unit events from the agent's storage, sends them to the peer in batches,
 * and records what was sent back into storage. flushAsync hands flush(false) to the agent's
 * executor, and timer re-queues it when a period is set. flush lets only one run proceed at a
 * time, using the active flag with wait/notifyAll. Each pass peeks up to MAX_PER_MESSAGE events,
 * writes them as "mprm.ccu.msg" messages, then applies them to storage with applyEvent, or with
 * applyFailedEvent on error. checkSum reduces values to the ints that storage keeps per variable.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.data.clientcu.spi.EventSerializer;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.SentCUState;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.Storage;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

class EventSender implements TimerListener {
	/**
	 * Read from a system property and passed as the period to addNotifyListener; the default 0
	 * means the timer callback does not re-register itself.
	 */
	final static int PERIODIC_FLUSH_ASYNC = Integer.getInteger("mprm.ccu.eventSenderPeriod", 0).intValue();

	public static final String CAT = "CUAGENT.EVENT_SENDER";
	
	private final Agent agent;

	EventSender(Agent agent) {
		this.agent = agent;
	}

	/**
	 * Removes this listener for event 0 so no further timer callbacks reach timer().
	 */
	void close() {
		Timer timer = agent.getTimer();
		if (timer != null) {
			timer.removeListener(this, 0);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.timer.TimerListener#timer(int)
	 */
	public void timer(int event) {
		// The finally block re-registers even if flushAsync throws, so the periodic cycle is not
		// broken by one failure.
		try {
			flushAsync();
		} finally {
			if (PERIODIC_FLUSH_ASYNC > 0) {
				Timer timer = agent.getTimer();
				if (timer != null) {
					timer.addNotifyListener(this, 5, 0, PERIODIC_FLUSH_ASYNC, 0);
				}
			}
		}
	}

	/**
	 * The active check only avoids queuing a task while a flush is running; flush(false) checks
	 * again, so a task queued just before another flush starts returns without waiting.
	 */
	public void flushAsync() {
		synchronized (this) {
			if (active) {
				return;
			}
		}
		agent.execute(new Runnable() {
		
			public void run() {
				agent.debug(CAT, "Flush Async ...");
				flush(false);
			}
		
		}, "CU Agent - Event Flusher Thread");
	}


	/**
	 * Clamped to at least 1, so a property value of 0 or less still gives batches of one event.
	 */
	private final static int MAX_PER_MESSAGE =
		Math.max(Integer.getInteger("mprm.ccu.maxEventsPerMessage", 100).intValue(), 1);
	
	private final static boolean SKIP_EVENTS_ON_TYPE_APP_DISAPP = Boolean.getBoolean("mprm.ccu.skipEventsOnTypeAppDissapp");

	/**
	 * Whether events flush is currently active
	 */
	private boolean active;
	/**
	 * The checksum of NULL
	 */
	private static final int NULL_CHECK_SUM = Integer.MIN_VALUE;
	/**
	 * The checksum for undefined value - must not equal to that of null
	 */
	private static final int UNDEFINDED_CHECK_SUM = Integer.MAX_VALUE; 

	/**
	 * With wait true and another flush running, this blocks until that flush's notifyAll and then
	 * returns without flushing itself; with wait false it returns at once.
	 */
	void flush(boolean wait) {
		agent.debug(CAT, "Flush ...");
		synchronized (this) {
			if (active) {
				if (wait) {
					agent.debug(CAT, "Other is active - wait.");
					try {
						this.wait();
					} catch (InterruptedException ex) {
						agent.error(CAT, ex);
					}
					if (Debug.TRACE_SEND) {
						agent.debug(CAT, "Flush end. Other finished - return.");
					}
				} else {
					if (Debug.TRACE_SEND) {
						agent.debug(CAT, "Flush end. Other is active - return.");
					}
				}
				return;
			}
			// Set under the lock; the finally block at the end clears it and wakes waiters on
			// every return path after this point.
			active = true;
		}
		try {
			if (agent.getConnection() == null) {
				agent.warn(CAT, "Flush end. No connection!");
				return;
			}
			
			// Each pass handles one peeked list; the loop ends only when storage returns no events
			// or an error path returns.
			for (;;) {
				List events;
				synchronized (this) {
					if (Debug.TRACE_SEND) {
						agent.debug(CAT, "Flushing ...");
					}
					try {
						// Peeked events stay in storage until removeLastPeeked runs after the
						// whole list is sent and applied; the error paths return without calling
						// it.
						events = agent.getStorage().peekEvents(MAX_PER_MESSAGE);
					} catch (IOException ex) {
						agent.error(CAT, "Flush end. Error: ", ex);
						return;
					}
					
					if (events.isEmpty()) {
						if (Debug.TRACE_SEND) {
							agent.debug(CAT, "Flush end. No events.");
						}
						return;
					}
					if (agent.isDebugOn(CAT, 4)) {
						agent.debug(CAT, "Picked " + events.size() + " events.");				
					}
				}
				

				Packet packet = agent.getPacket();

				if (packet == null) {
					agent.debug(CAT, "Flush end. Can't flush. Packet is null.");
					return;
				}
				if (packet.getConnection().isClosed()) {
					agent.warn(CAT, "Flush end. Connection is closed!");
					return;
				}
				try {
					String mPRMId = null;
					String syncId;
					// Unless the stored sync id is already "-null-agent-", the sync id is set to
					// that marker while sending; the original value is written back only after a
					// successful pass.
					if (!"-null-agent-".equals(syncId = agent.getStorage().getSyncId())) {
						mPRMId = agent.getStorage().getSyncMPRMId();
					}
					if (mPRMId != null) {
						agent.getStorage().setSyncId(mPRMId, "-null-agent-");
					}
					try {
						agent.debug(CAT, "--- Sending events ...");
						List eventsToSend = new ArrayList(Math.min(MAX_PER_MESSAGE, events.size()));					
						int i = 0;
						// Splits the peeked list into batches; a batch ends at the end of the list
						// or just after a result event, which is sent separately.
						while (i < events.size()) {
							agent.debug(CAT, "--- Sending batch ...");
							eventsToSend.clear();
							List appearedTypes = null;
							CUEventInfo result = null;
							{
								while (i < events.size()) {
									CUEventInfo event = (CUEventInfo) events.get(i++);
									if (agent.isDebugOn(CAT, 4)) {
										agent.debug(CAT, " > event: " + event);
									}
									// if it is a pull event, it 
									// must be the last one from the 
									// batch
									if ((event.getEventType() & CUEventInfo.RESULT_MASK) == CUEventInfo.RESULT_MASK) {
										result = event;
										break;
									}
									
									// Computed only when skipping is enabled; true when the
									// event's CU type is absent from the admin's current type list
									// (index -1).
									boolean typeDisappeared = 
										SKIP_EVENTS_ON_TYPE_APP_DISAPP
										? 
										SentCUState.index(
											agent.getCUAdmin().getControlUnitTypes(),
											event.getCUType())
										== -1 
										:
											false;
	
									switch (event.getEventType()) {
										// A disappearance is skipped if the type is present again;
										// appearance and instance events below are skipped if the
										// type is absent. Skipped events are still applied to
										// storage after sending.
										case CUEventInfo.CU_TYPE_DISAPPEARED : { // type disappeared
											if (SKIP_EVENTS_ON_TYPE_APP_DISAPP && !typeDisappeared) {
												if (agent.isDebugOn(CAT, 4)) {
													agent.debug(CAT, "   Skip: type has appeared (" + event + ")");
												}
												continue;
											}
											break;
										}
										case CUEventInfo.CU_TYPE_APPEARED :
										case CUEventInfo.CU_ADDED :
										case CUEventInfo.CU_REMOVED :
										case CUEventInfo.CU_VAR_CHANGED :
										case CUEventInfo.CU_ATTACHED :
										case CUEventInfo.CU_DETACHED : {
											if (SKIP_EVENTS_ON_TYPE_APP_DISAPP && typeDisappeared) {
												if (agent.isDebugOn(CAT, 4)) {
													agent.debug(CAT, "   Skip: type has disappeared (" + event + ")");
												}
												continue;
											}
										}
									}
									
									// type appeared
									if (event.getEventType() == CUEventInfo.CU_TYPE_APPEARED) {
										if (appearedTypes == null) {
											appearedTypes = new ArrayList();
										}
										appearedTypes.add(event.getCUType());
									}
									eventsToSend.add(event);
								}
							}
							if (!eventsToSend.isEmpty()) {
								if (appearedTypes != null) {
									if (agent.isDebugOn(CAT, 4)) {
										agent.debug(CAT, "Synchrinizing MTPs for appeared types (" + appearedTypes + ") ...");				
									}
									try {
										(new Synchronizer(agent)).syncMTPs(appearedTypes, agent.getConnection());
										agent.debug(CAT, "Appeared types synchronized.");
									} catch (Exception ex) {
										agent.error(CAT, "Failed to sync metatypes for: " + appearedTypes + "!", ex);
									}
								}
								// On the first failure the batch is repaired and resent; a second
								// failure rethrows. The loop also ends when repair leaves nothing
								// to send.
								for (int atempt = 0;;atempt++) { // do at most 2 attempts - repair and repeat
									EventSerializer eventSerializer = agent.getEventSerializer();
									String correlator = agent.genCorrelator();
									if (agent.isDebugOn(CAT, 4)) {
										agent.debug(CAT, (eventSerializer == null ? "[EVENT_REQ]" : "[EVENT_CUSTOM_SERIALIZER_REQ]") + " Sending ... Correlator: " + correlator + " (" + packet + ")");				
									}
									// Message layout: correlator, request byte, serializer id if a
									// custom serializer is set, event count, then each event.
									Message eventMessage = packet.beginMessage("mprm.ccu.msg");
									DataOutputStream dos = agent.getTrafficMonitor().monitor(eventMessage.getOutput());
									StringStreamer.writeString(dos, correlator);
									if (eventSerializer == null) {
										dos.write(CUProtocol.EVENT_REQ);
									} else {
										dos.write(CUProtocol.EVENT_CUSTOM_SERIALIZER_REQ);
										StringStreamer.writeString(dos, eventSerializer.getId());
									}
									// Kept so that the repair step can tell whether it removed
									// anything from the batch.
									int eventsToSentCount = eventsToSend.size();
									dos.writeInt(eventsToSentCount);
									for (int a = 0; a < eventsToSentCount; a++) {
										if (eventSerializer == null) {
											((CUEventInfo) eventsToSend.get(a)).writeObject(dos);
										} else {
											eventSerializer.write((CUEventInfo) eventsToSend.get(a), dos);
										}
									}
									dos.flush();
									try {
										agent.getHandler().flushMessageSync(correlator, packet);
										if (agent.isDebugOn(CAT, 4)) {
											agent.debug(CAT, (eventSerializer == null ? "[EVENT_REQ]" : "[EVENT_CUSTOM_SERIALIZER_REQ]") + " Sent (and confirmed).");				
										}
										break;
									} catch (Exception ex) {
										if (atempt != 0) {
											agent.debug(CAT, "Already retried. Give up!");
											throw ex;
										} else {
											agent.warn(CAT, "Synchronization failed! Try to repair!", ex);
											MTPInfo mtpInfos[];
											// Runs a full MTP sync and reads the stored MTPs under
											// the MTP monitor, so both reflect the same sync.
											synchronized (agent.getMTPMonitor()) {
												try {
													(new Synchronizer(agent)).syncMTPs(null, agent.getConnection());
													agent.debug(CAT, "Appeared types synchronized.");
												} catch (Exception ex2) {
													agent.error(CAT, "Failed to sync metatypes!", ex2);
												}
												mtpInfos = agent.getStorage().getMTPs();
											} // end agent.getMTPMonitor()
											mtpInfos:
											for (int a = eventsToSend.size(); a --> 0; ) {
												CUEventInfo ev;
												// instance appeared
												if ((ev = (CUEventInfo) eventsToSend.get(a)).getEventType() == CUEventInfo.CU_ADDED) {
													if (mtpInfos != null) {
														for (int d = 0; d < mtpInfos.length; d++) {
															if (!mtpInfos[d].isAbstract() && mtpInfos[d].getId().equals(ev.getCUType())) {
																continue mtpInfos;
															}
														}
													}
													agent.warn(CAT, "> ! Remove " + ev + "! Metatype not sent!");		
													eventsToSend.remove(a);
												}
											}
											if (eventsToSend.isEmpty()) {
												agent.debug(CAT, "After repair - nothhing to send.");				
												break;
											} else {
												// The size is unchanged, so the repair achieved
												// nothing and the original failure is rethrown.
												if (eventsToSend.size() == eventsToSentCount) {
													agent.debug(CAT, "Nothing repaired!");				
													throw ex;
												}
												agent.debug(CAT, "After repair - retry ...");				
												continue;
											}
										}
									}
								}
								
							}						
							// The result event closes its batch and goes out in its own message
							// through sendResult.
							if (result != null) {
								if (agent.isDebugOn(CAT, 4)) {
									agent.debug(CAT, "[EVENT_REQ] Sending result ... Correlator: " + result.getCUId());				
								}
								sendResult(result, packet);
							}
							agent.debug(CAT, "+++ Batch sent.");
						}
						
						// Applies every peeked event, including those skipped or removed by
						// repair, so storage moves past them too.
						for (Iterator it = events.iterator(); it.hasNext(); ) {
							CUEventInfo event = (CUEventInfo) it.next();
							applyEvent(event);
						}
						agent.getStorage().removeLastPeeked();
						agent.debug(CAT, "+++ Events sent.");
						if (mPRMId != null) {
							agent.getStorage().setSyncId(mPRMId, syncId);
						}

						if (Debug.TRACE_SEND) {
							agent.debug(CAT, "Flush end.");
						}
					} catch (Exception ex) {
						agent.error(CAT, "Flush end (error).", ex);
						for (Iterator it = events.iterator(); it.hasNext(); ) {
							CUEventInfo event = (CUEventInfo) it.next();
							applyFailedEvent(event);
						}
						return;
					}
				} catch (Exception ex) {
					agent.error(CAT, "Flush end (error).", ex);
					return;
				}
			}
		} finally {
			synchronized (this) {
				active = false;
				this.notifyAll();
			}
		}
	}

	/**
	 * Writes the CU id, then the event type with the RESULT_MASK bits flipped off by XOR (a result
	 * event has all of them set). A null var id means success; otherwise the var id and the value
	 * (byte[]) are written as the error. INVOKE_RESP also carries a value, or null on error.
	 */
	private void sendResult(CUEventInfo result, Packet packet) throws IOException {
		Message respMsg = packet.beginMessage("mprm.ccu.msg");
		DataOutputStream dos = agent.getTrafficMonitor().monitor(respMsg.getOutput());
		StringStreamer.writeString(dos, result.getCUId());
		byte eventType = (byte) (result.getEventType() ^ CUEventInfo.RESULT_MASK);
		dos.write(eventType);
		if (result.getVarId() == null) {
			writeError(dos, null,  null);
			if (eventType == CUProtocol.INVOKE_RESP) {
				ObjectStreamer.writeValue(dos, result.getValue());
			}
		} else {
			writeError(dos, result.getVarId(), (byte[]) result.getValue());
			if (eventType == CUProtocol.INVOKE_RESP) {
				ObjectStreamer.writeValue(dos, null);
			}
		}
		dos.flush();
		agent.debug(CAT, "  Flush messages");
		packet.flushMessages();
	}

	/**
	 * Writes a false flag when there is no error; otherwise writes true, the message, then the
	 * byte array prefixed by its length.
	 */
	private static void writeError(DataOutputStream dos, String message, byte[] stackTrace) throws IOException {
		if (message == null && stackTrace == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			StringStreamer.writeString(dos, message);
			dos.writeInt(stackTrace.length);
			dos.write(stackTrace);
		}
	}

	/**
	 * Mirrors a sent event into storage. CU_ADDED stores per-variable checksums and, unless
	 * parents are static, each [type, id] parent pair. An unknown non-result type throws, which
	 * sends flush into its failure path.
	 */
	private void applyEvent(CUEventInfo event) throws IllegalArgumentException, IOException {
		if (Debug.TRACE_SEND && agent.isDebugOn(CAT, 4)) {
			agent.debug(CAT, " ! event apply: " + event);		
		}
		switch (event.getEventType()) {
			case CUEventInfo.CU_TYPE_APPEARED : {
				agent.getStorage().addType(event.getCUType());
				break;
			}
			case CUEventInfo.CU_TYPE_DISAPPEARED : {
				agent.getStorage().removeType(event.getCUType());
				break;
			}
			case CUEventInfo.CU_ADDED : {
				agent.getStorage().setCUState(event.getCUType(), event.getCUId(), toStateCheckSum(event.getState()));
				if (!Storage.STATIC_PARENTS) {
					String[][] parents = event.getParents();
					if (parents != null) {
						for (int i = parents.length; i --> 0; ) {
							agent.getStorage().addParent(event.getCUType(), event.getCUId(), parents[i][0], parents[i][1]);
						}
					}
				}
				break;
			}
			case CUEventInfo.CU_REMOVED : {
				agent.getStorage().removeCU(event.getCUType(), event.getCUId());
				break;
			}
			case CUEventInfo.CU_VAR_CHANGED : {
				agent.getStorage().setVar(event.getCUType(), event.getCUId(), event.getVarId(), checkSum(event.getValue()));
				break;
			}
			case CUEventInfo.CU_ATTACHED : {
				if (!Storage.STATIC_PARENTS) {
					agent.getStorage().addParent(event.getCUType(), event.getCUId(), event.getParentType(), event.getParentId());
				}
				break;
			}
			case CUEventInfo.CU_DETACHED : {
				if (!Storage.STATIC_PARENTS) {
					agent.getStorage().removeParent(event.getCUType(), event.getCUId(), event.getParentType(), event.getParentId());
				}
				break;
			}
			case CUEventInfo.CU_IDS : {
				break;
			}
			default : {
				// pull events need nothing applied
				if ((event.getEventType() & CUEventInfo.RESULT_MASK) == CUEventInfo.RESULT_MASK) {
					break;
				}
				throw new IllegalArgumentException("Illegal argument type: " + event.getEventType() + "!");
			}
		}
	}

	/**
	 * Puts storage into a state that no longer matches what was sent. Added and removed events
	 * drop the whole type, and var changes get UNDEFINDED_CHECK_SUM, which equals no null
	 * checksum. Attach and detach events remove the CU when parents are not static.
	 */
	private void applyFailedEvent(CUEventInfo event) throws IllegalArgumentException, IOException {
		if (Debug.TRACE_SEND && agent.isDebugOn(CAT, 4)) {
			agent.debug(CAT, " ! event apply failed: " + event);		
		}
		switch (event.getEventType()) {
			case CUEventInfo.CU_ADDED :
				agent.getStorage().removeType(event.getCUType());
				break;
			case CUEventInfo.CU_REMOVED :
				agent.getStorage().removeType(event.getCUType());
				break;
			case CUEventInfo.CU_TYPE_APPEARED :
			case CUEventInfo.CU_TYPE_DISAPPEARED :
				break;
			case CUEventInfo.CU_VAR_CHANGED :
				agent.getStorage().setVar(event.getCUType(), event.getCUId(), event.getVarId(), UNDEFINDED_CHECK_SUM);
				break;
			case CUEventInfo.CU_DETACHED :
			case CUEventInfo.CU_ATTACHED :
				if (!Storage.STATIC_PARENTS) {
					agent.getStorage().removeCU(event.getCUType(), event.getCUId());
				}
				break;
			case CUEventInfo.CU_IDS : {
				break;
			}
			default : {
				// pull events need nothing applied
				if ((event.getEventType() & CUEventInfo.RESULT_MASK) == CUEventInfo.RESULT_MASK) {
					break;
				}
				throw new IllegalArgumentException("Illegal argument type: " + event.getEventType() + "!");
			}
		}
	}
	
	/**
	 * Maps each state variable to checkSum of its value after CUProtocol.unwrapNull.
	 */
	private static HashObjIntNS toStateCheckSum(Dictionary state) {
		HashObjIntNS varToCheckSum = new HashObjIntNS(state.size());
		for (Enumeration e = state.keys(); e.hasMoreElements();) {
			String varId = (String) e.nextElement();
			varToCheckSum.put(varId, checkSum(CUProtocol.unwrapNull(state.get(varId))));
		}
		return varToCheckSum;
	}

	/**
	 * Null maps to NULL_CHECK_SUM. Dictionaries fold their size and their sorted key/value
	 * checksums, so insertion order does not matter; the keys must be mutually Comparable. Arrays
	 * fold their length and elements, e.g. int[]{1,2}: 2, then 31*2+1=63, then 31*63+2=1955. Any
	 * other value uses hashCode().
	 */
	static int checkSum(Object value) {
		if (value == null) {
			return NULL_CHECK_SUM;
		}
		if (value instanceof Dictionary) {
			Dictionary d = (Dictionary) value;
			int hashCode = d.size();
			List keys = new ArrayList();
			for (Enumeration e = d.keys();e.hasMoreElements();) {
				keys.add(e.nextElement());
			}
			Collections.sort(keys);
			for (int i = keys.size(); i --> 0; ) {
				Object key = keys.get(i);
				hashCode = 31*hashCode + checkSum(key);
				hashCode = 31*hashCode + checkSum(d.get(key));
			}
			return hashCode;
		} else if (value.getClass().isArray()) {
			int len = Array.getLength(value);
			int hashCode = len;
			for (int i = 0; i < len; i++) {
				hashCode = 31*hashCode + checkSum(Array.get(value, i));
			}
			return hashCode;
		} else {
			return value.hashCode();
		}
	}

}
