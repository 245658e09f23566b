/*
 * Synchronizes this agent's control-unit data with a management server through a request/response
 * protocol. sync drives a whole run under the agent's sync monitor, in this order: syncStateReq
 * reads the server id, the server's last sync id and the config, and sets the shared syncDelta
 * field that decides whether only changes are sent. syncMTP then offers metatype ids and sends
 * each one the server asks for, and syncType reports removed, added and changed control units as
 * events. setLastSyncId finally records a fresh sync id on both sides. Each request is one message
 * holding a correlator and a type byte, sent with flushMessageSync, and a wrong response type or
 * an error text aborts with an exception. syncMTPs, syncType and syncCU can also be called alone,
 * and then use the syncDelta and mprmId left by the last syncStateReq.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.mprm.common.ManagementException;
import com.zalnoren.mprm.data.clientcu.CUProtocol;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.SentCUState;
import com.zalnoren.mprm.gateway.impl.cuagent.ps.Storage;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.ObjectStreamer;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.mprm.util.metatype.MetaTypeProviderInfo;
import com.zalnoren.mprm.util.metatype.ObjectClassInfo;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.framework.Bundle;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

class Synchronizer extends CUProtocol {
    private final Agent agent;
    public static final String CAT = "CUAGENT.SYNC";
    /**
     * Stored as the sync id while a sync is under way; setLastSyncId replaces it with the id it
     * sends, once the server accepts that id.
     */
    static final String NULL_AGENT = "-null-agent-";
    /**
     * Read once from system properties when the class loads. Either property name turns it on, and
     * while it is true syncMTP2 sends requested metatypes without comparing versions.
     */
    static final boolean IGNORE_MTP_VERSIONS = Boolean.getBoolean("mprm.ccu.ignoreMTPVersions") ||
            Boolean.getBoolean("cuagent.ignoreMTPVersions");

    /**
     * Also true whenever IGNORE_MTP_VERSIONS is, and like it turns off the version check in
     * syncMTP2.
     */
    static final boolean STATIC_MTP_VERSIONS = IGNORE_MTP_VERSIONS ||
            Boolean.getBoolean("mprm.ccu.staticMTPVersions") ||
            Boolean.getBoolean("cuagent.staticMTPVersions");

    /**
     * Set only by syncStateReq and read by syncType and syncMTP0, so a standalone call uses the
     * decision of the last state request.
     */
    private boolean syncDelta; // when true sync only the changes from last sync
    /**
     * Server id from the last SYNC_STATE_RESP; setLastSyncId stores it together with the new sync
     * id.
     */
    private String mprmId;

    Synchronizer(Agent agent) {
        this.agent = agent;
    }

    /**
     * Runs a whole synchronization while holding the agent's sync monitor, so syncType and syncCU
     * called from other threads wait for it to finish. Any exception is logged and rethrown. The
     * one exception is a failing metatype sync, which is only logged, so the control units are
     * still synced.
     */
    void sync(Connection conn) throws Exception {
        synchronized (agent.getSyncMonitor()) {
            try {
                agent.debug(CAT, "<<< Synchronizing ...");

                // Filled in by syncStateReq from the response; both the raw data and the Config
                // built from it are handed to the agent.
                com.zalnoren.mprm.data.clientcu.Config configData = new com.zalnoren.mprm.data.clientcu.Config();
                Config config = syncStateReq(configData, conn);
                // When the config changed, stored per-unit state was recorded under the old
                // config, so it is cleaned after the metatypes, before the types are synced.
                final boolean configChanged = agent.setConfig(config, configData);

                // suspend event processing
                agent.getEventListener().suspend(true);
                // The listener is suspended while this method puts its own events; the finally
                // block resumes it even when a step throws.
                try {
                    try {
                        syncMTP(null,
                                conn);
                    } catch (Exception ex) {
                        agent.error(CAT, ex);
                    }
                    // The synchronous flush sends the events queued so far before the control-unit
                    // pass begins.
                    agent.getEventSender().flush(true);

                    if (configChanged) {
                        agent.getStorage().cleanSentCUState();
                    }

                    String[] cuTypes = agent.getCUAdmin().getControlUnitTypes();
                    if (cuTypes != null) {
                        // Only managed types are synced. The array is walked from its end, so
                        // types are visited in reverse order.
                        for (int i = cuTypes.length; i-- > 0; ) {
                            if (agent.getConfig().isManagedType(cuTypes[i])) {
                                syncType(cuTypes[i], conn);
                            }
                        }
                    }
                    agent.getEventSender().flush(true);

                    // Reached only when every type synced without throwing, so any earlier failure
                    // leaves the NULL_AGENT marker stored.
                    setLastSyncId(conn);

                } finally {
                    // Resumes event processing first, then flushes whatever is still queued
                    // without waiting.
                    agent.getEventListener().suspend(false);
                    agent.getEventSender().flushAsync();
                }

                agent.debug(CAT, "<<< Synchronized.");
            } catch (Exception e) {
                agent.error(CAT, "Synchronization failed! >>>", e);
                throw e;
            }
        }
    }

    /**
     * Syncs only the metatypes, optionally limited to the given CU type ids. A null list covers
     * all types and may be skipped in delta mode when nothing changed. An empty list also covers
     * every registered type, but it is still treated as a filtered sync: no skip check, and the
     * result is merged when stored.
     */
    void syncMTPs(List cuTypesFilter,
                  Connection conn) throws Exception {

        if (agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "Synchronizing metatypes: cuTypesFilter: " + cuTypesFilter + " ...");
        }

        syncMTP(cuTypesFilter, conn);
        agent.debug(CAT, "Metatypes synchronized");
    }
    

    /**
     * Compares the current control units of one type with their stored state and puts events for
     * the differences. Example in delta mode, with stored units {a, b} and the admin reporting [b,
     * c]: a is removed from storage and a removed event is put, b goes through syncStateDelta, and
     * c gets an added event.
     */
    void syncType(String cuType, Connection conn) throws Exception {
        if (Debug.TRACE_SYNC && agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "Synchronizing type " + cuType + " (syncDelta: " + syncDelta + ") ...");
        }
        synchronized (agent.getSyncMonitor()) {
            // sync control units
            String[] cuIds = agent.getCUAdmin().findControlUnits(cuType, null, null);
            // Stored states are consulted only in delta mode; otherwise every unit is treated as
            // new.
            Map oldCUStates = syncDelta ? agent.getStorage().getCUStates(cuType) : null;
            if (Debug.TRACE_SYNC && agent.isDebugOn(CAT, 4)) {
                agent.debug(CAT, (oldCUStates == null ? "  oldCUStates: null" : "  oldCUState CU Ids: " + oldCUStates.keySet()));
            }
            // The full id list goes to the listener whenever there is no stored state to compare
            // against.
            if (!syncDelta || oldCUStates == null) {
                agent.getEventListener().cuIDs(cuType, cuIds);
            }

            if (oldCUStates != null) {
                // find CU Ids of removed CUs
                List toRemove = null;
                // Any stored id missing from the current list counts as removed. Such ids are
                // collected first and handled in a second loop rather than during this key-set
                // iteration.
                for (Iterator i = oldCUStates.keySet().iterator(); i.hasNext(); ) {
                    String oldCUId = (String)i.next();
                    if (SentCUState.index(cuIds, oldCUId) == -1) {
                        if (toRemove == null) {
                            toRemove = new ArrayList();
                        }
                        toRemove.add(oldCUId);
                    }
                }
                if (toRemove != null) {
                    // remove them
                    for (int i = 0; i < toRemove.size(); i++) {
                        String oldCUId = (String) toRemove.get(i);
                        agent.getStorage().removeCU(cuType, oldCUId);

                        if (agent.isDebugOn(CAT, 4)) {
                            agent.debug(CAT, "  put CONTROL_UNIT_REMOVED event: " +
                                    cuType + ":" + oldCUId);
                        }
                        agent.getEventListener().controlUnitEvent(2,
                                cuType, oldCUId, true);
                    }
                }
            }

            if (cuIds != null) {
                for (int i = cuIds.length; i-- > 0; ) {
                    String cuId = cuIds[i];
                    if (Debug.TRACE_SYNC && agent.isDebugOn(CAT, 4)) {
                        agent.debug(CAT, "  process cuId: " + cuId);
                    }
                    // A unit known from the last sync gets only its per-variable and hierarchy
                    // changes. Any other unit gets an added event.
                    if (syncDelta && oldCUStates != null && oldCUStates.containsKey(cuId)) {
                        ControlUnit cu = agent.getCUAdmin().getControlUnit(cuType, cuId);
                        HashObjIntNS oldState = (HashObjIntNS) oldCUStates.get(cuId);
                        syncStateDelta(cuType, cuId, cu, oldState);
                    } else {
                        if(oldCUStates != null && oldCUStates.containsKey(cuId)) {
                            agent.getStorage().removeCU(cuType, cuId);
                        }

                        if (agent.isDebugOn(CAT, 4)) {
                            agent.debug(CAT, "  put CONTROL_UNIT_ADDED event: " +
                                    cuType + ":" + cuId);
                        }                       

                        agent.getEventListener().controlUnitEvent(1,
                                cuType, cuId, true);
                    }
                }
            } else {
                // With no current units and no stored state, the type is still recorded in
                // storage.
                if (oldCUStates == null) {
                    agent.getStorage().addType(cuType);
                }
            }
        }
        if (Debug.TRACE_SYNC) {
            agent.debug(CAT, "Sync type events are put.");
        }
    }
    
    /**
     * Re-syncs one control unit regardless of syncDelta. An id the admin no longer returns yields
     * a removed event, and a unit without stored state yields an added event. Otherwise
     * syncStateDelta reports the unit's changed variables and parent links.
     */
    void syncCU(String cuType, String cuId, Connection conn) throws Exception {
        if (agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "Synchronizing cu: " + cuType + ":" + cuId + " ...");
        }
        synchronized (agent.getSyncMonitor()) {
            // sync control units
            ControlUnit cu = agent.getCUAdmin().getControlUnit(cuType, cuId);
            if (cu == null) {
                agent.getEventListener().controlUnitEvent(2,
                        cuType, cuId, true);
            } else {
                HashObjIntNS oldState = agent.getStorage().getCUState(cuType, cuId);
                if (oldState == null) {
                    agent.getEventListener().controlUnitEvent(1,
                            cuType, cuId,  true);
                } else {
                    syncStateDelta(cuType, cuId, cu, oldState);
                }
            }
        }
    }

    /**
     * Sends SYNC_STATE_REQ and reads the server id, the server's last sync id and the config.
     * syncDelta becomes true only when the server id and the last sync id both equal what storage
     * holds and the policy is unchanged. Example: storage holds (S1, X) and the server answers S1
     * and X with the same policy, so delta mode is used; an answer of S2 clears storage and forces
     * a full sync.
     */
    private Config syncStateReq(com.zalnoren.mprm.data.clientcu.Config configData,
                                                       Connection conn) throws Exception {
        // Request layout is the correlator string and then the type byte; flushMessageSync uses
        // the correlator to match the reply.
        Packet reqPkt = conn.createPacket(false);
        Message reqMsg = reqPkt.beginMessage("mprm.ccu.msg");
        DataOutputStream dos = agent.getTrafficMonitor().monitor(reqMsg.getOutput());

        // write correlator
        String correlator = agent.genCorrelator();
        StringStreamer.writeString(dos, correlator);

        // write type
        dos.write(SYNC_STATE_REQ);

        dos.flush();

        agent.debug(CAT, "> [SYNC_STATE_REQ] Sending ...");

        // flush and wait response
        Handler.Response response = agent.getHandler().flushMessageSync(correlator, reqPkt);

        // get response
        if (SYNC_STATE_RESP != response.getType()) {
            throw new IOException("Unexpected response type: " + response.getType() + " (expected: " +
                    SYNC_STATE_RESP + ")");
        }
        // An error text from the server is logged and aborts the caller.
        String error = response.getError();
        if (error != null) {
            agent.error(CAT, error);
            throw new Exception("Failed: " + error);
        }

        DataInputStream dis = response.getInput();
        mprmId = StringStreamer.readString(dis);
        String lastSyncId = StringStreamer.readString(dis);
        configData.readObject(dis);
        // The config is built before the comparison so that its policy can be checked against the
        // one the agent currently holds.
        Config config = new Config(configData, agent.getBC());

        boolean policyChanged = !config.isPolicyEqual(agent.getConfig());
        String thisSyncMPRMId = agent.getStorage().getSyncMPRMId();

        if (mprmId.equals(thisSyncMPRMId)) {
            String thisSyncId = agent.getStorage().getSyncId();
            syncDelta = (!policyChanged && lastSyncId != null && lastSyncId.equals(thisSyncId));
            if (agent.isDebugOn(CAT, 4)) {
                agent.debug(CAT, "[SYNC_STATE_RESP] last mPRMId: " + thisSyncMPRMId +
                        ", lastSync: " + thisSyncId + 
                        ", policyChanged: " + policyChanged + 
                        " => syncDelta: " + syncDelta);
            }
            if (!syncDelta) {
                agent.getStorage().cleanSentCUState();
            }
            // The stored id is set to the NULL_AGENT marker until setLastSyncId succeeds. A sync
            // that fails midway therefore leaves the marker instead of the previous id, and the
            // next sync compares the server's last sync id with it.
            agent.getStorage().setSyncId(mprmId, NULL_AGENT);

        } else {
            if (agent.isDebugOn(CAT, 4)) {
                agent.debug(CAT, "[SYNC_STATE_RESP] last mPRMId: " + thisSyncMPRMId);
            }
            // remove all
            agent.getStorage().clear();
            // No sync id is written on this path; the new server id reaches storage only through
            // setLastSyncId.
            syncDelta = false;
        }

        if (agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "< [SYNC_STATE_REQ] Sent.");
            agent.debug(CAT, "[SYNC_STATE_RESP] Received: mprmId: " + mprmId + ", lastSyncId: " + lastSyncId +
                    ", " + configData);
            agent.debug(CAT, "[SYNC_STATE_REQ] SyncDelta: " + syncDelta + ".");
        }

        return config;
    }

    /**
     * Holds the metatype monitor, so metatype syncs started from sync and from syncMTPs run one at
     * a time.
     */
    private void syncMTP(List cuTypesFilter, // null to sync all mtps
            Connection conn) throws Exception {
        synchronized (agent.getMTPMonitor()) {
            syncMTP0(cuTypesFilter, // null to sync all mtps
                    conn);
        }
    }

    /**
     * Offers the metatype ids of the selected types, sends each metatype the server asks for, and
     * records in storage which ones were sent.
     */
    private void syncMTP0(List<String> cuTypesFilter, // null to sync all mtps
            Connection conn)
                throws
            Exception
    {
        MTPInfo[] mtps = getMTPForSync(cuTypesFilter);
        // With nothing to offer, no request is sent and the stored metatype list stays unchanged.
        if (0 == mtps.length) {
            if (agent.isDebugOn(CAT, 4)) {
                agent.debug(CAT, "No metatypes found for cuTypesFilter = " + cuTypesFilter + "!");
            }
            return; // skip it!
        } else if (syncDelta && cuTypesFilter == null) {
            // check if MTPs were already sent
            MTPInfo[] sentMTPs = agent.getStorage().getMTPs();
            if (sentMTPs != null && sentMTPs.length == mtps.length) {
                // The sorted copy is compared with the stored list, which this method stores
                // sorted. mtps keeps its hierarchy order for the request below.
                MTPInfo[] sortedMTPS = new MTPInfo[mtps.length];
                System.arraycopy(mtps, 0, sortedMTPS, 0, mtps.length);
                Arrays.sort(sortedMTPS);
                if (Arrays.equals(sentMTPs, sortedMTPS)) {
                    if (agent.isDebugOn(CAT, 4)) {
                        agent.debug(CAT, "MTPs already sent to mPRM (syncDelta = " + syncDelta + ", cuTypesFilter = " + cuTypesFilter + "), skip it!");
                    }
                    return; // skip it!
                } else {
                    agent.debug(CAT, "Sent and current MTP have same size but differs.");
                }
            } else {
                if (agent.isDebugOn(CAT, 4)) {
                    if (sentMTPs == null) {
                        agent.debug(CAT, "No sent MTP");
                    } else {
                        agent.debug(CAT, "Sent and current MTP size differs: " + sentMTPs.length + " != " + mtps.length);
                    }
                }
            }
        }

        Packet reqPkt = conn.createPacket(false);
        Message reqMsg = reqPkt.beginMessage("mprm.ccu.msg");
        DataOutputStream dos = agent.getTrafficMonitor().monitor(reqMsg.getOutput());

        // write correlator
        String correlator = agent.genCorrelator();
        StringStreamer.writeString(dos, correlator);

        // write type
        dos.write(SYNC_MTP_IDS_REQ);
        // Tells the server whether the list that follows covers all types or only a filter.
        dos.writeBoolean(cuTypesFilter == null); // true when all types are synced
        // write mtp ids
        dos.writeInt(mtps.length);
        for (int i = 0; i < mtps.length; i++) {
            mtps[i].writeObject(dos);
        }

        dos.flush();

        agent.debug(CAT, "> [SYNC_MTP_IDS_REQ] Sending ...");

        // flush and wait response
        Handler.Response response = agent.getHandler().flushMessageSync(correlator, reqPkt);

        // get response
        if (SYNC_MTP_IDS_RESP != response.getType()) {
            throw new IOException("Unexpected response type: " + response.getType() + " (expected: " +
                    SYNC_MTP_IDS_RESP + ")");
        }
        String error = response.getError();
        if (error != null) {
            agent.error(CAT, error);
            throw new Exception("Failed: " + error);
        }

        DataInputStream dis = response.getInput();
        // The reply names the metatypes the server wants, as id and version pairs read from [i][0]
        // and [i][1].
        String[][] requestedMTPs = to2DStringArray((String[]) ObjectStreamer.readValue(dis));

        if (agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "> [SYNC_MTP_IDS_REQ] sent.");
            agent.debug(CAT, "< [SYNC_MTP_IDS_RESP] received. Requested MTPs" +
                    (requestedMTPs == null ||
                        requestedMTPs.length == 0 ? ": N/A" : ":"));
            if (requestedMTPs != null) {
                for (int i = 0; i < requestedMTPs.length; i++) {
                    agent.debug(CAT, "  [" + i + "]: " + requestedMTPs[i][0] + ":" + requestedMTPs[i][1]);
                }
            }
        }

        List notSent = syncMTP2(requestedMTPs, conn);
        // A requested metatype whose message could not be built was not sent, so it is not stored
        // as sent: a later sync offers it again.
        if (!notSent.isEmpty()) {
            // Offered metatypes the server did not request are kept as well, so they count as
            // sent. Example: with offered [a, b, c] where b could not be built, [a, c] is stored.
            List sent = new ArrayList();
            for (int i = 0; i < mtps.length; i++) {
                if (!notSent.contains(mtps[i].getId())) {
                    sent.add(mtps[i]);
                }
            }
            mtps = (MTPInfo[])sent.toArray(new MTPInfo[sent.size()]);
        }
        // A full sync replaces the stored list with the sorted list of sent metatypes.
        if (cuTypesFilter == null) {
            Arrays.sort(mtps);
            agent.getStorage().setMTPs(mtps);
        } else {
            // A filtered sync merges into the stored list. Example: stored [a, b] and sent [b, c]
            // give [a, b, c], which is sorted and stored. If nothing new was sent, storage is left
            // as it is.
            MTPInfo[] oldMTPInfo = agent.getStorage().getMTPs();
            if (oldMTPInfo != null && oldMTPInfo.length != 0) {
                List list = new ArrayList();
                for (int i = 0; i < oldMTPInfo.length; i++) {
                    list.add(oldMTPInfo[i]);
                }
                for (int i = 0; i < mtps.length; i++) {
                    MTPInfo newMTP = mtps[i];
                    boolean found = false;
                    for (int j = 0; j < oldMTPInfo.length; j++) {
                        if (newMTP.equals(oldMTPInfo[j])) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        list.add(newMTP);
                    }
                }
                if (list.size() > oldMTPInfo.length) {
                    MTPInfo[] newMTPInfo = (MTPInfo[])list.toArray(new MTPInfo[list.size()]);
                    Arrays.sort(newMTPInfo);
                    agent.getStorage().setMTPs(newMTPInfo);
                }
            } else {
                // With nothing stored yet, the sent array is stored as it is, without sorting.
                agent.getStorage().setMTPs(mtps);
            }
        }        
    }

    /**
     * Each requested metatype goes in its own packet and waits for a type 5 reply before the next
     * one is sent. Returns the ids of those whose message could not be built, which were skipped.
     */
    private List syncMTP2(String[][] mtps, Connection conn) throws Exception {
        List notSent = new ArrayList();
        if (mtps == null || mtps.length == 0) {
            return notSent; // NOP
        }

        // Versions are checked unless one of the two flags is set. A request is skipped when the
        // local provider version differs from the requested one, or when both are null.
        for (int i = 0; i < mtps.length; i++) {
            String providedVersion = agent.getMetaDataManager().getMetaTypeProviderVersion(mtps[i][0]);
            if (!IGNORE_MTP_VERSIONS && !STATIC_MTP_VERSIONS) {
                if (providedVersion == null) {
                    if (mtps[i][1] == null) {
                        if (agent.isDebugOn(CAT, 4)) {
                            agent.debug(CAT, "[SYNC] " + mtps[i][0] + "/" + mtps[i][1] +
                                    " -> provided version is null! Skip (reconsider ignoring MTP versions.");
                        }
                        continue;
                    }
                } else if (!providedVersion.equals(mtps[i][1])) {
                    if (agent.isDebugOn(CAT, 4)) {
                        agent.debug(CAT, mtps[i][0] + "/" + mtps[i][1] +
                                " -> provided version is " + providedVersion +
                                "! Skip (reconsider ignoring MTP versions.");
                    }
                    continue;
                }
            }

            // Each metatype gets a fresh correlator and packet. A message that fails to build is
            // cancelled instead of flushed, and its id is recorded.
            String correlator = agent.genCorrelator();
            Packet reqPkt = conn.createPacket(false); 
            try {
                addMTPMessage(mtps[i][0], providedVersion, reqPkt, correlator);
            } catch (Exception ex) {
                agent.error(CAT, ex);
                reqPkt.cancel();
                notSent.add(mtps[i][0]);
                continue;
            }

            agent.debug(CAT, "Sending SYNC_MTP_INFO_REQ messages ...");

            // flush and wait response
            Handler.Response response = agent.getHandler().flushMessageSync(correlator, reqPkt);

            // get response
            if (SYNC_MTP_INFO_RESP != response.getType()) {
                throw new IOException("Unexpected response type: " + response.getType() + " (expected: " +
                        SYNC_MTP_INFO_RESP + ")");
            }
            // A wrong response type or an error text ends the loop with an exception. Later
            // requested metatypes are then not sent, and syncMTP0 stores none of them as sent.
            String error = response.getError();
            if (error != null) {
                agent.error(CAT, error);
                throw new Exception("Failed: " + error);
            }

            agent.debug(CAT, "> [SYNC_MTP_INFO_REQ] Messages sent.");
        }
        agent.debug(CAT, "< [SYNC_MTP_INFO_RESP] received.");
        return notSent;
    }

    /**
     * Generates a new sync id and sends it in SYNC_SET_ID_REQ. Only after a matching reply without
     * an error is the id stored with mprmId, and the next syncStateReq compares the server's last
     * sync id with it to decide on delta mode.
     */
    private void setLastSyncId(Connection conn) throws IOException, Exception {
        Packet reqPkt = conn.createPacket(false);
        Message reqMsg = reqPkt.beginMessage("mprm.ccu.msg");
        DataOutputStream dos = agent.getTrafficMonitor().monitor(reqMsg.getOutput());

        // write correlator
        String correlator = agent.genCorrelator();
        StringStreamer.writeString(dos, correlator);

        // write type
        dos.write(SYNC_SET_ID_REQ);

        // write sync id
        String lastSyncId = agent.genCorrelator();
        StringStreamer.writeString(dos, lastSyncId);

        dos.flush();

        if (agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "> [SYNC_SET_ID_REQ] Sending ..." + lastSyncId);
        }

        // flush and wait response
        Handler.Response response = agent.getHandler().flushMessageSync(correlator, reqPkt);

        // get response
        if (SYNC_SET_ID_RESP != response.getType()) {
            throw new IOException("Unexpected response type: " + response.getType() + " (expected: " +
                    SYNC_SET_ID_RESP + ")");
        }
        String error = response.getError();
        if (error != null) {
            agent.error(CAT, error);
            throw new Exception("Failed: " + error);
        }
        agent.debug(CAT, "< [SYNC_SET_ID_RESP] Received.");

        agent.getStorage().setSyncId(mprmId, lastSyncId);
    }

    /**
     * Puts a state-changed event for each state variable whose checksum differs from the stored
     * one or has no stored checksum. Then, when parents can change, it puts attach and detach
     * events for parent links.
     */
    private void syncStateDelta(String cuType, String cuId, ControlUnit cu,
                                       HashObjIntNS oldState) throws Exception {
        if (Debug.TRACE_SYNC && agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "  syncStateDelta: cu: " + cuType + ":" + cuId);
        }
        // state var
        String[] stateInterface = agent.getStateInterface(cuType, cuId, false);
        for (int i = stateInterface.length; i-- > 0; ) {
            // The current value is always queried. Its EventSender.checkSum is compared with the
            // stored int, and only equal checksums suppress the event.
            Object newValue = cu.queryStateVariable(stateInterface[i]);
            if (oldState.containsKey(stateInterface[i])) {
                int oldValueCheckSum = oldState.get(stateInterface[i]);
                if (EventSender.checkSum(newValue) == oldValueCheckSum) {
                    if (Debug.TRACE_SYNC && agent.isDebugOn(CAT, 4)) {
                        agent.debug(CAT, "  same check sums for " + stateInterface[i] + ", skip event");
                    }
                    continue; // skip it
                } else {
                    if (agent.isDebugOn(CAT, 4)) {
                        agent.debug(CAT, "  old state has different check sum for " +
                            cuType + ":" + cuId + "->" + stateInterface[i] +
                                ": " + oldValueCheckSum +
                                    " (current is " + EventSender.checkSum(newValue) + " / value: " + newValue + ")");
                    }
                    // put the new one
                }
            } else {
                if (agent.isDebugOn(CAT, 4)) {
                    agent.debug(CAT, "  old state for " + cuType + ":" + cuId + " does not contain " + stateInterface[i]);
                }
                // put the new one
            }
            agent.debug(CAT, "  put state var changed event for " +
                    cuType + ":" + cuId + "->" + stateInterface[i]);
            agent.getEventListener().stateVariableChanged(cuType, cuId, stateInterface[i], newValue, true);
        }

        // hierarchy
        if (!Storage.STATIC_PARENTS) { // when parentcus are changable
            // Example for one parent type: stored parents [p1, p2] and current [p2, p3] put a
            // detach event for p1 and null out p2 in the current array. The second loop then puts
            // an attach event for p3.
            String[] parentCUTypes = agent.getCUAdmin().getParentControlUnitTypes(cuType);
            if (parentCUTypes != null) {
                for (int t = parentCUTypes.length; t-- > 0; ) {
                    String parentCUType = parentCUTypes[t];

                    // compare old list with new one
                    String[] oldParentIds = agent.getStorage().getParents(cuType, cuId, parentCUType);
                    String[] parentIds = agent.getCUAdmin().getParentControlUnits(cuType, cuId, parentCUType);

                    if (oldParentIds != null && oldParentIds.length != 0) {
                        for (int j = oldParentIds.length; j-- > 0; ) {
                            int index = SentCUState.index(parentIds, oldParentIds[j]); // parentIds could be null
                            if (index == -1) {
                                if (agent.isDebugOn(CAT, 4)) {
                                    agent.debug(CAT, "  put " + cuType + ":" + cuId + " detached from: " +
                                            parentCUType + ":" + oldParentIds[j]);
                                }
                                agent.getEventListener().hierarchyChanged(1,
                                        cuType, cuId, parentCUType, oldParentIds[j], true);
                            } else {
                                if (parentIds != null) {
                                    parentIds[index] = null; // do not get in the next cycle;
                                }
                            }
                        }
                    }

                    if (parentIds != null) {
                        for (int j = parentIds.length; j-- > 0; ) {
                            if (parentIds[j] != null) {
                                // Only ids not matched in the first loop remain; each of them that
                                // is absent from the stored list is a new parent.
                                int index = SentCUState.index(oldParentIds, parentIds[j]);
                                if (index == -1) {
                                    if (agent.isDebugOn(CAT, 4)) {
                                        agent.debug(CAT, "  put " + cuType + ":" + cuId + " attached to: " +
                                                parentCUType + ":" + parentIds[j]);
                                    }
                                    agent.getEventListener().hierarchyChanged(2,
                                            cuType, cuId, parentCUType, parentIds[j], true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds MTPInfo entries for the managed types among the filter, or among all registered types
     * when the filter is null or empty, by adding them to the MTPNode hierarchy and listing it.
     * Returns an empty array when there are no types or the listing is empty.
     */
    private MTPInfo[] getMTPForSync(List<String> cuTypesFilter) throws Exception {
        String[] cuTypes =
                cuTypesFilter == null || cuTypesFilter.isEmpty() ? agent.getCUAdmin().getControlUnitTypes() :
                cuTypesFilter.toArray(new String[cuTypesFilter.size()]);

        if (cuTypes == null || cuTypes.length == 0) {
            agent.debug(CAT, "  Build MTPForSync - No registered CU types.");           
        } else {
            agent.debug(CAT, "  Build MTPForSync ...");

            MTPNode hierarcy = MTPNode.getRoot();

            for (int i = cuTypes.length; i-- > 0; ) {
                final String cuType = cuTypes[i];
                if (Debug.TRACE_MTP && agent.isDebugOn(CAT, 4)) {
                    agent.debug(CAT, "  Processing CU Type: " + cuType);
                }
                if (!agent.getConfig().isManagedType(cuType)) {
                    if (Debug.TRACE_MTP) {
                        agent.debug(CAT, "    not a managed type, skip it!");
                    }
                    continue;
                }
                String mtpVersion = agent.getMetaDataManager().getMetaTypeProviderVersion(cuType);
                if (Debug.TRACE_MTP && agent.isDebugOn(CAT, 4)) {
                    agent.debug(CAT, "    mtpVersion: " + mtpVersion + "(ignoreMTPVersions: " +
                            IGNORE_MTP_VERSIONS + ", staticMTPVersions: " + STATIC_MTP_VERSIONS + ")");
                }
                // A type that addCUType rejects with IllegalArgumentException is logged and left
                // out, and the remaining types continue.
                try {
                    // this mtpInfo could be abstract one
                    hierarcy.addCUType(cuType, mtpVersion, agent);

                } catch(IllegalArgumentException iaEx) {
                    // do not add MTP
                    agent.error(CAT, iaEx);
                }
            }

            List mtpList = hierarcy.listSub();
            if (agent.isDebugOn(CAT, 4)) {
                agent.debug(CAT, "mtpList: " + mtpList);
            }
            if (!mtpList.isEmpty()) {
                // complete abstractness
                String[] registerdTypes = cuTypesFilter == null ? cuTypes : null;
                for (int m = mtpList.size(); m-- > 0; ) {
                    MTPInfo mtp = (MTPInfo)mtpList.get(m);
                    if (mtp.isAbstract()) {
                        if (registerdTypes == null) {
                            registerdTypes = agent.getCUAdmin().getControlUnitTypes();
                            if (registerdTypes == null) {
                                registerdTypes = new String[0];
                            }
                        }
                        for (int j = registerdTypes.length; j-- > 0; ) {
                            if (registerdTypes[j].equals(mtp.getId())) {
                                mtp.setAbstract(false);
                                break;
                            }
                        }
                    }
                }
                return (MTPInfo[])mtpList.toArray(new MTPInfo[mtpList.size()]);
            } else {
                agent.debug(CAT, "  Build MTPForSync - No CU types for sync.");
            }
        }
        return new MTPInfo[0];
    }

    /**
     * Writes one SYNC_MTP_INFO_REQ into the packet: correlator, type byte, id and version, then
     * the metatype body. The XML resource is preferred, and without it the provider object is
     * serialized. With neither, an IllegalStateException makes syncMTP2 skip this id.
     */
    private void addMTPMessage(String mtpId, String mtpVersion,
                               Packet reqPkt, String correlator) throws IOException, Exception {
        Message reqMsg = reqPkt.beginMessage("mprm.ccu.msg");
        DataOutputStream dos = agent.getTrafficMonitor().monitor(reqMsg.getOutput());

        // write correlator
        StringStreamer.writeString(dos, correlator);

        // write type
        dos.write(SYNC_MTP_INFO_REQ);

        // write mtp ids
        StringStreamer.writeString(dos, mtpId);
        StringStreamer.writeString(dos, mtpVersion);

        // write metatype
        URL xmlURL = agent.getMetaDataManager().getMetaTypeProviderResource(mtpId);
        if (xmlURL != null) {
            URLConnection xmlURLConnection = xmlURL.openConnection();
            if(xmlURLConnection != null) {
                int xmlSize = xmlURLConnection.getContentLength();
                InputStream xml = xmlURLConnection.getInputStream();
                // An unknown content length is negative, so the stream is read into memory to
                // learn the byte count that is written before the data.
                if (xmlSize < 0) {
                    byte[] xmlBytes = Synchronizer.readStream(xml);
                    xmlSize = xmlBytes.length;
                    xml = new ByteArrayInputStream(xmlBytes);
                }  
                if (agent.isDebugOn(CAT, 4)) {
                    agent.debug(CAT, "Send mtp " + mtpId + ":" + mtpVersion + ", xml: " + xmlURL);
                }
                addMTPMessage2(mtpId, mtpVersion,
                        xml, xmlSize, null, dos);
                dos.flush();
                return;
            }
        }
        MetaTypeProviderExtern mtp = agent.getMetaDataManager().getMetaTypeProvider(mtpId, false);
        if (mtp == null) {
            throw new IllegalStateException("Nor mtp nor xml found for " + mtpId + ":" + mtpVersion);
        }
        if (agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "Send mtp " + mtpId + ":" + mtpVersion + ", mtp: " + mtp);
        }
        addMTPMessage2(mtpId, mtpVersion, null, 0, mtp, dos);
        dos.flush();
    }

    /**
     * Writes the icon records and then the body: a true marker, a flag with length-prefixed XML
     * bytes, and a flag with the serialized provider. Each icon record begins with false, so the
     * true marker ends the list of icons.
     */
    private void addMTPMessage2(String mtpId, String mtpVersion, InputStream is, int len,
                                MetaTypeProviderExtern mtp, 
                                DataOutputStream dos) throws Exception {
        // provide icons
        MetaTypeProvider provider = mtp;
        // With only XML available, the bytes are read once and parsed into a MetaTypeProviderInfo
        // to find icons. readStream has closed the original stream, so a new stream over the same
        // bytes is the one that gets written.
        if (provider == null) {
            //Read target stream
            byte[] ba = readStream(is);
            //provider is used only for scanning for icons
            provider = new MetaTypeProviderInfo(new ByteArrayInputStream(ba));
            
            is = new ByteArrayInputStream(ba);
        }

        ObjectClassDefinition ocd;

        // The definition looked up under the metatype's own id is the root of the icon search.
        ocd = provider.getObjectClassDefinition(mtpId, null);

        addIcons(mtpId, mtpVersion, ocd, is != null, dos);

        // write mtp xml
        dos.writeBoolean(true); // always new

        dos.writeBoolean(is != null);
        if (is != null) {
            dos.writeInt(len);
            writeStream(len, is, dos);
        }

        // write mtp impl
        dos.writeBoolean(mtp != null); // is mtp present
        if (mtp != null) {
            try {
                mtp.writeObject(dos);
            } catch(Throwable t) {
                agent.error(CAT, t);
                // The message is only partly written: the caller cancels it.
                throw new Exception("Failed to write the metatype " + mtpId + ":" + mtpVersion, t);
            }
        }
    }

    /**
     * Writes icon records for a definition and, by recursion, for the nested definitions it
     * exposes. Without XML, only the icon of DEFAULT_ICON_SIZE is sent. With XML, every icon
     * location listed in the ObjectClassInfo is sent.
     */
    private void addIcons(String mtpId, String mtpVersion, ObjectClassDefinition ocd, boolean xmlProvided, DataOutputStream dos) throws ManagementException, IOException {  
        if (agent.isDebugOn(CAT, 4)) {
            agent.debug(CAT, "Add Icon for: " + mtpId + ":" + mtpVersion + "->" + ocd.getID() + "(xmlProvided: " + xmlProvided + ")"); 
        }
        if (!xmlProvided) { // no xmlProvdied !
            InputStream icon = ocd.getIcon(DEFAULT_ICON_SIZE);
            if (icon != null) {
                agent.debug(CAT, " icon stream found: " + icon);
                addIcon2(mtpId, mtpVersion, ocd.getID(), icon, dos);
            }
        } else { // xmlProvided, search for all icons of the mtp
            HashIntObjNS icons = ((ObjectClassInfo)ocd).getIcons();
            if (icons != null) {
                for(int i = icons.keys.length; i-- > 0; ) {
                    int key = icons.keys[i];
                    String location = (String)icons.get(key);                    
                    if (location != null) {
                        agent.debug(CAT, " icon URL found: " + location);

                        URL url;
                        // A location containing a colon is taken as a full URL. Otherwise it is a
                        // resource path in the bundle that provides the metatype, with backslashes
                        // turned into slashes, so icons\dev.png becomes icons/dev.png.
                        if (location.indexOf(':') != -1) {
                            url = new URL(location);
                        } else {
                            long bundleId = agent.getMetaDataManager().getProvidingBundle(mtpId);                            
                            if (agent.isDebugOn(CAT, 4)) {
                                agent.debug(CAT,  "  bundleId -> " + bundleId);
                            }
                            Bundle b  = agent.getBC().getBundle(bundleId);
                            if (b != null) {
                                url = b.getResource(location.replace('\\', '/'));
                                if (url == null) {
                                    agent.debug(CAT, " icon resource not found!");
                                }
                            } else {
                                url = null;
                                agent.debug(CAT, " bundle is not available!");
                            }
                        }
                        // A location that resolves to no URL is skipped without an error.
                        if (url != null) {
                            URLConnection iconURLConnection = url.openConnection();
                            if(iconURLConnection != null) {
                                InputStream icon = iconURLConnection.getInputStream();
                                agent.debug(CAT, " icon stream found: " + icon);
                                addIcon2(mtpId, mtpVersion, ocd.getID(), icon, dos);
                            }
                        }
                    }
                }
            }
        }

        ObjectClassDefinition[] ocds = null;
        // Nested definitions come from either of two ObjectClassDefinitionEx interfaces; a
        // definition that implements neither ends the recursion.
        if (ocd instanceof ObjectClassDefinitionEx) {
            ocds = ((ObjectClassDefinitionEx)ocd).getObjectClassDefinitions();
        } else if (ocd instanceof com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx) {
            ocds = ((com.zalnoren.mbs.services.metatype.ObjectClassDefinitionEx)ocd).getObjectClassDefinitions();
        }

        if (ocds ==  null) 
            return;

        for(int i = ocds.length; i-- > 0; ) {
            addIcons(mtpId, mtpVersion, (ObjectClassDefinitionEx)ocds[i], xmlProvided, dos); // recursive call
        }
    }

    /**
     * An icon record is a false marker, the definition id, the byte count and the bytes. The
     * stream is read fully first so that the count is known.
     */
    private void addIcon2(String mtpId, String mtpVersion, String ocdId, InputStream is, DataOutputStream dos) throws IOException {
        dos.writeBoolean(false); // it is icon
        
        StringStreamer.writeString(dos, ocdId);
        byte[] bytes = Synchronizer.readStream(is);
        int size = bytes.length;
        dos.writeInt(size);
        Synchronizer.writeStream(size, new ByteArrayInputStream(bytes), dos);
    }
  
    /**
     * Copies from is to out in reads of up to 4096 bytes until the running count reaches size.
     */
    private static void writeStream(int size, InputStream is, OutputStream out) throws IOException {
        byte[] buff = new byte[4096];
        int count = 0;
        while(count < size) {
            int c = is.read(buff);
            out.write(buff, 0, c);
            count += c;
        }
    }

    /**
     * Reads until end of stream, then closes the stream.
     */
    private static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        int read;
        try {
            while((read = is.read(buff)) != -1) {
                baos.write(buff, 0, read);
            }
        } finally {
            is.close();
        }
        return baos.toByteArray();
    }

}
