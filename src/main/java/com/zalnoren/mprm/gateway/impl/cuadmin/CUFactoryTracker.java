/*
 * Watches ControlUnitFactory services and keeps one FactoryCUProvider per control unit type in a
 * Hashtable shared with the code that created the tracker. Adding a service wires the factory to
 * the admin callback and stores its provider. Removing a service unwires the factory and drops the
 * entry, and both steps lock the shared table. After each change, and only while the tracker is
 * active, the callback receives code 3 or 4, the external codes that CUEventInfo maps to a type
 * appearing or disappearing.
 */
package com.zalnoren.mprm.gateway.impl.cuadmin;

import com.zalnoren.mprm.gateway.impl.cuagent.Debug;

import java.util.Hashtable;

import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Tracks {@link ControlUnitFactory} services.
 */
class CUFactoryTracker extends ManagedObjectsTracker {

    /**
     * Debug category used for all log output of this tracker.
     */
    public static final String CAT = "CUADMIN.CU_FACTORY_TRACKER";

    private final Hashtable cuProviders;

    CUFactoryTracker(final Hashtable cuProviders, final BundleContext bc, final Debug debug) {
        super(bc, debug, ControlUnitFactory.class);
        this.cuProviders = cuProviders;
    }

    /**
     * Keeps the first factory registered for each type. A later factory for the same type is
     * refused and ungotten, and null is returned, as it is when getService yields nothing.
     */
    public Object addingService(final ServiceReference reference) {
        final String type = getType(reference);
        if (debug.isDebugOn(CAT, 4)) {
            debug.debug(CAT, "addingService: type: " + type);
        }
        // The factory is fetched before the lock is taken; if the registry yields none, nothing is
        // stored.
        final ControlUnitFactory factory = (ControlUnitFactory) this.bc.getService(reference);
        if (factory == null) {
            if (debug.isDebugOn(CAT, 4)) {
                debug.debug(CAT, "addingService:   factory object is null!");
            }
            return null;
        }
        synchronized (cuProviders) {
            if (cuProviders.containsKey(type)) {
                // a provider for this type already exists; the new factory is ignored
                if (debug.isDebugOn(CAT, 1)) {
                    debug.error(CAT, "addingService:   Factory for type '" + type +
                        "' registered, but there is already provider for this type of control units!");
                }
                this.bc.ungetService(reference);
                return null;
            }
            // The callback is set only once the type is known to be free, so a refused duplicate
            // never receives it.
            factory.setControlUnitCallback(this.cuAdminCallback);
            final FactoryCUProvider provider = new FactoryCUProvider(factory, getParentTypes(reference),
                getVersion(reference));
            this.cuProviders.put(type, provider);
        }
        if (debug.isDebugOn(CAT, 4)) {
            debug.debug(CAT, "addingService:   active: " + this.active);
        }
        // The notification runs after the lock is released, so the callback executes without
        // holding cuProviders.
        if (this.active) {
            this.cuAdminCallback.controlUnitEvent(3, type, null);
        }
        return factory;
    }

    public void modifiedService(final ServiceReference reference/*ignore*/, final Object service/*ignore*/) {
    }

    public void removedService(final ServiceReference reference, final Object service) {
        final String type = getType(reference);
        if (debug.isDebugOn(CAT, 4)) {
            debug.debug(CAT, "removedService: type: " + type);
        }
        synchronized (this.cuProviders) {
            // the tracked service object is the factory returned by addingService
            final ControlUnitFactory factory = (ControlUnitFactory) service;
            // Detaches the factory from the admin callback before its entry is removed from the
            // table.
            factory.setControlUnitCallback(null);
            this.bc.ungetService(reference);
            // Removal is by type, so the entry taken out is whichever provider is stored for this
            // type at that moment.
            this.cuProviders.remove(type);
        }
        if (debug.isDebugOn(CAT, 4)) {
            debug.debug(CAT, "removedService:   active: " + this.active);
        }
        if (this.active) {
            this.cuAdminCallback.controlUnitEvent(4, type, null);
        }
    }

    /**
     * Reads the parent type property, accepting an array as is and turning a single string into a
     * one-element array, so "x" gives {"x"}. A missing property gives null. Any other type also
     * gives null and is logged as a warning at level 4.
     */
    private String[] getParentTypes(final ServiceReference reference) {
        final Object parentTypeProperty = reference.getProperty("mbs.control.parent.type");
        if (parentTypeProperty == null) {
            return null;
        }
        if (parentTypeProperty instanceof String[]) {
            return (String[]) parentTypeProperty;
        }
        if (parentTypeProperty instanceof String) {
            return new String[] { (String) parentTypeProperty };
        }
        if (this.debug.isDebugOn(CAT, 4)) {
            this.debug.warn(CAT, "getParentTypes: CU Registration Property 'mbs.control.parent.type' is '"
                +parentTypeProperty.getClass().getName()+"' (unsupported type)");
        }
        return null;
    }
}
