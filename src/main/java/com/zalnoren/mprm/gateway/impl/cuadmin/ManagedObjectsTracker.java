package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import org.welnetra.services.cu.spi.CUAdminCallback;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the services of one provider interface that carry the service property
 * mbs.control.type. Subclasses get and unget the service objects themselves and report through
 * the admin's callback once {@link #init(CUAdminCallback)} has made the tracker active.
 */
abstract class ManagedObjectsTracker implements ServiceTrackerCustomizer {

	protected final BundleContext bc;
	protected final Debug debug;
	protected volatile boolean active;
	protected volatile CUAdminCallback cuAdminCallback;

	private final ServiceTracker tracker;

	ManagedObjectsTracker(BundleContext bc, Debug debug, Class tracked) {
		this.bc = bc;
		this.debug = debug;
		try {
			tracker = new ServiceTracker(bc, bc.createFilter("(&(objectClass=" + tracked.getName()
				+ ")(mbs.control.type=*))"), this);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/** The tracker's filter ensures the property is there. */
	String getType(ServiceReference reference) {
		return (String) reference.getProperty("mbs.control.type");
	}

	String getVersion(ServiceReference reference) {
		return (String) reference.getProperty("mbs.control.version");
	}

	/**
	 * Services already registered are added without events; later ones fire them.
	 */
	void init(CUAdminCallback callback) {
		this.cuAdminCallback = callback;
		tracker.open();
		active = true;
	}

	/** Removes every tracked service, without events. */
	void close() {
		active = false;
		tracker.close();
	}
}
