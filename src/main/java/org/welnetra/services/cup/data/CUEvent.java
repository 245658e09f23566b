package org.welnetra.services.cup.data;

/**
 * <p>Data object representing a control unit event.
 * This object is <i>immutable</i>.
 * </p>
 * 
 * @see ControlUnitInfo
 * @see CUEventSubscription
 */
public class CUEvent {
    /** The control unit event subscription id. */
    protected String subscriptionId;

    /** The control unit event type. */
    protected int eventType;

    /** The control unit description. */
    protected ControlUnitInfo cuInfo;
    
    /** The control unit type version. */
    protected String typeVersion;

    /**
     * The constructor.
     * 
     * @param subscriptionId the subscription Id of this control unit event.
     * @param eventType the event type
     * @param cuInfo descriptor of the control unit generated this event.
     * @param version the type version
     * @see #getEventType()
     */
    public CUEvent(String subscriptionId, int eventType,
                   ControlUnitInfo cuInfo, String version) {
        // Values are stored as given with no null checks; a null cuInfo is only noticed later,
        // when getCUType dereferences it.
        this.subscriptionId = subscriptionId;
        this.eventType = eventType;
        this.cuInfo = cuInfo;
        this.typeVersion = version;
    }

    /**
     * Get the control unit type of this control unit event.
     * 
     * @return the control unit type this event is represent
     * @see #getCUTypeVersion()
     */
    public String getCUType() {
        // The type is read from the descriptor, while the version is held separately in
        // typeVersion; nothing checks the two against each other.
        return cuInfo.getType();
    }

    /**
     * Get the control unit type version of this control unit event.
     * 
     * @return the control unit type version this event is represent
     * @see #getCUType()
     */
    public String getCUTypeVersion() {
        return this.typeVersion;
    }
    
    /**
     * Get control unit descriptor of the control unit that generated
     * this event.
     * 
     * @return the control unit info
     * @see ControlUnitInfo#getId()
     */
    public ControlUnitInfo getCuInfo() {
        // The descriptor is returned by reference, so changes made to it through its own read are
        // visible here.
        return cuInfo;
    }

    /**
     * Get the event type for this event.
     * 
     * @return the event type
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * Get subscription id of this event.
     * 
     * @return the subscription id
     */
    public String getSubscriptionId() {
        return subscriptionId;
    }
}
