package org.welnetra.services.cu;

/**
 * Receives hierarchy changes: 1 detached, 2 attached.
 */
public interface HierarchyListener {

	void hierarchyChanged(int eventType, String cuType, String cuId, String parentType, String parentId);
}
