/*
 * Keeps, under the "scs" root of the key store reached through db(), the variable-name-to-checksum
 * map last sent for each unit of each type, plus parent-id lists per unit and one stored MTP list.
 * Two system properties read once at class load choose the layout. With EXTERN_VARS a unit's whole
 * map is one byte blob built by extern and read back by intern; otherwise each variable is its own
 * int-valued node. STATIC_PARENTS puts variables directly under the unit id instead of under a
 * "vars" child, and turns the parent methods into no-ops.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Agent;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class SentCUState extends EventQueue {
	/**
	 * Root of every path built here; cleanSentCUState deletes it to drop all stored state at once.
	 */
	protected static final String SENT_CUSTATE_ROOT = "scs";

	private static final String VARS = "vars";
	private static final String PARENTS = "parents";
	
	/**
	 * The MTP list is stored directly under the root, beside the type nodes.
	 */
	private static final String MTP = "mtp";
		
	public SentCUState(Agent ag) {
		super(ag);
	}
	
	/**
	 * Returns null when the type node is missing and an empty map when the type has no units;
	 * otherwise it maps each unit id to a freshly built HashObjIntNS.
	 */
	public Map getCUStates(String cuType) throws IOException {
		String[] p = new String[] {SENT_CUSTATE_ROOT, cuType};
		if (!db().isPresent(p))
			return null;
		
		Map states = new HashMap();
		String[] cusIds = db().list(p, (byte) 2);
		if (cusIds != null && cusIds.length != 0) {
			// The id slot is left null and filled per unit; with the "vars" child the id sits
			// second to last, e.g. {scs, type, id, vars} has length 4, so the id index is 4 - 2 =
			// 2.
			p = STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, cuType, null} 
			                   : new String[] {SENT_CUSTATE_ROOT, cuType, null, VARS};
			
			if (EXTERN_VARS) {
				for (int i = cusIds.length; i-- > 0;) {
					p[p.length - (STATIC_PARENTS ? 1 : 2)] = cusIds[i];
					HashObjIntNS cu = new HashObjIntNS(8);
					// intern leaves the map empty when no blob is stored.
					intern((byte[]) db().getValue(p), cu);
					states.put(cusIds[i], cu);
				}				
			} else {
				String[] varsIds;
				// The id index works out to 2 in both layouts (4 - 2 or 5 - 3); the last slot
				// always takes the variable name.
				String[] varPath = STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, cuType, null, null} 
											  : new String[] {SENT_CUSTATE_ROOT, cuType, null, VARS, null};
				for (int i = cusIds.length; i-- > 0;) {
					p[p.length - (STATIC_PARENTS ? 1 : 2)] = cusIds[i];
					HashObjIntNS cu = new HashObjIntNS(8);
					// Lists either the unit node itself or its "vars" child, depending on the
					// layout chosen by p.
					varsIds = db().list(p, (byte) 2);
					if (varsIds != null && varsIds.length != 0) {
						varPath[varPath.length - (STATIC_PARENTS ? 2 : 3)] = cusIds[i];
						for (int j = varsIds.length; j-- > 0;) {
							varPath[varPath.length - 1] = varsIds[j];
							cu.put(varsIds[j], db().getIntValue(varPath));
						}
					}
					states.put(cusIds[i], cu);
				}
			}
		}

		return states;
	}
	
	public void addType(String type) throws IllegalArgumentException, IOException {
		db().setValue(new String[] {SENT_CUSTATE_ROOT, type}, null, (byte) 0);
	}
	
	public void removeType(String type) throws IllegalArgumentException, IOException {
		db().delete(new String[] {SENT_CUSTATE_ROOT, type});
	}
	
	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case; when set,
	 * per-node mode keeps stored variables that are missing from the new map.
	 */
	private static final boolean DISABLE_VAR_BECOME_NULL_CHECK = Boolean.getBoolean("mprm.ccu.disableVarBecomeNullCheck");
	
	/**
	 * In blob mode the single write replaces the whole map, so variables left out of the new map
	 * vanish with it; per-node mode merges, and only the check below removes left-out names.
	 */
	public void setCUState(String type, String id, HashObjIntNS varToCheckSum) throws IOException {
		if (EXTERN_VARS) {
			String[] p = STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, type, id} 
										: new String[] {SENT_CUSTATE_ROOT, type, id, VARS};
			
			db().setValue(p, extern(varToCheckSum), (byte) 12);
		} else {
			if (!DISABLE_VAR_BECOME_NULL_CHECK) {
				// check for variables that went from non-null to null
				String[] p = STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, type, id} 
											: new String[] {SENT_CUSTATE_ROOT, type, id, VARS};
				// Deletion runs before the writes, so it only touches names absent from the new
				// map, never ones about to be rewritten.
				if (db().isPresent(p)) {
					String[] vars = db().list(p, (byte) 2);
					if (vars != null && vars.length != 0) {
						for (int i = vars.length; i-- > 0; ) {
							if (!varToCheckSum.containsKey(vars[i])) {
								// delete present vars which are not in the new set/state
								db().delete(STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, type, id, vars[i]} 
														   : new String[] {SENT_CUSTATE_ROOT, type, id, VARS, vars[i]});
	
								if (debug.isDebugOn("CUAGENT.EVENT_QUEUE", 4))
									debug.debug("CUAGENT.EVENT_QUEUE", type + ":" + id + " -> " + vars[i] + " state var has gone (null)");
							}
						}
					}
				}
			}
			
			String[] p = STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, type, id, null} 
										: new String[] {SENT_CUSTATE_ROOT, type, id, VARS, null};			
			
			// Walks the hash table's raw key slots; a null slot is empty and is skipped.
			for (int i = varToCheckSum.keys.length; i-- > 0;) {
				if (varToCheckSum.keys[i] != null) {
					p[p.length - 1] = (String) varToCheckSum.keys[i];
					db().setValue(p, varToCheckSum.get(varToCheckSum.keys[i]));
				}
			}
	
			// An empty map writes no variable nodes, so the unit node is written on its own so
			// that it still exists; a failure here is only logged, not thrown.
			if (varToCheckSum.size() == 0) {
				try {
					db().setValue(new String[] {SENT_CUSTATE_ROOT, type, id}, null, (byte) 0);
				} catch (Exception ioe) {
					debug.error("CUAGENT.EVENT_QUEUE", ioe);
				}
			}
		}
	}
	
	/**
	 * Returns null only when the unit node is missing; a present unit with no variables yields an
	 * empty map.
	 */
	public HashObjIntNS getCUState(String type, String id) throws IOException {
		String[] p = new String[] {SENT_CUSTATE_ROOT, type, id};
		if (!db().isPresent(p))
			return null;
		
		p = STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, type, id} 
						   : new String[] {SENT_CUSTATE_ROOT, type, id, VARS};
		
		if (EXTERN_VARS) {
			HashObjIntNS varToCheckSum = new HashObjIntNS(8);
			intern((byte[]) db().getValue(p), varToCheckSum);
			return varToCheckSum;
		} else {
			String[] varIds = db().list(p, (byte) 2);
			// Sizes the map to the listed variable count, falling back to 8 when the listing is
			// null.
			HashObjIntNS varToCheckSum = new HashObjIntNS(varIds != null ? varIds.length : 8);
			if (varIds != null) {
				p = STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, type, id, null} 
								   : new String[] {SENT_CUSTATE_ROOT, type, id, VARS, null};
				
				for (int i = varIds.length; i-- > 0;) {
					p[p.length - 1] = varIds[i];
					varToCheckSum.put(varIds[i], db().getIntValue(p));
				}
			}
			
			return varToCheckSum;
		}
	}
	
	/**
	 * Blob mode must read, change and rewrite the whole map through getCUState and setCUState;
	 * per-node mode writes only the one variable node.
	 */
	public void setVar(String type, String id, String var, int checkSum) throws IOException {
		if (EXTERN_VARS) {
			HashObjIntNS varToCheckSum = getCUState(type, id);
			if (varToCheckSum == null)
				varToCheckSum = new HashObjIntNS();
			
			varToCheckSum.put(var, checkSum);
			setCUState(type, id, varToCheckSum);
		} else {
			String[] p = STATIC_PARENTS ? new String[] {SENT_CUSTATE_ROOT, type, id, var} 
										: new String[] {SENT_CUSTATE_ROOT, type, id, VARS, var};
			
			db().setValue(p, checkSum);
		}
	}

	
	/**
	 * Parent ids of one parent type are stored as a single String[]; a new id is prepended and a
	 * duplicate is ignored, e.g. {"b"} plus "a" becomes {"a", "b"}.
	 */
	public void addParent(String type, String id, String parentType, String parentId) throws IOException {
		if (STATIC_PARENTS)
			return;
		
		String[] p = new String[] {SENT_CUSTATE_ROOT, type, id, PARENTS, parentType};
		if (db().isPresent(p)) {
			String[] markedParrentsIds = (String[]) db().getValue(p);
			if (index(markedParrentsIds, parentId) == -1) {
				String[] newMarkedParrentsIds = new String[markedParrentsIds.length + 1];
				newMarkedParrentsIds[0] = parentId;
				System.arraycopy(markedParrentsIds, 0, newMarkedParrentsIds, 1, markedParrentsIds.length);
				db().setValue(p, newMarkedParrentsIds, (byte) 2);
			}
		} else {
			db().setValue(p, new String[] {parentId}, (byte) 2);
		}
	}
	
	/**
	 * Returns null when STATIC_PARENTS is on, and an empty array when nothing is recorded.
	 */
	public String[] getParents(String type, String id, String parentType) throws IOException {
		if (STATIC_PARENTS)
			return null;
		
		String[] p = new String[] {SENT_CUSTATE_ROOT, type, id, PARENTS, parentType};
		return db().isPresent(p) ? (String[]) db().getValue(p) : new String[0];
	}
	
	public void removeParent(String type, String id, String parentType, String parentId) throws IOException {
		if (STATIC_PARENTS)
			return;
		
		String[] p = new String[] {SENT_CUSTATE_ROOT, type, id, PARENTS, parentType};
		if (db().isPresent(p)) {
			String[] markedParrentsIds = (String[]) db().getValue(p);
			int index = index(markedParrentsIds, parentId);
			if (index != -1) {
				// Removing the last id deletes the node rather than storing an empty array.
				if (markedParrentsIds.length == 1) {
					db().delete(p);
				} else {
					// Copies around the removed slot, e.g. removing "b" at index 1 from {"a", "b",
					// "c"} copies "a" and then "c" to give {"a", "c"}.
					String[] newMarkedParrentsIds = new String[markedParrentsIds.length - 1];
					if (index > 0)
						System.arraycopy(markedParrentsIds, 0, newMarkedParrentsIds, 0, index);
					if (index < markedParrentsIds.length - 1)
						System.arraycopy(markedParrentsIds, index + 1, newMarkedParrentsIds, index, markedParrentsIds.length - 1 - index);
					db().setValue(p, newMarkedParrentsIds, (byte) 2);
				}
			}
		}
	}
	
	public void removeCU(String type, String id) throws IOException {
		// Deletes the same unit node whose presence getCUState checks.
		db().delete(new String[] {SENT_CUSTATE_ROOT, type, id});
	}	

	public void setMTPs(MTPInfo mtps[]) throws IOException {
		// Wrapping the array lets the store serialize it through MTPInfoArray.writeObject.
		db().setValue(new String[] {SENT_CUSTATE_ROOT, MTP}, new MTPInfoArray(mtps), (byte) 20);
	}
	
	public MTPInfo[] getMTPs() throws IOException {
		String[] p = new String[] {SENT_CUSTATE_ROOT, MTP};
		if (db().isPresent(p)) {
			MTPInfoArray a = new MTPInfoArray();
			// getValue fills the supplied wrapper through its readObject.
			db().getValue(p, a);
			return a.array;
		}
		// Absence yields an empty array, never null.
		return new MTPInfo[0];
	}
	
	public void cleanSentCUState() throws IOException {
		db().delete(new String[] {SENT_CUSTATE_ROOT});
	}
	
	/**
	 * Scans from the end, so with duplicates the last match's index is returned; a null array
	 * gives -1, and null values compare through equals.
	 */
	static public int index(String[] a, String value) {
		if (a != null) {
			for (int i = a.length; i-- > 0;) {
				if (equals(value, a[i]))
					return i;
			}
		}
		return -1;
	}

	/**
	 * Null is equal only to null.
	 */
	static public boolean equals(String s1, String s2) {
		if (s1 == null)
			return s2 == null;
		return s1.equals(s2);
	}
	
	/**
	 * Only the exact lowercase "true" enables blob mode; unlike Boolean.getBoolean, this
	 * comparison is case-sensitive.
	 */
	static private final boolean EXTERN_VARS = "true".equals(System.getProperty("mprm.ccu.externVars", "false")); 
	
	/**
	 * Reads writeUTF name and writeInt value pairs until the empty-string terminator that extern
	 * writes.
	 */
	static private void intern(byte[] b, HashObjIntNS cu) throws IOException {
		if (b != null) {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
			while (true) {
				String key = dis.readUTF();
				// an empty key terminates the list
				if (key.length() == 0)
					break;
				cu.put(key, dis.readInt());
			}
		}
	}

	/**
	 * Each occupied slot becomes a length-prefixed UTF name and a 4-byte int, e.g. {"x"->5} gives
	 * the length 1, 'x', the int 5 and then a zero-length terminator.
	 */
	static private byte[] extern(HashObjIntNS cu) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		for (int i = cu.keys.length; i-- > 0;) {
			if (cu.keys[i] != null) {
				dos.writeUTF((String) cu.keys[i]);
				dos.writeInt(cu.values[i]);
			}
		}
			
		dos.writeUTF("");
		dos.flush();
		
		return baos.toByteArray();
	}
	
	/**
	 * Serial form is an int count followed by each MTPInfo's own encoding; the no-arg constructor
	 * gives getMTPs an empty target for readObject.
	 */
	private static class MTPInfoArray implements Externalizable {
	    private MTPInfo array[];
	    private MTPInfoArray() {}
	    private MTPInfoArray(MTPInfo a[]) {
	    	array = a;
	    }
	    public void readObject(java.io.InputStream is) throws Exception {
	        // Wraps the stream only when it is not already a DataInputStream.
	        DataInputStream dis = (is instanceof DataInputStream) ? (DataInputStream) is : new DataInputStream(is);
	        int len = dis.readInt();
	        array = new MTPInfo[len];
	        for (int i = 0; i < len; ++i) {
	        	array[i] = new MTPInfo();
	        	array[i].readObject(dis);
	        }
	    }
	    public void writeObject(java.io.OutputStream os) throws Exception {
	        DataOutputStream dos = (os instanceof DataOutputStream) ? (DataOutputStream) os : new DataOutputStream(os);
	        dos.writeInt(array.length);
	        for (int i = 0; i < array.length; ++i)
	        	array[i].writeObject(dos);
	        dos.flush();
	    }
	}
}
