package com.zalnoren.mprm.data.clientcu;

import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Basic information about an MTP. 
 * Represents just a lightweight holder of some information about a certain MTP.
 */
public class MTPInfo implements Externalizable, Comparable {
	
	private String id;
	private String version;
	private boolean isAbstract;

	public MTPInfo(){
	}
	
	public MTPInfo(String id, String version, boolean isAbstract){
		this.id = id;
		this.version = version;
		this.isAbstract = isAbstract;
	}

	
	/**
	 * Read order must match writeObject.
	 */
	public void readObject(InputStream is) throws IOException {
		DataInputStream dis = is instanceof DataInputStream ? (DataInputStream) is : new DataInputStream(is);
		
		id = StringStreamer.readString(dis);

		version = StringStreamer.readString(dis);
		
		isAbstract = dis.readBoolean();
	}

	public void writeObject(OutputStream os) throws IOException {
		DataOutputStream dos = os instanceof DataOutputStream ? (DataOutputStream) os : new DataOutputStream(os);

		StringStreamer.writeString(dos, id);
		
		StringStreamer.writeString(dos, version);
		
		dos.writeBoolean(isAbstract);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the isAbstract
	 */
	public boolean isAbstract() {
		return isAbstract;
	}

	/** Clears the abstract flag when false is given; never sets it.
	 */
	public void setAbstract(boolean isAbstract) {
		if (!isAbstract && this.isAbstract){
			this.isAbstract = false;
		}
	}
	
	@Override
	public String toString(){
		return '[' + id + ':' + version + (isAbstract ? ", abstract]" : "]");
	}

	@Override
	public int compareTo(Object other) {
		if (other instanceof MTPInfo){
			MTPInfo otherInfo = (MTPInfo)other;
			// id must be non-null on both sides.
			int c = id.compareTo(otherInfo.id);
			
			// A null version sorts before any non-null one. As strings, "1.10" sorts before "1.9".
			if (c == 0){
				// versions are compared as strings
				c = version == null ? otherInfo.version == null ? 0 : -1 
									: otherInfo.version == null ? 1 : version.compareTo(otherInfo.version);
				
				// With equal id and version, non-abstract sorts before abstract.
				if (c == 0){
					c = (isAbstract ? 1 : 0) - (otherInfo.isAbstract ? 1 : 0);
				}
			}
			
			return c;
		}else{
			// Any other object, including null, compares as greater, so equals returns false for
			// it.
			return 1;
		}
	}
	
	@Override
	public boolean equals(Object other){
		// Equality follows compareTo: same id, same version and same abstract flag.
		return compareTo(other) == 0;
	}

	@Override
	public int hashCode(){
		// Hashes what equals compares, so equal infos hash alike.
		return 31 * (31 * (id == null ? 0 : id.hashCode()) + (version == null ? 0 : version.hashCode())) + (isAbstract ? 1 : 0);
	}
	
}
