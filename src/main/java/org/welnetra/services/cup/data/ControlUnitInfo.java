package org.welnetra.services.cup.data;

import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Data object holding information about a control unit.
 * Depending on its mode it holds the control unit type and id only, the
 * checksum of the control unit state, or the full state with the state
 * variables names and values. Additionally it can hold the descriptions
 * of the parent control units.
 * </p>
 */
public class ControlUnitInfo {

    /**
     * The value held in the state in place of a state variable whose value is null.
     * {@link #getValue(String)} returns <code>null</code> for it.
     */
    public static final String NULL_VALUE = "<<NULL>>";

    /** The control unit descriptor mode. */
    protected int mode;

    /** The control unit simple type. */
    protected String type;

    /** The control unit id. */
    protected String id;

    /** Descriptors of parent control units if they exist. */
    protected ControlUnitInfo[] parents;

    /** A flag indicating if information for the parents is stored. */
    protected boolean hasParentsInfo;

    /** The control unit state checksum, used in CHECKSUM mode. */
    protected int checksum;

    /**
     * The state variables dictionary. Its keys are the state variables names and
     * the values are their values.
     */
    protected Dictionary state;

    /**
     * The control unit info mode for lightweight descriptions without
     * state info.
     */
    public static final int ID = 0;
    /**
     * The control unit info mode for lightweight descriptions with
     * control unit state checksum.
     */
    public static final int CHECKSUM = 1;

    /**
     * The control unit info mode for full state info descriptions
     * with all state variables names and values.
     */
    public static final int STATE = 2;

    /** Normal constructor for serialization purpose. */
    public ControlUnitInfo() {
    }

    /** Gets the mode the information for this control unit descriptor. */
    public int getMode() {
        return mode;
    }

    /** Gets the simple type of the control unit this description represents. */
    public String getType() {
        return type;
    }

    /** Gets the id of the control unit this description represents. */
    public String getId() {
        return id;
    }

    /**
     * Gets the current state variables dictionary for this descriptor.
     * Null values are held as {@link #NULL_VALUE}.
     * 
     * @return The state variables dictionary of this object descriptor,
     *          or <code>null</code> if there is no state for this object.
     * @see #getValue(String)
     */
    public Dictionary getStateVaraibles() {
        return state;
    }

    /**
     * Gets the interface of this control unit, i.e. the ids of its
     * state variables.
     * 
     * @return the interface array of this control unit, or <code>null</code>
     *          if there is no state for this object
     */
    public String[] getStateInterface() {
        // The state is null unless a STATE mode descriptor was read, so ID and CHECKSUM
        // descriptors have no interface.
        if (state == null) {
            return null;
        }
        // The array order is the dictionary's key enumeration order, which Hashtable does not fix.
        // Keys are cast to String, so a non-String key throws ClassCastException.
        String[] stateInterface = new String[state.size()];
        int i = 0;
        for (Enumeration e = state.keys(); e.hasMoreElements(); i++) {
            stateInterface[i] = (String) e.nextElement();
        }
        return stateInterface;
    }

    /**
     * Get the value of the specified state variable.
     * 
     * @param stateVariableId name of the state variable to get its value in
     *          this state dictionary object
     * @return value of the state variable specified, or
     *          <code>null</code> if the value is {@link #NULL_VALUE}
     * @throws IllegalArgumentException if there is no such state value in this control unit
     *          info object.
     * @see #getStateVaraibles()
     */
    public Object getValue(String stateVariableId) {
        Object value = null;
        if (state != null) {
            value = state.get(stateVariableId);
        }
        // A missing state and an absent variable both throw. A Dictionary cannot hold null values,
        // which is why NULL_VALUE stands in for them.
        if (value == null) {
            throw new IllegalArgumentException("State variable " + stateVariableId
                                               + " does not exist in this info object.");
        }

        // A real String value equal to "<<NULL>>" is also returned as null.
        return NULL_VALUE.equals(value) ? null : value;
    }

    /**
     * Gets the current checksum value. This method should be called only
     * if the control unit info is in CHECKSUM mode.
     * 
     * @return state variables checksum
     */
    public int getCheckSum() {
        return checksum;
    }

    /**
     * Gets a flag indicating if this control unit description holds information
     * about the parent control units.
     * 
     * @return <code>true</code> if this information object holds information
     *          about parent control units, <code>false</code> otherwise.
     * @see #getParentsInfo()
     */
    public boolean hasParentsInfo() {
        return hasParentsInfo;
    }

    /**
     * Gets the parent information.
     *
     * @return the objects descriptions of parent control units, or
     *          <code>null</code> if no parent info exists.
     * @see #hasParentsInfo()
     */
    public ControlUnitInfo[] getParentsInfo() {
        return parents;
    }

    /**
     * Calculates control unit state checksum.
     * The control unit info must be in STATE mode.
     *
     * @param cuInfo the control unit to calculate the checksum for
     * @return the checksum for this control unit state
     * @throws IllegalArgumentException if the given object is not in STATE mode
     * @see #calcCheckSum(String[], Object[])
     */
    public static final int calcCheckSum(ControlUnitInfo cuInfo) {
        if (cuInfo.mode != STATE) {
            throw new IllegalArgumentException("Given ControlUnitInfo object is not in STATE mode.");
        }

        // A STATE descriptor whose state is null gets checksum 0, the same as an empty state.
        String[] stateInterface = cuInfo.getStateInterface();
        if (stateInterface == null) {
            return calcCheckSum(null, null);
        }

        Object[] values = new Object[stateInterface.length];
        for (int i = 0; i < values.length; i++) {
            // getValue turns NULL_VALUE back into null, so such entries add -1 times the name's
            // checksum.
            values[i] = cuInfo.getValue(stateInterface[i]);
        }
        return calcCheckSum(stateInterface, values);
    }

    /**
     * Calculate state checksum value from the given state variables id's and
     * their values. The checksum is the sum of the products of the
     * checksums of each name and its value. If no state variables are
     * given the checksum is 0.
     *
     * @param stateInterface array of names of state variables
     * @param values the values corresponding to those names
     * @return the checksum value
     * @throws IllegalArgumentException if the values do not match the names in length
     * @see #calcCheckSum(ControlUnitInfo)
     */
    public static final int calcCheckSum(String[] stateInterface, Object[] values) {
        // An empty or null interface yields 0 before the values are looked at, so the values may
        // then be null or of any length.
        if (stateInterface == null || stateInterface.length == 0) {
            return 0;
        }

        if (values == null || values.length != stateInterface.length) {
            throw new IllegalArgumentException("Error calculating checksum: state interface length does not match values length.");
        }

        // The sum does not depend on the order of the pairs, but names and values must match by
        // index. Overflow wraps silently. For example, "a"=1 and "b"=2 give 97*1 + 98*2 = 293.
        int hash = 0;
        for (int i = 0; i < values.length; i++) {
            hash += (valChecksum(stateInterface[i]) *
                     valChecksum(values[i]));
        }
        return hash;
    }

    /**
     * Reads data from the stream .
     * 
     * @return <code>false</code> if the end of the stream is reached,
     *          <code>true</code> otherwise.
     */
    public boolean read(DataInputStream in) throws IOException {
        // read returns a single byte (0 to 255), or -1 at the end of the stream. At -1 nothing
        // else is touched. A mode other than CHECKSUM or STATE reads no checksum or state, just
        // like ID.
        mode = in.read();
        if (mode == -1) {
            return false;
        }
        type = StringStreamer.readString(in);
        id = StringStreamer.readString(in);
        if (mode == CHECKSUM) {
            checksum = in.readInt();
        } else if (mode == STATE) {
            state = DictionaryStreamer.readDictionary
                        (in, Hashtable.class);
        }
        // The parents flag comes after the mode-specific data, matching the order in write.
        hasParentsInfo = in.readBoolean();
        if (hasParentsInfo) {
            // The count is a signed 16-bit value, as written by writeShort. Each parent is read
            // recursively with the same layout.
            parents = new ControlUnitInfo[in.readShort()];
            for (int i = 0; i < parents.length; i++) {
                parents[i] = new ControlUnitInfo();
                parents[i].read(in);
            }
        }
        return true;
    }

    /** Writes data in the given stream. */
    public void write(DataOutputStream out) throws IOException {
        // Only the low 8 bits of mode are written, which read expects as a single unsigned byte.
        out.write(mode);
        StringStreamer.writeString(out, type);
        StringStreamer.writeString(out, id);
        if (mode == CHECKSUM) {
            out.writeInt(checksum);
        } else if (mode == STATE) {
            DictionaryStreamer.writeDictionary(out, state);
        }
        out.writeBoolean(hasParentsInfo);
        if (hasParentsInfo) {
            // If the flag is set but parents is null, the count is written as 0, so the reader
            // gets an empty array, not null.
            int len = parents == null ? 0 : parents.length;
            out.writeShort(len);
            for (int i = 0; i < len; i++) {
                parents[i].write(out);
            }
        }
    }

    /** Prints the essential information of this control unit. */
    public String toString() {
        return "(CU:"
                   + "type->" + type
                   + ", id->" + id
                   + ")";
    }

    /** Calculates checksum for one value. */
    private static final int valChecksum(Object value) {
        if (value == null) {
            // A null gives -1, not 0, so a null value still changes the total.
            return -1;
        }
        if (value.getClass().isArray()) {
            // Arrays are checked first, so primitive and object arrays alike are summed element by
            // element.
            return arrayChecksum(value);
        }
        if (value instanceof Vector) {
            return vectorChecksum((Vector) value);
        }
        if (value instanceof Dictionary) {
            return dictHash((Dictionary) value);
        }
        // Any other type uses hashCode, so the checksum agrees across processes only when the
        // values' hashCode is.
        return value.hashCode();
    }

    /** The same as previous but specifically for arrays. */
    private static final int arrayChecksum(Object val) {
        int hash = 0;
        int len = Array.getLength(val);
        for (int i = 0; i < len; i++) {
            // Elements are weighted by their 1-based position, so order matters: {3,5} gives 1*3 +
            // 2*5 = 13, while {5,3} gives 11.
            hash += ((i + 1) * valChecksum(Array.get(val, i)));
        }
        return hash;
    }

    /** The same as previous but specifically for vectors. */
    private static final int vectorChecksum(Vector value) {
        int hash = 0;
        for (int i = 0; i < value.size(); i++) {
            hash += ((i + 1) * valChecksum(value.elementAt(i)));
        }
        return hash;
    }

    /** The same as previous but specifically for Dictionary object. */
    private static final int dictHash(Dictionary dict) {
        int hash = 0;
        for (Enumeration e = dict.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            Object value = dict.get(key);
            // Dictionary entries are not weighted by position, so the key enumeration order does
            // not affect the result.
            hash += (valChecksum(key) * valChecksum(value));
        }
        return hash;
    }
}
