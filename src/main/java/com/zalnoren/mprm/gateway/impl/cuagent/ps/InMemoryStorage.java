/*
 * Keeps all agent storage in memory: sync ids, config, per-type CU checksum tables, CU parent
 * links, MTP info and two event queues, all lost on clear or stop. Events go to the main queue, or
 * to a second queue when flagged online-only and that queue is enabled. Each event gets a
 * timestamp from one class-wide counter so the two queues can be merged in order. peekEvents reads
 * events oldest first up to a count and records how far it read in each queue. removeLastPeeked
 * then drops exactly those head entries, and invalidateLastMatchingEvent nulls the newest matching
 * event in place. Queue methods synchronize on the instance, and the maps are synchronized
 * wrappers.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Debug;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InMemoryStorage implements Storage {

  /**
   * Debug category for this class's warnings and trace output.
   */
  public static final String CAT = "CUAGENT.EVENT_QUEUE.IN_MEM";

  /**
   * Cap on the combined size of both event queues, read once from a system property; invalidated
   * slots count towards it until they are removed from the head.
   */
  private static final int MAX_QSIZE = Integer.getInteger("mprm.ccu.maxQueueSize", 10 * 1024);
  //when disabled, events marked as online only are put into the main queue as well
  private static final boolean USE_ONLINE_ONLY_EVENT_QUEUE = !Boolean.getBoolean("mprm.ccu.dontUseOnlineOnlyEventQueue");
  
  private volatile String mPRMId;
  private volatile String syncId;
  private volatile Config config;
  /**
   * Maps CU type to a synchronized map of CU id to that CU's variable checksum table.
   */
  private final Map cuStates = Collections.synchronizedMap(new HashMap());
  /**
   * Maps CU type to a synchronized map of CU id to an array of {parentType, parentId} pairs,
   * newest first; arrays are replaced rather than edited.
   */
  private final Map cuParents = Collections.synchronizedMap(new HashMap());
  /**
   * Starts as an empty array; cleanSentCUState sets it to null and clear sets it back to empty.
   */
  private volatile MTPInfo[] mtps = new MTPInfo[0];
  /**
   * Entries become null when invalidated and are then skipped by the peek and invalidate scans
   * until removed from the head.
   */
  private final List eventQueue = Collections.synchronizedList(new LinkedList());
  private final List eventQueueOnlineOnly = Collections.synchronizedList(new LinkedList());
  protected final Debug debug;

  public InMemoryStorage(Debug debug) {
    this.debug = debug;
  }

  public synchronized void clear() {
    // Peeked counts are reset so a later removeLastPeeked does not try to remove entries from the
    // emptied queues.
    peekedCount = peekedCountOnlineOnly = 0;
    mPRMId = null;
    syncId = null;
    config = null;
    cuStates.clear();
    cuParents.clear();
    mtps = new MTPInfo[0];
    eventQueue.clear();
    eventQueueOnlineOnly.clear();
  }

  public void stop() {
    clear();
  }

  /**
   * Sync ids and config live in volatile fields with no locking; each set replaces the last value.
   */
  public void setSyncId(String _mPRMId, String id) throws IOException {
    mPRMId = _mPRMId;
    syncId = id;
  }

  public String getSyncId() throws IllegalArgumentException, IOException {
    return syncId;
  }

  public String getSyncMPRMId() throws IOException {
    return mPRMId;
  }

  public void setConfig(Config conf) throws IllegalArgumentException, IOException {
    config =conf;
  }

  public Config getConfig() throws IllegalArgumentException, IOException {
    return config;
  }

  /**
   * Returns the live synchronized map for the type, or null if the type was never added.
   */
  public Map getCUStates(String cuType) throws IOException {
    return (Map)cuStates.get(cuType);
  }

  /**
   * Idempotent: existing maps for the type, and the states already in them, are kept.
   */
  public synchronized void addType(String cuType) throws IllegalArgumentException, IOException {
    if(!cuStates.containsKey(cuType)){
       cuStates.put(cuType, Collections.synchronizedMap(new HashMap()));
    }
    if(!cuParents.containsKey(cuType)){
       cuParents.put(cuType, Collections.synchronizedMap(new HashMap()));
    }
  }

  public void removeType(String cuType) throws IllegalArgumentException, IOException {
      cuStates.remove(cuType);
      cuParents.remove(cuType);
  }

  /**
   * Replaces the CU's whole table; the type's map is created if addType was not called first.
   */
  public synchronized void setCUState(String cuType, String cuId, HashObjIntNS varToCheckSum) throws IOException {
    Map typeState = (Map)cuStates.get(cuType);
    if(typeState == null){
      typeState = Collections.synchronizedMap(new HashMap());
      cuStates.put(cuType, typeState);
    }
    typeState.put(cuId, varToCheckSum);
  }

  public HashObjIntNS getCUState(String cuType, String cuId) throws IOException {
    Map typeState = (Map)cuStates.get(cuType);
    if(typeState == null){
      return null;
    }
    return (HashObjIntNS)typeState.get(cuId);
  }

  /**
   * Updates one variable, creating the type map and the CU's table as needed.
   */
  public synchronized void setVar(String cuType, String cuId, String varId, int checkSum) throws IOException {
    Map typeState = (Map)cuStates.get(cuType);
    if(typeState == null){
      typeState = Collections.synchronizedMap(new HashMap());
      cuStates.put(cuType, typeState);
    }
    HashObjIntNS cuState = (HashObjIntNS)typeState.get(cuId);
    if(cuState == null){
      cuState = new HashObjIntNS();
      typeState.put(cuId, cuState);
    }
    cuState.put(varId, checkSum);
  }

  public void addParent(String cuType, String cuId, String parentCUType, String parentCUId) throws IOException {
    // STATIC_PARENTS turns all parent tracking into no-ops.
    if(STATIC_PARENTS) return;
    
    Map typeCUs = (Map)cuParents.get(cuType);
    if(typeCUs == null){
      typeCUs = Collections.synchronizedMap(new HashMap());
      cuParents.put(cuType, typeCUs);
    }

    // A new, larger array is stored instead of editing the old one, so an array already taken from
    // the map is never changed underneath its reader.
    String[][] currentCUParrents =  (String[][])typeCUs.get(cuId);
    if(currentCUParrents != null){
      for(int i = currentCUParrents.length; i-- > 0;){
        // Duplicate pairs are ignored, so each parent appears at most once per CU.
        if(currentCUParrents[i][0].equals(parentCUType) && currentCUParrents[i][1].equals(parentCUId)){
          return;//already contains
        }
      }
      //prepend the new parent
      String[][] newParrentCUIds = new String[currentCUParrents.length + 1][];
      newParrentCUIds[0] = new String[]{parentCUType, parentCUId};
      System.arraycopy(currentCUParrents, 0, newParrentCUIds, 1, currentCUParrents.length);

      typeCUs.put(cuId, newParrentCUIds);
    }
    else{
      //add array
      typeCUs.put(cuId, new String[][]{{parentCUType, parentCUId}});
    }
  }

  public String[] getParents(String cuType, String cuId, String parentCUType) throws IOException {
    // Returns null here, unlike the empty array returned for an unknown type or CU.
    if(STATIC_PARENTS) return null;
    
    Map typeCUs = (Map)cuParents.get(cuType);
    if(typeCUs != null){
      String[][] currentCUParrents = (String[][]) typeCUs.get(cuId);
      if(currentCUParrents != null){
        List parents = new ArrayList();
        // Walking backwards over the newest-first array yields parents of the requested type in
        // the order they were added; adding P1 then P2 stores [P2, P1] and returns [P1, P2].
        for(int i = currentCUParrents.length; i-- > 0;){
          if(currentCUParrents[i][0].equals(parentCUType)){
            parents.add(currentCUParrents[i][1]);
          }
        }

        return (String[]) parents.toArray(new String[parents.size()]);
      }
    }
    return new String[0];
  }

  public void removeParent(String cuType, String cuId, String parentCUType, String parentCUId) throws IOException {
    if(STATIC_PARENTS) return;
    
    Map typeParents = (Map)cuParents.get(cuType);
    if(typeParents != null){
      String[][] currentCUParrentIds = (String[][])typeParents.get(cuId);
      if(currentCUParrentIds != null){
        int index = -1;
        for(int i = currentCUParrentIds.length; i-- > 0;){
          if(currentCUParrentIds[i][0].equals(parentCUType) && currentCUParrentIds[i][1].equals(parentCUId)){
            index = i;
            break;
          }
        }
        // When the last pair goes, the CU's entry is removed, so getParents then returns an empty
        // array.
        if(index != -1) {
          if(currentCUParrentIds.length == 1)
            typeParents.remove(cuId);
          else{
            // Copies around the removed index; removing B from [A, B, C] copies A, then C into
            // slot 1, giving [A, C].
            String[][] newParrentCUIds = new String[currentCUParrentIds.length - 1][];
            if(index > 0) System.arraycopy(currentCUParrentIds, 0, newParrentCUIds, 0, index);
            if(index < currentCUParrentIds.length - 1)
              System.arraycopy(currentCUParrentIds, index + 1, newParrentCUIds, index, currentCUParrentIds.length - 1 - index);
            typeParents.put(cuId, newParrentCUIds);
          }
        }
      }
    }
  }

  public void removeCU(String cuType, String cuId) throws IOException {
    // Type maps stay in place, so the type remains known after its last CU is removed.
    Map typeState = (Map) cuStates.get(cuType);
    if(typeState != null){
      typeState.remove(cuId);
    }
    Map typeParents = (Map) cuParents.get(cuType);
    if(typeParents != null){
      typeParents.remove(cuId);
    }
  }


  public void setMTPs(MTPInfo[] mtps) throws IOException {
    this.mtps = mtps;
  }

  /**
   * Unlike clear, this leaves the sync ids, config and event queues untouched and sets the MTP
   * array to null rather than empty.
   */
  public void cleanSentCUState() throws IOException {
    cuStates.clear();
    cuParents.clear();
    mtps = null;
  }

  public MTPInfo[] getMTPs() throws IOException {
    return mtps;
  }

  /**
   * Shared by all instances and guarded by the class lock in Event; starting at the minimum gives
   * the full long range before a reset.
   */
  private static long counter = Long.MIN_VALUE;
  
  private static final boolean DUMP_SKIPPED_EVENTS = Boolean.getBoolean("mprm.ccu.dumpSkippedEvents");

  private int skippedEvents;
  
  /**
   * The whole method holds the instance lock, so the size check and the add happen together.
   */
  public synchronized void addEvent(int searchKey, Object eventExtern, boolean onlineOnly) throws IOException {
    if(eventQueue.size() + eventQueueOnlineOnly.size() >= MAX_QSIZE) {
      // Warns on the first skip and every hundredth after it, that is at skip counts 0, 100, 200
      // and so on.
      if(skippedEvents % 100 == 0) {
        debug.warn(CAT, " ("+hashCode()+") Skip events, queue is full ("+eventCount()+")!");
        if(DUMP_SKIPPED_EVENTS) System.out.println("[EVENT QUEUE (InMem] ("+hashCode()+") Skip events, queue is full ("+eventCount()+")!");
      }
      skippedEvents++;
      // Records the loss by overwriting both sync ids with marker values.
      setSyncId("-null-", "-skipped-");
      return;
    }
    if(onlineOnly && USE_ONLINE_ONLY_EVENT_QUEUE) eventQueueOnlineOnly.add(new Event(searchKey, eventExtern));
    else eventQueue.add(new Event(searchKey, eventExtern));
  }

  private volatile int peekedCount;
  private volatile int peekedCountOnlineOnly;

  /**
   * Both queues are in timestamp order, so this is a two-way merge: each pass takes the next live
   * event from each queue, keeps the older one and steps the other position back so it is read
   * again.
   */
  public synchronized List peekEvents(int maxCount) throws IOException {
    int peekPos = 0, peekPosOnlineOnly = 0;
    Event event, eventOnlineOnly;
    List peeked = new ArrayList();
    {
      while (peeked.size() < maxCount) {
        event = null;
        while (event == null && peekPos < eventQueue.size()) event = (Event) eventQueue.get(peekPos++);
        eventOnlineOnly = null;
        while (eventOnlineOnly == null && peekPosOnlineOnly < eventQueueOnlineOnly.size()) eventOnlineOnly = (Event) eventQueueOnlineOnly.get(peekPosOnlineOnly++);

        if (event != null) {
          //there is event in the main queue
          if(eventOnlineOnly == null){
            //there is no event in the temp queue
            peeked.add(event.eventExtern);
          } else {
            //there is event in the temp queue
            if(eventOnlineOnly.timestamp < event.timestamp) {
              peeked.add(eventOnlineOnly.eventExtern);
              // Steps back one so the main-queue event is reread next pass; main [1, 4] and online
              // [2] with maxCount 3 yield 1, 2, 4, with peekedCount 2 and peekedCountOnlineOnly 1.
              peekPos--;
            } else {
              peeked.add(event.eventExtern);
              peekPosOnlineOnly--;
            }
          }
        } else {
          //there is no event in the main queue
          if(eventOnlineOnly == null){
            //there is no event in the temp queue as well
            break;
          } else {
            //there is event in the temp queue 
             peeked.add(eventOnlineOnly.eventExtern);
             //do not take from main queue, there is no more event there
          }
        }
      }

      // Recorded for removeLastPeeked; each peek overwrites them, so only the latest peek can be
      // removed, and a maxCount of zero or less leaves both at 0.
      peekedCount = peekPos;
      peekedCountOnlineOnly = peekPosOnlineOnly;
      return peeked;
    }
  }

  /**
   * This relies on no head entries being removed since peekEvents. addEvent only appends and
   * invalidation only nulls entries, so the recorded positions stay valid. Clearing a queue resets
   * its recorded count.
   */
  public synchronized void removeLastPeeked() throws IOException {
    while(peekedCount-- > 0) eventQueue.remove(0);
    while(peekedCountOnlineOnly-- > 0) eventQueueOnlineOnly.remove(0);
  }
  
  /**
   * Walks both queues from the tail, newest first, with the peek merge in reverse. It nulls the
   * first event whose searchKey equals the given one and whose payload match accepts, and stops
   * after one hit or when both queues are used up.
   */
  public synchronized void invalidateLastMatchingEvent(int searchKey, Object targetEvent) throws IOException {
    Event event, eventOnlineOnly;
    boolean onlineOnly;
    int peekPos = eventQueue.size(), peekPosOnlineOnly = eventQueueOnlineOnly.size();
    while(true) {
      event = null;
      while (event == null && peekPos-- > 0) event = (Event) eventQueue.get(peekPos);
      eventOnlineOnly = null;
      while (eventOnlineOnly == null && peekPosOnlineOnly-- > 0) eventOnlineOnly = (Event) eventQueueOnlineOnly.get(peekPosOnlineOnly);

      if (event == null) {
        if (eventOnlineOnly == null) {
          return;     //finished
        }
        onlineOnly = true;
      }else{
        if(eventOnlineOnly == null){
            onlineOnly = false;
        }else{
         // The newer of the two is checked and the other is put back by undoing its decrement;
         // main [1, 4] and online [2] are checked as 4, 2, 1.
         if(event.timestamp < eventOnlineOnly.timestamp){
           onlineOnly = true;
           peekPos++;
         }else{
           onlineOnly = false;
           peekPosOnlineOnly++;
         }
       }
      }
      if(onlineOnly){//process the one from the temporary queue
      if(searchKey == eventOnlineOnly.searchKey && match(targetEvent, eventOnlineOnly.eventExtern)){
          if (debug.isDebugOn(CAT, 4)) debug.debug(CAT, " > event invalidate (from temp queue): " + eventOnlineOnly.eventExtern);
          // The nulled slot stays in the queue and still counts toward eventCount and MAX_QSIZE
          // until removed from the head.
          eventQueueOnlineOnly.set(peekPosOnlineOnly, null);
          break;
        }
      } else {
        if(searchKey == event.searchKey && match(targetEvent, event.eventExtern)){
          if (debug.isDebugOn(CAT, 4)) debug.debug(CAT, " > event invalidate (from temp queue): " + event.eventExtern);
          eventQueue.set(peekPos, null);
          break;
        }
      }
    }
  }

  /**
   * Overridable hook; this version defers to EventQueue.match0 with the target first and the
   * queued payload second.
   */
  protected boolean match(Object previousEvent, Object event) {
    return EventQueue.match0(previousEvent, event);
  }

  /**
   * Includes invalidated null slots not yet removed.
   */
  public synchronized int eventCount() {
    return eventQueue.size() + eventQueueOnlineOnly.size();
  }

  public synchronized void clearOnlineOnlyEvents() {
    eventQueueOnlineOnly.clear();
    // Resetting the count keeps removeLastPeeked from removing entries from the emptied queue.
    peekedCountOnlineOnly = 0;
  }

  /**
   * Queue entry pairing the caller's search key and payload with an ordering timestamp.
   */
  private class Event{
    private final int searchKey;
    private final Object eventExtern;
    private final long timestamp;

    Event(int searchKey, Object eventExtern){
      this.searchKey = searchKey;
      this.eventExtern = eventExtern;
      // The class lock guards the static counter across instances; when created from addEvent, the
      // enclosing object's lock is held as well.
      synchronized (InMemoryStorage.class) {
        // Before the counter would wrap, this storage is cleared, dropping all its queued events,
        // so new timestamps never sort before old ones still in its queues.
        if(counter == Long.MAX_VALUE){//clear so we avoid a wrap
          clear();
          counter = Long.MIN_VALUE;
        }
        this.timestamp = counter++;
      }
    }
  }
}
