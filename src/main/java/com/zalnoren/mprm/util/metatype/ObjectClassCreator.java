/*
 * Builds ObjectClassInfo and AttributeInfo trees from already parsed metatype XML elements, giving
 * each error as an IllegalArgumentException that carries the element's line. Each builder walks an
 * element's children in a fixed order with an index cursor: it reads fixed leading children by
 * position, then runs one loop per optional section that keeps advancing while the child name
 * matches. When the last child is consumed the cursor is pushed to n + 1, so later "index <= n"
 * checks mean that subTag still holds a child nobody has consumed yet. Attributes are sorted by
 * their modifier into four buckets through classify and copyAttributes. Attribute ids are
 * collected in a Hashtable so that later attribute-ref children, and nested objectclass children,
 * can resolve them.
 */
package com.zalnoren.mprm.util.metatype;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.xml.TagClass;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.metatype.AttributeDefinition;

/**
 * Class containing helper methods for creating
 * ObjectClassDefinition objects.
 * All public methods throw <code>IllegalArgumentException</code>
 * if underlying document is faulty.
 */

public class ObjectClassCreator {
	
	/* Tag name defs */
	public static final String PROVIDER = "metatype-provider";
	public static final String OBJECTCLASS = "objectclass";
	public static final String LIGHT_OBJECTCLASS = "light-objectclass";
	public static final String CONFIGOBJECT = "configobject";
	public static final String LOCALE = "locale";
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String REFID = "refid";
	public static final String DESCRIPTION = "description";
	public static final String ICON = "icon";
	public static final String SIZE = "size";
	public static final String ATTRIBUTE = "attribute";
	public static final String ATTRIBUTE_REF = "attribute-ref";
	public static final String LIGHT_ATTRIBUTE = "light-attribute";
	public static final String MODIFIER = "modifier";
	public static final String REQUIRED = "req";
	public static final String OPTIONAL = "opt";
	public static final String INPUT = "in";
	public static final String OUTPUT = "out";
	public static final String LOAD = "load";
	public static final String FALSE = "false";
	public static final String SELECTED_PAIRS = "selected-pairs";
	public static final String KEY = "key";
	public static final String CARDINALITY = "cardinality";
	public static final String NULL = "&null;";
	public static final String INTEGER = "&int;";
	public static final String BYTE = "&byte;";
	public static final String BOOLEAN = "&boolean;";
	public static final String STRING = "&string;";
	public static final String BIGINTEGER = "&biginteger;";
	public static final String BIGDECIMAL = "&bigdecimal;";
	public static final String LONG = "&long;";
	public static final String SHORT = "&short;";
	public static final String CHARACTER = "&char;";
	public static final String DOUBLE = "&double;";
	public static final String FLOAT = "&float;";
	public static final String DICTIONARY = "&dictionary;";
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	public static final String ARRAY = "array";
	public static final String SCALAR = "scalar";
	public static final String PROPERTY = "property";
	public static final String LABEL = "label";
	
	/**
	 * Method used to create ObjectClassDefinition objects from 'configobject' tag.
	 * @param tag - self-sufficient configobject tag.
	 * @return - <code>ObjectClassDefinition tree View</code> object.
	 */
	public static ObjectClassInfo makeConfigObject(TagClass tag)
		throws IllegalArgumentException
	{
		// Cursor over the tag's children; the id must be the first child and must have content.
		int index = 0;
		
		String id = getNamedTagContent(tag, index++, ID, true);
		
		// One slot per entry of ATTR_DEF_TYPES; a slot stays null when no attribute uses that
		// modifier.
		AttributeInfo[][] attributeA = new AttributeInfo[ATTR_DEF_TYPES.length][];
		
		int n = tag.size();
		
		if (index < n) {
			TagClass subTag = tag.getTagAt(index++);
			Vector[] attributeV = new Vector[ATTR_DEF_TYPES.length];

			// Fill ADs
			while (true)
			{
				String tagName = subTag.getName();
				
				// Both light-attribute and attribute children are parsed the light way here, so
				// only their id and default value are read.
				if (LIGHT_ATTRIBUTE.equals(tagName) || ATTRIBUTE.equals(tagName)) {
					AttributeInfo attribute = makeLightAttribute(subTag);
					
					String modifier = subTag.getAttribute(MODIFIER);
					
					if (modifier == null) {
						// Without a modifier an attribute goes into the required bucket.
						modifier = REQUIRED;
					}
					
					if (!classify(attribute, attributeV, ATTR_DEF_TYPES, modifier)) {
						throw new IllegalArgumentException(
							"Unknown '" + MODIFIER + "' attribute value '" + modifier + "'. Line " + subTag.getLine()
						);
					}
					
					// If more children remain, the next one is fetched and the loop goes on;
					// otherwise the cursor is pushed past n and the buckets are copied out below.
					if (index != n) {
						subTag = tag.getTagAt(index++);
						continue;
					}
					else {
						index ++;
					}
				}
				
				// Reached either after the last child or at the first child that is not an
				// attribute; any children after that are ignored.
				copyAttributes(attributeV, attributeA);
				
				break;
			}
		}
		
		Dictionary modifiers = getModifiers(tag);
		
		// A config object has no name, description, icons or nested classes; the four buckets go
		// in ATTR_DEF_TYPES order (req, opt, in, out).
		return new ObjectClassInfo(
			"",
			id,
			"",
			attributeA[0],
			attributeA[1],
			attributeA[2],
			attributeA[3],
			null,
			null,
			modifiers
		);
	}
	
	/**
	 * Method used to create ObjectClassDefinition objects from 'objectclass' tag.
	 * @param tag - self-sufficient objectclass tag.
	 * @return - <code>ObjectClassDefinition tree View</code> object.
	 */
	public static ObjectClassInfo makeObjectDefinition(TagClass tag)
		throws IllegalArgumentException
	{
		// Null means there are no inherited attribute ids, so only ids declared inside this
		// element and its own nested classes can be referenced.
		return makeOCD(tag, null);
	}
	
	/**
	 * Method refactoring {@link #makeObjectDefinition(TagClass)} to ensure
	 * root ObjectClasDefinition object can find its referenced embedded Attribute Definitions.
	 */
	private static ObjectClassInfo makeOCD(TagClass tag, Hashtable superDefinitions)
		throws IllegalArgumentException
	{
		// Reads getTagAt(0) without a guard, so the element needs at least one child.
		int index = 0;
		String tName = tag.getTagAt(index).getName();
		
		// An optional leading locale child is skipped and not stored.
		if (LOCALE.equals(tName)) {
			index++;
		}
				
		// Name, id and description must follow in that order; only the id may not be empty, while
		// empty name or description content becomes "".
		String name = getNamedTagContent(tag, index++, NAME, false);
		
		String id = getNamedTagContent(tag, index++, ID, true);
		
		String description = getNamedTagContent(tag, index++, DESCRIPTION, false);
		
		HashIntObjNS icons = null;
		
		AttributeInfo[][] attributeA = new AttributeInfo[ATTR_DEF_TYPES.length][];
		
		ObjectClassInfo[] nested = null;
		
		int n = tag.size();
		
		if (index < n) {
			TagClass subTag = tag.getTagAt(index++);
			
			// Icon children are keyed by their integer size attribute, and the path is the element
			// content; for example size="16" with content "a.gif" puts 16 -> "a.gif".
			while (ICON.equals(subTag.getName())) {
				String iSize = subTag.getAttribute(SIZE);
				
				if (iSize == null) {
					throw new IllegalArgumentException(
						"Missing or empty valued attribute '" + SIZE + "'. Line " + subTag.getLine()
					);
				}
				
				int size;
				
				try {
					size = Integer.parseInt(iSize);
				}
				catch (NumberFormatException nfExc) {
					throw new IllegalArgumentException(
						"Illegal '" + SIZE +"' attribute value '" + iSize + "'. Line " + subTag.getLine()
					);
				}
				
				String iPath = subTag.getContent();
				
				if ((iPath == null) || (iPath.length() == 0)) {
					throw new IllegalArgumentException(
						"Empty valued '" + ICON + "' element. Line " + subTag.getLine()
					);
				}
				
				if (icons == null) {
					icons = new HashIntObjNS(1, 1.0);
				}
				
				icons.put(size, iPath);
				
				// Last child consumed: index becomes n + 1 so every later "index <= n" section is
				// skipped.
				if (index == n) {
					index++;
					break;
				}
				
				subTag = tag.getTagAt(
					index++
				);
			}
			
			// True only while subTag holds a child that has not been consumed yet.
			if (index <= n) {
				Vector[] attributeV = new Vector[ATTR_DEF_TYPES.length];
								
				Hashtable attrDefinitions = null;
				
				// The inherited ids are copied into a new table so that ids declared here are
				// visible to this class and its nested classes but never added to the caller's
				// table.
				if (superDefinitions != null) {
					attrDefinitions = new Hashtable();
					Enumeration e = superDefinitions.keys();
					
					while(e.hasMoreElements()) {
						Object attrKey = e.nextElement();
						attrDefinitions.put(attrKey, superDefinitions.get(attrKey));
					}
				}
								
				// Fill ADs
				while (true) {
					String tagName = subTag.getName();
					
					// The attribute section ends at the first child that is not a full attribute.
					if (!ATTRIBUTE.equals(tagName)) {
						break;
					}
					
					// Unlike light attributes, a full attribute here must state its modifier
					// explicitly.
					String modifier = subTag.getAttribute(MODIFIER);
					
					if (modifier == null) {
						throw new IllegalArgumentException(
							"Missing or empty valued attribute '" + MODIFIER + "'. Line " + subTag.getLine()
						);
					}
					
					AttributeInfo attribute = makeAttribute(subTag);
					
					if (!classify(attribute, attributeV, ATTR_DEF_TYPES, modifier)) {
						throw new IllegalArgumentException(
							"Unknown '" + MODIFIER + "' attribute value '" + modifier + "'. Line " + subTag.getLine()
						);
					}
					
					String attrId = subTag.getAttribute(ID);
										
					// Only attributes with an id attribute can later be the target of
					// attribute-ref.
					if (attrId != null) {
						// The table is created on the first id; an id already present, whether
						// inherited or declared earlier here, is rejected as a duplicate.
						if (attrDefinitions == null) {
							attrDefinitions = new Hashtable(7);
						}
						else if (attrDefinitions.get(attrId) != null) {
							throw new IllegalArgumentException(
								"Duplicate attribute id '" + attrId + "'. Line " + subTag.getLine()
							);
						}
						
						attrDefinitions.put(attrId, attribute);
					}
					
					if (index == n) {
						index++;
						break;
					}
					
					subTag = tag.getTagAt(
						index++
					);
				}
				
				if (index <= n) {
					// Fill ARs
					while (ATTRIBUTE_REF.equals(subTag.getName())) {
						// A reference is only possible when some attribute id was inherited or
						// declared above.
						if (attrDefinitions == null) {
							throw new IllegalArgumentException(
								"No referable objects present. Line " + subTag.getLine()
							);
						}
						
						// The reference is resolved before its modifier is checked, so an unknown
						// refid is reported first.
						AttributeInfo attributeRef = makeAttributeRef(subTag, attrDefinitions);

						String modifier = subTag.getAttribute(MODIFIER);
						
						if (modifier == null) {
							throw new IllegalArgumentException(
								"Missing or empty valued attribute '" + MODIFIER + "'. Line " + subTag.getLine()
							);
						}
						
						if (!classify(attributeRef, attributeV, ATTR_DEF_TYPES, modifier)) {
							throw new IllegalArgumentException(
								"Unknown '" + MODIFIER + "' attribute value '" + modifier + "'. Line " + subTag.getLine()
							);
						}
						
						if (index == n) {
							index++;
							break;
						}
						
						subTag = tag.getTagAt(
							index++
						);
					}
				}
				
				if (index <= n) {			
					// Fill light ADs
					while (LIGHT_ATTRIBUTE.equals(subTag.getName())) {				
						// Light attributes default to the required modifier, as in
						// makeConfigObject.
						AttributeInfo attribute = makeLightAttribute(subTag);
						
						String modifier = subTag.getAttribute(MODIFIER);
						
						if (modifier == null) {
							modifier = REQUIRED;
						}
						
						if (!classify(attribute, attributeV, ATTR_DEF_TYPES, modifier)) {
							throw new IllegalArgumentException(
								"Unknown '" + MODIFIER + "' attribute value '" + modifier + "'. Line " + subTag.getLine()
							);
						}
						
						if (index == n) {
							index++;
							break;
						}
						
						subTag = tag.getTagAt(
							index++
						);
					}
				}
				
				// Buckets are frozen into arrays here, after all three attribute sections and
				// before nested classes are read.
				copyAttributes(attributeV, attributeA);
				
				if (index <= n) {
					Vector ocds = null;
					
					while (LIGHT_OBJECTCLASS.equals(subTag.getName())) {
						// A light objectclass only carries the id taken from its first child; no
						// attributes or icons are read for it.
						String ocId = getNamedTagContent(subTag, 0, ID, true);
						
						ObjectClassInfo ocd = new ObjectClassInfo(
							ocId
						);
						
						if (ocds == null) {
							// Capacity n - index + 1 counts the remaining children including
							// subTag; for example with n = 10 and index = 7, subTag sits at
							// position 6 and positions 6 to 9 give 4.
							ocds = new Vector(n - index + 1);
						}
						
						ocds.addElement(ocd);
						
						if (index == n) {
							index++;
							break;
						}
						
						subTag = tag.getTagAt(
							index++
						);
					}
					
					// Full nested classes are parsed by recursion and receive this level's id
					// table, which may be null when no id was seen.
					while (OBJECTCLASS.equals(subTag.getName())) {
						ObjectClassInfo ocd = makeOCD(subTag, attrDefinitions);
						
						if (ocds == null) {
							ocds = new Vector(n - index + 1);
						}
						
						ocds.addElement(ocd);
						
						if (index == n) {
							index++;
							break;
						}
						
						subTag = tag.getTagAt(
							index++
						);
					}
					
					// Light and full nested classes share one array, light ones first, in document
					// order.
					if (ocds != null) {
						nested = new ObjectClassInfo[ocds.size()];
						ocds.copyInto(nested);
					}
				}
			}			
		}
		
		// Modifiers come from the load attribute of this element itself.
		Dictionary modifiers = getModifiers(tag);
		
		return new ObjectClassInfo(
			name,
			id,
			description,
			attributeA[0],
			attributeA[1],
			attributeA[2],
			attributeA[3],
			icons,
			nested,
			modifiers
		);
	}
	
	/**
	 * Builds a copy of the referenced definition that keeps all of its definition fields but takes
	 * its modifiers from the reference element and has null properties; attributes must be
	 * non-null and map refid strings to AttributeInfo.
	 */
	public static AttributeInfo makeAttributeRef(TagClass tag, Hashtable attributes) {
		String refId = tag.getAttribute(REFID);
		
		if ((refId == null) || (refId.length() == 0)) {
			throw new IllegalArgumentException(
				"Missing or empty valued attribute '" + REFID + "'. Line " + tag.getLine()
			);
		}
		
		AttributeInfo referenced = (AttributeInfo) attributes.get(refId);
		
		if (referenced == null) {
			throw new IllegalArgumentException(
				"Unresolved reference '" + refId + "'. Line " + tag.getLine()
			);
		}
		
		// Each reference gets its own load modifier, so the same definition can be used with
		// different load values.
		Dictionary modifiers = getModifiers(tag);
		
		return new AttributeInfo(
			referenced.name,
			referenced.id,
			referenced.description,
			referenced.syntax,
			referenced.cardinality,
			referenced.values,
			referenced.labels,
			referenced.defaults,
			referenced.syntaxes,
			modifiers,
			null
		);
	}
	
	/**
	 * Method used to create Light Attribute Definitions out of their XML representation.
	 * @param tag - <code>&lt;light-attribute /&gt;</code> node.
	 * @return <code>AttributeDefinition tree View</code>
	 */
	private static AttributeInfo makeLightAttribute(
		TagClass tag
	) throws IllegalArgumentException {
		// The id must be the first child with content; every later child is scanned, and any child
		// other than value is skipped.
		int index = 0;
		String id = getNamedTagContent(tag, index++, ID, true);
		String[] def = null;
		int[] syntaxes = null;
		
		int n = tag.size();
		
		while (index < n) {
			TagClass subTag = tag.getTagAt(index++);
			
			// When several value children appear, the last one wins.
			if (VALUE.equals(subTag.getName())) {
				int size = subTag.size();
				
				if (size == 0) {
					throw new IllegalArgumentException(
						"Empty '" + VALUE + "' element content. Line " + subTag.getLine()
					);
				}
				
				TagClass defTag = subTag.getTagAt(0);
				String dfName = defTag.getName();
				
				// A scalar with no content gives a one-element default of "".
				if (SCALAR.equals(dfName)) {
					String content = defTag.getContent();
					
					if (content == null) {
						content = "";
					}
					
					def = new String[] { content };
				}
				else if (ARRAY.equals(dfName)) {
					def = getArray(defTag);
				}
				else if (PROPERTY.equals(dfName)) {
					// For a property list every child of value must be a property element; the
					// first one is already known to be one.
					TagClass[] dfltTags = new TagClass[size];
					dfltTags[0] = defTag;
					
					for (int i = 1; i < size; i++) {
						defTag = subTag.getTagAt(i);
						dfName = defTag.getName();
						
						if (PROPERTY.equals(dfName)) {
							dfltTags[i] = defTag;
						}
						else {
							throw new IllegalArgumentException(
								"Invalid '" + dfName + "' element at line " + defTag.getLine() +
									". '" + PROPERTY + "' tag expected."
							);
						}
					}
					
					// One syntax slot per property; getProperties fills it and returns key/default
					// pairs.
					syntaxes = new int[size];
					
					def = getProperties(dfltTags, syntaxes);
				}
				else {
					throw new IllegalArgumentException(
						"Invalid '" + dfName + "' element at line " + defTag.getLine()
					);
				}
			}
		}
		
		Dictionary modifiers = getModifiers(tag);
		
		// Light attributes have no name or description, -1 for syntax and cardinality, and no
		// option lists or properties.
		return new AttributeInfo(
			"",
			id,
			"",
			-1,
			-1,
			null,
			null,
			def,
			syntaxes,
			modifiers,
			null
		);
	}
	
	/**
	 * Method used to create Attribute Definitions out of their XML representation.
	 * @param tag - <code>&lt;attribute /&gt;</code> node.
	 * @return <code>AttributeDefinition tree View</code>
	 */
	public static AttributeInfo makeAttribute(
		TagClass tag
	) throws IllegalArgumentException {
		String[] values;
		String[] labels;
		String[] def;
		int[] syntaxes;
		ExternalizableDictionary properties;
		
		int index = 0;
		// The first four children must be name, id, description and type in that order; only id
		// and type need content.
		String name = getNamedTagContent(tag, index++, NAME, false);
		String id = getNamedTagContent(tag, index++, ID, true);
		String description = getNamedTagContent(tag, index++, DESCRIPTION, false);
		
		TagClass subTag = getNamedTag(tag, index++, TYPE);
		String typeText = subTag.getContent();
		
		if ((typeText == null) || (typeText.length() == 0)) {
			throw new IllegalArgumentException(
				"Empty '" + TYPE + "' element content at line " + subTag.getLine()
			);
		}
		
		// Type text may be written as int, &int, int; or &int;, and any other value throws.
		int syntax = getSyntax(typeText, subTag);
		// Cardinality stays 0 when the optional cardinality element is absent.
		int cardinality = 0;
		properties = null;
		labels = null;
		values = null;
		def = null;
		syntaxes = null;
		
		int n = tag.size();
		
		if (index < n) {
			subTag = tag.getTagAt(index++);
			String tName = subTag.getName();
			
			if (CARDINALITY.equals(tName)) {
				String card = subTag.getContent();
				
				if ((card == null) || (card.length() == 0)) {
					throw new IllegalArgumentException(
						"Empty '" + CARDINALITY + "' element content. Line " + subTag.getLine()
					);
				}
				
				try {
					cardinality = Integer.parseInt(card);
				}
				catch (NumberFormatException nfExc) {
					throw new IllegalArgumentException(
						"Illegal cardinality value '" + card+ "'. Line " + subTag.getLine()
					);
				}
				
				// Looks at the next child without consuming it; if cardinality was the last child,
				// index becomes n + 1 and every later section is skipped.
				if (index < n) {
					subTag = tag.getTagAt(index);
				}
				
				index++;
			}
			
			if (index <= n) {
				// Define property
				while (KEY.equals(subTag.getName())) {
					String kName = subTag.getAttribute(NAME);
					
					if (kName == null) {
						throw new IllegalArgumentException(
							"Missing or empty valued attribute '" + NAME + "'. Line " + subTag.getLine()
						);
					}
					
					String kValue = subTag.getAttribute(VALUE);
					
					if (kValue == null) {
						throw new IllegalArgumentException(
							"Missing or empty valued attribute '" + VALUE + "'. Line " + subTag.getLine()
						);
					}
					
					Object obj;
					
					if (properties == null) {
						properties = new ExternalizableDictionary(2, 1f);
					}
					
					obj = properties.get(kName);
					
					// The first value for a name is stored as a String; a second one turns the
					// entry into a Vector holding both, and later ones are appended.
					if (obj == null) {
						properties.put(kName, kValue);
					}
					else {
						Vector v = null;
						
						if (obj instanceof String) {
							v = new Vector(3);
							v.addElement(obj);
							
							properties.put(kName, v);
						}
						else if (obj instanceof Vector) {
							v = (Vector)obj;
						}
						
						v.addElement(kValue);
					}
					
					if (index == n) {
						index++;
						break;
					}
					
					subTag = tag.getTagAt(
						index++
					);
				}
				
				// Each multi-valued entry is turned into a String[]; single values stay plain
				// Strings, so readers must handle both types.
				if (properties != null) {
					Enumeration e = properties.keys();
					
					while (e.hasMoreElements()) {
						Object key = e.nextElement();
						Object value = properties.get(key);
						
						if (value instanceof Vector) {
							String[] val = new String[((Vector)value).size()];
							((Vector)value).copyInto(val);
							
							properties.put(key, val);
						}
					}
				}
				
				// At most one value child is read after the keys, then at most one selected-pairs
				// child.
				if (index <= n) {
					// Define default value
					if (VALUE.equals(subTag.getName())) {
						int size = subTag.size();
						
						if (size == 0) {
							throw new IllegalArgumentException(
								"Child elements required. Line " + subTag.getLine()
							);
						}
						
						TagClass defTag = subTag.getTagAt(0);
						String dfName = defTag.getName();
						
						if (SCALAR.equals(dfName)) {
							String content = defTag.getContent();
							
							if (content == null) {
								content = "";
							}
							
							def = new String[] { content };
							
							// Only a second scalar child is rejected; any other extra child after
							// the first scalar is ignored.
							if (subTag.size() > 1) {
								if (SCALAR.equals(subTag.getTagAt(1).getName())) {
									throw new IllegalArgumentException(
										"More than one scalar values should be enclosed in <"+ARRAY+
											"> tag. Line " + defTag.getLine()
									);
								}
							}
						}
						else if (ARRAY.equals(dfName)) {
							def = getArray(defTag);
							
							// Zero cardinality means a single value, so an array default needs a
							// non-zero cardinality.
							if (cardinality == 0) {
								throw new IllegalArgumentException(
									"Invalid '" + ARRAY + "' element for 0 cardinality. Line " + defTag.getLine()
								);
							}
							
							// The array may not be longer than the absolute cardinality; for
							// example cardinality -3 with four scalars throws, while three pass.
							if (def.length > ((cardinality > 0) ? cardinality : -cardinality)) {
								throw new IllegalArgumentException(
									"Longer than allowed default value length. Line "+ defTag.getLine()
								);
							}
						}
						else if (PROPERTY.equals(dfName)) {
							// 12 is the DICTIONARY syntax
							if (syntax != 12) {
								throw new IllegalArgumentException(
									"Invalid '" + PROPERTY + "' element for non DICTIONARY syntax at line " + defTag.getLine()
								);
							}
							
							// Every child of value must be a property; the key/default pairs and
							// their syntaxes come from getProperties.
							TagClass[] dfltTags = new TagClass[size];
							dfltTags[0] = defTag;
							
							for (int i = 1; i < size; i++) {
								defTag = subTag.getTagAt(i);
								
								dfName = defTag.getName();
								
								if (PROPERTY.equals(dfName)) {
									dfltTags[i] = defTag;
								}
								else {
									throw new IllegalArgumentException(
										"Invalid '" + dfName + "' element at line " + defTag.getLine() + ". '" + PROPERTY + "' element expected."
									);
								}
							}
							
							syntaxes = new int[size];
							
							def = getProperties(dfltTags, syntaxes);
						}
						else {
							throw new IllegalArgumentException(
								"Invalid '" + dfName + "' element. Line " + defTag.getLine()
							);
						}
						
						// Moves subTag to the next child if there is one; index moves past n after
						// the last child, which skips selected-pairs.
						if (index < n) {
							subTag = tag.getTagAt(index);
						}
						
						index++;
					}
					
					if (index <= n) {
						if (SELECTED_PAIRS.equals(subTag.getName())) {
							int size = subTag.size();
							
							// An odd child count means the last child has no partner; with 5
							// children the element at position 4 is named in the error.
							if (size % 2 == 1) {
								size--;
								TagClass nonPaired = subTag.getTagAt(size);
								
								throw new IllegalArgumentException(
									"Non-paired element '" +nonPaired.getName()+ "' at line " + nonPaired.getLine()
								);
							}
							
							// Children are read as label/value pairs, so 4 children give 2
							// options.
							size = size / 2;
							
							if (size == 0) {
								throw new IllegalArgumentException(
									"Child elements required. Line " + subTag.getLine()
								);
							}
							
							labels = new String[size];
							values = new String[size];
							makeEnumerated(subTag, labels, values);
						}
					}
				}
			}
		}
		
		Dictionary modifiers = getModifiers(tag);
		
		// Name, description, option lists, default and properties are null or empty when their
		// elements are absent.
		return new AttributeInfo(
			name,
			id,
			description,
			syntax,
			cardinality,
			values,
			labels,
			def,
			syntaxes,
			modifiers,
			properties
		);
	}
	
	/**
	 * Method creating an default value out of its XML representation.
	 * @param arrayTag - <code>&lt;array /&gt;</code> node.
	 * @return <code>String[] object representation</code>
	 */
	public static String[] getArray(TagClass arrayTag) throws IllegalArgumentException
	{
		// One entry per child, and every child must be a scalar; an empty array element gives a
		// zero-length result.
		String[] arr = new String[arrayTag.size()];
		TagClass subTag;
		
		for (int i = 0; i < arr.length; i++) {
			subTag = arrayTag.getTagAt(i);
			if (!SCALAR.equals(subTag.getName())) {
				throw new IllegalArgumentException(
					"Illegal element '" + subTag.getName() + "' at line " + subTag.getLine() +". '" + SCALAR + "' element expected."
				);
			}
			arr[i] = subTag.getContent();
			if (arr[i] == null) {
				// A scalar with no content counts as the empty string, not null.
				arr[i] = "";
			}
		}
		
		return arr;
	}
	
	/**
	 * Returns key/default pairs, with the key of tags[i] at 2*i and its scalar default at 2*i + 1,
	 * and writes the syntax of tags[i] into syntaxes[i], which must have at least tags.length
	 * slots.
	 */
	public static String[] getProperties(TagClass[] tags, int[] syntaxes)
		throws IllegalArgumentException
	{
		// For example two property tags give a four-slot array: key0, default0, key1, default1.
		String[] defaultValue = new String[tags.length * 2];
		
		for (int i = 0; i < tags.length; i++) {
			TagClass tag = tags[i];
			String key = tags[i].getAttribute(KEY);
			
			if (key == null) {
				throw new IllegalArgumentException(
					"Missing or empty valued attribute '" + KEY + "'. Line " + tag.getLine()
				);
			}
			
			// The first child of each property must be a type element with content.
			TagClass subTag = getNamedTag(tag, 0, TYPE);
			String typeText = subTag.getContent();
			
			if ((typeText == null) || (typeText.length() == 0)) {
				throw new IllegalArgumentException(
					"Empty '" + TYPE + "' element content at line " + subTag.getLine()
				);
			}
			
			defaultValue[2*i] = key;
			syntaxes[i] = getSyntax(typeText, subTag);
			
			// 12 is the DICTIONARY syntax
			if (syntaxes[i] == 12) {
				throw new IllegalArgumentException(
					"Illegal DICTIONARY syntax. Line " + tag.getLine()
				);
			}
				
			// The default is read only when the second child is a scalar; otherwise its odd slot
			// stays null.
			if (tag.size() > 1) {
				tag = tag.getTagAt(1);
				
				if (SCALAR.equals(tag.getName()))
				{
					typeText = tag.getContent();
					
					if (typeText == null) {
						typeText = "";
					}
					
					// Empty scalar content is stored as "".
					defaultValue[2*i + 1] = typeText;
				}
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Method used to create MetaData Attributers from their XML representation.
	 * @param enumTag - document.&lt;selected-pairs /&gt; node.
	 * @param labels - array to populate with the labels parsed from XML elements.
	 * @param values - array to populate with the values parsed from XML elements.
	 */
	private static void makeEnumerated(TagClass enumTag, String[] labels, String[] values)
		throws IllegalArgumentException
	{
		// Label i comes from child 2*i and value i from child 2*i + 1; both must be scalar
		// elements, and empty content gives "".
		for (int i = 0; i < labels.length; i++)
		{
			labels[i] = getNamedTagContent(enumTag, i * 2, SCALAR, false);
			values[i] = getNamedTagContent(enumTag, (i * 2) + 1, SCALAR, false);
		}
	}
	
	/**
	 * Helper method for creating (parsing) MetaType descriptor's properties
	 * (AttributeDefinitions).
	 * @param strType - the type-value of the current Attribute (String).
	 * @param tag - document.&lt;type /&gt; node.
	 * @return the int value of current AttributeDefinition's type-value.
	 */
	private static int getSyntax(String strType, TagClass tag)
		throws IllegalArgumentException
	{
		String toCheck = strType;
		
		// Type text is normalised to entity form, so "int", "&int" and "int;" all become "&int;".
		// strType must be non-empty; both callers reject empty content first.
		if (strType.charAt(0) != '&') {
			toCheck = '&' + strType;
		}
		
		if (toCheck.indexOf(';') == -1) {
			toCheck += ';';
		}
		
		// Types are matched against the entity forms; DICTIONARY has no AttributeDefinition
		// constant and is returned as 12.
		if (INTEGER.equals(toCheck)) {
			return AttributeDefinition.INTEGER;
		}
		else if (LONG.equals(toCheck)) {
			return AttributeDefinition.LONG;
		}
		else if (SHORT.equals(toCheck)) {
			return AttributeDefinition.SHORT;
		}
		else if (BYTE.equals(toCheck)) {
			return AttributeDefinition.BYTE;
		}
		else if (CHARACTER.equals(toCheck)) {
			return AttributeDefinition.CHARACTER;
		}
		else if (DOUBLE.equals(toCheck)) {
			return AttributeDefinition.DOUBLE;
		}
		else if (FLOAT.equals(toCheck)) {
			return AttributeDefinition.FLOAT;
		}
		else if (BOOLEAN.equals(toCheck)) {
			return AttributeDefinition.BOOLEAN;
		}
		else if (STRING.equals(toCheck)) {
			return AttributeDefinition.STRING;
		}
		else if (DICTIONARY.equals(toCheck)) {
			return 12;
		}
		
		// The error shows the type text as written, not its normalised form.
		throw new IllegalArgumentException(
			"Illegal type '" + strType + "' at line " + tag.getLine()
		);
	}
	
/**
 * Same mapping as the private getSyntax, but the error gives no line; a null type matches nothing
 * and ends in the IllegalArgumentException below.
 */
public static int getSyntax(String strType)
		throws IllegalArgumentException
	{
		String toCheck = strType;
		
		// Normalisation matches the private version, so "long" and "&long;" both give LONG.
		if (strType != null) {
			if (strType.charAt(0) != '&') {
				toCheck = '&' + strType;
			}
			
			if (strType.indexOf(';') == -1) {
				toCheck += ';';
			}
		}
		
		if (INTEGER.equals(toCheck)) {
			return AttributeDefinition.INTEGER;
		}
		else if (LONG.equals(toCheck)) {
			return AttributeDefinition.LONG;
		}
		else if (SHORT.equals(toCheck)) {
			return AttributeDefinition.SHORT;
		}
		else if (BYTE.equals(toCheck)) {
			return AttributeDefinition.BYTE;
		}
		else if (CHARACTER.equals(toCheck)) {
			return AttributeDefinition.CHARACTER;
		}
		else if (DOUBLE.equals(toCheck)) {
			return AttributeDefinition.DOUBLE;
		}
		else if (FLOAT.equals(toCheck)) {
			return AttributeDefinition.FLOAT;
		}
		else if (BOOLEAN.equals(toCheck)) {
			return AttributeDefinition.BOOLEAN;
		}
		else if (STRING.equals(toCheck)) {
			return AttributeDefinition.STRING;
		}
		else if (DICTIONARY.equals(toCheck)) {
			return 12;
		}
		
		throw new IllegalArgumentException(
			"Illegal type " + strType
		);
	}
	
	// attr types/modifiers
	private static final String[] ATTR_DEF_TYPES = new String[] {
		REQUIRED,
		OPTIONAL,
		INPUT,
		OUTPUT
	};
	// end attr types/modifiers
	
	private static boolean classify(AttributeInfo attribute, Vector[] attrV, String[] labelV, String modifier)
	{
		// Finds the bucket whose label equals the modifier, case-sensitively, and appends the
		// attribute; for example "opt" goes to bucket 1.
		for (int i = 0; i < labelV.length; i++) {
			if (labelV[i].equals(modifier)) {
				if (attrV[i] == null) {
					// Buckets are created only when first used, so unused modifiers stay null.
					attrV[i] = new Vector(10);
				}
				attrV[i].addElement(attribute);
				
				return true;
			}
		}
		
		// An unknown modifier adds nothing and returns false, and every caller turns that into an
		// exception.
		return false;
	}
	
	private static void copyAttributes(Vector[] attributeV, AttributeInfo[][] attributeA)
	{
		// Empty buckets leave their slot in attributeA null rather than holding an empty array.
		for (int i = 0; i < ATTR_DEF_TYPES.length; i++) {
			if (attributeV[i] != null) {
				attributeA[i] = new AttributeInfo[attributeV[i].size()];
				attributeV[i].copyInto(attributeA[i]);
			}
		}
	}
	
	private static Dictionary getModifiers(TagClass tag)
	{
		String load = tag.getAttribute(LOAD);
		// A missing load gives "true"; a given value becomes "true" only when it equals true
		// ignoring case, so load="yes" gives "false".
		load = (load == null) ? Boolean.TRUE.toString() : Boolean.valueOf(load).toString();
		// The result is a fresh single-entry table holding only load.
		Dictionary modifiers = new Hashtable(1, 1f);
		modifiers.put(LOAD, load);
		
		return modifiers;
	}
	
	private static TagClass getNamedTag(TagClass tag, int position, String name)
	{
		try {
			// An out-of-range position, surfacing as ArrayIndexOutOfBoundsException, is turned
			// into an IllegalArgumentException below.
			TagClass subTag = tag.getTagAt(position);
			String tagName = subTag.getName();
			
			// Names must match exactly; any other child at the expected position is an error.
			if (!name.equals(tagName)) {
				throw new IllegalArgumentException(
					"Illegal '" + tagName + "' element at line " + subTag.getLine() + ". Element '" + name + "' expected."
				);
			}
			
			return subTag;
		}
		catch (ArrayIndexOutOfBoundsException aiExc) {
			// The position in the message is 1-based, so a missing first child is reported as
			// position 1.
			throw new IllegalArgumentException(
				"Child element '" + name + "' expected at position " + ++position + " in '" + tag.getName() +"' element at line " + tag.getLine()
			);
		}
	}
	
	private static String getNamedTagContent(TagClass tag, int position, String name, boolean nonNull)
	{
		TagClass subTag = getNamedTag(tag, position, name);
		String content = subTag.getContent();
		
		// Null and empty content count the same: with nonNull set they throw, otherwise the caller
		// gets "".
		if ((content == null) || (content.length() == 0)) {
			if (nonNull) {
				throw new IllegalArgumentException(
					"Empty '" + name + "' element content at line " + subTag.getLine()
				);
			}
			else {
				content = "";
			}
		}
		
		return content;
	}
	
}
