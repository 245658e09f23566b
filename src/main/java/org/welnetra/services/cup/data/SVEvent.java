package org.welnetra.services.cup.data;

/**
 * <p>Data object representing a state variable update event.
 * This object is <i>immutable</i>.
 * </p>
 * 
 * @see SVEventSubscription
 */
public class SVEvent {
    /** The state variables subscription id. */
    protected String subscriptionId;

    /** The control unit type for this state variable. */
    protected String controlUnitType;

    /** The control unit id for this state variable. */
    protected String controlUnitId;

    /** The variable id. */
    protected String varId;

    /** The variable value. */
    protected Object value;

    /**
     * The constructor.
     * 
     * @param subscriptionId the subscription id of the state variables event
     *          to which this update event belongs to.
     * @param controlUnitType the control unit type of the state variable
     *          which update is passed in this object
     * @param controlUnitId the control unit id of the state variable
     *          which update is passed in this object
     * @param varId the id of the state variable updated
     * @param value the current value of the state variable updated
     */
    public SVEvent(String subscriptionId,
                   String controlUnitType,
                   String controlUnitId,
                   String varId,
                   Object value) {
        // References are stored as given. A mutable value such as an array or Vector that the
        // caller later changes will show those changes through getValue.
        this.subscriptionId = subscriptionId;
        this.controlUnitType = controlUnitType;
        this.controlUnitId = controlUnitId;
        this.varId = varId;
        this.value = value;
    }

    /**
     * Get the id of the control unit which state variable update is represented
     * by this object.
     * 
     * @return the control unit id
     * @see #getControlUnitType()
     */
    public String getControlUnitId() {
        return controlUnitId;
    }

    /**
     * Get the type of the control unit which state variable update is represented
     * by this object.
     * 
     * @return the control unit type
     * @see #getControlUnitId()
     */
    public String getControlUnitType() {
        return controlUnitType;
    }

    /**
     * Get the subscription id of the state variables subscription which
     * update is represented by this object.
     * 
     * @return the subscription id
     */
    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * Get the value of the state variable update represented by this object.
     * 
     * @return the state variable current value
     */
    public Object getValue() {
        // May be null. Unlike ControlUnitInfo.getValue, no NULL_VALUE marker is translated here.
        return value;
    }

    /**
     * Get the id of the state variable update represented
     * by this object.
     * 
     * @return the state variable id
     * @see #getValue()
     */
    public String getVarId() {
        return varId;
    }
}
