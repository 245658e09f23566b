/*
 * Serves the requests that arrive on one connection for the management agent. Each process method
 * asks the agent's control-unit admin or metadata manager for data, opens a reply with
 * beginMessage on the incoming packet and writes it through DataSerialization. On an exception,
 * failedToRespond cancels any partly written reply and sends a common error reply instead. The
 * listing requests share sendControlUnits, which builds a CUInfo per id and fills in ids only, a
 * checksum or full state, using state-variable name lists resolved by getStateInterface.
 * Subscriptions, keyed by id, live in a table that only the synchronized processSubscribe and
 * close modify.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cup.data.CUEventSubscription;
import org.welnetra.services.cup.data.ControlUnitInfo;
import org.welnetra.services.cup.data.HEventSubscription;
import org.welnetra.services.cup.data.SVEventSubscription;
import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.Bundle;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Holds per-connection state: the merged static state interfaces, a cache of computed interfaces,
 * and the subscriptions opened over this connection.
 */
public class ConnectionServingState implements MessageConstants {
ManagementAgent agent;

private Connection connection;

/**
 * Maps a control unit type to a String[] of state variable names taken from subscription requests;
 * setStaticInterfaces only adds or replaces entries here.
 */
private Hashtable staticStateInterfaces;
/**
 * Cache keyed by type concatenated with its version string, for example type "lamp" with version
 * "1.0" gives key "lamp1.0", and a null version gives "lampnull".
 */
private Hashtable localStaticInterfaces;
/**
 * Created on the first subscribe and set back to null by close.
 */
private Hashtable subscriptions;


private boolean ignoreMTPVersions;

ConnectionServingState(ManagementAgent agent, Connection connection){
 this.agent = agent;
 this.connection = connection;
 // Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
 // case; otherwise mismatched metatype versions block metatype replies.
 ignoreMTPVersions = Boolean.getBoolean("cuagent.ignoreMTPVersions");
}


void processGeneralRequest(String requestId, String respType, Packet packet) {

agent.dump("---> processGeneralRequest...");


  Message response = null;
  try{
    
  response = packet.beginMessage(respType);
  DataSerialization.writeGeneralReplyMessage(requestId, response);
    
  }catch(Exception e){
    // Unlike the other handlers, this passes the literal code 254 as the response type of the
    // error reply.
    failedToRespond(response, requestId, e, 254, respType, packet);
  }  
}

void processCUTypesRequest(String requestId, String respType,Packet packet) {
 
agent.dump("---> processCUTypesRequest...");

  Message response = null;
  try{
  String[] cuTypes = agent.cuAdmin().getControlUnitTypes();
  // Unmanaged types are dropped. A null list stays null, so the reply carries a null result, while
  // an empty filtered list gives a zero-row result.
  cuTypes = filterManagedTypes(cuTypes);
  String[][] result = null;
  if(cuTypes != null){
    result = new String[cuTypes.length][2];
    for(int i = 0; i < cuTypes.length; i++){
agent.dump("---> CU Type... "+ cuTypes[i]);
    result[i][0] = cuTypes[i];
    // The second column holds the type's version as reported by the admin, and may be null.
    result[i][1] = agent.cuAdmin().getControlUnitTypeVersion(cuTypes[i]);
    }
  }

  response = packet.beginMessage(respType);
  DataSerialization.writeTypesReplyMessage(requestId, result, response);

  }catch(Exception e){
    failedToRespond(response, requestId, e, CU_TYPES_REPLY_MESSAGE, respType, packet);
  }
}

/**
 * Keeps the input order. Null or empty input is returned as the same object without copying.
 */
private String[] filterManagedTypes(String[] allTypes){
 if(allTypes == null || allTypes.length == 0){
   return allTypes;
 }
 Vector v = new Vector();
 for(int i = 0; i < allTypes.length; i++){
   if(agent.isManagedType(allTypes[i])){
     v.addElement(allTypes[i]);
   }
 }
 String[] filtered = new String[v.size()];
 v.copyInto(filtered);
 return filtered;
}

void processListControlUnits(String requestId, String cuType, int cuMode, String[] svNamesList, boolean reqParentInfo, String respType,Packet packet) {
     
  String[] cuIds;

agent.dump("---> processListControlUnits...");
  try{
    // An unmanaged type is not an error: it yields null ids, which sendControlUnits answers with
    // an empty listing.
    cuIds = agent.isManagedType(cuType) ? agent.cuAdmin().findControlUnits(cuType, null, null) : null;
  
    sendControlUnits(requestId, cuType, cuIds, cuMode, svNamesList, reqParentInfo, respType, packet);
  }catch(Exception e){
    // sendControlUnits handles its own failures, so this catch only sees exceptions from the id
    // lookup, before any reply has begun.
    failedToRespond(null, requestId, e, RECEIVE_CUNITS_MESSAGE, respType, packet);
  }


}

void processFindControlUnits(String requestId, String cuType, int cuMode, String[] svNamesList, boolean reqParentInfo,  String finderId, Object finderArgs, String respType,Packet packet) {

  String[] cuIds;
   
agent.dump("---> processFindControlUnits...");
  try{
    // Unlike processListControlUnits, there is no managed-type check here; the finder id and
    // arguments go straight to the admin.
    cuIds = agent.cuAdmin().findControlUnits(cuType, finderId, finderArgs);
    sendControlUnits(requestId, cuType, cuIds, cuMode, svNamesList, reqParentInfo, respType, packet); 
  }catch(Exception e){
    failedToRespond(null, requestId, e, RECEIVE_CUNITS_MESSAGE, respType, packet);
  }


}

void processGetSubControlUnits(String requestId, String cuType, int cuMode, String[] svNamesList, boolean reqParentInfo, String parentType, String parentId, String respType,Packet packet) {

  String[] cuIds;

agent.dump("---> processGetSubControlUnits... "+ cuType + ", parentType -> "+ parentType + ", parentId -> " + parentId);
  try{
    // Ids of children of the given parent, limited to units of cuType.
    cuIds = agent.cuAdmin().getSubControlUnits(parentType, parentId, cuType);
    sendControlUnits(requestId, cuType, cuIds, cuMode, svNamesList, reqParentInfo, respType, packet);
  }catch(Exception e){
    failedToRespond(null, requestId, e, RECEIVE_CUNITS_MESSAGE, respType, packet);
  }

}

void processGetControlUnits(String requestId, String cuType, int cuMode, String[] svNamesList, boolean reqParentInfo, String[] cuIds, String respType,Packet packet) {

  if(agent.getDebug()){
     agent.dump("---> processGetControlUnits, cuType->"+ cuType + ", mode->"+ cuMode +", reqParentInfo->" + reqParentInfo);
  }   
  sendControlUnits(requestId, cuType, cuIds, cuMode, svNamesList, reqParentInfo, respType, packet);

}

private void sendControlUnits(String requestId, String cuType, String[] cuIds, int cuMode, String[] svNamesList, boolean reqParentInfo, String respType,Packet packet){

    Message cuMessage = null;
    CUInfo cuInfo = null;
    
  try{

    // Checked before the reply begins, so a bad mode reaches failedToRespond with a null message
    // and nothing to cancel.
    assertCorrectMode(cuMode);

    cuMessage = packet.beginMessage(respType); 
    DataSerialization.startCUnitsMessage(requestId, cuIds, cuMessage); 
    
    // With null ids, only the message header is written and the reply is left as is.
    if(cuIds == null){
       agent.dump("sending ControlUnit -> NULL");
       return;
    }
    
    for (int i = 0; i < cuIds.length; i++) {
       if(cuIds[i] == null){
         if(agent.getDebug()){
           agent.dump("WARNING! Control unit factory of type: "+ cuType +" has listed null as control unit id.");
         }
         agent.log("WARNING! Control unit factory of type: "+ cuType +" has listed null as control unit id.");
         continue;
       }
       // A listed id may no longer resolve if the unit was removed between listing and retrieval;
       // such units are skipped and, except for the debug dump, not reported.
       ControlUnit cu = agent.cuAdmin().getControlUnit(cuType, cuIds[i]);
       if(cu == null){
         if(agent.getDebug()){
           agent.dump("WARNING! Control unit "+ cuType +':'+cuIds[i]+" disappeared between listing the ids, and retrieving the unit.");
         }
         continue;
       }
       cuInfo = createCUInfo(cuType, cuIds[i]);
       if (reqParentInfo){
         fillParentInfo(cuInfo);
       } 
       // mode 0: ids only, 1: ids and checksum, 2: full state
       if (cuMode != ControlUnitInfo.ID){
           // A name list supplied by the request overrides the per-unit lookup, so every unit in
           // the reply uses the same names.
           String[] stateInterface = svNamesList != null ? svNamesList : getStateInterface(cuType, cuIds[i]);
           // After assertCorrectMode, any mode that is neither ID nor STATE here is CHECKSUM.
           if (cuMode == ControlUnitInfo.STATE){
              fillCUState(cu, cuInfo, stateInterface);
           }else{
              fillCUCheckSum(cu, cuInfo, stateInterface);
           }
       }             
       DataSerialization.writeCUnit(cuMessage, cuInfo);
       // Each CUInfo is closed as soon as it has been written into the message.
       cuInfo.close();

       if(agent.getDebug()){
         agent.dump("--> Sending control units: "+ cuInfo);
       }
    }

  }catch(Exception e){
    // Releases the CUInfo built for the unit that was being processed when the failure occurred.
    if(cuInfo != null){
      cuInfo.close();
    }
    failedToRespond(cuMessage, requestId, e, RECEIVE_CUNITS_MESSAGE, respType, packet);
  }
      
}

/**
 * Accepts only ControlUnitInfo.ID, CHECKSUM and STATE; any other value throws, which turns the
 * request into an error reply.
 */
private void assertCorrectMode(int cuMode)throws Exception{
  switch(cuMode){
    case ControlUnitInfo.ID:
    case ControlUnitInfo.CHECKSUM:
    case ControlUnitInfo.STATE:
    return;
  } 
  throw new Exception("Wrong request cu mode: "+ cuMode);
}

void processInvokeAction(String requestId, String cuType, String cuId, String actionId, Object actionArgs, String respType,Packet packet) {

 Message response = null;
 try{
   Object result = agent.cuAdmin().invokeAction(cuType, cuId, actionId, actionArgs);
   response = packet.beginMessage(respType);
   DataSerialization.writeInvocationReplyMessage(requestId, result, response);
 }catch(Exception e){
    failedToRespond(response, requestId, e, INVOCATION_REPLY_MESSAGE, respType, packet);
 }
}

void processCreateControlunit(String requestId, String cuType, String constructorId, Object constructorArgs, String respType,Packet packet) {
    
    Message response = null;
    try{
    	
      String result = agent.cuAdmin().createControlUnit(cuType, constructorId, constructorArgs);
      response = packet.beginMessage(respType);
      DataSerialization.writeCreationReplyMessage(requestId, result, response); 
           
    }catch(Exception e){
        failedToRespond(response, requestId, e, CREATION_REPLY_MESSAGE, respType, packet);
    }

}

/**
 * The response is null when the failure happened before beginMessage; otherwise cancelling it
 * discards the partly written reply so the common error message can go out in its place.
 */
private void failedToRespond(Message response, String reqId, Exception e, int responseType, String respType, Packet packet) {

agent.dump("FAILED TO RESPOND ! FAILED TO RESPOND ! FAILED TO RESPOND ! ");
agent.dump("FAILED TO RESPOND ! FAILED TO RESPOND ! FAILED TO RESPOND ! ");
agent.dump("FAILED TO RESPOND ! FAILED TO RESPOND ! FAILED TO RESPOND ! ");

  if(e != null){
   agent.dump(e);
  }
  if(response != null){
    response.cancel();
  }
  agent.sendCommonMessage(reqId, e, responseType, respType, packet);
}


void processDestroyControlunit(String requestId, String cuType, String cuId, String respType,Packet packet) {
   // Success and failure share one reply path: a null error means success.
   Exception error = null;

   try{
     agent.cuAdmin().destroyControlUnit(cuType, cuId);
   }catch(Exception e){
      error = e;
   }

   agent.sendCommonMessage(requestId, error, DESTRUCTION_REPLY_MESSAGE, respType, packet);
   
}

void processGetMetatype(String requestId, String cuType, String respType,Packet packet) {

  Message response = null;
  InputStream xml = null;
  try{
    int xmlSize = 0;
    boolean versionOK;
    MetaTypeProviderExtern mtProvider = null;

    //
    // version checks are performed only for control unit types
    //
    if(!isControlUnitType(cuType)){
      agent.dump("Not control unit type !");
      versionOK = true;
    }else{
      String cuVersion = agent.cuAdmin().getControlUnitTypeVersion(cuType);
      String mtpVersion = agent.getMetaDataManager().getMetaTypeProviderVersion(cuType);
      if(agent.getDebug()){
        agent.dump("---> processGetMetatype -> "+ cuType);
        agent.dump("---> cuVersion -> "+ cuVersion);
        agent.dump("---> mtpVersion -> "+ mtpVersion);
      }
      // Example: versions "2" and "2" pass; "2" and "3" fail; "2" and null pass, but the mismatch
      // is still logged.
      if(cuVersion != null && mtpVersion != null){//both versions are known
        versionOK = cuVersion.equals(mtpVersion);
      }else{//at most one side is versioned
         versionOK = true;
         if(cuVersion != null || mtpVersion != null){
           agent.log("CU and MTP versions do not match for type: "+ cuType);
         }
      }
    }
    if(!versionOK){
      agent.log("CU and MTP versions do not match for type: "+ cuType);
      // A real mismatch is accepted only when the cuagent.ignoreMTPVersions property is set.
      versionOK = ignoreMTPVersions;
    }
    if(versionOK){

      // The XML resource is preferred; the provider object is fetched only when no stream was
      // obtained.
      URL xmlURL = agent.getMetaDataManager().getMetaTypeProviderResource(cuType);
      URLConnection xmlURLConnection = null;
      if (xmlURL != null){
        xmlURLConnection = xmlURL.openConnection();
        if(xmlURLConnection != null){
          // getContentLength returns -1 when the length is unknown, and that value is passed on as
          // is.
          xmlSize = xmlURLConnection.getContentLength();
          xml = xmlURLConnection.getInputStream();
        }
      }
      if(xml == null){
        mtProvider = agent.getMetaDataManager().getMetaTypeProvider(cuType, false);
      }
    }

    if(agent.getDebug()){
      agent.dump("---> versionOK -> "+ versionOK);
      agent.dump("---> xml -> "+ xml);
      agent.dump("---> mtProvider -> "+ mtProvider);
    }        
    response = packet.beginMessage(respType);
    // When the version check fails, both xml and mtProvider are null and xmlSize is 0, and that
    // reply is still sent.
    DataSerialization.writeMetatypeReplyMessage(requestId, cuType, mtProvider, xmlSize, xml, response);
    
  }catch(Exception e){
    failedToRespond(response, requestId, e, METATYPE_REPLY_MESSAGE, respType, packet);
  }finally{
    close(xml);
  }

}

/**
 * Linear scan over the admin's current type list; a null list means no type is a control unit
 * type.
 */
private boolean isControlUnitType(String type)throws Exception{
  String[] cuTypes = agent.cuAdmin().getControlUnitTypes();
  if(cuTypes == null){
    return false;
  }
  for(int i = 0; i < cuTypes.length; i++){
     if(cuTypes[i].equals(type)){
       return true;
     }
  }
  return false;
}

void processGetURLIcon(String requestId, String cuType, String location, String respType,Packet packet) {

  if(agent.getDebug()){
     agent.dump("----> processGetURLIcon cuType -> "+ cuType + ", location -> "+ location + " reqId:"+ requestId);
  }
  Message response = null;
  InputStream icon = null;
  try{

    int iconSize = 0;    
    if(location != null){
      URL url = null; 
      // the icon is a resource of the providing bundle; of a full URL only its path is taken
      if (location.indexOf(':') > -1){
        location = new URL(location).getPath();
      }
      long bundleId = agent.getMetaDataManager().getProvidingBundle(cuType);
      if(agent.getDebug()){     
       agent.dump("bundleId -> "+ bundleId);
      }
      Bundle b = agent.getBundleContext().getBundle(bundleId);
      if (b != null){
        // Backslash separators are normalized to '/' because Bundle.getResource takes
        // '/'-separated paths.
        location = location.replace('\\', '/');
        url = b.getResource(location);  
      }
      // With no bundle or no resource, the reply carries a null icon with size 0 instead of an
      // error.
      if (url != null) {
       URLConnection iconURLConnection = url.openConnection();
       if(iconURLConnection != null){
        iconSize = iconURLConnection.getContentLength();
        icon = iconURLConnection.getInputStream();
       }
      }
    }
    
    if(agent.getDebug()){
      agent.dump("icon -> "+ icon);
    }        
    response = packet.beginMessage(respType);
    DataSerialization.writeIconReplyMessage(requestId, iconSize, icon, response);

  }catch(Exception e){
    failedToRespond(response, requestId, e, ICON_REPLY_MESSAGE, respType, packet);
  }finally{
    close(icon);
  }

}

/**
 * Errors on close are ignored, so cleanup in the finally blocks cannot replace the reply outcome.
 */
private void close(InputStream in){
  try{
    if(in != null){
      in.close();
    }
  }catch(IOException e){
  }
}

void processGetProviderIcon(String requestId, String cuType, String ocdId, int size, String respType,Packet packet) {

  Message response = null;
  InputStream icon = null;
  try{
    MetaTypeProvider mtProvider = agent.getMetaDataManager().getMetaTypeProvider(cuType, false);
    ObjectClassDefinition ocd = mtProvider.getObjectClassDefinition(ocdId, null);
    // A missing object class definition is only logged; the reply is still sent, with a null icon.
    if (ocd == null){
      agent.log("Requested icon for unavailable ocd: " + ocdId);
    }else{
      icon = ocd.getIcon(size);
    }
    response = packet.beginMessage(respType);
    DataSerialization.writeIconReplyMessage(requestId, icon, response);

  }catch(Exception e){
    failedToRespond(response, requestId, e, ICON_REPLY_MESSAGE, respType, packet);
  }finally{
    close(icon);
  }

}


/**
 * Synchronized with close so that the subscription table is not replaced while it is being
 * updated.
 */
synchronized void processSubscribe(String requestId, String subscriptionId, CUEventSubscription cuSubscr, SVEventSubscription svSubscr, HEventSubscription hSubscr, Dictionary stateInterfaces, String respType,Packet packet) {
    
  if(agent.getDebug()){
    agent.dump("---> processSubscribe, subscriptionId->"+ subscriptionId);
  }

  Exception error = null;

  if(subscriptions == null){
    subscriptions = new Hashtable();
  }
  try{

    // An existing subscription with the same id is closed first, so a repeated subscribe replaces
    // it, and one with all three subscriptions null just ends it.
    Subscription subscription = (Subscription)subscriptions.remove(subscriptionId);
    if(subscription != null){
      subscription.close(true);
    }

     // Static interfaces are merged even when no new subscription is created.
     setStaticInterfaces(stateInterfaces);

    if(cuSubscr != null || svSubscr != null || hSubscr != null){
      subscription = new Subscription(this, subscriptionId, cuSubscr, svSubscr, hSubscr, stateInterfaces, respType);
      subscriptions.put(subscriptionId, subscription);
    }

  }catch(Exception e){
    error = e;
  }

  agent.sendCommonMessage(requestId, error, SUBSCRIPTION_REPLY_MESSAGE, respType, packet);
   
}
/**
 * Copies each entry of the dictionary; a null or empty dictionary changes nothing and does not
 * create the table.
 */
private void setStaticInterfaces(Dictionary stateInterfaces) {
    if (stateInterfaces == null || stateInterfaces.isEmpty()){
      return;
    }
    if(staticStateInterfaces == null){
       staticStateInterfaces = new Hashtable();
    }
    Enumeration e = stateInterfaces.keys();
    while(e.hasMoreElements()){
      Object cuType = e.nextElement();
      staticStateInterfaces.put(cuType, stateInterfaces.get(cuType));
    }
}

private void setLocalStaticInterface(String cuTypeVersion, String[] stateInterface) {
    if(localStaticInterfaces == null){
       localStaticInterfaces = new Hashtable();
    }
    localStaticInterfaces.put(cuTypeVersion, stateInterface);
}


/**
 * Closes each subscription with false, unlike the true used when replacing one, then drops the
 * table so a later subscribe starts a new one.
 */
synchronized void close() {
  agent.dump("Closing ConnectionServingState.. "+ connection.getAddress());
  if(subscriptions == null){
    return;
  }
  Enumeration e = subscriptions.elements();
  while(e.hasMoreElements()){
    Subscription s = (Subscription)e.nextElement();
    s.close(false);
  }
  
  subscriptions = null;
}

/**
 * Lookup order: client-supplied static interfaces, then the type+version cache, then metatype
 * attribute ids, then the unit's own list variable; the last two results are cached.
 */
String[] getStateInterface(String cuType, String cuId)throws Exception{

  String[] result = null;

  if(staticStateInterfaces != null){
    result = (String[]) staticStateInterfaces.get(cuType);
  }
  if (result != null){
    return result;
  }

  String cuVersion = agent.cuAdmin().getControlUnitTypeVersion(cuType);
  String mtpVersion = agent.getMetaDataManager().getMetaTypeProviderVersion(cuType);
  // The mtpVersion is read here but is not part of the cache key, only cuVersion is.
  String typeVersion = cuType+cuVersion;
  if(localStaticInterfaces != null){
    result = (String[]) localStaticInterfaces.get(typeVersion);
  }
  if (result != null){
    return result;
  }

  // Metatype data is used only when a provider exists and both versions are equal, with two null
  // versions counting as equal.
  boolean versionOK = false;
  MetaTypeProviderExtern mtp = agent.getMetaDataManager().getMetaTypeProvider(cuType, false);
  if(mtp != null){
    if(cuVersion == null){
      versionOK = mtpVersion == null;
    }else{
      versionOK = cuVersion.equals(mtpVersion);
    }
  }

  if(!versionOK){
     try{
       // Asks the unit itself for its list of state variable names; any Throwable is logged and
       // leaves result null, which then becomes an exception.
       result = (String[]) agent.cuAdmin().queryStateVariable(cuType, cuId, "mbs.control.var.list_sv");
     }catch(Throwable ex){
       agent.log("Cant get state variable: mbs.control.var.list_sv", ex);
     }
    if(result == null){
      throw new Exception("No metatype provided for control units of type: "+ cuType+" version: "+ cuVersion);
    }
  }else{

    ObjectClassDefinition ocd = mtp.getObjectClassDefinition(cuType, null);
    AttributeDefinition[] attDefs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);

    String[] defIds = new String[attDefs.length];
    int i = 0, j = 0;
    for(; i < attDefs.length; i++){
      String id = attDefs[i].getID();
      // Excludes the parent-type and "super" attributes. Example: 5 definitions including "super"
      // give j = 4, so a 4-element copy is returned.
      if(!"mbs.control.parent.type".equals(id) && !"super".equals(id)){
        defIds[j++] = id;
      }
    }
    if(i == j){
      result = defIds;
    }else{
      result = new String[j];
      System.arraycopy(defIds, 0, result, 0, j);
    }
  }
  // Only these computed lists are cached; client-supplied static interfaces returned earlier are
  // not.
  setLocalStaticInterface(typeVersion, result);
  return result;
}

/**
 * Queries each named variable in turn; an exception from any query aborts the unit and the whole
 * listing.
 */
void fillCUState(ControlUnit cu,  CUInfo cuInfo, String[] stateInterface) throws Exception {

    for (int i = 0; i < stateInterface.length; i++) {
        cuInfo.addStateVariableValue(stateInterface[i], cu.queryStateVariable(stateInterface[i]));
    }

}

void fillCUCheckSum(ControlUnit cu, CUInfo cuInfo, String[] stateInterface) throws Exception {

  int checksum;
  if(stateInterface == null){
    // With no interface, the checksum is computed over null names and values, so such units all
    // get the same checksum.
    checksum = ControlUnitInfo.calcCheckSum(null, null);
  }else{    
    Object[] values = new Object[stateInterface.length];
    for(int i = 0; i < stateInterface.length; i++){
      values[i] = cu.queryStateVariable(stateInterface[i]);
    }
    // Names and values are passed as parallel arrays of equal length.
    checksum = ControlUnitInfo.calcCheckSum(stateInterface, values);
  }
  cuInfo.setCheckSum(checksum);  

}

void fillParentInfo(CUInfo cuInfo) throws Exception {
    if(agent.getDebug()){
      agent.dump("--> fillParentInfo for -> "+cuInfo.getType()+", "+ cuInfo.getId());
    }

    String[] parentTypes = agent.cuAdmin().getParentControlUnitTypes(cuInfo.getType());
    if(parentTypes == null || parentTypes.length == 0){
      agent.dump("No parents types returned!");
      cuInfo.setParents(null);
      return;
    } 
    String[][] parentIDs = new String[parentTypes.length][];
    int count = 0;
    for(int i = 0; i < parentTypes.length; i++){
       if(agent.getDebug()){
         agent.dump("Setting parents of type->"+parentTypes[i]);
       }     
       parentIDs[i] = agent.cuAdmin().getParentControlUnits(cuInfo.getType(), cuInfo.getId(), parentTypes[i]);
       // Types with no parents contribute 0, so count is the exact size of the flat parents array
       // built below.
       count += parentIDs[i] == null ? 0 : parentIDs[i].length;
    }
    if(agent.getDebug()){
      agent.dump("totally parents -> "+ count);
    }
    // An empty parent result is set as null rather than as an empty array.
    if(count == 0){
      cuInfo.setParents(null);
      return;
    }
    ControlUnitInfo[] parents = new ControlUnitInfo[count];
    int k = 0;
    for(int i = 0; i < parentIDs.length; i++){
      if(parentIDs[i] == null){
        continue;
      }
      for(int j = 0; j < parentIDs[i].length; j++){
        // Parent entries carry only type and id, with no state or parents of their own.
        parents[k++] = createCUInfo(parentTypes[i], parentIDs[i][j]);
      }
    }
    cuInfo.setParents(parents);
}


/**
 * The CUInfo comes from the agent's cuInfos object source and is initialized with that source and
 * the agent's dicts.
 */
CUInfo createCUInfo(String type, String id) {
    CUInfo result = (CUInfo)agent.cuInfos.getObject();
    result.init(agent.cuInfos, agent.dicts, type, id);
    return result;
}

Packet createPacket(boolean sync) throws IOException {
        return connection.createPacket(sync);
}

void send(Packet packet) throws IOException{
  connection.send(packet);
}

boolean isConnectionClosed() {
 // A null connection counts as closed.
 return connection == null || connection.isClosed();
}

void sendSync(Message m){
  try{
    connection.sendSync(m);
  }catch(Exception e){
    // Send failures are logged and not rethrown to the caller.
    agent.log(null, e);
  }
}

}
