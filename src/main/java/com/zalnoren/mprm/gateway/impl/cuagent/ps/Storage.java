/*
 * Declares the persistence used by the agent: the sync id and its MPRM id, the config, per-unit
 * sent checksum maps with parent links, the MTP list, and an event queue. SentCUState implements
 * the sent-state part, building every path from the STATIC_PARENTS switch declared here.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.MTPInfo;
import com.zalnoren.util.hash.HashObjIntNS;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface Storage {
	/**
	 * Enabled only by the exact lowercase "true"; when on, SentCUState stores variables directly
	 * under the unit node and its parent methods return at once.
	 */
	static final boolean STATIC_PARENTS = "true".equals(System.getProperty("mprm.ccu.staticParents", "false"));
	
	void clear() throws IOException;
	void stop();
	
	void setSyncId(String mprmId, String id) throws IOException;
	String getSyncId() throws IllegalArgumentException, IOException;
	String getSyncMPRMId() throws IOException;
	
	void setConfig(Config config) throws IllegalArgumentException, IOException;
	Config getConfig() throws IllegalArgumentException, IOException;
	
	Map getCUStates(String type) throws IOException;
	
	void addType(String type) throws IllegalArgumentException, IOException;
	void removeType(String type) throws IllegalArgumentException, IOException;
	
	void setCUState(String type, String id, HashObjIntNS varToCheckSum) throws IOException;
	HashObjIntNS getCUState(String type, String id) throws IOException;
	void setVar(String type, String id, String var, int checkSum) throws IOException;

	void addParent(String type, String id, String parentType, String parentId) throws IOException;
	String[] getParents(String type, String id, String parentType) throws IOException;
	void removeParent(String type, String id, String parentType, String parentId) throws IOException;

	void removeCU(String type, String id) throws IOException;
	
	public void setMTPs(MTPInfo mtps[]) throws IOException;
	MTPInfo[] getMTPs() throws IOException;
	
	void cleanSentCUState() throws IOException;
	
	void addEvent(int searchKey, Object event, boolean online) throws IOException;
	List peekEvents(int num) throws IOException;
	void removeLastPeeked() throws IOException;
	int eventCount();
	void clearOnlineOnlyEvents();
	void invalidateLastMatchingEvent(int searchKey, Object event) throws IOException;
}
