/*
 * Holds the settings of one metatype provider entry: its pid, factory flag, XML location, name and
 * provider info. Equality and hash code depend only on xmlLocation, so two entries with the same
 * location count as one in hash-based collections. isRegular requires both xmlLocation and pid to
 * be set.
 */
package com.zalnoren.mprm.util.bundles;

import com.zalnoren.mprm.util.metatype.MetaTypeProviderInfo;

public class MTPInfo {
	public boolean isFactory;
	public String pid;
	public String xmlLocation;
	public String name;
	public MetaTypeProviderInfo mtp;
	
	/**
	 * Equal to another MTPInfo with the same xmlLocation (both may be null).
	 */
	public boolean equals(Object obj) {
		return obj instanceof MTPInfo && (xmlLocation == null ? ((MTPInfo) obj).xmlLocation == null
			: xmlLocation.equals(((MTPInfo) obj).xmlLocation));
	}

	public int hashCode() {
		return xmlLocation == null ? 0 : xmlLocation.hashCode();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("MTP {factory=").append(isFactory);
		buffer.append(", pid=").append(pid);
		buffer.append(", xmlLocation=").append(xmlLocation);
		buffer.append(", name=").append(name);
		buffer.append(", mtpInfo=").append(mtp);
		buffer.append("}");
		return new String(buffer);
	}
	
	public boolean isRegular() {
		return xmlLocation != null && 
			pid != null;
	}
}
