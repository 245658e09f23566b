/*
 * Stores the sync ids and config in a named database obtained from a DBManager OSGi service, with
 * the rest of the storage behaviour coming from SentCUState. The constructor opens a
 * ServiceTracker whose callbacks set and drop the database handle. Each method here that reads or
 * writes goes through db(), which throws IOException while no handle is held. stop runs
 * flushEventsIntoDB, then saves the database, then closes the tracker.
 */
package com.zalnoren.mprm.gateway.impl.cuagent.ps;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mprm.data.clientcu.Config;
import com.zalnoren.mprm.data.clientcu.spi.CUEventInfo;
import com.zalnoren.mprm.gateway.impl.cuagent.Agent;
import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class PersistentStorage extends SentCUState implements ServiceTrackerCustomizer {
  private static final String CAT = "PS";
  /**
   * Database name, from a system property with "CCU" as the default.
   */
  private static final String NAME = System.getProperty("mprm.ccu.dbname", "CCU");

  /**
   * Key paths into the database for the stored values.
   */
  private static final String[] SYNC_ID = new String[]{"sync", "id"};
  private static final String[] SYNC_MPRM_ID = new String[]{"sync", "mprmid"};
  private static final String[] CONFIG = new String[]{"config"};

  private final ServiceTracker dbManTracker;
  private volatile DBManager dbMan;
  private volatile DB db;

  public PersistentStorage(Agent ccuAgent) {
    super(ccuAgent);
    // Opening the tracker calls addingService for a DBManager that is already registered, so the
    // handle may be set before the constructor returns.
    dbManTracker = new ServiceTracker(ccuAgent.getBC(), DBManager.class.getName(), this);
    dbManTracker.open();
  }

  protected Externalizable emptyObject(){
    return new CUEventInfo();
  }

  /** Set by stop, so the last flush runs on the stopping thread and ends before the save. */
  private volatile boolean stopping;

  /**
   * While stopping, work runs on the calling thread instead of being handed to the agent.
   */
  protected void execute(Runnable r, String name){
    if (stopping) r.run(); else ((Agent)debug).execute(r, name);
  }

  public void clear() throws IOException {
    cleanSentCUState();
    removeAllEvents();
  }

  /**
   * Parsed once at class load; a negative value skips the flush on stop, and a non-numeric value
   * fails class initialisation.
   */
  private static final long FLUSH_ON_STOP_TIMEOUT = (Long.valueOf(System.getProperty("mprm.ccu.flush.onStop.timeoutMS", "60000"), 10)).longValue();
  
  public void stop() {
    stopping = true;
    if (FLUSH_ON_STOP_TIMEOUT >= 0){
      flushEventsIntoDB(FLUSH_ON_STOP_TIMEOUT);
    }
    try {
      db().save();
    } catch (IOException e) {
      debug.warn(CAT, "Faild to flush/save db data into files in stop!", e);
    }
    dbManTracker.close();
  }

  /**
   * Only the exact string "true" enables it, and the default is on.
   */
  private static final boolean FLUST_ON_SET_SYNC_ID = "true".equals(System.getProperty("mprm.ccu.flush.onSetSyncId", "true"));
  
  public void setSyncId(String _mPRMId, String id) throws IOException {
    db().setValue(SYNC_MPRM_ID, _mPRMId, (byte) 2);
    db().setValue(SYNC_ID, id, (byte) 2);
    // Saves the database right after each sync id change rather than only in stop.
    if (FLUST_ON_SET_SYNC_ID) db().save();
  }

  public String getSyncId() throws IllegalArgumentException, IOException {
    return (String)db().getValue(SYNC_ID);
  }

  public String getSyncMPRMId() throws IOException{
     return (String)db().getValue(SYNC_MPRM_ID);
  }

  public void setConfig(Config conf) throws IllegalArgumentException,IOException {
    db().setValue(CONFIG, conf, (byte) 20);
  }

  public Config getConfig() throws IllegalArgumentException,IOException {
    // The stored config is read into a fresh Config; null is returned when none was stored.
    if (db().isPresent(CONFIG)) {
      Config conf = new Config();
      db().getValue(CONFIG, conf);
      return conf;
    }
    return null;
  }

  public Object addingService(ServiceReference reference) {
    // Any DBManager service is taken; on success its database replaces the current handle.
    DBManager dbMan = (DBManager)((Agent)debug).getBC().getService(reference);
    if (dbMan != null) {
      try {
        db = dbMan.getCustomDB(NAME);
      } catch (IOException e) {
        debug.error(CAT, "Can't create db!", e);
        // Returning null tells the tracker not to track this service.
        return null;
      }
      this.dbMan = dbMan;
    }
    // Returning the service makes the tracker track it and later pass it to removedService.
    return dbMan;
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  public void removedService(ServiceReference reference, Object service) {
    // The db handle goes with the service that gave it.
    if (dbMan == service) { dbMan = null; db = null; }
    ((Agent)debug).getBC().ungetService(reference);
  }

  protected DB db() throws IOException {
    // Read once into a local so the null check and the returned value use the same handle even if
    // removedService clears the field meanwhile.
    DB db = this.db;
    if (db == null) {
      IOException e = new IOException("DB is not available!");
      debug.error(CAT, e);
      throw e;
    }
    return db;
  }
}
