package com.zalnoren.mprm.util.metatype;

import com.zalnoren.mprm.debug.Log;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class Util extends org.welnetra.services.metatype.Util {

    /**
     * Returns a negative number, zero or a positive number as first is
     * less than, equal to or greater than second.
     */
    public static int compareObjects(Object first, Object second) throws IllegalArgumentException {
        try {
            // first must implement Comparable, and a null first throws NullPointerException. A
            // ClassCastException from inside compareTo, such as an incompatible second, also
            // surfaces as this exception naming first's class.
            return ((Comparable) first).compareTo(second);
        } catch (ClassCastException exc) {
            throw new IllegalArgumentException("Unsupported type: " + first.getClass().getName());
        }
    }

    /**
     * Creates object from specified string respecting the type and cardinality
     */
    public static Object makeObject(String[] value, int type, int cardinality) {
        if (value == null) {
            return null;
        }
        // For type 12, value alternates key, value, key, value, and cardinality is used as the
        // type of each value. Example: {"a","1","b","2"} with INTEGER gives {a=1, b=2}. An odd
        // length, an unparsable value, or an empty non-string value (null cannot go into a
        // Hashtable) makes the whole result null.
        if (type == 12) { // dictionary: value holds key/value pairs
            try {
                Dictionary props = new Hashtable();
                String key;
                for (int i = 0; i < value.length;) {
                    key = value[i++];
                    props.put(key, makeObject(value[i++], cardinality));
                }
                return props;
            } catch (Exception e) {
                Log.debug("metatype.osgi", e);
                return null;
            }
        }
        // Cardinality 0 uses only the first string and ignores the rest; an empty array gives
        // null.
        if (cardinality == 0) {
            if (value.length == 0) {
                return null;
            }
            return makeObject(value[0], type);
        }
        // Only the sign of cardinality is used: negative gives a Vector, positive an array. Its
        // size is not checked against value.length.
        if (cardinality < 0) {
            return makeVector(value, type);
        }
        //cardinality > 0
        return makeArray(value, type);
    }

    /**
     * Creates object from specified string respecting the type.
     */
    public static Object makeObject(String str, int type) {
        if (str == null) {
            return null;
        }

        if (type == org.osgi.service.metatype.AttributeDefinition.STRING) {
            return str;
        }
        // For types other than STRING, an empty string means no value; STRING keeps "".
        if (str.length() == 0) {
            return null;
        }
        switch (type) {
            case org.osgi.service.metatype.AttributeDefinition.INTEGER:
                // A string that does not parse throws NumberFormatException to the caller.
                return new Integer(str);
            case org.osgi.service.metatype.AttributeDefinition.LONG:
                return new Long(str);
            case org.osgi.service.metatype.AttributeDefinition.FLOAT:
                return new Float(str);
            case org.osgi.service.metatype.AttributeDefinition.DOUBLE:
                return new Double(str);
            case org.osgi.service.metatype.AttributeDefinition.SHORT:
                return new Short(str);
            case org.osgi.service.metatype.AttributeDefinition.CHARACTER:
                // Only the first character is kept.
                return new Character(str.charAt(0));
            case org.osgi.service.metatype.AttributeDefinition.BYTE:
                return new Byte(str);
            case org.osgi.service.metatype.AttributeDefinition.BOOLEAN:
                // Any text other than "true", ignoring case, gives false.
                return Boolean.valueOf(str);
            case 9: // big integer
                return new java.math.BigInteger(str);
            case 10: // big decimal
                return new java.math.BigDecimal(str);
        }
        return null;
    }

    public static Object makeArray(String[] values, int type) {
        if (values == null) {
            return null;
        }

        Class propertyType;
        if (type == org.osgi.service.metatype.AttributeDefinition.STRING) {
            propertyType = String.class;
        } else if (type == org.osgi.service.metatype.AttributeDefinition.INTEGER) {
            // Numeric, character and boolean types use primitive component types. Array.set then
            // unwraps each value and throws IllegalArgumentException on the null produced by an
            // empty string. String and big-number arrays accept that null.
            propertyType = Integer.TYPE;
        } else if (type == org.osgi.service.metatype.AttributeDefinition.LONG) {
            propertyType = Long.TYPE;
        } else if (type == org.osgi.service.metatype.AttributeDefinition.FLOAT) {
            propertyType = Float.TYPE;
        } else if (type == org.osgi.service.metatype.AttributeDefinition.DOUBLE) {
            propertyType = Double.TYPE;
        } else if (type == org.osgi.service.metatype.AttributeDefinition.BYTE) {
            propertyType = Byte.TYPE;
        } else if (type == org.osgi.service.metatype.AttributeDefinition.SHORT) {
            propertyType = Short.TYPE;
        } else if (type == 9) {
            propertyType = java.math.BigInteger.class;
        } else if (type == 10) {
            propertyType = java.math.BigDecimal.class;
        } else if (type == org.osgi.service.metatype.AttributeDefinition.CHARACTER) {
            propertyType = Character.TYPE;
        } else if (type == org.osgi.service.metatype.AttributeDefinition.BOOLEAN) {
            propertyType = Boolean.TYPE;
        } else {
            return null;
        }
        Object array = java.lang.reflect.Array.newInstance(propertyType, values.length);
        for (int i = 0; i < values.length; i++) {
            java.lang.reflect.Array.set(array, i, makeObject(values[i], type));
        }
        return array;
    }

    public static Vector makeVector(String[] values, int type) {
        if (values == null) {
            return null;
        }
        Vector vector = new Vector();
        for (int i = 0; i < values.length; i++) {
            // Empty strings become null elements for non-string types.
            vector.addElement(makeObject(values[i], type));
        }
        return vector;
    }

    /**
     * Resolves the type of an attribute definition from type string.
     * <pre>
     * Resolves types in the following format:
     * &amp;type;
     * e.g.
     * &amp;int; or int
     * </pre>
     * If the type is illegal, an IllegalArgumentException is thrown.
     *
     * @param strType type
     * @return resolved type
     */
    public static int getSyntax(String strType) throws IllegalArgumentException {
        String toCheck = strType;
        if (strType != null) {
            // An empty strType throws StringIndexOutOfBoundsException; null ends in "Illegal type
            // null". Example: "int", "&int" and "int;" all become "&int;". Matching is
            // case-sensitive.
            if (strType.charAt(0) != '&') {
                toCheck = '&' + strType;
            }
            if (strType.indexOf(';') == -1) {
                toCheck = toCheck + ';';
            }
        }

        if ("&int;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.INTEGER;
        }
        if ("&long;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.LONG;
        }
        if ("&short;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.SHORT;
        }
        if ("&byte;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.BYTE;
        }
        if ("&char;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.CHARACTER;
        }
        if ("&double;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.DOUBLE;
        }
        if ("&float;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.FLOAT;
        }
        if ("&biginteger;".equals(toCheck)) {
            return 9;
        }
        if ("&bigdecimal;".equals(toCheck)) {
            return 10;
        }
        if ("&boolean;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.BOOLEAN;
        }
        if ("&string;".equals(toCheck)) {
            return org.osgi.service.metatype.AttributeDefinition.STRING;
        }
        if ("&dictionary;".equals(toCheck)) {
            return 12;
        }
        throw new IllegalArgumentException("Illegal type " + strType);
    }

    /** Converts the attribute definitions of the specified
     * {@link org.osgi.service.metatype.ObjectClassDefinition}
     * to a {@link java.util.Dictionary}.
     * <p>
     * The new Dictionary(info) will contain all attributes of the
     * ocd parameter. If an attribute definition has no default value, or if the default
     * value is null, this attribute definition is ignored.
     * <p> If the default value is an array of Strings, this method will make a value of
     * the corresponding type and put it in the dictionary.
     *
     * @param ocd the specified ObjectClassDefinition.
     * @return a new Dictionary, containing attribute definitions of the specified
     * ObjectClassDefinition converted to a Dictionary.
     */
    public static Dictionary ocdToDictionary(org.osgi.service.metatype.ObjectClassDefinition ocd) {
        Dictionary info = new Hashtable();

        org.osgi.service.metatype.AttributeDefinition[] ad = ocd.getAttributeDefinitions(org.osgi.service.metatype.ObjectClassDefinition.ALL);
        if (ad != null) {
            for (int i = 0; i < ad.length; i++) {
                // Attributes whose default resolves to null are left out. An unparsable default
                // throws out of this method.
                Object value = makeObject(ad[i].getDefaultValue(), ad[i].getType(), ad[i].getCardinality());
                if (value != null) {
                    info.put(ad[i].getID(), value);
                }
            }
        }
        return info;
    }

    /**
     * Converts the object class definition of the specified config object to a
     * <code>Dictionary</code> of properties.
     *
     * @param configObject the ObjectClassDefinition of the config object
     * @param mainOCD      the ObjectClassDefinition of the parent
     * @return a new Dictionary containing properties defined by the specified
     *         ocd
     */
    public static Dictionary ocdToDictionary(org.osgi.service.metatype.ObjectClassDefinition configObject, org.osgi.service.metatype.ObjectClassDefinition mainOCD) {
        Dictionary info = new Hashtable();
        org.osgi.service.metatype.AttributeDefinition[] mainAD, configAD;
        // Only required and optional attributes are used. Optional ones are processed second, so
        // an ID present in both keeps the optional value.
        mainAD = mainOCD.getAttributeDefinitions(org.osgi.service.metatype.ObjectClassDefinition.REQUIRED);
        configAD = configObject.getAttributeDefinitions(org.osgi.service.metatype.ObjectClassDefinition.REQUIRED);
        processAD(mainAD, configAD, info, true);
        mainAD = mainOCD.getAttributeDefinitions(org.osgi.service.metatype.ObjectClassDefinition.OPTIONAL);
        configAD = configObject.getAttributeDefinitions(org.osgi.service.metatype.ObjectClassDefinition.OPTIONAL);
        processAD(mainAD, configAD, info, false);
        return info;
    }

    /**
     * For each main attribute, the default comes from the first config attribute with the same ID,
     * or else from the main attribute. Type and cardinality always come from the main attribute.
     * Config attributes with no match in mainAD are ignored, and a null mainAD adds nothing.
     */
    protected static void processAD(org.osgi.service.metatype.AttributeDefinition[] mainAD, org.osgi.service.metatype.AttributeDefinition[] configAD, Dictionary info, boolean required) {
        if (mainAD == null) {
            return;
        }
        Object value;
        int i;
        for (int t = 0; t < mainAD.length; t++) {
            String mainId = mainAD[t].getID();
            org.osgi.service.metatype.AttributeDefinition defaultValueSupplier = mainAD[t];
            if (configAD != null) {
                for (i = 0; i < configAD.length; i++) {
                    if (mainId.equals(configAD[i].getID())) {
                        defaultValueSupplier = configAD[i];
                        break;
                    }
                }
            }
            value = makeObject(defaultValueSupplier.getDefaultValue(), mainAD[t].getType(), mainAD[t].getCardinality());
            if (value != null) {
                info.put(mainId, value);
            }
        }
    }


}
