/*
 * Names the XML elements, attributes and type names of the OSGi MetaType format as string
 * constants. ADCreator implements this interface so that it can use them without qualification
 * when it reads tags and maps types. Element names such as MetaData, OCD, AD and Option are
 * capitalized, while attribute names are lowercase.
 */
package com.zalnoren.mprm.util.metatype.osgi;

/**
 * This interface lists the string used by the
 * {@link OCDCreator MetaData Builder} to define the metatype,
 * defined by the <a href="http://www.osgi.org/">OSGi Alliance</a>. 
 */
public interface MTProviderConstants {
	
	/**
	 * The name of the debug module
	 */
	public final static String DEBUG = "metatype.osgi";

	public final static String METADATA			= "MetaData";
	public final static String LOCALIZATION		= "localization";
	public final static String OCD				= "OCD";
	public final static String ICON				= "Icon";
	public final static String AD				= "AD";
	/**
	 * ADCreator also looks this up with Vector.contains, which uses equals, so the attribute name
	 * must match exactly.
	 */
	public final static String CARDINALITY		= "cardinality";
	public final static String OPTION			= "Option";
	public final static String LABEL			= "label";
	public final static String VALUE			= "value";
	public final static String MIN				= "min";
	public final static String MAX				= "max";
	public final static String TYPE				= "type";
	public final static String SIZE				= "size";
	public final static String ID				= "id";
	public final static String NAME				= "name";
	public final static String DESCRIPTION		= "description";
	public final static String RESOURCE			= "resource";
	public final static String PID				= "pid";
	public final static String DEFAULT			= "default";
	public final static String ADREF			= "adref";
	public final static String CONTENT			= "content";
	/**
	 * The constant name differs from its value, which is "factoryPid".
	 */
	public final static String FACTORY			= "factoryPid";
	public final static String BUNDLE			= "bundle";
	public final static String OPTIONAL			= "optional";
	public final static String OBJECT			= "Object";
	public final static String OCDREF			= "ocdref";
	public final static String ATTRIBUTE		= "Attribute";
	public final static String DESIGNATE		= "Designate";
	public final static String MERGE			= "merge";
	public final static String REQUIRED			= "required";
	
	/**
	 * getType compares these ignoring case and maps each one to an AttributeDefinition syntax
	 * code. CHAR maps to CHARACTER.
	 */
	public final static String INTEGER			= "Integer";
	public final static String STRING			= "String";
	public final static String FLOAT			= "Float";
	public final static String DOUBLE			= "Double";
	public final static String BYTE				= "Byte";
	public final static String LONG				= "Long";
	public final static String CHAR				= "Char";
	public final static String BOOLEAN			= "Boolean";
	public final static String SHORT			= "Short";
}
