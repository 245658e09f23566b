package org.welnetra.services.metatype;

import java.net.URL;

/**
 * Service that serves the metatype of each control unit type.
 */
public interface MetaDataManager {

	/** Returns the provider of the id, or null when there is none. */
	MetaTypeProviderExtern getMetaTypeProvider(String id, boolean localized);

	String getMetaTypeProviderVersion(String id);

	/** Returns the URL of the provider's XML, or null when there is none. */
	URL getMetaTypeProviderResource(String id);

	long getProvidingBundle(String id);
}
