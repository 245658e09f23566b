package com.zalnoren.util.xml;

/**
 * Receives the elements of a document from {@link XMLParser}: each element when it opens, with its
 * attributes, and again when it closes, with its whole subtree.
 */
public interface ExTagListener {

	void startTag(Tag tag) throws IllegalArgumentException;

	void endTag(Tag tag) throws IllegalArgumentException;
}
