package org.welnetra.services.cup.data;

/**
 * <p>Data object representing a control unit hierarchy event.
 * This object is <i>immutable</i>.
 * </p>
 * 
 * @see HEventSubscription
 */
public class HEvent {
    /** The control unit hierarchy event subscription id. */
    protected String subscriptionId;

    /** The event type. */
    protected int eventType;

    /** The sub control unit type. */
    protected String subCuType;

    /** The sub control unit id. */
    protected String subCuId;

    /** The parent control unit type. */
    protected String parentCuType;

    /** The parent control unit id. */
    protected String parentCuId;

    /**
     * The constructor.
     * 
     * @param subscriptionId the subscription id of the control unit hierarchy
     *          event subscription associated with this event.
     * @param eventType the event type
     * @param subCuType the sub control unit type
     * @param subCuId the sub control unit id
     * @param parentCuType the parent control unit type
     * @param parentCuId the parent control unit id
     */
    public HEvent(String subscriptionId,
                  int eventType,
                  String subCuType,
                  String subCuId,
                  String parentCuType,
                  String parentCuId) {
        // Values are stored as given with no checks. The sub pair comes before the parent pair in
        // the arguments, and all four are Strings, so a swapped call still compiles.
        this.subscriptionId = subscriptionId;
        this.eventType = eventType;
        this.subCuType = subCuType;
        this.subCuId = subCuId;
        this.parentCuType = parentCuType;
        this.parentCuId = parentCuId;
    }

    /**
     * Get the type of this event.
     * 
     * @return the event type
     */
    public int getEventType() {
        // Returned exactly as passed to the constructor; this class gives no meaning to the
        // number.
        return eventType;
    }

    /**
     * Get the id of the parent control unit.
     * 
     * @return the parent control unit id
     * @see #getParentCuType()
     */
    public String getParentCuId() {
        // Nothing here ties the parent id to the parent type or to the sub pair.
        return parentCuId;
    }

    /**
     * Get the type of the parent control unit.
     * 
     * @return the parent type
     * @see #getParentCuId()
     */
    public String getParentCuType() {
        return parentCuType;
    }

    /**
     * Get the id of the sub control unit.
     * 
     * @return the sub control unit id
     * @see #getSubCuType()
     */
    public String getSubCuId() {
        return subCuId;
    }

    /**
     * Get the type of the sub control unit.
     * 
     * @return the sub control unit type
     * @see #getSubCuId()
     */
    public String getSubCuType() {
        return subCuType;
    }

    /**
     * Get the subscription id of this event.
     * 
     * @return the subscription id
     */
    public String getSubscriptionId() {
        return subscriptionId;
    }
}
