/*
 * Pairs a ControlUnit with the type and id of its current parent. The parent can be replaced after
 * construction and is compared by value, with null matching null.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import org.welnetra.services.cu.ControlUnit;

class CUData {

    private final ControlUnit cu;

    /**
     * Volatile, so each new value is seen by other threads. setParent writes the type and the id
     * one after the other, not as one step.
     */
    private volatile String parentType;

    private volatile String parentId;

    CUData(final ControlUnit cu, final String parentType, final String parentId) {
        this.cu = cu;
        this.setParent(parentType, parentId);
    }

    void setParent(final String parentType, final String parentID) {
        this.setParentType(parentType);
        this.setParentId(parentID);
    }

    boolean hasParent(final String parentType, final String parentID) {
        return eq(parentType, this.getParentType()) && eq(parentID, this.getParentId());
    }

    ControlUnit getCU() {
        return this.cu;
    }

    void setParentType(final String parentType) {
        this.parentType = parentType;
    }

    String getParentType() {
        return this.parentType;
    }

    void setParentId(final String parentId) {
        this.parentId = parentId;
    }

    String getParentId() {
        return this.parentId;
    }

    /**
     * Null-safe equality, so hasParent(null, null) is true for a unit recorded without a parent.
     */
    private static boolean eq(final Object source, final Object target) {
        return (source == null) ? target == null : source.equals(target);
    }
}
