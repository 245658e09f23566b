package com.zalnoren.util.xml;

import java.util.Enumeration;

/**
 * An XML element as the parser retains it: its name, attributes, line, child elements and text.
 */
public interface Tag {

	String getName();

	/** Returns the value of the attribute, or null when it is absent or empty. */
	String getAttribute(String name);

	/** Returns the names of all attributes the element has, empty ones included. */
	Enumeration getAttributeNames();

	/** Returns the line of the element's start tag. */
	int getLine();

	/** Returns the number of child elements. */
	int size();

	Tag getTagAt(int index);

	/** Returns the element's own text, trimmed, or null when it has none. */
	String getContent();
}
