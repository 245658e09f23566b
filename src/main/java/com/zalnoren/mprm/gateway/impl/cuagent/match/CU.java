/*
 * Lists a unit's state variable ids and returns one variable's current value by id.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.match;

public interface CU {

  public abstract String[] getInterface();

  public abstract Object queryStateVar(String varId);
}
