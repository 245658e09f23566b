package org.welnetra.services.cu;

/**
 * Limited version of API {@link org.welnetra.services.cu.HierarchyListener} with
 * additional timestamp parameter which describes the time in ms when the event
 * occurred.
 * 
 */
public interface HierarchyListenerTS {

	/**
	 * Fired when the control units hierarchy has been changed.
	 * 
	 * @param eventType
	 *            The type of the event.
	 * @param childOwnerId
	 *            The id of the owner of the child control unit.
	 * @param childId
	 *            The id of the child control unit.
	 * @param parentOwnerId
	 *            The id of the owner of the parent control unit.
	 * @param parentId
	 *            The id of the parent control unit.
	 * @param timestamp
	 *            The specific timestamp in ms when the event occurred.
	 */
	void hierarchyChanged(int eventType, String childOwnerId,
			String childId, String parentOwnerId, String parentId, long timestamp);

}
