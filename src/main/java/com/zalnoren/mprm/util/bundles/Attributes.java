package com.zalnoren.mprm.util.bundles;

import java.util.Enumeration;
import java.util.Hashtable;

/**  
 * Stores the attributes of a single manifest section. Keys are kept as XString objects.
 **/	
public class Attributes extends Hashtable {
	/**
	 * Owning manifest; put uses it to turn names into keys.
	 */
	Manifest mf;
	
	public Attributes(int n, Manifest mf) {
		super(n);
		this.mf = mf;
	}
	
	/**  
	 * Returns an enumeration of the attribute names associated with this <code>Attributes</code>. 
	 **/	
	public Enumeration keys() {
		return new XEnumeration(super.keys());
	}

	/**  
	 * Puts new attribute into this attributes object.
	 * @param key the key of the attribute.
	 * @param val the value of the attribute.
	 **/
	public Object put(Object key, Object val) {
		// The key must be a String (anything else throws ClassCastException); it is interned and
		// passed through the manifest's createKey, so known header names share one cached XString.
		return super.put(mf.createKey(((String) key).intern()), val);
	}

	/**  
	 * Internal method to put keys of type XString.
	 * @param key the key of the attribute.
	 * @param val the value of the attribute.
	 **/
	protected void add(XString key, String val) {
		super.put(key, val);
	}

	/**  
	 * Returns the value of this attribute.
	 * @param key the key of the attribute.
	 **/
	public Object get(Object key) {
		if (key instanceof String) {
			// Lookup uses a new XString, so matching depends on XString equality rather than on
			// identity with the stored key.
			key = new XString((String) key);
			return super.get(key);
		}
		// Only String keys are accepted here; null and XString keys also throw. Use get0 for
		// XString keys.
		throw new IllegalArgumentException();
	}

	/**  
	 * Returns the value of this attribute.
	 * @param key the key of the attribute.
	 **/
	protected Object get0(Object key) {
		return super.get(key);
	}

	/**  
	 * Puts an attribute with a key of type XString.
	 * @param key the key of the attribute.
	 * @param val the value of the attribute.
	 **/
	protected void put0(XString key, String val) {
		super.put(key, val);
	}

	/**  
	 * Returns an enumeration of the attribute names associated with this <code>Attributes</code>. 
	 **/	
	protected Enumeration xkeys() {
		return super.keys();
	}
}
