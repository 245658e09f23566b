package com.zalnoren.util.xml;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The element tree the parser builds: each element keeps its attributes, child elements and text.
 */
public class TagClass implements Tag {

	private String name;
	private int line;
	private Hashtable attributes;
	private Vector children = new Vector(4);
	private StringBuffer content;

	TagClass(String name, int line) {
		this.name = name;
		this.line = line;
		attributes = new Hashtable(4);
	}

	public String getName() {
		return name;
	}

	public String getAttribute(String attributeName) {
		String value = (String) attributes.get(attributeName);
		// The callers report an empty value as they report an absent one.
		return (value == null || value.length() == 0) ? null : value;
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public int getLine() {
		return line;
	}

	public int size() {
		return children.size();
	}

	/**
	 * Returns the child element at the index.
	 * @throws ArrayIndexOutOfBoundsException when the index is out of range
	 */
	public TagClass getTagAt(int index) {
		return (TagClass) children.elementAt(index);
	}

	public String getContent() {
		if (content == null) {
			return null;
		}
		String text = content.toString().trim();
		return text.length() == 0 ? null : text;
	}

	void setAttribute(String attributeName, String value) {
		attributes.put(attributeName, value);
	}

	void addTag(TagClass child) {
		children.addElement(child);
	}

	void addContent(char[] chars, int start, int length) {
		if (content == null) {
			content = new StringBuffer(length);
		}
		content.append(chars, start, length);
	}

	public String toString() {
		return "<" + name + "> line " + line;
	}
}
