/*
 * Holds an object class definition either as local fields or as a wrapper around another
 * ObjectClassDefinition, and answers name, ID, attribute, icon, nested-definition and modifier
 * queries from whichever source is set. Attribute queries by filter return the stored arrays,
 * except ALL, which joins required, optional, input and output into one array on first request and
 * caches it. There are two families of binary layout. The public writeObject/readObject pair
 * writes a flags int plus name, ID, description and the required and optional arrays. The static
 * versioned writer and the protected versioned reader add or drop a PID, icons, input and output
 * arrays, nested definitions and modifiers by comparing the version against MetaTypeProviderInfo
 * constants, and nested definitions go through that same writer recursively and come back as new
 * instances built by the stream constructor.
 */
package com.zalnoren.mprm.util.metatype;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.welnetra.services.metatype.DesignateObject;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Basic implementation of ObjectClassDefinition
 */
public class ObjectClassInfo implements ObjectClassDefinitionEx, Externalizable {

    /**
     * Without a wrapped definition, the local fields answer every query. With one,
     * name, ID, description, icons by size, attribute arrays, nested definitions and modifiers
     * come from the wrapped object, while getIcons() and getPID() still return the local fields.
     */
    protected String id; // Object class's id
    protected String name; // Object class's name
    protected String description; // Object class's description

    protected AttributeDefinition[] required; // The array of required attributes
    protected AttributeDefinition[] optional; // The array of optional attributes
    protected AttributeDefinition[] input; // The array of input attributes
    protected AttributeDefinition[] output; // The array of output attributes
    /**
     * Holds required, optional, input and output joined in that order. Both readObject variants
     * reset it to null, but nothing else does, so changing the other arrays elsewhere leaves it
     * holding the earlier join.
     */
    protected AttributeDefinition[] all; // The array of all attributes

    /**
     * Values are location strings: getIcon casts them to String, and the versioned writer stores
     * each one via toString() as UTF.
     */
    protected HashIntObjNS icons; // icon locations keyed by icon size
    /**
     * Set only by the one-argument definition constructor. No readObject variant resets it, so a
     * wrapper that reads a stream keeps answering most queries from the wrapped object.
     */
    protected ObjectClassDefinition wrapped; // The wrapped ObjectClassDefinition
    protected ObjectClassDefinition[] nestedOCDs; //containing nested ObjectClassDefinitions
    /**
     * getModifier returns each value's toString(), and getModifierKeys returns each key's
     * toString().
     */
    protected Dictionary modifiers; //containing modifiers <key, value> pairs

    /**
     * Has no setter here. It is filled only by the versioned reader when the PID flag byte is 1 or
     * 2, and otherwise stays null.
     */
    protected String pid;

    /**
     * Creates new empty ObjectClassInfo.
     */
    public ObjectClassInfo() {

    }

    /**
     * Creates new ObjectClassInfo as a wrapper of some other ocd.
     */
    public ObjectClassInfo(ObjectClassDefinition ocd) {
        // All local fields stay null, so getIcons and getPID return null for a wrapper.
        this.wrapped = ocd;
    }

    /**
     * Creates new ObjectClassInfo with specified ID
     */
    public ObjectClassInfo(String id) {
        // Resolves to the six-argument constructor, which leaves every other field null.
        this(null, id, null, null, null, null);
    }

    /**
     * Creates new ObjectClassInfo with specified name, id, description,
     * required and optional attributes
     */
    public ObjectClassInfo(String name, String id, String description, AttributeInfo[] required, AttributeInfo[] optional) {
        this(name, id, description, required, optional, null);
    }

    /**
     * Creates new ObjectClassInfo with specified name, id, description,
     * required and optional attributes; the icon is ignored.
     */
    public ObjectClassInfo(String objectName, String objectId, String objectDescription,
            AttributeInfo[] requiredAttrs, AttributeInfo[] optionalAttrs, byte[] icon) {

        // The icon bytes are dropped, and input, output, icons, nested definitions and modifiers
        // are all null.
        this(objectName, objectId, objectDescription, requiredAttrs, optionalAttrs, null, null, null, null, null);
    }

    /**
     * Creates new ObjectClassInfo with specified name, id, description,
     * required and optional attributes, input and output attributes,
     * icons, nested object class definitions and modifiers
     */
    public ObjectClassInfo(String objectName, String objectId, String objectDescription,
                               AttributeDefinition[] requiredAttrs, AttributeDefinition[] optionalAttrs,
                               AttributeDefinition[] inputAttrs, AttributeDefinition[] outputAttrs,
                               HashIntObjNS iconMap, ObjectClassDefinition[] nestedDefs,
                               Dictionary modifierMap) {

        // Arrays, the icon map and the dictionary are stored by reference, so later changes by the
        // caller show through. The all cache starts null.
        this.id = objectId;
        this.name = objectName;
        this.description = objectDescription;
        this.required = requiredAttrs;
        this.optional = optionalAttrs;
        this.input = inputAttrs;
        this.output = outputAttrs;
        this.icons = iconMap;
        this.nestedOCDs = nestedDefs;
        this.modifiers = modifierMap;
    }

    /**
     * Creates new ObjectClassInfo read from the stream in the specified version.
     */
    protected ObjectClassInfo(InputStream in, int version) throws IOException {
        // Used by readOCDArray to build each nested definition from the versioned layout.
        readObject(in, version);
    }

    public String getName() {
        // A wrapped definition takes precedence over the local field in this getter and the next
        // two.
        return wrapped != null ? wrapped.getName()  : name;
    }

    public String getID() {
        return wrapped != null ? wrapped.getID() : id;
    }

    public String getDescription() {
        return wrapped != null ? wrapped.getDescription() : description;
    }

    public HashIntObjNS getIcons() {
        return icons;
    }

    /**
     * @inheritDoc
     */
    public InputStream getIcon(int size) throws IOException {
        // With a wrapper, the local icons map is ignored here, although getIcons still returns it.
        if (wrapped != null) {
            return wrapped.getIcon(size);
        } else {
            if (icons != null) {
                String location = (String) icons.get(size);
                if (location != null) {
                    URL url = null;
                    // Only locations containing ':' become URLs; a location such as icons/big.png
                    // yields null. A malformed location throws MalformedURLException, which is an
                    // IOException, to the caller.
                    if (location.indexOf(':') > -1) {
                        //a protocol is specified
                        //try to create URL
                        url = new URL(location);
                    }
                    if (url != null) {
                        // The caller receives an open stream and is responsible for closing it.
                        return url.openStream();
                    }
                }
            }
            return null;
        }
    }

    /**
     * @inheritDoc
     */
    public ObjectClassDefinition getObjectClassDefinition(String id) {
        // A linear search returns the first nested definition whose ID equals id. id must be
        // non-null once the array has entries, or equals throws NullPointerException.
        if (wrapped == null) {
            if (nestedOCDs != null) {
                for (int i = 0; i < nestedOCDs.length; i++) {
                    if (id.equals(nestedOCDs[i].getID())) {
                        return nestedOCDs[i];
                    }
                }
            }
            return null;
        } else {
            // A plain ObjectClassDefinition has no nested-definition query, so null is returned.
            if (wrapped instanceof ObjectClassDefinitionEx) {
                return ((ObjectClassDefinitionEx) wrapped).getObjectClassDefinition(id);
            } else {
                return null;
            }
        }
    }

    /**
     * @inheritDoc
     */
    public ObjectClassDefinition[] getObjectClassDefinitions() {
        if (wrapped == null) {
            return nestedOCDs;
        } else {
            if (wrapped instanceof ObjectClassDefinitionEx) {
                return ((ObjectClassDefinitionEx) wrapped).getObjectClassDefinitions();
            } else {
                return null;
            }
        }
    }

    /**
     * @inheritDoc
     */
    public AttributeDefinition getAttributeDefinition(String id) {
        // Required entries come first in the ALL array, so if an ID
        // appears twice the required definition is returned.
        AttributeDefinition[] attributes = getAttributeDefinitions(ALL);
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                // id must be non-null whenever any attribute exists, or equals throws
                // NullPointerException.
                if (id.equals(attributes[i].getID())) {
                    return attributes[i];
                }
            }
        }
        return null;
    }

    /**
     * @inheritDoc
     */
    public AttributeDefinition[] getAttributeDefinitions(int filter) {
        if (wrapped != null) {
            // An extended wrapper receives every filter directly, and its exceptions propagate.
            if ((wrapped instanceof ObjectClassDefinitionEx)) {
                return wrapped.getAttributeDefinitions(filter);
            } else {
                // A plain wrapper may reject the input and output filters, which lie outside the
                // standard REQUIRED, OPTIONAL and ALL set, so its RuntimeException becomes null.
                // Exceptions for other filters propagate.
                switch (filter) {
                case 3: // input
                case 4: // output
                    try {
                        return wrapped.getAttributeDefinitions(filter);
                    } catch (RuntimeException r_exc) {
                        return null;
                    }
                default:
                    return wrapped.getAttributeDefinitions(filter);
                }
            }
        }
        // Locally, an unrecognized filter returns null. Only ALL builds a new array; the other
        // filters return the stored arrays themselves, which callers can modify.
        switch (filter) {
        case ALL:
            if (all == null) {
                all = generateAll();
            }
            return all;
        case OPTIONAL:
            return optional;
        case REQUIRED:
            return required;

        case 3:
            return input;
        case 4:
            return output;
        default:
            return null;
        }
    }

    private AttributeDefinition[] generateAll() {
        // Example: required with 2 entries, optional with 1, input null and output with 3 gives
        // count 6, and the copies fill indexes 0-1, 2 and 3-5. With all four null, the result is
        // an empty array, not null.
        int count = required == null ? 0 : required.length;
        count += optional == null ? 0 : optional.length;
        count += input== null ? 0 : input.length;
        count += output == null ? 0 : output.length;

        AttributeDefinition[] joined = new AttributeDefinition[count];
        if (count > 0) {
            // count is reused as the running write offset.
            count = 0;
            if (required != null) {
                System.arraycopy(required, 0, joined, count, required.length);
                count += required.length;
            }
            if (optional != null) {
                System.arraycopy(optional, 0, joined, count, optional.length);
                count += optional.length;
            }
            if (input != null) {
                System.arraycopy(input, 0, joined, count, input.length);
                count += input.length;
            }
            if (output != null) {
                System.arraycopy(output, 0, joined, count, output.length);
                count += output.length;
            }
        }
        return joined;
    }

    /**
     * Carried only by the flags int of the public writeObject/readObject layout; the versioned
     * layout neither writes nor reads it.
     */
    private boolean isFactoryConfig;
    public void setFactoryConfig(boolean isFC) {
        this.isFactoryConfig = isFC;
    }
    public boolean isFactoryConfig() {
        return this.isFactoryConfig;
    }

    private boolean isConfigObject;
    public void setConfigObject(boolean isCO) {
        this.isConfigObject = isCO;
    }
    public boolean isConfigObject() {
        return this.isConfigObject;
    }

    /**
     * All 32 bits are set, and FC and CO each clear one bit, so a flag is recorded by clearing its
     * bit. Factory config alone gives 0xFFFFFFEF, and both flags together give 0xFFFFFFCF.
     */
    private static int ONEs = -1; //0xFFFFFFFF;
    private static int FC = ONEs & ~0x10; // factory config flag bit cleared
    private static int CO = ONEs & ~0x20; // config object flag bit cleared


    public void writeObject(OutputStream out) throws IOException {
        // Reuses the caller's DataOutputStream. Otherwise a temporary wrapper is made and flushed
        // so nothing stays pending in it, without closing out.
        if (out instanceof DataOutputStream) {
            writeObject((DataOutputStream) out);
        } else {
            DataOutputStream dataOut = new DataOutputStream(out);
            writeObject(dataOut);
            dataOut.flush();
        }
    }

    public void writeObject(DataOutputStream dataOut) throws IOException {
        writeObjectMPRM(dataOut, this);
    }

    /**
     * Writes the flags int, then name, ID and description, then the required and optional arrays.
     * A null string is written as empty, so it reads back as empty rather than null. Flags come
     * only from an ObjectClassInfo; any other definition gets all bits set, which reads back as
     * both flags false.
     */
    private static void writeObjectMPRM(OutputStream out, ObjectClassDefinition ocd) throws IOException  {
        int magic = ObjectClassInfo.ONEs;

        if (ocd instanceof ObjectClassInfo) {
            magic = ( ((ObjectClassInfo) ocd).isFactoryConfig() ? FC : ONEs )
                    & ( ((ObjectClassInfo) ocd).isConfigObject() ? CO : ONEs );
        }

        PDataStream.writeInt(magic, out);
        writeUTF(ocd.getName(), out);
        writeUTF(ocd.getID(), out);
        writeUTF(ocd.getDescription(), out);
        AttributeInfo.writeADArray(out, ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED),
                                                                MetaTypeProviderInfo.MPRM_VERSION);
        AttributeInfo.writeADArray(out, ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL),
                                                                MetaTypeProviderInfo.MPRM_VERSION);
    }

    /**
     * The MPRM version delegates to the flags layout. Other versions write name, ID, an optional
     * PID, description, the required and optional arrays, a flag byte, and then, up to VERSION,
     * icons, input, output, nested definitions and modifiers.
     */
    protected static void writeObject(OutputStream out, ObjectClassDefinition ocd, int version) throws IOException {
        if (version == MetaTypeProviderInfo.MPRM_VERSION) {
            writeObjectMPRM(new DataOutputStream(out), ocd);
        } else {
            PDataStream.writeString(ocd.getName(), out);
            PDataStream.writeString(ocd.getID(), out);
            if (version <= MetaTypeProviderInfo.VERSION) {
                //pid
                String pid = null;
                if (ocd instanceof ObjectClassDefinitionEx) {
                    pid = ((ObjectClassDefinitionEx) ocd).getPID();
                }
                // Flag byte 1 precedes the PID, and 0 means there is none. The reader also accepts
                // 2, followed by an extra string that it discards.
                if (pid != null) {
                    out.write(1);
                    PDataStream.writeString(pid, out);
                } else {
                    out.write(0);
                }
                //pid end
            }
            PDataStream.writeString(ocd.getDescription(), out);
            AttributeInfo.writeADArray(out, ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED), version);
            AttributeInfo.writeADArray(out, ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL), version);
            if (version <= MetaTypeProviderInfo.VERSION3) {
                out.write(0); // the flag readObject takes here: no string list follows
            }

            if (version <= MetaTypeProviderInfo.VERSION) {
                //icons
                writeHashIntObjNS(out, ocd instanceof ObjectClassInfo ? ((ObjectClassInfo) ocd).icons : null);

                AttributeDefinition[] input = null;
                AttributeDefinition[] output = null;
                ObjectClassDefinition[] nested = null;
                Dictionary modifiers = null;

                // A definition that isn't extended contributes no input, output, nested or
                // modifier data, and each of these is passed on as null.
                if (ocd instanceof ObjectClassDefinitionEx) {
                    ObjectClassDefinitionEx ex = (ObjectClassDefinitionEx) ocd;

                    input = ex.getAttributeDefinitions(3);
                    output = ex.getAttributeDefinitions(4);

                    nested = ex.getObjectClassDefinitions();

                    //modifiers
                    String[] keys = ex.getModifierKeys();
                    if (keys != null && keys.length > 0) {
                        // Hashtable rejects null values, so getModifier must return non-null for
                        // each key from getModifierKeys, or put throws NullPointerException. The
                        // capacity equals the key count, with load factor 1.
                        modifiers = new Hashtable(keys.length, 1);
                        for (int i = 0; i < keys.length; i++) {
                            modifiers.put(keys[i], ex.getModifier(keys[i]));
                        }
                    }
                    //modifiers end
                }

                AttributeInfo.writeADArray(out, input, version);
                AttributeInfo.writeADArray(out, output, version);

                //write
                writeOCDArray(out, nested, version);

                //write
                AttributeInfo.writeDictionary(modifiers, out);
            } else if (version == MetaTypeProviderInfo.OLD_VERSION)
            {
                // The OLD_VERSION layout carries a null dictionary in the icon slot.
                Dictionary icons = null;
                AttributeInfo.writeDictionary(icons, out);
            }
        }
    }

    private static void writeHashIntObjNS(OutputStream out, HashIntObjNS obj) throws IOException {
        // -1 marks a missing map. Otherwise the size is followed by key and UTF value pairs, found
        // by walking the map's slot arrays and skipping null slots.
        if (obj == null) {
            PDataStream.writeInt(-1, out);
        } else {
            PDataStream.writeInt(obj.size(), out);
            for (int i = 0; i < obj.values.length; i++) {
                if (obj.values[i] != null) {
                    PDataStream.writeInt(obj.keys[i], out);
                    PDataStream.writeUTF(obj.values[i].toString(), out);
                }
            }
        }
    }

    private static HashIntObjNS readIcons(InputStream in, int version) throws IOException {
        HashIntObjNS obj = null;
        if (version <= MetaTypeProviderInfo.VERSION) {
            // A size of -1 or 0 leaves the result null, so an empty map reads back as null.
            int size = PDataStream.readInt(in);
            if (size > 0) {
                obj = new HashIntObjNS(size, 1.0);
                for (int i = 0; i < size; i++) {
                    int key = PDataStream.readInt(in);
                    Object value = PDataStream.readUTF(in);
                    obj.put(key, value);
                }
            }
        } else {
            // Other versions store icons as a dictionary. Each key's string form is parsed as an
            // int size, and an entry whose key fails to parse is skipped silently. Example: key
            // "16" maps to size 16.
            Dictionary d = AttributeInfo.readExternDict(in, MetaTypeProviderInfo.OLD_VERSION);
            int size = d == null ? 0 : d.size();
            if (size > 0) {
                obj = new HashIntObjNS(size, 1.0);
                Enumeration e = d.keys();
                while (e.hasMoreElements()) {
                    try {
                        String key = e.nextElement().toString();
                        // size is reused here for the parsed key. The loop runs on the
                        // enumeration, so this doesn't change the iteration.
                        size = Integer.parseInt(key);
                        obj.put(size, d.get(key));
                    } catch (Exception exc) {
                    }
                }
            }
        }
        return obj;
    }

    public void readObject(InputStream in) throws IOException {
        // Both paths read the flags layout, mirroring the dispatch in writeObject(OutputStream).
        if (in instanceof DataInputStream) {
            readObject((DataInputStream) in);
        } else {
            readObject(new DataInputStream(in));
        }
    }

    /**
     * Reads the fields in the order the static versioned writeObject writes them for the same
     * version. pid keeps its earlier value when the flag byte is 0.
     */
    protected void readObject(InputStream in, int version) throws IOException {
        name = PDataStream.readString(in);
        id = PDataStream.readString(in);
        if (version <= MetaTypeProviderInfo.VERSION) {
            //pid
            int toRead = in.read();
            if (toRead >= 1) {
                pid = PDataStream.readString(in);
            }
            if (toRead == 2) {
                PDataStream.readString(in);
            }
        }
        description = PDataStream.readString(in);
        required = AttributeInfo.readADArray(in, version);
        optional = AttributeInfo.readADArray(in, version);
        if (version <= MetaTypeProviderInfo.VERSION3) {
            if (PDataStream.readBoolean(in)) {
                // Skips a counted list of strings; a zero or negative count reads none.
                for (int size = PDataStream.readInt(in); size-- > 0;) {
                    PDataStream.readString(in);
                }
            }
        }
        icons = readIcons(in, version);
        // For versions above VERSION, input, output, nested definitions and modifiers are cleared
        // rather than left over from a previous read.
        if (version <= MetaTypeProviderInfo.VERSION) {
            input = AttributeInfo.readADArray(in, version);
            output = AttributeInfo.readADArray(in, version);

            nestedOCDs  = readOCDArray(in, version);
            modifiers  = AttributeInfo.readDictionary(in);
        } else {
            input = null;
            output = null;
            nestedOCDs = null;
            modifiers = null;
        }
        // Clearing the cache makes the next ALL query join the freshly read arrays.
        all = null;
    }

    public void readObject(DataInputStream dataIn) throws IOException {
        int magicNumber = dataIn.readInt();
        // A flag is set when its bit is clear: ORing with FC gives FC only if bit 0x10 was 0.
        // Example: a magic of 0xFFFFFFCF sets both flags, while -1 sets neither.
        this.isFactoryConfig = (magicNumber | FC) == FC;
        this.isConfigObject = (magicNumber | CO) == CO;

        //name id description required optional
        name = dataIn.readUTF();
        id = dataIn.readUTF();
        description = dataIn.readUTF();

        required = AttributeInfo.readADArray(dataIn, MetaTypeProviderInfo.MPRM_VERSION);
        optional = AttributeInfo.readADArray(dataIn, MetaTypeProviderInfo.MPRM_VERSION);

        // This layout carries only the required and optional arrays, so the rest and the cache are
        // cleared, while pid and wrapped keep their values.
        input = null;
        output = null;
        all = null;
        nestedOCDs = null;
        modifiers = null;
    }

    public void readObject1(InputStream in) throws IOException {
        readObject(in, MetaTypeProviderInfo.OLD_VERSION);
    }

    //modifiers
    /**
     * @inheritDoc
     */
    public String[] getModifierKeys() {
        // Keys come in the Dictionary's enumeration order. A missing or empty dictionary, or a
        // plain wrapped definition, gives null rather than an empty array.
        if (wrapped == null) {
            if (modifiers != null) {
                int i = modifiers.size();
                if (i > 0) {
                    String[] keys = new String[i];
                    i = 0;
                    Enumeration e = modifiers.keys();
                    while (e.hasMoreElements()) {
                        keys[i++] = e.nextElement().toString();
                    }
                    return keys;
                }
            }
        } else {
            if (wrapped instanceof ObjectClassDefinitionEx) {
                return ((ObjectClassDefinitionEx) wrapped).getModifierKeys();
            }
        }
        return null;
    }

    /**
     * @inheritDoc
     */
    public String getModifier(String key) {
        if (wrapped == null) {
            if (modifiers != null) {
                Object obj = modifiers.get(key);
                return obj == null ? null : obj.toString();
            }
        } else {
            if (wrapped instanceof ObjectClassDefinitionEx) {
                return ((ObjectClassDefinitionEx) wrapped).getModifier(key);
            }
        }
        return null;
    }

    //designate operations
    /**
     * @inheritDoc
     */
    public DesignateObject getObject() {
        // Always null; no designate object is kept.
        return null;
    }

    public String getPID() {
        return pid;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(300);
        buffer.append("OCD {");
        // A wrapper prints only the wrapped definition's own toString().
        if (wrapped != null) {
            buffer.append("wrapped=").append(wrapped);
        } else {
            buffer.append("id=").append(id);
            buffer.append(", name=").append(name);
            buffer.append(", desc=").append(description);

            buffer.append(", attributes=");
            // Goes through getAttributeDefinitions, so printing fills the all cache as a side
            // effect.
            append(buffer, getAttributeDefinitions(ALL));
            buffer.append(", modifiers=").append(modifiers);
            buffer.append(", icons=").append(icons);
            buffer.append(", nested=");
            append(buffer, nestedOCDs);
        }
        buffer.append('}');
        return buffer.toString();
    }

    private static void append(StringBuffer buffer, Object[] array) {
        if (array == null) {
            buffer.append("<NULL>");
        } else { //similar to java.util.AbstractCollection toString() code
            buffer.append('[');
            int i = 0;
            if (array.length > 0) {
                // Example: two elements print as [a, b], and an empty array prints as [].
                while (true) {
                    buffer.append(array[i++]);
                    if (i == array.length) {
                        break;
                    }
                    buffer.append(", ");
                }
            }
            buffer.append(']');
        }
    }

    //serialization of nested object class definitions
    protected static void writeOCDArray(OutputStream out, ObjectClassDefinition[] array, int version) throws IOException {
        // Null and empty arrays are both written as -1, and readOCDArray returns null for any
        // count below 1, so an empty array reads back as null.
        if (array == null || array.length == 0) {
            PDataStream.writeInt(-1, out);
        } else {
            PDataStream.writeInt(array.length, out);
            for (int i = 0; i < array.length; i++) {
                // Each nested definition is written recursively with the same version, so nesting
                // repeats to any depth.
                writeObject(out, array[i], version);
            }
        }
    }

    protected static ObjectClassInfo[] readOCDArray(InputStream in, int version) throws IOException {
        ObjectClassInfo[] array = null;
        int length = PDataStream.readInt(in);
        if (length > 0) {
            array = new ObjectClassInfo[length];
            for (int i = 0; i < length; i++) {
                array[i] = new ObjectClassInfo(in, version);
            }
        }
        return array;
    }

    private static void writeUTF(String str, OutputStream out) throws IOException {
        // A null string is replaced by an empty string before writing.
        PDataStream.writeUTF(str == null ? "" : str, out);
    }

}
