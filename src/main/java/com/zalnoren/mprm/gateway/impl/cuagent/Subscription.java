/*
 * Turns control-unit, state-variable and hierarchy listener callbacks into event messages sent
 * over the parent connection under one subscription id. init registers this object as a listener
 * service for each subscription kind that is present. Each callback builds a CUInfo and hands it
 * to fillEvent. A negative timeout sends the event at once, zero buffers it and flushes on another
 * thread, and a positive timeout buffers it and arms a timer whose timer() callback flushes.
 * Events for an equal unit can be merged into the buffered one unless they match the
 * expired-events filter. flush moves the buffer into sendQueue, and sendEvents writes the queued
 * events into one packet under sendSync; close unregisters the listeners and cancels the timers.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.ControlUnitListener;
import org.welnetra.services.cu.HierarchyListener;
import org.welnetra.services.cu.StateVariableListener;
import org.welnetra.services.cup.data.CUEventSubscription;
import org.welnetra.services.cup.data.HEventSubscription;
import org.welnetra.services.cup.data.SVEventSubscription;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceRegistration;

public class Subscription implements ControlUnitListener, StateVariableListener, HierarchyListener, TimerListener {
    /**
     * Timer codes passed to notifyAfterMillis and received back in timer(). Each kind has its own
     * code, so a pending CU timer does not block arming an SV timer.
     */
    private static final int CU_TIMEOUT_EVENT = 0;
    private static final int SV_TIMEOUT_EVENT = 1;
    private static final int H_TIMEOUT_EVENT = 2;

    /**
     * The SV and hierarchy codes are negative so they cannot collide with the control-unit event
     * types 1 to 4, which controlUnitEvent passes through unchanged to the same switches.
     */
    private static final int SV_EVENT = -1;
    private static final int HA_EVENT = -2;
    private static final int HD_EVENT = -3;
    
    /**
     * Supplies the agent, CUInfo creation, packet creation and the connection state used by every
     * path here.
     */
    private ConnectionServingState parent;
    private String subscriptionId;

    /**
     * Any of the three may be null and only non-null ones are registered. Callbacks therefore
     * arrive only for registered kinds, which is why each callback reads its own subscription
     * without a null check.
     */
    private CUEventSubscription cuSubscription;
    private SVEventSubscription svSubscription;
    private HEventSubscription hSubscription;

    /**
     * Optional map from control unit type to a String[] state interface, consulted before the
     * parent's per-unit lookup.
     */
    private Dictionary stateInterfaces;
    private String msgType;

    /**
     * Built from the subscriptions' expired-events filter strings. Null means every event of that
     * kind may replace a buffered one.
     */
    private Filter cuExpFilter;
    private Filter svExpFilter;

    private ServiceRegistration cuReg;
    private ServiceRegistration svReg;
    private ServiceRegistration hReg;

    /**
     * Stays null when no subscription has a timeout of zero or more; in that mode nothing is
     * buffered and flush must not run.
     */
    private Vector eventBuffer;
    /**
     * Maps a buffered CUInfo to itself, so a later event for an equal unit can find the buffered
     * instance and update it in place. It is cleared together with eventBuffer.
     */
    private Hashtable eventOverridings;
    /**
     * True while a timer of that kind is pending, so a burst of events arms at most one timer per
     * kind until timer() clears the flag.
     */
    private boolean cuTimerUp;
    private boolean svTimerUp;
    private boolean hTimerUp;

    private boolean debugSubscr = Boolean.getBoolean("cuagent.debug.subscr");

    /**
     * Holds events that flush has taken from the buffer until sendEvents drains them. It has its
     * own monitor, so adding to it does not wait for a send in progress.
     */
    private Vector sendQueue = new Vector();
    /**
     * Lets only one flush build and send a packet at a time, which keeps packets from
     * interleaving.
     */
    private Object sendSync = new Object();

    /**
     * Every field is assigned before init runs, because init registers this object as a listener
     * service.
     */
    Subscription(ConnectionServingState parent, String subscriptionId,
                 CUEventSubscription cuSubscription, SVEventSubscription svSubscription, HEventSubscription hSubscription,
                 Dictionary stateInterfaces, String msgType) throws Exception {
        this.parent = parent;
        this.subscriptionId = subscriptionId;

        this.cuSubscription = cuSubscription;
        this.svSubscription = svSubscription;
        this.hSubscription = hSubscription;

        this.stateInterfaces = stateInterfaces;
        this.msgType = msgType;

        if(debugSubscr) {       
            System.out.println("=========== NEW SUBSCRIPTION:" + subscriptionId + "  ===============");
            System.out.println("cuSubscription->" + (cuSubscription != null ) + 
                               ", svSubscription->" + (svSubscription != null) + 
                               ", stateInterfaces -> " + stateInterfaces);
            if(svSubscription != null) {
                System.out.println("===> svSubscription.getTimeout() -> " + svSubscription.getTimeout());
                System.out.println("===> svSubscription.getListenerRegProps() -> " + svSubscription.getListenerRegProps());
                System.out.println("===> svSubscription.getExpiredEventsFilter() -> " + svSubscription.getExpiredEventsFilter());
            }
            if(cuSubscription != null) {
                System.out.println("===> cuSubscription.getTimeout() -> " + cuSubscription.getTimeout());
                System.out.println("===> cuSubscription.getListenerRegProps() -> " + cuSubscription.getListenerRegProps());
                System.out.println("===> cuSubscription.getExpiredEventsFilter() -> " + cuSubscription.getExpiredEventsFilter());
                System.out.println("===> cuSubscription.receiveCUStates() -> " + cuSubscription.receiveCUStates());
                System.out.println("===> cuSubscription.receiveParentsInfo() -> " + cuSubscription.receiveParentsInfo());
            }
            if(hSubscription != null) {
                System.out.println("===> hSubscription.getTimeout() -> " + hSubscription.getTimeout());
                System.out.println("===> hSubscription.getListenerRegProps() -> " + hSubscription.getListenerRegProps());
                System.out.println("===> hSubscription.getExpiredEventsFilter() -> " + hSubscription.getExpiredEventsFilter());
            }
            System.out.println("===================================================================");
        }

        init();
    }

    void init() throws Exception {
        // The buffer and the override map exist only when the CU, SV or H timeout is non-negative.
        // Timers are set and flushes run only on the buffered path.
        if( (cuSubscription != null && cuSubscription.getTimeout() >= 0) ||
            (svSubscription != null && svSubscription.getTimeout() >= 0) ||
            (hSubscription != null && hSubscription.getTimeout() >= 0) ) {
            eventBuffer = new Vector();
            eventOverridings = new Hashtable();
        }


        // The caller's listener properties dictionary is reused when given, so it gains the two
        // cup.* keys; otherwise a small Hashtable is created for them.
        if(cuSubscription != null) {
            Dictionary props = cuSubscription.getListenerRegProps();
            // An invalid filter string makes createFilter throw, which propagates out of init and
            // the constructor before the CU listener is registered.
            if(cuSubscription.getExpiredEventsFilter() != null) {
                cuExpFilter = parent.agent.getBundleContext().createFilter(cuSubscription.getExpiredEventsFilter());
            }

            if(props== null) props = new Hashtable(2, 2); 
            props.put("cup.subscriptionId", subscriptionId);
            props.put("cup.timeout", new Long(cuSubscription.getTimeout()));

            cuReg = parent.agent.getBundleContext().registerService(ControlUnitListener.class.getName(), this, props);
        }

        if(svSubscription != null) {
            Dictionary props = svSubscription.getListenerRegProps();
            if(svSubscription.getExpiredEventsFilter() != null) {
                svExpFilter = parent.agent.getBundleContext().createFilter(svSubscription.getExpiredEventsFilter());
            }

            if(props== null) props = new Hashtable(2, 2); 
            props.put("cup.subscriptionId", subscriptionId);
            props.put("cup.timeout", new Long(svSubscription.getTimeout()));

            svReg = parent.agent.getBundleContext().registerService(StateVariableListener.class.getName(), this, props);
        }

        // Hierarchy subscriptions take no expired-events filter, and their events are never merged
        // in the buffer.
        if(hSubscription != null) {
            Dictionary props = hSubscription.getListenerRegProps();
            if(props== null) props = new Hashtable(2, 2); 
            props.put("cup.subscriptionId", subscriptionId);
            props.put("cup.timeout", new Long(hSubscription.getTimeout()));
            hReg = parent.agent.getBundleContext().registerService(HierarchyListener.class.getName(), this, props);
        }
    }

    /**
     * Listeners are unregistered first so no callback adds events while teardown runs. Timers are
     * cancelled and the optional flush runs only when eventBuffer exists, because flush
     * dereferences it. With flush false, buffered events stay in eventBuffer unsent.
     */
    void close(boolean flush) {
        if(hReg != null) {
            hReg.unregister();
            hReg = null;
        }
        if(svReg != null) {
            svReg.unregister();
            svReg = null;
        }
        if(cuReg != null) {
            cuReg.unregister();
            cuReg = null;
        }

        if(debugSubscr) {
            System.out.println("Subscription.CLOSE->" + subscriptionId);
        }

        // All three timer kinds are removed whether or not one was armed.
        Timer timer = parent.agent.getTimer();
        if(timer != null && eventBuffer != null) {
            timer.removeListener(this, CU_TIMEOUT_EVENT);
            timer.removeListener(this, SV_TIMEOUT_EVENT);
            timer.removeListener(this, H_TIMEOUT_EVENT);

            if(flush) {
                flush();
            }
        }
    }

    /**
     * eventType goes on unchanged as the internal event code. Events arriving while the framework
     * stops, or for types the agent does not manage, are dropped. Exceptions from fillEvent are
     * logged and never reach the caller.
     */
    public void controlUnitEvent(int eventType, String controlUnitType, String controlUnitId) {
        if(debugSubscr) {
            System.out.println("---> controlUnitEvent of TYPE:" + eventType + ", controlUnitType->" + controlUnitType + ", controlUnitId->" + controlUnitId);
        }

        if(parent.agent.isFrameworkStopping()) {
            debug("Framework is STOPPING");
            return ;
        }

        if(!parent.agent.isManagedType(controlUnitType)) {
            debug("Skipping event for non managed type " + controlUnitType);
            return ;
        }
        
        CUInfo cu = parent.createCUInfo(controlUnitType, controlUnitId);

        // 3: control unit type appeared
        if(eventType == 3) {
            // A type-appeared event needs the type's version. If reading the version fails, the
            // event is logged and dropped rather than sent without one.
            try {
                String cuVersion = parent.agent.cuAdmin().getControlUnitTypeVersion(controlUnitType);
                cu.setVersion(cuVersion);
                debug(controlUnitType + " + CONTROL_UNIT_TYPE_APPEARED version: " + cuVersion);
            } catch(Exception e) {
                String errorMSG = "Error while receiving TYPE APPEARED event. Event will not be delivered.";
                parent.agent.log(errorMSG, e);
                if(debugSubscr) {
                    debug(errorMSG);
                    e.printStackTrace();
                }
                return ;
            }
        }

        try {      
            fillEvent(cu, eventType, cuSubscription.getTimeout());
        } catch(Exception e) {
            if(debugSubscr) {
                e.printStackTrace();
            }
            parent.agent.log(null, e);
        }
    }

    private void debug(String s) {
        if(debugSubscr) {
            System.out.println(subscriptionId + ": " + s);
        }
    }
    
    /**
     * Each call carries exactly one variable. setInBuffer and mkDict rely on this when they read
     * only the first key of the state variables.
     */
    public void stateVariableChanged(String controlUnitType, String controlUnitId, String varId, Object value) {
        if(debugSubscr) {
            debug("---> stateVariableChanged: controlUnitType->" + controlUnitType + ", controlUnitId->" + controlUnitId + ", varId->" + varId + ", value->" + value);
        }
        if(parent.agent.isFrameworkStopping()) {
            return ;
        }

        if(!parent.agent.isManagedType(controlUnitType)) {
            debug("Skipping event for non managed type " + controlUnitType);
            return ;
        }
        
        CUInfo cu = parent.createCUInfo(controlUnitType, controlUnitId);
        cu.addStateVariableValue(varId, value);

        try {
            fillEvent(cu, SV_EVENT, svSubscription.getTimeout());
        } catch(Exception e) {
            if(debugSubscr) {
                e.printStackTrace();
            }
            parent.agent.log(null, e);
        }
    }

    public void hierarchyChanged(int eventType, String cuType, String cuID, String parentType, String parentID) {
        if(debugSubscr) {
            debug("---> hierarchyChanged: cuType->" + cuType + ", cuID->" + cuID + ", parentType->" + parentType + ", parentID->" + parentID);
        }
        if(parent.agent.isFrameworkStopping()) {
            return ;
        }

        if(!parent.agent.isManagedType(cuType)) {
            debug("Skipping event for non managed type " + cuType);
            return ;
        }
        
        // The event's CUInfo gets a one-element parents array holding the parent unit. eventType 2
        // maps to HA_EVENT and every other value to HD_EVENT.
        CUInfo cu = parent.createCUInfo(cuType, cuID);
        cu.setParents(new CUInfo[] {
            parent.createCUInfo(parentType, parentID),
        });

        try {
            // 2: attached, anything else: detached
            fillEvent(cu, eventType == 2 ? HA_EVENT : HD_EVENT, hSubscription.getTimeout());
                
        } catch(Exception e) {
            if(debugSubscr) {
                e.printStackTrace();
            }
            parent.agent.log(null, e);
        }
    }

    /**
     * Negative timeout: buffered events are flushed first so this event cannot overtake older
     * ones, then it is marked and sent alone in its own packet. If building or sending throws, the
     * exception is dumped and logged and execution falls through to the buffered path below.
     */
    private void fillEvent(CUInfo cu, int cuEventType, long timeout) throws Exception {
        if(timeout < 0) {            
            if(eventBuffer != null) {
                debug("timeout < 0, flushing immediatelly (sync)");
                flush();
            }
            try {
                setEvent(cu, cuEventType);
                Packet packet = parent.createPacket(true);
                Message eventMessage = packet.beginMessage(msgType);
                DataSerialization.writeEventMesage(subscriptionId, cu, eventMessage);
                packet.sendPacket();
                return ;
            } catch(Exception e) {
                parent.agent.dump(e);
                parent.agent.log(null, e);
            }
        }

        // Buffer path: with an SV timeout of 500, SV events at 0, 100 and 400 ms are buffered.
        // Only the first arms a timer, which fires at 500 and flushes all three, or fewer after
        // merging.
        setInBuffer(cu, cuEventType);

        synchronized(this) {
            Timer timer; 
            if(timeout != 0 && (timer = parent.agent.getTimer()) != null) {
                // MIN_VALUE means no new timer is needed, because one of this event's kind is
                // already pending.
                int timerEventType = Integer.MIN_VALUE;

                if(cuEventType == SV_EVENT && !svTimerUp) {
                    svTimerUp = true;
                    timerEventType = SV_TIMEOUT_EVENT;
                } else if( (cuEventType == HA_EVENT || cuEventType == HD_EVENT) && !hTimerUp) {
                    hTimerUp = true;
                    timerEventType = H_TIMEOUT_EVENT;
                } else if(isCUEvent(cuEventType) && !cuTimerUp) {
                    cuTimerUp = true;
                    timerEventType = CU_TIMEOUT_EVENT;
                }

                if(timerEventType != Integer.MIN_VALUE) {
                    if(debugSubscr) {
                        debug(System.currentTimeMillis() + " Setting timer.. " + timerEventType);
                    }

                    timer.notifyAfterMillis(this, timeout, timerEventType);
                }
            } else {
                // This branch is taken for a timeout of zero, or when the agent has no timer, in
                // which case every event triggers its own background flush.
                debug("timeout == 0, flushing immediatelly (Async)");
                aFlush();
            }
        }
    }
    
    /**
     * Marks a CUInfo for the unbuffered path. For a registration it also collects state and parent
     * information when the CU subscription asks for them. Unknown codes leave the CUInfo unmarked.
     */
    private void setEvent(CUInfo cu, int cuEventType) throws Exception {
        switch(cuEventType) {
            case HA_EVENT:
                cu.setHierarchyAttached();
                break;
            case HD_EVENT:
                cu.setHierarchyDetached();
                break;
            case SV_EVENT:
                cu.setSV();
                break;
            case 1: // registered
                cu.setReg();
                if(cuSubscription.receiveCUStates()) {
                    ControlUnit providedUnit = parent.agent.cuAdmin().getControlUnit(cu.getType(), cu.getId());
                    parent.fillCUState(providedUnit, cu, getStateInterface(cu.getType(), cu.getId()));
                }
                if(cuSubscription.receiveParentsInfo()) {
                    parent.fillParentInfo(cu);
                }
                break; 
            case 2: // unregistered
                cu.setUnreg();
                break;
            case 3: // type appeared
                cu.setTypeAppeared();
                break;
            case 4: // type disappeared
                cu.setTypeDisappeared();
                break;
        }

    }

    /**
     * True only for codes 1 to 4, so the negative SV and hierarchy codes never select the CU
     * timer.
     */
    private boolean isCUEvent(int cuEventType) {
        return cuEventType == 1 ||
            cuEventType == 2 ||
            cuEventType == 3 ||
            cuEventType == 4;
    }

    /**
     * Synchronized like flush and timer, so the buffer and the override map always change
     * together. When an event may override and an equal unit is already recorded, the new CUInfo
     * is closed and the buffered one is updated in place, keeping its position. Otherwise the new
     * one is appended, and recorded if it may override. Type appeared and disappeared always
     * append.
     */
    private synchronized void setInBuffer(CUInfo cu, int event) throws Exception {
        switch(event) {
            case 1: // registered
                {
                    // If a unit unregisters and then registers within one window, one buffered
                    // event remains. setReg is applied to it last, and its state and parent info
                    // are refreshed.
                    boolean override = shallOverride(cu, false);
                    CUInfo oldEvent = override ? (CUInfo)eventOverridings.get(cu) : null;
                    if(oldEvent != null) {
                        cu.close();
                        cu = oldEvent;
                    }
                    cu.setReg();
                    
                    if(cuSubscription.receiveCUStates()) {
                        ControlUnit providedUnit = parent.agent.cuAdmin().getControlUnit(cu.getType(), cu.getId());
                        // Unlike setEvent, a unit the admin no longer returns is skipped here
                        // instead of being passed to fillCUState.
                        if(providedUnit != null) {
                            parent.fillCUState(providedUnit, cu, getStateInterface(cu.getType(), cu.getId()));
                        }
                    }
                    if(cuSubscription.receiveParentsInfo()) {
                        parent.fillParentInfo(cu);
                    }

                    if(oldEvent == null) {
                        eventBuffer.addElement(cu);
                        if(override) eventOverridings.put(cu, cu);
                    }
                }
                break;
            case 2: // unregistered
                {
                    // A merged unregistration marks the buffered event, then calls clean() on it;
                    // state and parent data are not collected again.
                    boolean override = shallOverride(cu, false);
                    CUInfo oldEvent = override ? (CUInfo)eventOverridings.get(cu) : null;
                    if(oldEvent != null) {
                        cu.close();
                        cu = oldEvent;
                        cu.setUnreg();
                        cu.clean();
                    } else { 
                        cu.setUnreg();
                        eventBuffer.addElement(cu);
                        if(override) eventOverridings.put(cu, cu);
                    }
                }
                break;
            case 3: // type appeared
                cu.setTypeAppeared();
                eventBuffer.addElement(cu);
                break;
            case 4: // type disappeared
                cu.setTypeDisappeared();
                eventBuffer.addElement(cu);
                break;
            case SV_EVENT:
                {
                    // For temp=20 and then temp=21 on the same unit within one window, the second
                    // value is added to the first buffered event and no new entry is appended,
                    // unless the new event matches svExpFilter.
                    boolean override = shallOverride(cu, true);
                    CUInfo oldEvent = override ? (CUInfo)eventOverridings.get(cu) : null;
                    if(oldEvent != null) {
                        Dictionary d = cu.getStateVaraibles();
                        String sv = (String)d.keys().nextElement();
                        oldEvent.addStateVariableValue(sv, d.get(sv));
                        
                        cu.close();
                        cu = oldEvent;
                        cu.setSV();
                    } else {
                        cu.setSV();
                        eventBuffer.addElement(cu);

                        if(override) eventOverridings.put(cu, cu);
                    }
                }
                break;
            // Hierarchy attach and detach events are always appended, because override stays false
            // and eventOverridings is never consulted for them.
            case HA_EVENT: 
                {
                    boolean override = false;

                    CUInfo oldEvent = override ? (CUInfo)eventOverridings.get(cu) : null;
                    if(oldEvent != null) {
                        cu.close();
                        cu = oldEvent;
                        cu.setHierarchyAttached();
                    } else { 
                        cu.setHierarchyAttached();
                        eventBuffer.addElement(cu);
                        if(override) eventOverridings.put(cu, cu);
                    }
                }
                break;
                
            case HD_EVENT: 
                {
                    boolean override = false;
                    
                    CUInfo oldEvent = override ? (CUInfo)eventOverridings.get(cu) : null;
                    if(oldEvent != null) {
                        cu.close();
                        cu = oldEvent;
                        cu.setHierarchyDetached();
                    } else { 
                        cu.setHierarchyDetached();
                        eventBuffer.addElement(cu);
                        if(override) eventOverridings.put(cu, cu);
                    }
                }
                break;
            // Unknown codes buffer nothing, but fillEvent still goes on to arm a timer or start a
            // flush.
            default :
                if(debugSubscr) {
                    debug("Failed to process cu event. Unknown event type: " + event);
                }
        }
    }
    
    /**
     * Returns true when the event does not match its kind's expired-events filter, so it may
     * replace a buffered event. With no filter, every event of that kind may. The pooled Hashtable
     * is cleared and released in finally, even when match throws.
     */
    private boolean shallOverride(CUInfo cu, boolean sv) {
        Filter f = sv ? svExpFilter : cuExpFilter;
        if(f == null) return true;
        Hashtable props = mkDict(cu, sv); 
        try {
            return !f.match(props);
        } finally {
            props.clear();
            getDictionaryPool().releaseObject(props);
        }
    }
    
    /**
     * A per-type entry in stateInterfaces takes precedence; otherwise the parent looks up the
     * interface for this type and id.
     */
    private String[] getStateInterface(String cuType, String cuId) throws Exception {
        String[] stateInterface = null;

        if(stateInterfaces != null) {
            stateInterface = (String[])stateInterfaces.get(cuType);
        }
        if(stateInterface == null) {
            stateInterface = parent.getStateInterface(cuType, cuId);
        }

        return stateInterface;
    }

    /**
     * Each flag is cleared under the lock so the next event of that kind arms a fresh timer. flush
     * runs outside the lock because it takes the lock itself. One expiry flushes the whole buffer,
     * including events of other kinds whose own timers are still pending. Unknown codes are logged
     * and flush nothing.
     */
    public void timer(int event) {
        synchronized(this) {
            switch(event) {
                case CU_TIMEOUT_EVENT:
                    cuTimerUp = false;
                    break;
                case SV_TIMEOUT_EVENT:
                    svTimerUp = false;
                    break;
                case H_TIMEOUT_EVENT:
                    hTimerUp = false;
                    break;
                default:
                    parent.agent.log("[CU Management Agent]: Uknown timer event: " + event);
                    return ;
            }
        }

        debug("Timer initiated flush...");
        flush();
    }

    /**
     * Runs the flush off the callback thread, on the agent's thread pool or on a new thread when
     * the agent has no pool.
     */
    private void aFlush() {
        ThreadPoolManager thPool = parent.agent.getThPool();
        EventFlushThread flusher = new EventFlushThread(this);
        if(thPool != null) {
            thPool.execute(flusher, "CU Agent Event Flusher Thread");
        } else {
            new Thread(flusher, "CU Agent Event Flusher Thread").start();
        }
    }

    /**
     * Only taking the buffered events and clearing the buffer happen under the lock, so callbacks
     * keep buffering while sending runs. The override map is cleared too, so new events cannot
     * merge into events already handed off. An empty buffer returns before the send queue is
     * touched.
     */
    void flush() {
        debug("flushing events.... eventBuffer -> " + eventBuffer);

        Vector events = null;
        synchronized(this) {
            if(eventBuffer.isEmpty()) {
                return ;
            }
            events = clone(eventBuffer);
            eventBuffer.removeAllElements();
            eventOverridings.clear();
        }
        refuelSendQueue(events);
        sendEvents();
        events.removeAllElements();
        // The pooled Vector from clone is emptied before it goes back to the pool.
        getVectorPool().releaseObject(events);
    }

    /**
     * Events from several flushes can pile up here; one sendEvents call then sends all of them.
     */
    private void refuelSendQueue(Vector events) {
        synchronized(sendQueue) {
            sendQueue.addAll(events);
        }
    }

    /**
     * Copying and clearing under one lock hands each queued event to exactly one drainer.
     */
    private Vector drainSendQueue() {
        Vector events;
        synchronized(sendQueue) {
            events = (Vector)sendQueue.clone();
            sendQueue.clear();
        }
        return events;
    }

    /**
     * On a closed connection, the queued events are drained and closed without being sent.
     * Otherwise every queued event is written as a msgType message into one packet and closed once
     * written. IOException is dumped and logged, not thrown.
     */
    private void sendEvents() {
        try {
            if(parent.isConnectionClosed()) {
                if(debugSubscr) {
                    debug("WARNING: failed to flush cu events. Connection closed.");
                }
                Vector events = drainSendQueue();
                for(int i=0; i<events.size(); i++) {
                    CUInfo cuInfo = (CUInfo)events.elementAt(i);
                    cuInfo.close();
                }
                return ;
            }
            synchronized(sendSync) {
                Vector events = drainSendQueue();
                Packet packet = null;
                packet = parent.createPacket(true);

                for (int i = 0; i < events.size(); i++) {
                    CUInfo cuInfo = (CUInfo)events.elementAt(i);
                    // event type 0: nothing to send
                    if (cuInfo.getEventType() == 0) {
                        cuInfo.close();
                        continue;
                    }

                    Message eventMessage = packet.beginMessage(msgType);
                    DataSerialization.writeEventMesage(subscriptionId, cuInfo, eventMessage);
                    if(debugSubscr) {
                        debug("SENDING EVENT: " + cuInfo);
                    }
                    cuInfo.close();
                }

                // If the connection closed while the packet was being built, the packet is not
                // sent; its events were already drained and closed.
                if(parent.isConnectionClosed()) {
                    if(debugSubscr) {
                        debug("WARNING: failed to flush cu events. Connection closed.");
                    }
                    return ;
                }
                parent.send(packet);
            }
        } catch(IOException ioe){
            parent.agent.dump(ioe);
            parent.agent.log(null, ioe);
        }    
    }

    /**
     * Creates shallow clone of given vector.
     *
     * @param v the vector to be cloned.
     * @return the clone of the given vector.
     */
    private Vector clone(Vector v) {
        // The result comes from the agent's vector pool, and flush returns it there once the
        // events are sent.
        Vector result = (Vector)getVectorPool().getObject();
        for (int i = 0; i < v.size(); i++) {
            result.addElement(v.elementAt(i));
        }
        return result;
    }

    /**
     * Builds the properties the expired-events filter is matched against, e.g.
     * {mbs.control.type=T, mbs.control.id=U1, temp=21} for an SV event. The id is put only when
     * non-null, because Hashtable rejects null values.
     */
    private Hashtable mkDict(CUInfo cu, boolean sv) {
        Hashtable result = (Hashtable)getDictionaryPool().getObject();
        result.put("mbs.control.type", cu.getType());
        if(cu.getId() != null) {
            result.put("mbs.control.id", cu.getId());
        }
        if(sv) {
            Object svId = cu.getStateVaraibles().keys().nextElement();
            result.put(svId, cu.getStateVaraibles().get(svId));
        }
        return result;
    }

    /**
     * These pools live on the agent; objects must be emptied before release, as shallOverride and
     * flush do.
     */
    private ObjectPool getDictionaryPool() {
        return parent.agent.dicts;
    }

    private ObjectPool getVectorPool() {
        return parent.agent.vectors;
    }

}
