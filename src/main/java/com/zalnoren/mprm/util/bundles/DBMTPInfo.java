/*
 * Extends MTPInfo with a database name and a scope. isRegular also requires both to be non-null,
 * and toString prints them in place of the name. The SCOPE constants give the two scope strings.
 */
package com.zalnoren.mprm.util.bundles;

public class DBMTPInfo extends MTPInfo {
	public String database;
	public String scope;

	public static final String SCOPE_MS = "ms";
	public static final String SCOPE_COMMON = "common";
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("DBMTP {factory=").append(isFactory);
		buffer.append(", pid=").append(pid);
		buffer.append(", xmlLocation=").append(xmlLocation);
		buffer.append(", db=").append(database);
		buffer.append(", scope=").append(scope);
		buffer.append(", mtpInfo=").append(mtp);
		buffer.append("}");
		return new String(buffer);
	}
	public boolean isRegular() {
		return super.isRegular() && scope != null && 
			database != null;
	}
}
