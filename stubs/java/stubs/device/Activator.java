// Stand-in for a device bundle: registers the demo room (a managed control unit) and the demo lamp factory.
package stubs.device;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.welnetra.services.cu.spi.ManagedControlUnit;

/**
 * Registers the room and the lamp factory with the service properties the admin reads
 * (mbs.control.type, mbs.control.version, mbs.control.parent.type) and mbs.control.metatype, the
 * path of the type's metatype XML in this bundle, which the platform's metadata manager serves.
 */
public class Activator implements BundleActivator {
	public static final String VERSION = "1.0";

	public void start(BundleContext bc) {
		Room room = new Room();
		LampFactory lamps = new LampFactory();
		bc.registerService(ManagedControlUnit.class.getName(), room, properties(Room.TYPE, null));
		bc.registerService(ControlUnitFactory.class.getName(), lamps, properties(LampFactory.TYPE, Room.TYPE));
		Hashtable group = new Hashtable();
		group.put("group", "device");
		bc.registerService(PluggableCommands.class.getName(), new DeviceCommands(lamps, room), group);
	}

	public void stop(BundleContext bc) {
	}

	private static Hashtable properties(String type, String parentType) {
		Hashtable props = new Hashtable();
		props.put("mbs.control.type", type);
		props.put("mbs.control.version", VERSION);
		props.put("mbs.control.metatype", "metatype/" + type + ".xml");
		if (parentType != null)
			props.put("mbs.control.parent.type", parentType);
		return props;
	}
}
