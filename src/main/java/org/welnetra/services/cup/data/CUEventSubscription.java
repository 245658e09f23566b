package org.welnetra.services.cup.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;

/**
 * <p>A class to hold information for control units event subscription.
 * Additionally to the data of {@link SVEventSubscription} it specifies
 * whether the events are expected to hold the control unit state and
 * the information about the parent control units.
 * </p>
 * 
 * @see CUEvent
 * @see SVEvent
 * @see SVEventSubscription
 * @see ControlUnitInfo#hasParentsInfo()
 */
public class CUEventSubscription extends SVEventSubscription {
    /**
     * A flag indicating if the events are expected to
     * hold sub control unit state.
     */
    protected boolean receiveCUStates;

    /**
     * A flag indicating if the events are expected to
     * hold the state of parent control units additionally to state of sub
     * control unit.
     */
    protected boolean receiveParentsInfo;

    /** Normal constructor for serialization purpose. */
    public CUEventSubscription() {
    }

    /**
     * A constructor for the control unit event subscription.
     * 
     * @param listenerRegProps registration properties for this control unit event
     *          subscription.
     * @param expiredEventsFilter filter for the expired events of this
     *          event subscription.
     * @param eventTimeout the event timeout in milliseconds.
     * @param receiveCUStates a flag indicating if the events are expected to
     *          hold sub control unit state as well.
     * @param receiveParentsInfo a flag indicating if the
     *          events will contain state info about parent control units.
     */
    public CUEventSubscription(Dictionary listenerRegProps,
                               String expiredEventsFilter,
                               long eventTimeout,
                               boolean receiveCUStates,
                               boolean receiveParentsInfo) {
        // The base fields are set first. The two flags are independent: receiveParentsInfo is kept
        // even when receiveCUStates is false.
        super(listenerRegProps, expiredEventsFilter, eventTimeout);
        this.receiveCUStates = receiveCUStates;
        this.receiveParentsInfo = receiveParentsInfo;
    }

    /**
     * Flag indicating if the events are expected to carry sub
     * control unit state in the events.
     * 
     * @return <code>true</code> if this event subscription is expected to
     *          return control unit state in the events, <code>false</code>
     *          otherwise.
     */
    public boolean receiveCUStates() {
        return receiveCUStates;
    }

    /**
     * Flag indicates if the events of this event subscription will hold info
     * about parent control units in addition to
     * the state of the control unit.
     * 
     * @return <code>true</code> if this event subscription will receive events
     *          containing state info about parent control units too, or else
     *          <code>false</code>.
     * @see ControlUnitInfo#hasParentsInfo()
     * @see ControlUnitInfo#getParentsInfo()
     */
    public boolean receiveParentsInfo() {
        return receiveParentsInfo;
    }

    /** Reads data from the stream. */
    public void read(DataInputStream in) throws IOException {
        // The base fields (dictionary, filter, timeout) are read first, then one boolean byte for
        // each flag. This order must match write exactly, or every later field is misread.
        super.read(in);
        this.receiveCUStates = in.readBoolean();
        this.receiveParentsInfo = in.readBoolean();
    }

    /** Writes data in the given stream. */
    public void write(DataOutputStream out) throws IOException {
        // This mirrors read: the superclass data first, then the two flags. Adding a field means
        // appending it after these in both methods.
        super.write(out);
        out.writeBoolean(receiveCUStates);
        out.writeBoolean(receiveParentsInfo);
    }
}
