/*
 * Presents a CU's state variables, plus its type, id, variable id and a fixed device type, as a
 * read-only Dictionary. keys and elements step through the same positions. First comes one entry
 * per name from the CU's getInterface, keyed with a "stateVar:" prefix and valued by
 * queryStateVar. Then come type, id, var and devtype. Values are read from the CU on each access,
 * and a missing value comes back as an empty string.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.match;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class MatchDict extends Dictionary{
  /**
   * Stands in for null, since a Dictionary value may not be null; used for absent ids and for
   * state variables the CU reports as null.
   */
  private static final String NULL = "";

  private final String cuType;
  private final String cuId;
  private final String varId;
  private final CU cu;

  /**
   * A null CU is allowed and leaves only the fixed entries.
   */
  public MatchDict(String _cuType, String _cuId, String _varId, CU _cu){
    cuType = _cuType == null ? NULL : _cuType;
    cuId = _cuId == null ? NULL : _cuId;
    varId = _varId == null ? NULL : _varId;
    cu = _cu;
  }

  public Enumeration keys() {
    return new Enumeration() {
      private int pos;
      public boolean hasMoreElements() {
        return pos < size();
      }
      public Object nextElement() {
        if (!hasMoreElements()) throw new NoSuchElementException();
        // Positions below the CU's variable count map to "stateVar:" keys; getInterface is called
        // again on every step, so its order must stay the same across calls for keys and elements
        // to pair up.
        if (cu != null && pos < cu.getInterface().length) {
          return "stateVar:" + cu.getInterface()[pos++];
        }
        // Fixed keys follow the CU's variables; with two CU variables, pos 2 gives off 0 and the
        // key "type", and pos 5 gives off 3 and "devtype".
        int off = cu == null ? pos : pos - cu.getInterface().length; pos++;
        return off == 0 ? "type" : off == 1 ? "id" : off == 2 ? "var" : "devtype";//$NON-NLS-1$ //$NON-NLS-2$
      }
    };
  }

  public Enumeration elements() {
    return new Enumeration() {
      private int pos;
      public boolean hasMoreElements() {
        return pos < size();
      }
      public Object nextElement() {
        if (!hasMoreElements()) throw new NoSuchElementException();
        
        if (cu != null && pos < cu.getInterface().length) {
          Object val = cu.queryStateVar(cu.getInterface()[pos++]);
          return val == null ? NULL : val;
        }
        
        int off = cu == null ? pos : pos - cu.getInterface().length; pos++;
        // Values come in the same order as the keys from keys(), so the two enumerations can be
        // read side by side.
        return off == 0 ? cuType : off == 1 ? cuId : off == 2 ? varId : "mprm.osgi.device";
      }
    };
  }

  
  public Object get(Object _key) {
    // Only "devtype" is matched without regard to case; the other fixed keys need an exact match,
    // and a key that is not a String throws ClassCastException.
    if ("devtype".equalsIgnoreCase((String)_key)) return "mprm.osgi.device";
    if ("type".equals(_key)) return cuType;//$NON-NLS-1$
    if ("id".equals(_key)) return cuId;//$NON-NLS-1$
    if ("var".equals(_key)) return varId;//$NON-NLS-1$
    // Any other key is taken as a state variable and must carry the "stateVar:" prefix, which is
    // stripped before querying the CU. Without a CU or the prefix the key is absent.
    if (cu == null || !((String)_key).startsWith("stateVar:")) return null;
    Object val = cu.queryStateVar(((String)_key).substring("stateVar:".length()));
    return val == null ? NULL : val;
  }

  
  /**
   * The fixed entries are always present, so the dictionary is never empty.
   */
  public boolean isEmpty() {
    return false;
  }

  
  public int size() {
    // Counts the CU's variables plus the fixed entries; the constructor never stores a null id, so
    // the fixed part comes to 4, and a CU with three variables gives 7.
    return (cu == null ? 0 : cu.getInterface().length) + (varId == null ? (cuId == null ? 2 : 3) : 4);
  }

  
  /**
   * Read-only view: put and remove both throw.
   */
  public Object put(Object arg0, Object arg1) {
    throw new UnsupportedOperationException();
  }

  
  public Object remove(Object arg0) {
    throw new UnsupportedOperationException();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("{");
    for(Enumeration e = keys(); e.hasMoreElements();){
      Object key = e.nextElement();
      sb.append(key).append("=").append(get(key)).append(", ");
    }
    // Drops the trailing ", " left by the loop, or only closes the brace when there were no keys,
    // giving for example "{type=t, id=i, var=v, devtype=mprm.osgi.device}".
    if (sb.length() == 1) sb.append("}"); else sb.delete(sb.length()-2, sb.length()).append("}");
    return sb.toString();
  }
}
