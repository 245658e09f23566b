package org.welnetra.services.cup.data;

import java.util.Dictionary;

/**
 * <p>A class to hold information for control units hierarchy event subscription.
 * It holds the same data as {@link SVEventSubscription}.
 * </p> 
 * 
 * @see SVEventSubscription
 * @see CUEventSubscription
 * @see HEvent
 */
public class HEventSubscription extends SVEventSubscription {
    /** Normal constructor for serialization purpose. */
    public HEventSubscription() {
    }

    /**
     * A constructor for the control unit hierarchy event subscription.
     * 
     * @param listenerRegProps registration properties for this
     *          event subscription.
     * @param expiredEventsFilter filter for the expired events of this
     *          event subscription.
     * @param eventTimeout the event timeout in milliseconds.
     */
    public HEventSubscription(Dictionary listenerRegProps,
                              String expiredEventsFilter,
                              long eventTimeout) {
        // No fields are added, so read and write are inherited and the stream layout is exactly
        // that of SVEventSubscription.
        super(listenerRegProps, expiredEventsFilter, eventTimeout);
    }
}
