// Stand-in for a device's single managed control unit: the room that holds the demo lamps.
package stubs.device;

import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;

/**
 * The control unit room1 of type demo.room, parent of the lamps. State variable: name (String);
 * action rename (text) sets it, returns it and reports the change through the admin callback.
 */
public class Room implements ManagedControlUnit {
	public static final String TYPE = "demo.room";
	public static final String ID = "room1";

	private volatile String name = "Living room";
	private volatile CUAdminCallback callback;

	public String getType() {
		return TYPE;
	}

	public String getId() {
		return ID;
	}

	public void setControlUnitCallback(CUAdminCallback callback) {
		this.callback = callback;
	}

	public Object queryStateVariable(String varId) {
		return "name".equals(varId) ? name : null;
	}

	public Object invokeAction(String actionId, Object arguments) {
		if (!"rename".equals(actionId))
			throw new IllegalArgumentException("Unknown action: " + actionId);
		name = String.valueOf(arguments);
		CUAdminCallback callback = this.callback;
		if (callback != null)
			callback.stateVariableChanged(TYPE, ID, "name", name);
		return name;
	}
}
