// Stand-in for a device's control unit factory: demo lamps (on, level, label) that live in a room.
package stubs.device;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;

/**
 * Control units of type demo.lamp, each with the state variables on (Boolean), level (Integer)
 * and label (String); all are attached to the room unit. Actions: switchOn, switchOff,
 * setLevel (the level as a number or text), setLabel (text); each returns the new value and
 * reports the change through the admin callback. Constructor $create.lamp (an optional label),
 * destroy, and the finder byLabel (the units whose label equals the argument).
 */
public class LampFactory implements ControlUnitFactory {
	public static final String TYPE = "demo.lamp";
	public static final String CONSTRUCTOR = "$create.lamp";
	public static final String FINDER = "byLabel";

	private final Hashtable lamps = new Hashtable();
	private int nextId = 1;
	private volatile CUAdminCallback callback;

	LampFactory() {
		add("Desk").on = Boolean.FALSE;
		Lamp ceiling = add("Ceiling");
		ceiling.on = Boolean.TRUE;
		ceiling.level = new Integer(80);
	}

	private synchronized Lamp add(String label) {
		Lamp lamp = new Lamp("lamp" + nextId++, label);
		lamps.put(lamp.id, lamp);
		return lamp;
	}

	public void setControlUnitCallback(CUAdminCallback callback) {
		this.callback = callback;
	}

	public synchronized String[] listControlUnits() {
		String[] ids = new String[lamps.size()];
		int i = 0;
		for (Enumeration e = lamps.keys(); e.hasMoreElements();)
			ids[i++] = (String) e.nextElement();
		return ids;
	}

	public synchronized String[] findControlUnits(String finderId, Object arguments) {
		if (!FINDER.equals(finderId))
			throw new IllegalArgumentException("Unknown finder: " + finderId);
		Vector found = new Vector();
		for (Enumeration e = lamps.elements(); e.hasMoreElements();) {
			Lamp lamp = (Lamp) e.nextElement();
			if (lamp.label.equals(arguments))
				found.addElement(lamp.id);
		}
		String[] ids = new String[found.size()];
		found.copyInto(ids);
		return ids;
	}

	public synchronized Object queryStateVariable(String cuId, String varId) {
		Lamp lamp = (Lamp) lamps.get(cuId);
		if (lamp == null)
			return null;
		if ("on".equals(varId))
			return lamp.on;
		if ("level".equals(varId))
			return lamp.level;
		if ("label".equals(varId))
			return lamp.label;
		return null;
	}

	public Object invokeAction(String cuId, String actionId, Object arguments) {
		String varId;
		Object value;
		synchronized (this) {
			Lamp lamp = lamp(cuId);
			if ("switchOn".equals(actionId) || "switchOff".equals(actionId)) {
				varId = "on";
				value = lamp.on = Boolean.valueOf("switchOn".equals(actionId));
			} else if ("setLevel".equals(actionId)) {
				varId = "level";
				value = lamp.level = new Integer(Integer.parseInt(String.valueOf(arguments)));
			} else if ("setLabel".equals(actionId)) {
				varId = "label";
				value = lamp.label = String.valueOf(arguments);
			} else {
				throw new IllegalArgumentException("Unknown action: " + actionId);
			}
		}
		CUAdminCallback callback = this.callback;
		if (callback != null)
			callback.stateVariableChanged(TYPE, cuId, varId, value);
		return value;
	}

	public String createControlUnit(String constructorId, Object arguments) {
		if (!CONSTRUCTOR.equals(constructorId))
			throw new IllegalArgumentException("Unknown constructor: " + constructorId);
		String id = add(arguments == null ? "Lamp" : String.valueOf(arguments)).id;
		CUAdminCallback callback = this.callback;
		if (callback != null) {
			callback.controlUnitEvent(1, TYPE, id);
			callback.hierarchyChanged(2, TYPE, id, Room.TYPE, Room.ID);
		}
		return id;
	}

	public void destroyControlUnit(String cuId) {
		synchronized (this) {
			lamps.remove(lamp(cuId).id);
		}
		CUAdminCallback callback = this.callback;
		if (callback != null) {
			callback.hierarchyChanged(1, TYPE, cuId, Room.TYPE, Room.ID);
			callback.controlUnitEvent(2, TYPE, cuId);
		}
	}

	public String[] getControlUnits(String parentType, String parentId) {
		return Room.TYPE.equals(parentType) && Room.ID.equals(parentId) ? listControlUnits() : null;
	}

	public synchronized String[] getParents(String cuId, String parentType) {
		return Room.TYPE.equals(parentType) && lamps.containsKey(cuId) ? new String[] { Room.ID } : null;
	}

	private Lamp lamp(String cuId) {
		Lamp lamp = (Lamp) lamps.get(cuId);
		if (lamp == null)
			throw new IllegalArgumentException("No lamp: " + cuId);
		return lamp;
	}

	/** The state of one lamp. */
	private static class Lamp {
		final String id;
		Boolean on = Boolean.FALSE;
		Integer level = new Integer(0);
		String label;

		Lamp(String id, String label) {
			this.id = id;
			this.label = label;
		}
	}
}
