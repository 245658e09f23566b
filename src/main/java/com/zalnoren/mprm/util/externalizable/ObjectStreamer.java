package com.zalnoren.mprm.util.externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Writes and reads single values: null, String, the boxed primitives, Dictionaries and arrays.
 * <p>
 * Layout: a type tag byte, then the value.
 * <ul>
 * <li>0 null: nothing follows.</li>
 * <li>1 String: as {@link StringStreamer#writeString}.</li>
 * <li>2 Integer, 3 Long, 4 Short, 5 Byte, 6 Character, 7 Boolean, 8 Float, 9 Double: the value
 * as DataOutputStream writes that primitive.</li>
 * <li>10 Dictionary: as {@link DictionaryStreamer#writeDictionary}; it reads back as a
 * Hashtable.</li>
 * <li>12 array of objects: the component tag byte (1 to 10 as above, 11 for any other component
 * type, read back as Object), an int length, then each element as a tagged value.</li>
 * <li>13 array of primitives: the component tag byte (2 to 9 as above), an int length, then each
 * element as DataOutputStream writes that primitive (byte[] as its raw bytes).</li>
 * </ul>
 * So String[], Integer[], int[], byte[] and the like come back with their own type. Any other
 * value class cannot be written (IOException). Reading past the end throws EOFException.
 */
public class ObjectStreamer {

	private static final byte NULL = 0, STRING = 1, INTEGER = 2, LONG = 3, SHORT = 4, BYTE = 5,
			CHARACTER = 6, BOOLEAN = 7, FLOAT = 8, DOUBLE = 9, DICTIONARY = 10, OBJECT = 11,
			OBJECT_ARRAY = 12, PRIMITIVE_ARRAY = 13;

	/** The classes of the tags, by tag. */
	private static final Class[] TYPES = {null, String.class, Integer.class, Long.class,
			Short.class, Byte.class, Character.class, Boolean.class, Float.class, Double.class,
			Dictionary.class, Object.class};

	/** The primitive classes of the tags 2 to 9, by tag. */
	private static final Class[] PRIMITIVES = {null, null, int.class, long.class, short.class,
			byte.class, char.class, boolean.class, float.class, double.class};

	public static void writeValue(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(NULL);
			return;
		}
		Class type = value.getClass();
		if (type.isArray()) {
			Class component = type.getComponentType();
			int length = Array.getLength(value);
			if (component.isPrimitive()) {
				byte tag = tagOf(component, PRIMITIVES);
				out.writeByte(PRIMITIVE_ARRAY);
				out.writeByte(tag);
				out.writeInt(length);
				if (tag == BYTE) {
					out.write((byte[]) value);
				} else {
					for (int i = 0; i < length; i++) {
						writeBody(out, tag, Array.get(value, i));
					}
				}
			} else {
				out.writeByte(OBJECT_ARRAY);
				out.writeByte(tagOf(component, TYPES));
				out.writeInt(length);
				for (int i = 0; i < length; i++) {
					writeValue(out, Array.get(value, i));
				}
			}
			return;
		}
		byte tag = tagOf(type, TYPES);
		if (tag == OBJECT) {
			throw new IOException("Cannot write a value of " + type.getName());
		}
		out.writeByte(tag);
		writeBody(out, tag, value);
	}

	public static Object readValue(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
			case NULL:
				return null;
			case OBJECT_ARRAY: {
				Object array = Array.newInstance(typeOf(in.readByte(), TYPES), in.readInt());
				for (int i = 0, length = Array.getLength(array); i < length; i++) {
					Array.set(array, i, readValue(in));
				}
				return array;
			}
			case PRIMITIVE_ARRAY: {
				byte component = in.readByte();
				Object array = Array.newInstance(typeOf(component, PRIMITIVES), in.readInt());
				if (component == BYTE) {
					in.readFully((byte[]) array);
				} else {
					for (int i = 0, length = Array.getLength(array); i < length; i++) {
						Array.set(array, i, readBody(in, component));
					}
				}
				return array;
			}
			default:
				return readBody(in, tag);
		}
	}

	/** The tag of the class in the table; a Dictionary of any class is DICTIONARY, others OBJECT. */
	private static byte tagOf(Class type, Class[] table) {
		for (byte tag = STRING; tag < table.length; tag++) {
			if (table[tag] == type) {
				return tag;
			}
		}
		return Dictionary.class.isAssignableFrom(type) ? DICTIONARY : OBJECT;
	}

	private static Class typeOf(byte tag, Class[] table) throws IOException {
		if (tag <= NULL || tag >= table.length || table[tag] == null) {
			throw new IOException("Unknown array component tag: " + tag);
		}
		return table[tag];
	}

	private static void writeBody(DataOutputStream out, byte tag, Object value) throws IOException {
		switch (tag) {
			case STRING:
				StringStreamer.writeString(out, (String) value);
				break;
			case INTEGER:
				out.writeInt(((Integer) value).intValue());
				break;
			case LONG:
				out.writeLong(((Long) value).longValue());
				break;
			case SHORT:
				out.writeShort(((Short) value).shortValue());
				break;
			case BYTE:
				out.writeByte(((Byte) value).byteValue());
				break;
			case CHARACTER:
				out.writeChar(((Character) value).charValue());
				break;
			case BOOLEAN:
				out.writeBoolean(((Boolean) value).booleanValue());
				break;
			case FLOAT:
				out.writeFloat(((Float) value).floatValue());
				break;
			case DOUBLE:
				out.writeDouble(((Double) value).doubleValue());
				break;
			default:
				DictionaryStreamer.writeDictionary(out, (Dictionary) value);
		}
	}

	private static Object readBody(DataInputStream in, byte tag) throws IOException {
		switch (tag) {
			case STRING:
				return StringStreamer.readString(in);
			case INTEGER:
				return Integer.valueOf(in.readInt());
			case LONG:
				return Long.valueOf(in.readLong());
			case SHORT:
				return Short.valueOf(in.readShort());
			case BYTE:
				return Byte.valueOf(in.readByte());
			case CHARACTER:
				return Character.valueOf(in.readChar());
			case BOOLEAN:
				return Boolean.valueOf(in.readBoolean());
			case FLOAT:
				return Float.valueOf(in.readFloat());
			case DOUBLE:
				return Double.valueOf(in.readDouble());
			case DICTIONARY:
				return DictionaryStreamer.readDictionary(in, new Hashtable());
			default:
				throw new IOException("Unknown value tag: " + tag);
		}
	}
}
