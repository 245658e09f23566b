/*
 * Compiles a client control-unit configuration into OSGi filters that decide which unit types are
 * managed, which event policy applies to a unit or a variable, and which skip and poll periods
 * apply. The public constructor builds every filter once through the bundle context, and the match
 * methods then test a MatchDict built from the type, id, variable and unit. It also records
 * whether any expression mentions state variables, and isPolicyEqual compares two configs by their
 * filters alone.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.gateway.impl.cuagent.match.CU;
import com.zalnoren.mprm.gateway.impl.cuagent.match.MatchDict;

import java.util.Arrays;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

public class Config
{
  public final static String STATE_VAR_PREFIX = "stateVar:";
  
  public final static String CU_TYPE = "type";
  public final static String CU_ID = "id";
  public final static String CU_VAR = "var";
  
  public final static int EVENT_POLICY_ALL = 0;
  public final static int EVENT_POLICY_ONLINE_ONLY = 1;
  public final static int EVENT_POLICY_SKIP = 2;
  
  /**
   * Each filter is null when the source expression was absent, and a null filter matches nothing.
   */
  private final Filter managedTypes;
  private final Filter eventsCUOffline;
  private final Filter eventsCUSkip;
  private final Filter eventsVarOffline;
  private final Filter eventsVarSkip;
  /**
   * Rows of {filter, Integer}, where a null filter matches every unit.
   */
  private final Object[][] skipFrequentPeriods;
  /**
   * Rows of {filter, filter, Integer}, where either filter may be null.
   */
  private final Object[][] pollPeriods;
  /**
   * Each flag is true when the related expressions contain the text "stateVar:", which means
   * matching them needs state-variable values.
   */
  private final boolean eventsCUSVSupport;
  private final boolean eventsVarSVSupport;
  private final boolean eventsVarFrequencySVSupport;
  private final BundleContext bc;
  
  
  /**
   * With everything null, isManagedType is false, both eventPolicy methods return
   * EVENT_POLICY_ONLINE_ONLY and getSkipFrequentPeriod returns -1.
   */
  protected Config()
  {
    managedTypes = eventsCUOffline = eventsCUSkip = eventsVarOffline = eventsVarSkip = null;
    skipFrequentPeriods = pollPeriods = null;
    eventsCUSVSupport = eventsVarSVSupport = eventsVarFrequencySVSupport = false;
    bc = null;
  }
  
  /**
   * Any expression that is not valid filter syntax aborts construction with
   * InvalidSyntaxException, and a malformed number aborts it with NumberFormatException.
   */
  public Config(com.zalnoren.mprm.data.clientcu.Config config, BundleContext bc) throws InvalidSyntaxException
  {
    this.bc = bc;
    this.managedTypes = toFilter(config.getManagedTypes());

    String expr = config.getEventsCUOffline();
    eventsCUOffline = toFilter(expr);
    boolean eventsCUSVSupport = expr != null && expr.indexOf(STATE_VAR_PREFIX) != -1;
    
    expr = config.getEventsCUSkip();
    eventsCUSkip = toFilter(expr);
    // The CU flag is set if either of the two CU expressions mentions state variables.
    eventsCUSVSupport |= expr != null && expr.indexOf(STATE_VAR_PREFIX) != -1;
    this.eventsCUSVSupport = eventsCUSVSupport;
    
    expr = config.getEventsVarOffline();
    eventsVarOffline = toFilter(expr);
    boolean eventsVarSVSupport = expr != null && expr.indexOf(STATE_VAR_PREFIX) != -1;
    
    expr = config.getEventsVarSkip();
    eventsVarSkip = toFilter(expr);
    eventsVarSVSupport |= expr != null && expr.indexOf(STATE_VAR_PREFIX) != -1;
    this.eventsVarSVSupport = eventsVarSVSupport;
    
    this.skipFrequentPeriods = toPeriods(config.getFrequencyPeriods(), 1);
    
    String[] frequencyPeriods = config.getFrequencyPeriods();
    boolean eventsVarFrequentAllSVSupport = false;
    if (frequencyPeriods != null)
    {
      // The loop stops at the first period string that mentions state variables, since one match
      // is enough to set the flag.
      for (int i = frequencyPeriods.length; i-- > 0;)
      {
        expr = frequencyPeriods[i];
        if (expr != null && expr.indexOf(STATE_VAR_PREFIX) != -1)
        {
          eventsVarFrequentAllSVSupport = true;
          break;
        }
      }
    }
    this.eventsVarFrequencySVSupport = eventsVarFrequentAllSVSupport;
    
    this.pollPeriods = toPeriods(config.getPollPeriods(), 2);
  }
  
  
  public boolean isManagedType(String cuType)
  {
    // Only the type is known at this point, so the filter sees null for the id, the variable and
    // the unit.
    return managedTypes != null && managedTypes.match(new MatchDict(cuType, null, null, null));
  }
  
  public int eventPolicy(String cuType, String cuId, CU cu)
  {
    return eventPolicy(new MatchDict(cuType, cuId, null, cu), eventsCUOffline, eventsCUSkip, false);
  }
  
  public int eventPolicy(String cuType, String cuId, String var, CU cu)
  {
    return eventPolicy(new MatchDict(cuType, cuId, var, cu), eventsVarOffline, eventsVarSkip, true);
  }
  
  public int getSkipFrequentPeriod(String cuType, String cuId, String var, CU cu)
  {
    if (skipFrequentPeriods != null)
    {
      MatchDict matchDictionary = new MatchDict(cuType, cuId, var, cu);
      // Rows are tried in order and the first match wins, so a row with a null filter hides every
      // row after it. For example, rows {null,30},{f,10} always give 30.
      for (int i = 0; i < skipFrequentPeriods.length; i++)
        if (skipFrequentPeriods[i][0] == null || ((Filter) skipFrequentPeriods[i][0]).match(matchDictionary))
          return ((Integer) skipFrequentPeriods[i][1]).intValue();
    }
    // -1 means no period applies, either because none were configured or because no row matched.
    return -1;
  }
  
  public Object[][] getPollPeriods()
  {
    return pollPeriods;
  }
  
  public boolean getEventsCUSVSupport()
  {
    return eventsCUSVSupport;
  }
  
  public boolean getEventsVarSVSupport()
  {
    return eventsVarSVSupport;
  }
  
  public boolean getEventsVarSkipFrequentSVSupport()
  {
    return eventsVarFrequencySVSupport;
  }
  
  
  public String toString()
  {
    // A null filter or period table prints as "null".
    return "Config:\n"
      + "  managedTypes: " + managedTypes + ",\n"
      + "  eventsCUOffline: " + eventsCUOffline + ", eventsCUSkip: " + eventsCUSkip + ",\n"
      + "  eventsVarOffline: " + eventsVarOffline + ", eventsVarSkip: " + eventsVarSkip + ",\n"
      + "  skipFrequentPeriods: \n" + toString(skipFrequentPeriods) + ",\n"
      + "  pollPeriods: \n" + toString(pollPeriods);
  }
  
  private String toString(Object[][] periods)
  {
    StringBuffer sb = new StringBuffer();
    if (periods == null)
      sb.append("    null");
    else
      for (int i = 0; i < periods.length; i++)
        sb.append("    [").append(i).append("]: ").append(Arrays.asList(periods[i])).append("\n");
    return sb.toString();
  }
  
  
  private Filter toFilter(String filter) throws InvalidSyntaxException
  {
    return filter == null
      ? null
      : bc.createFilter(filter);
  }
  
  /**
   * Entries are "filter:n" when filterCount is 1 and "f1:f2:n" when it is 2. n is split off at the
   * last colon, f1 from f2 at the first colon outside parentheses, so filters may contain colons.
   * An empty filter part becomes null, e.g. "::60" gives {null, null, 60}.
   */
  private Object[][] toPeriods(String[] periodStrings, int filterCount) throws NumberFormatException, InvalidSyntaxException
  {
    if (periodStrings == null)
      return null;
    Object[][] periods = new Object[periodStrings.length][];
    for (int i = 0; i < periodStrings.length; i++)
    {
      // The number always follows the last colon, so colons inside the filters never break the
      // split.
      int index = periodStrings[i].lastIndexOf(':');
      if (filterCount == 1)
        if (index == -1)
          periods[i] = new Object[]{null, new Integer(Integer.parseInt(periodStrings[i]))};
        else
          periods[i] = new Object[]{
              index == 0 ? null : toFilter(periodStrings[i].substring(0, index)),
              new Integer(Integer.parseInt(periodStrings[i].substring(index+1)))};
      else
        if (index == -1)
          periods[i] = new Object[]{null, null, new Integer(Integer.parseInt(periodStrings[i]))};
        else
        {
          int index2 = -1;
          // Scanning stops at the last colon. The depth counter makes sure only a colon outside
          // every parenthesis separates f1 from f2. For "(a=1):(b=2):30", index is 11, the colon
          // at 5 is found at depth 0, and the result is filters "(a=1)" and "(b=2)" with the
          // number 30.
          for (int j = 0, depth = 0; index2 == -1 && j < index; j++)
          {
            char c = periodStrings[i].charAt(j);
            // The backslash and the character after it are skipped together, so an escaped
            // parenthesis or colon does not change the depth or act as a separator.
            if (c == '\\')
              j++; // an escaped character, e.g. \( in a value
            else if (c == '(')
              depth++;
            else if (c == ')')
              depth--;
            else if (c == ':' && depth == 0)
              index2 = j;
          }
          // A two-filter entry that has a colon before its number must have a second, top-level
          // colon, otherwise construction fails.
          if (index2 == -1)
            throw new IllegalArgumentException("Bad period encoding: " + periodStrings[i]);
          periods[i] = new Object[]{
              index2 == 0 ? null : toFilter(periodStrings[i].substring(0, index2)),
              index2+1 == index ? null : toFilter(periodStrings[i].substring(index2+1, index)),
              new Integer(Integer.parseInt(periodStrings[i].substring(index+1)))};
        }
    }
    return periods;
  }
  
  private static int eventPolicy(Dictionary props, Filter offlineFilter, Filter skipFilter, boolean skip)
  {
    // The offline filter is checked first, so a unit matching both filters gets EVENT_POLICY_ALL
    // rather than EVENT_POLICY_SKIP.
    if (offlineFilter != null && offlineFilter.match(props))
      return EVENT_POLICY_ALL;
    if (skipFilter != null && skipFilter.match(props))
      return EVENT_POLICY_SKIP;
    // Anything matched by neither filter, including the case where both filters are null, gets
    // EVENT_POLICY_ONLINE_ONLY.
    return EVENT_POLICY_ONLINE_ONLY;
  }
  
  /**
   * Compares only the five filters, so two configs that differ only in their periods or
   * state-variable flags count as equal.
   */
  boolean isPolicyEqual(Object obj)
  {
    if (obj instanceof Config)
    {
      Config config = (Config) obj;
      if (!equals(this.managedTypes, config.managedTypes))
        return false;
      if (!equals(this.eventsCUOffline, config.eventsCUOffline))
        return false;
      if (!equals(this.eventsCUSkip, config.eventsCUSkip))
        return false;
      if (!equals(this.eventsVarOffline, config.eventsVarOffline))
        return false;
      if (!equals(this.eventsVarSkip, config.eventsVarSkip))
        return false;
      return true;
    }
    else
      return false;
  }

  /**
   * Filters are compared by their string form, and two nulls count as equal.
   */
  private static boolean equals(Filter f1, Filter f2)
  {
    if (f1 == null)
      return f2 == null;
    else
      if (f2 == null)
        return false;
      else
        return f1.toString().equals(f2.toString());
  }
}
