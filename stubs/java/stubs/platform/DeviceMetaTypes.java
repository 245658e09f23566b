// Stand-in for the platform's MetaDataManager service: serves each device type's metatype XML from the device bundle.
package stubs.platform;

import com.zalnoren.mprm.util.metatype.MetaTypeProviderInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.welnetra.services.metatype.MetaDataManager;
import org.welnetra.services.metatype.MetaTypeProviderExtern;

/**
 * A device announces the metatype of a control unit type through the service properties of its
 * factory or managed unit: mbs.control.type (the metatype id), mbs.control.version (its version)
 * and mbs.control.metatype (the path of the metatype XML inside the device bundle). The provider
 * is read from that XML with MetaTypeProviderInfo once, when first asked for.
 */
public class DeviceMetaTypes implements MetaDataManager, ServiceTrackerCustomizer {
	public static final String METATYPE_PROP = "mbs.control.metatype";

	private final ServiceTracker tracker;
	private final Hashtable references = new Hashtable();
	private final Hashtable providers = new Hashtable();

	DeviceMetaTypes(BundleContext bc) throws InvalidSyntaxException {
		tracker = new ServiceTracker(bc, bc.createFilter("(" + METATYPE_PROP + "=*)"), this);
		tracker.open(true);
	}

	public MetaTypeProviderExtern getMetaTypeProvider(String id, boolean localized) {
		synchronized (providers) {
			MetaTypeProviderExtern provider = (MetaTypeProviderExtern) providers.get(id);
			URL xml = getMetaTypeProviderResource(id);
			if (provider == null && xml != null) {
				try {
					InputStream in = xml.openStream();
					try {
						provider = new MetaTypeProviderInfo(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					System.err.println("[platform] Can't read the metatype of " + id + " from " + xml + ": " + e);
					return null;
				}
				providers.put(id, provider);
			}
			return provider;
		}
	}

	public String getMetaTypeProviderVersion(String id) {
		ServiceReference ref = (ServiceReference) references.get(id);
		return ref == null ? null : (String) ref.getProperty("mbs.control.version");
	}

	public URL getMetaTypeProviderResource(String id) {
		ServiceReference ref = (ServiceReference) references.get(id);
		return ref == null || ref.getBundle() == null ? null
				: ref.getBundle().getResource((String) ref.getProperty(METATYPE_PROP));
	}

	public long getProvidingBundle(String id) {
		ServiceReference ref = (ServiceReference) references.get(id);
		return ref == null || ref.getBundle() == null ? -1 : ref.getBundle().getBundleId();
	}

	public Object addingService(ServiceReference ref) {
		references.put(ref.getProperty("mbs.control.type"), ref);
		return ref;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	public void removedService(ServiceReference ref, Object service) {
		Object type = ref.getProperty("mbs.control.type");
		if (references.get(type) == ref) {
			references.remove(type);
			providers.remove(type);
		}
	}

	void close() {
		tracker.close();
	}
}
