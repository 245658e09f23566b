/*
 * Carries one control unit notification, or the result of a request, as a flat set of fields that
 * each constructor fills only in part. The event constructors turn external callback codes into
 * the internal type bytes. The result constructor tags its type with a flag bit and stores either
 * a value or an error. writeObject and readObject move every field through a stream in one fixed
 * order, so a receiver can rebuild the event whatever its kind. toString picks the fields to show
 * by event type, and the static mappers convert between the internal type bytes and the callback
 * codes.
 */
package com.zalnoren.mprm.data.clientcu.spi;

import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.LimitedByteArrayOutputStream;
import com.zalnoren.mprm.util.externalizable.DictionaryStreamer;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class CUEventInfo implements Externalizable {

    public final static byte CU_TYPE_APPEARED = 1;

    public final static byte CU_TYPE_DISAPPEARED = 2;

    public final static byte CU_ADDED = 3;

    public final static byte CU_REMOVED = 4;

    public final static byte CU_ATTACHED = 5;

    public final static byte CU_DETACHED = 6;

    public final static byte CU_VAR_CHANGED = 7;

    public final static byte CU_IDS = 8;

    /**
     * Flag bit 0x40 sits above the plain type codes 1 to 8. A result for CU_REMOVED (4) is stored
     * as 0x44 (68), and toString recovers 4 by clearing the bit again.
     */
    public final static byte RESULT_MASK = 0x40;

    private byte eventType;

    private String cuType;

    private String cuTypeVersion;

    /**
     * In result events this holds the request correlator instead of a control unit id.
     */
    private String cuId;

    private String parentType;

    private String parentId;

    /**
     * toString reads each entry as a pair, index 0 the parent type and index 1 its id, so every
     * entry needs at least two elements.
     */
    private String[][] parents;

    /**
     * In result events that carry an error, this holds the error's text instead of a variable id.
     */
    private String varId;

    /**
     * In a failed result this holds the stack trace as bytes, not the result value.
     */
    private Object value;

    private Dictionary state;

    private String[] cuIds;

    private long timestamp;

    public CUEventInfo() {
    }

    /**
     * Takes the control unit callback's code, not an internal byte: 1 becomes CU_ADDED and 3
     * becomes CU_TYPE_APPEARED. Any code outside 1 to 4 throws IllegalArgumentException before a
     * field is set.
     */
    public CUEventInfo(int eventType, String controlUnitType, final String cuTypeVersion, String controlUnitId, final String[][] parents, Dictionary state, long timestamp) {
        this.eventType = fromCUEventType(eventType);
        this.cuType = controlUnitType;
        this.cuTypeVersion = cuTypeVersion;
        this.cuId = controlUnitId;
        this.parents = parents;
        this.state = state;
        this.timestamp = timestamp;
    }

    /**
     * The code is mapped as a hierarchy event: 2 gives CU_ATTACHED, 1 gives CU_DETACHED, and
     * anything else throws.
     */
    public CUEventInfo(int eventType, String controlUnitType, String controlUnitId, String parentControlUnitType, String parentControlUnitId, long timestamp) {
        this.eventType = fromHEventType(eventType);
        this.cuType = controlUnitType;
        this.cuId = controlUnitId;
        this.parentType = parentControlUnitType;
        this.parentId = parentControlUnitId;
        this.timestamp = timestamp;
    }

    public CUEventInfo(String controlUnitType, String controlUnitId, String stateVariableId, Object value, long timestamp) {
        this.eventType = CU_VAR_CHANGED;
        this.cuType = controlUnitType;
        this.cuId = controlUnitId;
        this.varId = stateVariableId;
        this.value = value;
        this.timestamp = timestamp;
    }

    /**
     * No timestamp is given here, so it stays 0.
     */
    public CUEventInfo(String cuType, String[] cuIds) {
        this.eventType = CU_IDS;
        this.cuType = cuType;
        this.cuIds = cuIds;
    }

    /**
     * Builds a result event; eventType is the plain type the result answers, and it is stored with
     * RESULT_MASK set.
     */
    public CUEventInfo(byte eventType, String correlator, Object value, Exception error) {
        this.eventType = (byte) (eventType | RESULT_MASK);
        this.cuId = correlator;
        if (error == null) {
            this.value = value;
        } else {
            // On error the message goes to varId, with the text null substituted for a null
            // message, and value becomes the printed stack trace.
            this.varId=error.toString();
            if (this.varId==null){
                this.varId="null";
            }
            final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // When the limit constant is negative no wrapper is made and the trace prints straight
            // into bOut; either way the bytes are taken from bOut afterwards.
            final LimitedByteArrayOutputStream lbOut = LimitedByteArrayOutputStream.ERROR_STACK_BYTES_LIMIT < 0 ? null : new LimitedByteArrayOutputStream(
                bOut);
            error.printStackTrace(new PrintStream(lbOut == null ? bOut : lbOut));
            this.value = bOut.toByteArray();
        }
    }

    /**
     * Overwrites every field at once, including with null, so callers must pass each value they
     * want to keep. Nothing is checked or mapped, eventType included.
     */
    public void set(byte eventType, String cuType, String cuTypeVersion, String cuId, String parentType, String parentId, String[][] parents, String varId, Object value,
            Dictionary state, String[] cuIds, long timestamp) {
        this.eventType = eventType;
        this.cuType = cuType;
        this.cuTypeVersion = cuTypeVersion;
        this.cuId = cuId;
        this.parentType = parentType;
        this.parentId = parentId;
        this.parents = parents;
        this.varId = varId;
        this.value = value;
        this.state = state;
        this.cuIds = cuIds;
        this.timestamp = timestamp;
    }

    public void writeObject(OutputStream oStream) throws IOException {
        // Reuses the stream if it already is a DataOutputStream rather than wrapping it again.
        DataOutputStream dos = (oStream instanceof DataOutputStream) ? (DataOutputStream) oStream : new DataOutputStream(oStream);

        // The field order here is the wire format, and readObject reads the same fields in the
        // same order, so any change must be made in both methods.
        dos.write(eventType);
        StringStreamer.writeString(dos, cuType);
        StringStreamer.writeString(dos, cuTypeVersion);
        StringStreamer.writeString(dos, cuId);
        StringStreamer.writeString(dos, parentType);
        StringStreamer.writeString(dos, parentId);
        // parents is flattened to a one-dimensional array before writing and is rebuilt with
        // to2DStringArray on reading.
        ObjectStreamer.writeValue(dos, CUProtocol.to1DStringArray(parents));
        StringStreamer.writeString(dos, varId);
        ObjectStreamer.writeValue(dos, value);
        DictionaryStreamer.writeDictionary(dos, state);
        ObjectStreamer.writeValue(dos, cuIds);
        dos.writeLong(timestamp);
    }

    public void readObject(InputStream iStream) throws IOException {
        DataInputStream dis = (iStream instanceof DataInputStream) ? (DataInputStream) iStream : new DataInputStream(iStream);

        eventType = (byte) dis.read();
        cuType = StringStreamer.readString(dis);
        cuTypeVersion = StringStreamer.readString(dis);
        cuId = StringStreamer.readString(dis);
        parentType = StringStreamer.readString(dis);
        parentId = StringStreamer.readString(dis);

        // The cast throws ClassCastException if the stream held anything but a String array here;
        // the same holds for cuIds below.
        parents = CUProtocol.to2DStringArray((String[]) ObjectStreamer.readValue(dis));
        varId = StringStreamer.readString(dis);
        value = ObjectStreamer.readValue(dis);
        // A fresh Hashtable is handed to the dictionary reader on each call.
        state = DictionaryStreamer.readDictionary(dis, new Hashtable());
        cuIds = (String[]) ObjectStreamer.readValue(dis);
        timestamp = dis.readLong();
    }

    public byte getEventType() {
        return eventType;
    }

    public String getCUType() {
        return cuType;
    }

    public String getCUTypeVersion(){
        return this.cuTypeVersion;
    }

    public String getCUId() {
        return cuId;
    }

    public String getParentType() {
        return parentType;
    }

    public String getParentId() {
        return parentId;
    }

    public String[][] getParents() {
        return parents;
    }

    public String getVarId() {
        return varId;
    }

    public Object getValue() {
        return value;
    }

    public Dictionary getState() {
        return state;
    }

    public String[] getCUIds() {
        return cuIds;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toString() {
        // Each case shows only the fields its constructor sets. Result events reach the default
        // branch because their type carries the flag bit.
        switch (eventType) {
            case CU_TYPE_APPEARED:
                return "ControlUnitEvent: type: " + cuType + "/"+cuTypeVersion + " APPEARED, ts: " + timestamp;
            case CU_TYPE_DISAPPEARED:
                return "ControlUnitEvent: type: " + cuType + " DISAPPEARED, ts: " + timestamp;
            case CU_ADDED:
                StringBuffer sb = new StringBuffer(32);
                sb.append("ControlUnitEvent: cu: ").append(cuType).append('/').append(cuId).append(", state: ").
                    append(formatObject(state)).append(" ADDED, parrents: ");
                // Parents print in reverse order, so {{a,1},{b,2}} gives b/2, a/1. The trailing
                // comma and space are cut after the loop.
                if ((parents == null) || (parents.length == 0)) {
                    sb.append("null");
                } else {
                    int i = parents.length;
                    while (i-- > 0) {
                        sb.append(parents[i][0]).append('/').append(parents[i][1]).append(", ");
                    }
                    sb.delete(sb.length() - 2, sb.length());
                }
                sb.append(", ts: " + timestamp);
                return sb.toString();
            case CU_REMOVED:
                return "ControlUnitEvent: cu: " + cuType + "/" + cuId + " REMOVED, ts: " + timestamp;
            case CU_ATTACHED:
                return "HierarchyEvent: cu: " + cuType + "/" + cuId + " ATTACHED to " + parentType + "/" + parentId +
                        ", ts: " + timestamp;
            case CU_DETACHED:
                return "HierarchyEvent: cu: " + cuType + "/" + cuId + " DETACHED from " + parentType + "/" + parentId +
                        ", ts: " + timestamp;
            case CU_VAR_CHANGED:
                return "StateVarChanged: cu: " + cuType + "/" + cuId + " var: " + varId + " -> " +
                        formatObject(value) + ", ts: " + timestamp;
            case CU_IDS:
                sb = new StringBuffer();
                sb.append("CUIds: cuType: ").append(cuType).append(", ids: ");
                if (cuIds == null) {
                    sb.append("null");
                } else {
                    sb.append('{');
                    // An empty array prints as {}, since there is no trailing separator to cut.
                    if (cuIds.length > 0) {
                        for (int i = 0; i < cuIds.length; i++) {
                            sb.append(cuIds[i]).append(", ");
                        }
                        sb.delete(sb.length() - 2, sb.length());
                    }
                    sb.append('}');
                }
                sb.append(", ts: " + timestamp);
                return sb.toString();
            default:
                // A type without the flag bit, such as 0 or 9, is not a known event and throws.
                if ((eventType & RESULT_MASK) == RESULT_MASK) {
                    // The local copy shadows the field and holds the plain type, so 0x47 gives 7.
                    final byte eventType = (byte) (this.eventType ^ RESULT_MASK);
                    return "Result: eventType: " + eventType + ", correlator: " + getCUId() + ", errorMessage: "
                        + getVarId() + ", value/stackTrace: " + getValue();
                }
                throw new IllegalArgumentException("Illegal event type: " + eventType + "!");
        }
    }

    /**
     * Renders dictionaries and arrays recursively for toString. Any other value, null included, is
     * returned unchanged and printed by the caller's append.
     */
    private static Object formatObject(Object value) {
        if (value != null) {
            if (value instanceof Dictionary) {
                StringBuffer result = new StringBuffer("{");
                for (Enumeration e = ((Dictionary) value).keys(); e.hasMoreElements(); ) {
                    final Object key = e.nextElement();
                    result.append(key).append(" = ").append(formatObject(((Dictionary) value).get(key))).append(", ");
                }
                // A length above 1 means at least one entry follows the brace, so the last
                // separator can be cut; an empty dictionary yields {}.
                if (result.length() > 1) {
                    result.delete(result.length() - 2, result.length());
                }
                result.append("}");
                return result.toString();
            }
            if (value.getClass().isArray()) {
                final int len = Array.getLength(value);
                final StringBuffer result = new StringBuffer(16 + len * 16);
                result.append(value.getClass().getComponentType().getName()).append('[').append(len).append(']');
                // Elements are listed only for 1 to 49 entries. An int[3] holding 1, 2, 3 gives
                // int[3] = [1, 2, 3], while a 60-element String array gives just
                // java.lang.String[60].
                if ((len > 0) && (len < 50)) {
                    result.append(" = [");
                    result.append(formatObject(Array.get(value, 0)));
                    for (int i = 1; i < len; i++) {
                        result.append(", ").append(formatObject(Array.get(value, i)));
                    }
                    result.append(']');
                }
                return result.toString();
            }
        }
        return value;
    }

    // Maps an internal control unit event type to the control unit callback's event code.
    public static int toCUEventType(byte eventType) {
        // The codes pair crosswise: internal CU_ADDED (3) is external 1, and CU_TYPE_APPEARED (1)
        // is external 3. fromCUEventType undoes this exactly.
        switch (eventType) {
            case CUEventInfo.CU_TYPE_APPEARED:
                return 3;
            case CUEventInfo.CU_TYPE_DISAPPEARED:
                return 4;
            case CUEventInfo.CU_ADDED:
                return 1;
            case CUEventInfo.CU_REMOVED:
                return 2;
        }
        throw new IllegalArgumentException("Not a conrol unit event type: " + eventType + "!");
    }

    // Maps a control unit callback's event code to the internal event type.
    public static byte fromCUEventType(int cuEventType) {
        switch (cuEventType) {
            case 3:
                return CUEventInfo.CU_TYPE_APPEARED;
            case 4:
                return CUEventInfo.CU_TYPE_DISAPPEARED;
            case 1:
                return CUEventInfo.CU_ADDED;
            case 2:
                return CUEventInfo.CU_REMOVED;
        }
        throw new IllegalArgumentException("Not an event type: " + cuEventType + "!");
    }

    // Maps an internal hierarchy event type to the hierarchy callback's event code.
    public static int toHEventType(byte eventType) {
        // Only the two hierarchy types map: CU_ATTACHED is 2 and CU_DETACHED is 1, the reverse of
        // their internal order.
        switch (eventType) {
            case CUEventInfo.CU_ATTACHED:
                return 2;
            case CUEventInfo.CU_DETACHED:
                return 1;
        }
        throw new IllegalArgumentException("Not a hierarchy event type: " + eventType + "!");
    }

    // Maps a hierarchy callback's event code to the internal event type.
    public static byte fromHEventType(int hEventType) {
        switch (hEventType) {
            case 2:
                return CUEventInfo.CU_ATTACHED;
            case 1:
                return CUEventInfo.CU_DETACHED;
        }
        throw new IllegalArgumentException("Not an event type: " + hEventType + "!");
    }
}
