package org.welnetra.services.metatype;

import com.zalnoren.util.io.Externalizable;

import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * A metatype provider that can be written to and read from a stream, and that also holds
 * configuration objects.
 */
public interface MetaTypeProviderExtern extends MetaTypeProvider, Externalizable {

	/** Returns the configuration objects of the pid, or null when there are none. */
	ObjectClassDefinition[] getConfigurationObjects(String pid);
}
