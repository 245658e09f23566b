package com.zalnoren.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML document with the JDK's SAX parser into a tree of {@link TagClass} elements and
 * tells a listener about each element as it opens and closes.
 */
public class XMLParser extends DefaultHandler {

	private ExTagListener listener;
	private int maxDepth;
	private Locator locator;
	/** The open elements, innermost last. */
	private final Vector open = new Vector();

	private XMLParser(ExTagListener listener, int maxDepth) {
		this.listener = listener;
		this.maxDepth = maxDepth;
	}

	/**
	 * Parses the document and calls the listener for the elements at most maxDepth levels below the
	 * root (0 is the root only; a negative maxDepth means every element). Deeper elements are still
	 * kept in the tree of their ancestors. A runtime exception of the listener ends the parsing and
	 * is thrown as it is.
	 *
	 * @throws IOException when the stream cannot be read or is not well-formed XML
	 */
	public static void parseXML(InputStream in, ExTagListener listener, int maxDepth) throws IOException {
		XMLParser handler = new XMLParser(listener, maxDepth);
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		}
		catch (SAXParseException exc) {
			throw new IOException("Line " + exc.getLineNumber() + ": " + exc.getMessage());
		}
		catch (SAXException exc) {
			if (exc.getException() instanceof RuntimeException) {
				throw (RuntimeException) exc.getException();
			}
			throw new IOException(exc.getMessage());
		}
		catch (ParserConfigurationException exc) {
			throw new IOException(exc.getMessage());
		}
	}

	public void setDocumentLocator(Locator documentLocator) {
		locator = documentLocator;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		TagClass tag = new TagClass(qName, locator == null ? -1 : locator.getLineNumber());
		for (int i = 0; i < attributes.getLength(); i++) {
			tag.setAttribute(attributes.getQName(i), attributes.getValue(i));
		}
		if (!open.isEmpty()) {
			((TagClass) open.lastElement()).addTag(tag);
		}
		open.addElement(tag);
		if (maxDepth < 0 || open.size() - 1 <= maxDepth) {
			try {
				listener.startTag(tag);
			}
			catch (RuntimeException exc) {
				throw new SAXException(exc);
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		TagClass tag = (TagClass) open.remove(open.size() - 1);
		if (maxDepth < 0 || open.size() <= maxDepth) {
			try {
				listener.endTag(tag);
			}
			catch (RuntimeException exc) {
				throw new SAXException(exc);
			}
		}
	}

	public void characters(char[] chars, int start, int length) {
		if (!open.isEmpty()) {
			((TagClass) open.lastElement()).addContent(chars, start, length);
		}
	}
}
