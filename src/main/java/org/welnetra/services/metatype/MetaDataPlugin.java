package org.welnetra.services.metatype;

/**
 * A plug-in of the metadata manager for one or more metadata categories.
 */
public interface MetaDataPlugin {

	boolean processed(String categoryId);
}
