package org.welnetra.services.cu;

/**
 * Receives control unit life cycle events: 1 added, 2 removed, 3 type appeared, 4 type
 * disappeared (the id may be null for 3 and 4).
 */
public interface ControlUnitListener {

	void controlUnitEvent(int eventType, String cuType, String cuId);
}
