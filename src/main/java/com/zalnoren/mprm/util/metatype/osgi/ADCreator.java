/*
 * Turns one parsed AD tag into an ADefinitionInfo. It checks that id and type are present, maps
 * the type name to an AttributeDefinition syntax code with getType, and builds the default array,
 * splitting it with separateString when cardinality is not zero. Option child tags become parallel
 * value and label arrays through toStringArray, and the optional flag and min/max range are set
 * only after the object is built. Missing id, type, option label or option value, or an unknown
 * type, throws IllegalArgumentException. A non-numeric cardinality lets Integer.parseInt's
 * NumberFormatException escape.
 */
package com.zalnoren.mprm.util.metatype.osgi;

import com.zalnoren.util.xml.Tag;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.service.metatype.AttributeDefinition;

/**
 * This is a utility class that provides functionality for creation of Attributes
 * Definition info.
 */
public class ADCreator implements MTProviderConstants{
	/**
	 * This method will create an {@link ADefinitionInfo}  instance using the
	 * information provided in the {@link Tag} metadata instance.
	 */
	public static ADefinitionInfo handleAttributeDefinition(Tag tag) {
		// Names are collected so that the default check below can tell an explicit cardinality
		// attribute from an absent one; both give cardinality 0.
		Enumeration names = tag.getAttributeNames();
		Vector attrNames = new Vector(5, 2);
		if (names != null) {
			while (names.hasMoreElements()) {
				attrNames.addElement(names.nextElement());
			}
		}

		String adname = tag.getAttribute(NAME);
		String description = tag.getAttribute(DESCRIPTION);
		String id = tag.getAttribute(ID);
		if (id == null) {
			throw new IllegalArgumentException("Missing or empty valued attribute 'id' at line " + tag.getLine());
		}

		String attr = tag.getAttribute(TYPE);
		if (attr == null) {
			throw new IllegalArgumentException("Missing attribute 'type' at line " + tag.getLine());
		}

		int type = getType(attr);
		attr = tag.getAttribute(CARDINALITY);
		// An absent cardinality counts as 0, the same as an explicit "0".
		int cardinality = attr == null ? 0 : Integer.parseInt(attr);

		String min = tag.getAttribute(MIN);
		String max = tag.getAttribute(MAX);

		String defaults = tag.getAttribute(DEFAULT);
		// Throws only when the cardinality attribute is written out as 0 and no default is given.
		// With no cardinality attribute and no default, the method goes on.
		if (defaults == null && attrNames.contains(CARDINALITY) && cardinality == 0) {
			throw new IllegalArgumentException("Default value cannot be null when cardinality is zero on : " + tag.getLine() + " line." );
		} else {
			// With cardinality 3 and default "a,b,c" the result is {"a","b","c"}. With cardinality
			// 0 and default "a,b" the result is {"a,b"}, kept whole. A missing default with
			// cardinality 0 gives a one-element array holding null.
			String[] def = (cardinality == 0) ? new String[]{defaults} : separateString(defaults);
			
			attr = tag.getAttribute(REQUIRED);
			// Boolean.valueOf is true only for "true" in any case, so "no" or "yes" both make the
			// attribute optional.
			boolean required = (attr == null) ? true : Boolean.valueOf(attr).booleanValue();
			
			Vector values = null;
			Vector labels = null;
			// Only children whose name equals Option, ignoring case, are read; any other child is
			// skipped.
			for (int i = 0; i < tag.size(); i++) {
				Tag tmp = tag.getTagAt(i);
				if (OPTION.equalsIgnoreCase(tmp.getName())) {
					String label = tmp.getAttribute(LABEL);
					if (label == null) {
						throw new IllegalArgumentException("Missing or empty valued attribute 'label' at Line " + tag.getLine());
					}
					String value = tmp.getAttribute(VALUE);
					if (value == null) {
						throw new IllegalArgumentException("Missing or empty valued attribute 'value' at line " + tag.getLine());
					}
	
					// Both vectors are created together on the first option, so with no options
					// both stay null and the constructor receives null arrays.
					if (labels == null) {
						labels = new Vector(5);
						values = new Vector(5);
					}
					labels.addElement(label);
					values.addElement(value);
				}
			}
			// Properties start as null; setRange creates them when a bound is present.
			ADefinitionInfo ad = new ADefinitionInfo(adname, 
					id, description, type, cardinality, toStringArray(values), toStringArray(labels), def, null);
			
			if(!required){
				ad.setOptional();
			}
			// Bounds are stored as raw strings and are not checked against the type.
			if(min != null || max != null){
				ad.setRange(min, max);
			}
			return ad;
		}
	}

	/**
	 * Returns array consisting of the elements in the specified vector
	 */
	private static final String[] toStringArray(Vector inVector) {
		String[] toReturn = null;
		// Gives null, not an empty array, for a null or empty vector.
		if (inVector != null && inVector.size() != 0) {
			toReturn = new String[inVector.size()];
			inVector.copyInto(toReturn);
		}
		return toReturn;
	}
	
	/**
	 * Returns the syntax code for the given type name.
	 */
	private static int getType(String type) {
		// Matching ignores case, so "integer" and "INTEGER" both give AttributeDefinition.INTEGER.
		if (type.equalsIgnoreCase(STRING)) {
			return AttributeDefinition.STRING;
		} else if (type.equalsIgnoreCase(LONG)) {
			return AttributeDefinition.LONG;
		} else if (type.equalsIgnoreCase(DOUBLE)) {
			return AttributeDefinition.DOUBLE;
		} else if (type.equalsIgnoreCase(FLOAT)) {
			return AttributeDefinition.FLOAT;
		} else if (type.equalsIgnoreCase(INTEGER)) {
			return AttributeDefinition.INTEGER;
		} else if (type.equalsIgnoreCase(BYTE)) {
			return AttributeDefinition.BYTE;
		} else if (type.equalsIgnoreCase(CHAR)) {
			// The name "Char" maps to the CHARACTER syntax code.
			return AttributeDefinition.CHARACTER;
		} else if (type.equalsIgnoreCase(BOOLEAN)) {
			return AttributeDefinition.BOOLEAN;
		} else if (type.equalsIgnoreCase(SHORT)) {
			return AttributeDefinition.SHORT;
		} 
		throw new IllegalArgumentException("Wrong valued attribute type : 'type'" );
	}
	
	/**
	 * Separate the values.
	 */
	static final String[] separateString (String str) {
		if (str == null){
			return null;
		}
		
		int count= 0;
		
		// StringTokenizer drops empty tokens and keeps spaces, so "a,,b" gives {"a","b"} and "a,
		// b" gives {"a"," b"}.
		StringTokenizer tokenizer = new StringTokenizer(str, ",");
		// A string made only of commas, such as ",", has no tokens and returns null.
		if ((count = tokenizer.countTokens()) <= 0) {
			return null;
		}

		String[] array = new String[count];
		int ix = 0;
		while (tokenizer.hasMoreTokens()) {
			array[ix] = tokenizer.nextToken();
			ix++;
		}

		return array;
	}
}
