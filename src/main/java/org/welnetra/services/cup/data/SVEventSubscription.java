package org.welnetra.services.cup.data;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * <p>A class to hold information for state variables event subscription:
 * the listener registration properties, the filter for expired events
 * and the event timeout.
 * </p>
 * 
 * @see HEventSubscription
 * @see CUEventSubscription
 * @see SVEvent
 */
public class SVEventSubscription {
    /** The registration properties. */
    protected Dictionary listenerRegProps;

    /** The filter for expired events. */
    protected String expiredEventsFilter;

    /** The event timeout. */
    protected long eventTimeout;

    /** The normal constructor for serialization purpose. */
    public SVEventSubscription() {
    }

    /**
     * A constructor for the event subscription.
     * 
     * @param listenerRegProps registration properties for this
     *          event subscription.
     * @param expiredEventsFilter filter for the expired events of this
     *          event subscription.
     * @param eventTimeout the event timeout in milliseconds.
     */
    public SVEventSubscription(Dictionary listenerRegProps,
                               String expiredEventsFilter,
                               long eventTimeout) {
        // The dictionary is kept by reference. The timeout is in milliseconds, and its range is
        // not checked.
        this.listenerRegProps = listenerRegProps;
        this.expiredEventsFilter = expiredEventsFilter;
        this.eventTimeout = eventTimeout;
    }

    /**
     * Returns the properties this subscription is associated with.
     * 
     * @return the properties specified for this subscription
     */
    public Dictionary getListenerRegProps() {
        return listenerRegProps;
    }

    /**
     * Gets the event timeout of this event subscription.
     * 
     * @return the event timeout in milliseconds
     * @see #getExpiredEventsFilter()
     */
    public long getTimeout() {
        return eventTimeout;
    }

    /**
     * Gets the filter for the expired events of this
     * event subscription.
     *
     * @return the filter for the expired events
     */
    public String getExpiredEventsFilter() {
        return expiredEventsFilter;
    }

    /** Reads data from the stream. */
    public void read(DataInputStream in) throws IOException {
        // Layout: dictionary, filter string, then an 8-byte timeout. Subclasses read their own
        // data after this, so the order must match write.
        listenerRegProps = DictionaryStreamer.readDictionary
                               (in, Hashtable.class);
        expiredEventsFilter = StringStreamer.readString(in);
        this.eventTimeout = in.readLong();
    }

    /** Writes data in the given stream. */
    public void write(DataOutputStream out) throws IOException {
        // Subclasses call this first and then append their own fields, so any field added here
        // moves their data in the stream.
        DictionaryStreamer.writeDictionary(out, listenerRegProps);
        StringStreamer.writeString(out, expiredEventsFilter);
        out.writeLong(eventTimeout);
    }
}
