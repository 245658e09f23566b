package com.zalnoren.mprm.util.metatype.osgi;

import com.zalnoren.mprm.util.metatype.AttributeInfo;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Properties;

/**
 * This class is a Attribute definition. It is derived from the OSGi specification
 * and holds the structure of a single configuration attribute.
 * It keeps a separate required attribute.
 */
public class ADefinitionInfo extends AttributeInfo {

	/*
	 * The value 'required' is true when the attribute is mandatory else
	 * 'required' is false.
	 */
	boolean required = true;

	/**
	 * Initializes a just created AD .
	 */
	public ADefinitionInfo() {
		// does nothing
	}

	/**
	 * Initializes a just created AD
	 * with specified initial values.
	 */
	public ADefinitionInfo(
			String name, 
			String id, 
			String description,
			int syntax, 
			int cardinality, 
			String[] values, 
			String[] labels,
			String[] defaults, 
			Properties properties) {
		// ADCreator passes null properties, so setRange creates the dictionary on first use.
		super(name, id, description, syntax, cardinality, values, labels, defaults, properties);
	}

	/**
	 * Sets the optional state for this AD.
	 */
	public void setOptional() {
		// The flag starts true, and nothing here sets it back once it is cleared.
		required = false;
	}
	
	/**
	 * Stores the given minimum and maximum values in the properties.
	 * 
	 * @param min
	 * @param max
	 */
	void setRange(String min, String max){
		// The dictionary is created lazily. A null bound leaves any earlier "minValue" or
		// "maxValue" entry in place.
		if (properties == null) {
			properties = new ExternalizableDictionary(3);
		}
		if (min != null) {
			properties.put("minValue", min);
		}
		if (max != null) {
			properties.put("maxValue", max);
		}
	}

	/**
	 * Sets the name.
	 */
	protected void setName(String newName) {
		name = newName;
	}

	/**
	 * Sets the description.
	 */
	protected void setDescription(String newDescription) {
		description = newDescription;
	}

	/**
	 * Sets the labels.
	 */
	protected void setLabels(String[] newLabels) {
		labels = newLabels;
	}

	/**
	 * Sets the id.
	 */
	protected void setID(String newId) {
		id = newId;
	}

	/**
	 * Returns the syntax.
	 */
	protected int getSyntax() {
		return syntax;
	}

	/**
	 * Sets the default values.
	 */
	protected void setValues(String[] vals) {
		// This replaces the default values, not the option values.
		defaults = vals;
	}

}
