package org.welnetra.services.metatype;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.osgi.service.metatype.AttributeDefinition;

/**
 * Turns attribute values given as text into objects of an attribute syntax and compares them.
 */
public class Util {

	/**
	 * Makes an object of the syntax from the text: a String, Integer, Long, Short, Byte, Character,
	 * Double, Float, Boolean, BigInteger (9) or BigDecimal (10). Gives null for a null text and for
	 * a syntax that has no single value form.
	 *
	 * @throws IllegalArgumentException when the text is no value of the syntax
	 */
	public static Object makeObject(String value, int syntax) {
		if (value == null) {
			return null;
		}
		switch (syntax) {
			case AttributeDefinition.STRING:
				return value;
			case AttributeDefinition.INTEGER:
				return Integer.valueOf(value);
			case AttributeDefinition.LONG:
				return Long.valueOf(value);
			case AttributeDefinition.SHORT:
				return Short.valueOf(value);
			case AttributeDefinition.BYTE:
				return Byte.valueOf(value);
			case AttributeDefinition.CHARACTER:
				if (value.length() != 1) {
					throw new IllegalArgumentException("Not a single character: " + value);
				}
				return Character.valueOf(value.charAt(0));
			case AttributeDefinition.DOUBLE:
				return Double.valueOf(value);
			case AttributeDefinition.FLOAT:
				return Float.valueOf(value);
			case AttributeDefinition.BOOLEAN:
				return Boolean.valueOf(value);
			case 9: // big integer
				return new BigInteger(value);
			case 10: // big decimal
				return new BigDecimal(value);
			default:
				return null;
		}
	}

	/**
	 * Returns a negative number, zero or a positive number as first is less than, equal to or
	 * greater than second, both objects of the syntax as {@link #makeObject(String, int)} makes them.
	 *
	 * @throws IllegalArgumentException when values of the syntax have no order
	 */
	public static int compareObjects(Object first, Object second, int syntax) {
		switch (syntax) {
			case AttributeDefinition.STRING:
			case AttributeDefinition.INTEGER:
			case AttributeDefinition.LONG:
			case AttributeDefinition.SHORT:
			case AttributeDefinition.BYTE:
			case AttributeDefinition.CHARACTER:
			case AttributeDefinition.DOUBLE:
			case AttributeDefinition.FLOAT:
			case 9: // big integer
			case 10: // big decimal
				return ((Comparable) first).compareTo(second);
			default:
				throw new IllegalArgumentException("Values of syntax " + syntax + " have no order");
		}
	}
}
