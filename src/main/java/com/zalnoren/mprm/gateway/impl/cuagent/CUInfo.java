/*
 * Pooled, reusable record of one control unit: its type and id, optional state variables, parents,
 * checksum and a bitmask of pending events. init binds it to two object pools.
 * addStateVariableValue lazily borrows a Hashtable from the dicts pool. close returns that table
 * and the object itself to their pools, and closes the parents too when parents were set. Equality
 * depends only on type and id.
 */
package com.zalnoren.mprm.gateway.impl.cuagent;

import com.zalnoren.util.pool.ObjectPool;

import java.util.Hashtable;

import org.welnetra.services.cup.data.ControlUnitInfo;

/**
 * Holds main information about a CU (Control Unit)
 */
public class CUInfo extends ControlUnitInfo implements MessageConstants {

    /**
     * Bit flags from MessageConstants, tested with bitwise AND by the is...Event methods and
     * combined or cancelled by the set... methods.
     */
    private byte eventType; 
    private ObjectPool dicts;
    private ObjectPool cuInfos; 
    private String version;

	
    /**
     * Must run before each reuse, since it clears closed so that close works again; state, parents
     * and version are reset by clean or close, not here.
     */
    public void init(ObjectPool cuInfos, ObjectPool dicts, String cuType, String cuId) {
        this.type = cuType;
        this.id = cuId;
        this.cuInfos = cuInfos;
        this.dicts = dicts;
        this.eventType = 0; 
        this.closed = false;
    }
    
    public void addStateVariableValue(String variableName, Object variableValue) { 
        if (this.state == null) {
            // The table comes from the dicts pool and goes back to it in close.
            this.state = (Hashtable)this.dicts.getObject(); 
        }
        // null values are stored as a placeholder
        variableValue = variableValue == null? "<<NULL>>" : variableValue;
        this.state.put(variableName, variableValue);
        // The last call between this and setCheckSum decides mode, STATE here and CHECKSUM there.
        this.mode = STATE;
    }

    public void setParents(ControlUnitInfo[] parents) {
        this.hasParentsInfo = true;
        this.parents = parents;
    }
    
    public void setCheckSum(int checksum) {
        this.checksum = checksum;
        this.mode = CHECKSUM;
    }
    
    public String getVersion() {
        return this.version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }

//EVENTS        
    
    public int getEventType() {
        return this.eventType;
    }
    
    public boolean isUnregEvent() {
        return (UNREG & this.eventType) != 0;
    }

    public boolean isRegEvent() {
        return (REG & this.eventType) != 0;
    }

    public boolean isSVEvent() {
        return (SV & this.eventType) != 0;
    }
    
    public boolean isHierarchyAttached() {
        return (HIERARCHY_ATTACHED & this.eventType) != 0;
    }

    public boolean isHierarchyDetached() {
        return (HIERARCHY_DETACHED & this.eventType) != 0;
    }

    public void setUnreg() {
        if (this.isRegEvent()) {
            // With a registration pending, the two lowest bits are cleared instead of marking
            // UNREG.
            this.eventType &= ~3;
            return;
        } 
        // Otherwise the whole mask becomes UNREG, so any SV or hierarchy flags set earlier are
        // dropped.
        this.eventType = UNREG; 
    }
    
    public void setReg() {
        this.eventType |= REG;
    }
    
    public void setSV() {
        this.eventType |= SV;
    }
    
    
    public void setTypeAppeared() {
        // Assignment, not OR: this and setTypeDisappeared replace every flag set before.
        this.eventType = TYPE_APPEARED; 
    }
    
    public void setTypeDisappeared() {
        this.eventType = TYPE_DISAPPEARED; 
    }
    
    public void setHierarchyAttached() {
        // An attach after a pending detach cancels both, leaving neither flag set;
        // setHierarchyDetached mirrors this.
        if (this.isHierarchyDetached()) {
            this.eventType &= ~HIERARCHY_DETACHED;
        } else {
            this.eventType |= HIERARCHY_ATTACHED;
        }
    }

    public void setHierarchyDetached() {
        if (this.isHierarchyAttached()) {
            this.eventType &= ~HIERARCHY_ATTACHED;
        } else {
            this.eventType |= HIERARCHY_DETACHED;
        }
    }
    
    /**
     * Unlike close, this leaves eventType, checksum and closed alone and drops the table without
     * returning it to its pool.
     */
    public void clean() {
        this.state = null; 
        this.parents = null; 
        this.mode = ID; 
        this.hasParentsInfo = false;
        this.version = null;
    }
    
    public boolean equals(Object o) {
        try {
            CUInfo t = (CUInfo)o;
            // A non-CUInfo argument makes the cast throw, which is caught and gives false.
            return this.type.equals(t.type) && this.id.equals(t.id);
        } catch (ClassCastException cce) {
            return false;
        }
    }
    
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects hash alike.
        return this.type.hashCode() + this.id.hashCode();
    }
    
    private boolean closed = false; 
    /**
     * Repeated calls before the next init return at once, so the pooled dictionary and this
     * object go back to their pools only once per use.
     */
    public void close() {
        if (this.closed) {
        	return;
        }
        this.closed = true; 
        this.mode = ID; 
        this.checksum = 0; 
        this.eventType = 0;
        if (this.state != null) { 
            ((Hashtable)this.state).clear(); 
            this.dicts.releaseObject(this.state);
            this.state = null;
        } 
        if (this.hasParentsInfo) {
            this.hasParentsInfo = false;
            if (this.parents != null) {
                for (int i = 0; i < this.parents.length; i++) {
                    ((CUInfo)this.parents[i]).close();
                }
                this.parents = null;
            }            
        }
        // Last step; the object must not be touched again until the next init.
        this.cuInfos.releaseObject(this);
    }

//DEBUGGING
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[CUInfo]: ");
        buf.append("eventType->");
        buf.append(this.eventType);
        buf.append(", cuType->");
        buf.append(this.type);
        buf.append("id->");
        buf.append(this.id);
        buf.append("state->");
        buf.append(this.state);
        return buf.toString();
    }
}
