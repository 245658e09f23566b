/*
 * Declares the cuagent logging contract together with constants fixed when the interface is
 * initialized: a base category and trace switches read from system properties. Boolean.getBoolean
 * yields true only for a property whose value is "true", ignoring case.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

public interface Debug
{
  String CAT = "CUAGENT";
  
  boolean DISABLE_MPRM_DEBUG = Boolean.getBoolean("mprm.ccu.disableMPRMDebug");
  /**
   * Setting "mprm.ccu.trace" turns on all five trace flags at once, but it does not affect
   * DISABLE_MPRM_DEBUG.
   */
  boolean TRACE_CUADMIN_LISTENERS = Boolean.getBoolean("mprm.ccu.trace.cuAdminListeners") || Boolean.getBoolean("mprm.ccu.trace");
  boolean TRACE_SYNC = Boolean.getBoolean("mprm.ccu.trace.sync") || Boolean.getBoolean("mprm.ccu.trace");
  boolean TRACE_MTP = Boolean.getBoolean("mprm.ccu.trace.mtp") || Boolean.getBoolean("mprm.ccu.trace");
  boolean TRACE_LISTEN = Boolean.getBoolean("mprm.ccu.trace.listen") || Boolean.getBoolean("mprm.ccu.trace");
  boolean TRACE_SEND = Boolean.getBoolean("mprm.ccu.trace.send") || Boolean.getBoolean("mprm.ccu.trace");
  
  boolean isDebugOn(String category, int level);
  
  void debug(String category, String message);
  
  void debug(String category, String message, Throwable t);
  
  void info(String category, String message);
  
  void warn(String category, String message);
  
  void warn(String category, String message, Throwable t);
  
  void error(String category, String message);
  
  void error(String category, Throwable t);
  
  void error(String category, String message, Throwable t);
}
